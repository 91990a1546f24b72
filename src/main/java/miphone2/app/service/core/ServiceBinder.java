package miphone2.app.service.core;

import miphone2.app.VippieApplication;
import miphone2.app.service.SipServiceStub;

/**
 * The service's binder: each ISipService call goes to SipCore.
 */
public class ServiceBinder extends SipServiceStub {

    @Override
    public int addAccount(String displayName, boolean registration) {
        return SipCore.addAccount(displayName, registration);
    }

    @Override
    public boolean checkCredentials(String domain, String realm, String username, String password, String proxy) {
        return SipCore.checkCredentials(domain, realm, username, password, proxy);
    }

    @Override
    public void declineCall(int call) {
        SipCore.declineCall(call);
    }

    @Override
    public String getAccountName(int acc) {
        return SipCore.getAccountName(acc);
    }

    @Override
    public int getState() {
        return SipCore.getState();
    }

    @Override
    public void hangupCall(int call) {
        SipCore.hangupCall(call);
    }

    @Override
    public boolean isCallActive(int call) {
        return SipCore.isCallActive(call);
    }

    @Override
    public boolean isConnected() {
        return SipCore.isConnected();
    }

    @Override
    public void removeAccount(int acc) {
        SipCore.removeAccount(acc);
    }

    @Override
    public void setAccountEnabled(int acc, boolean val) {
        SipCore.setAccountEnabled(acc, val);
    }

    @Override
    public void setAccountName(int acc, String displayName) {
        SipCore.setAccountName(acc, displayName);
    }

    @Override
    public void setMuted(boolean val) {
        SipCore.setMuted(val);
    }

    @Override
    public void setSpeaker(boolean val) {
        SipCore.setSpeaker(val);
    }

    @Override
    public void setCallMuted(int call, boolean val) {
        SipCore.setCallMuted(call, val);
    }

    @Override
    public void startCall(String senderName, String senderUser, String senderDomain, int acc, String domain,
            String username, boolean audio, boolean secure) {
        SipCore.startCall(senderName, senderUser, senderDomain, acc, domain, username, audio, secure);
    }

    @Override
    public void startService() {
        VippieApplication.startSipService();
    }

    @Override
    public void holdCall(int call) {
        SipCore.holdCall(call);
    }

    @Override
    public void setAccountHold(int acc, boolean onOff) {
        SipCore.setAccountHold(acc, onOff);
    }

    @Override
    public void answerCall(int call) {
        SipCore.answerCall(call);
    }

    @Override
    public void setVideoEnabled(int call, boolean val) {
        SipCore.setVideoEnabled(call, val);
    }

    @Override
    public void sendMessage(String msg) {
        SipCore.sendMessage(msg);
    }

    @Override
    public void setCallParams(String data, int type, int acc) {
        SipCore.setCallParams(data, type, acc);
    }

    @Override
    public int getAccountOption(int acc, String option) {
        return SipCore.getAccountOption(acc, option);
    }

    @Override
    public int getAccountIdByName(String name, boolean ifEnabled) {
        return SipCore.getAccountIdByName(name, ifEnabled);
    }

    @Override
    public void setAccountOption(int acc, String option, int val) {
        SipCore.setAccountOption(acc, option, val);
    }

    @Override
    public void setAccountState(int acc, int state) {
        SipCore.setAccountState(acc, state);
    }

    @Override
    public int getCallId(String senderId, boolean ifActive) {
        return SipCore.getCallId(senderId, ifActive);
    }
}
