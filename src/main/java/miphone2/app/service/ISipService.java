/*
 * Binder contract for the SIP service. Callers use these methods to start and control calls,
 * manage accounts and query state, and calls and accounts are addressed by int ids.
 * SipServiceStub.onTransact maps each method to a fixed transaction code and unpacks its
 * arguments. SipServiceStub.asInterface hands back either the local object or a SipServiceProxy.
 * Every method declares RemoteException so a cross-process caller can see binder failures.
 */
package miphone2.app.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declaration order here does not set the wire codes; each of the 27 methods has its own
 * TRANSACTION_ constant in SipServiceStub.
 */
public interface ISipService extends IInterface {

    public int addAccount(String displayName, boolean registration) throws RemoteException;

    public boolean checkCredentials(String domain, String realm, String username, String password,
            String proxy) throws RemoteException;

    public void declineCall(int call) throws RemoteException;

    public String getAccountName(int acc) throws RemoteException;

    public int getState() throws RemoteException;

    public void hangupCall(int call) throws RemoteException;

    public boolean isCallActive(int call) throws RemoteException;

    public boolean isConnected() throws RemoteException;

    public void removeAccount(int acc) throws RemoteException;

    public void setAccountEnabled(int acc, boolean val) throws RemoteException;

    public void setAccountName(int acc, String displayName) throws RemoteException;

    public void setMuted(boolean val) throws RemoteException;

    public void setSpeaker(boolean val) throws RemoteException;

    public void setCallMuted(int call, boolean val) throws RemoteException;

    /**
     * The eight arguments are marshalled in exactly this order, with audio and secure sent as
     * ints.
     */
    public void startCall(String senderName, String senderUser, String senderDomain, int acc,
            String domain, String username, boolean audio, boolean secure) throws RemoteException;

    public void startService() throws RemoteException;

    public void holdCall(int call) throws RemoteException;

    public void setAccountHold(int acc, boolean onOff) throws RemoteException;

    public void answerCall(int call) throws RemoteException;

    public void setVideoEnabled(int call, boolean val) throws RemoteException;

    public void sendMessage(String msg) throws RemoteException;

    public void setCallParams(String data, int type, int acc) throws RemoteException;

    public int getAccountOption(int acc, String option) throws RemoteException;

    public int getAccountIdByName(String name, boolean ifEnabled) throws RemoteException;

    public void setAccountOption(int acc, String option, int val) throws RemoteException;

    public void setAccountState(int acc, int state) throws RemoteException;

    public int getCallId(String senderId, boolean ifActive) throws RemoteException;

}
