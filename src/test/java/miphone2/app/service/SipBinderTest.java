package miphone2.app.service;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import javax.sip.header.ExpiresHeader;
import javax.sip.message.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sipserver.SipServer;

/** The service's binder against the stand-in SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipBinderTest {

    interface Condition {
        boolean holds() throws Exception;
    }

    final Context app = RuntimeEnvironment.getApplication();
    final String host = InetAddress.getLoopbackAddress().getHostAddress();
    ServiceController<SipService> controller;
    SipServer server;
    String serverAddress;
    IBinder binder;
    ISipService sip;
    ISipService proxy;

    @Before
    public void setUp() throws Exception {
        int serverPort = SipServiceTest.freePort();
        server = new SipServer(host, serverPort, "alice", "secret");
        serverAddress = host + ":" + serverPort;
        controller = SipServiceTest.start(app, SipServiceTest.freePort());
        binder = controller.get().onBind(new Intent());
        sip = SipServiceStub.asInterface(binder);
        proxy = new SipServiceProxy(binder);
        assertTrue(proxy.checkCredentials(host, host, "alice", "secret", serverAddress));
    }

    @After
    public void tearDown() throws Exception {
        for (int acc; (acc = sip.getAccountIdByName("alice", false)) >= 0;) {
            sip.removeAccount(acc);
        }
        controller.destroy();
        server.stop();
    }

    static void await(Condition condition) throws Exception {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    /** The requests of the method, or the responses of the status, that the server received. */
    List<Message> received(String method, int status) {
        return server.received.stream().filter(m -> m instanceof Request ? ((Request) m).getMethod().equals(method)
                : ((Response) m).getStatusCode() == status).collect(Collectors.toList());
    }

    Message last(String method) {
        List<Message> requests = received(method, 0);
        return requests.get(requests.size() - 1);
    }

    String lastBody(String method) {
        return new String(last(method).getRawContent());
    }

    @Test
    public void bindGivesTheStubAndTheProxyCarriesTheSameCalls() throws Exception {
        assertSame(binder, sip);
        assertFalse(proxy.checkCredentials(host, host, "alice", "wrong", serverAddress));
        int acc = proxy.addAccount("alice", false);
        assertEquals("alice", proxy.getAccountName(acc));
        assertEquals(acc, sip.getAccountIdByName("alice", true));
        assertEquals(2, proxy.getState());
        assertFalse(proxy.isConnected());
    }

    @Test
    public void accountsRegisterWithTheirExpiresOptionAndDisablingUnregisters() throws Exception {
        int acc = sip.addAccount("alice", false);
        assertEquals(-1, sip.getAccountOption(acc, "expires"));
        sip.setAccountOption(acc, "expires", 60);
        assertEquals(60, sip.getAccountOption(acc, "expires"));
        sip.setAccountState(acc, 1);
        await(sip::isConnected);
        assertEquals(60, ((ExpiresHeader) last(Request.REGISTER).getHeader(ExpiresHeader.NAME)).getExpires());
        sip.removeAccount(acc);
        acc = sip.addAccount("alice", true);
        await(() -> sip.isConnected() && server.contacts.containsKey("alice"));
        sip.setAccountEnabled(acc, false);
        await(() -> !server.contacts.containsKey("alice") && !sip.isConnected());
        assertEquals(-1, sip.getAccountIdByName("alice", true));
        assertEquals(acc, sip.getAccountIdByName("alice", false));
    }

    @Test
    public void anOutgoingCallIsAnsweredHeldGetsVideoCarriesMessagesAndHangsUp() throws Exception {
        int acc = sip.addAccount("alice", false);
        sip.setCallParams("PCMA/8000", 8, acc);
        proxy.startCall("Alice", "alice", host, acc, host, "bob", true, true);
        await(() -> sip.isCallActive(sip.getCallId("bob", true)));
        assertTrue(last(Request.INVITE).getHeader("From").toString().startsWith("From: \"Alice\" <sip:alice@" + host));
        assertTrue(lastBody(Request.INVITE).contains("m=audio 4000 RTP/SAVP 8\r\na=rtpmap:8 PCMA/8000"));
        assertFalse(lastBody(Request.INVITE).contains("m=video"));
        int call = sip.getCallId("bob", true);
        sip.holdCall(call);
        await(() -> received(Request.INVITE, 0).size() == 2 && lastBody(Request.INVITE).contains("a=sendonly"));
        sip.setVideoEnabled(call, true);
        await(() -> received(Request.INVITE, 0).size() == 3 && lastBody(Request.INVITE).contains("m=video"));
        sip.sendMessage("hello");
        await(() -> received(Request.MESSAGE, 0).size() == 1 && lastBody(Request.MESSAGE).equals("hello"));
        sip.hangupCall(call);
        await(() -> received(Request.BYE, 0).size() == 1);
        assertEquals(-1, sip.getCallId("bob", false));
    }

    @Test
    public void aCallHungUpWhileRingingSendsCancel() throws Exception {
        server.answerDelay = 5000;
        sip.startCall("Alice", "alice", host, sip.addAccount("alice", false), host, "bob", true, false);
        await(() -> received(Request.INVITE, 0).size() == 1);
        Thread.sleep(200);
        sip.hangupCall(sip.getCallId("bob", false));
        await(() -> received(Request.CANCEL, 0).size() == 1);
        assertEquals(-1, sip.getCallId("bob", false));
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
        sip.addAccount("alice", true);
        await(() -> server.contacts.containsKey("alice"));
        server.call("alice", "carol");
        await(() -> sip.getCallId("carol", false) >= 0);
        int call = sip.getCallId("carol", false);
        assertFalse(sip.isCallActive(call));
        sip.answerCall(call);
        await(() -> received(null, Response.OK).stream().anyMatch(m -> m.toString().contains(" INVITE")));
        assertTrue(sip.isCallActive(call));
        server.call("alice", "dave");
        await(() -> sip.getCallId("dave", false) >= 0);
        sip.declineCall(sip.getCallId("dave", false));
        await(() -> received(null, Response.DECLINE).size() == 1);
    }

    @Test
    public void muteAndSpeakerSetTheAudioManager() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        sip.setMuted(true);
        sip.setSpeaker(true);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
