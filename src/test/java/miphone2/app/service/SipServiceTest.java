/*
 * Drives SipService under Robolectric against a SipServer on the loopback address, with the client
 * on a free UDP port saved as sip_port. setUp starts the service, and the tests idle the loopers
 * by hand so that posted init, deinit and finish messages run. Results are checked from outside:
 * broadcasts, Wi-Fi locks, whether the port is still bound, and the SIP messages the server
 * recorded. Calls go both straight to the stub and through SipServiceProxy.
 */
package miphone2.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.*;
import android.preference.PreferenceManager;

import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import sipserver.SipServer;

/** The service as the manifest joins it: boot, life cycle, and its binder against the stand-in SIP server. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final String host = InetAddress.getLoopbackAddress().getHostAddress();
    int port;
    String serverAddress;
    SipServer server;
    ServiceController<SipService> controller;
    IBinder binder;
    ISipService sip;
    ISipService proxy;

    /**
     * Binding port 0 lets the system pick a free UDP port, whose number is returned after the
     * socket closes.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Any failure to bind counts as listening; a successful bind is closed at once, so the check
     * does not hold the port itself.
     */
    static boolean listening(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Runs the main looper, then the newest service thread for the time. */
    static void idle(Duration time) {
        // The main looper runs first so that broadcasts are delivered. Of the threads named
        // SipServiceThread, the highest id is the most recently created, and idling it for the
        // given time advances its delayed messages.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("SipServiceThread"))
                .max(Comparator.comparingLong(l -> l.getThread().getId())).get()).idleFor(time);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 50 ms intervals, about five seconds, then asserts once more so
        // that a condition still false fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Before
    public void setUp() throws Exception {
        int serverPort = freePort();
        // The server accepts alice with password secret, so login succeeds only with "secret".
        server = new SipServer(host, serverPort, "alice", "secret");
        serverAddress = host + ":" + serverPort;
        port = freePort();
        // Written before the service is built, since init reads sip_port from these preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sip_port", port).commit();
        controller = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        // A zero duration runs only the messages already due, so the stack is up before the binder
        // is fetched.
        idle(Duration.ZERO);
        binder = controller.get().onBind(new Intent());
        // For this in-process binder, asInterface returns the binder object itself, as one test
        // asserts; calls on sip therefore skip parceling, while proxy sends every call through
        // transact.
        sip = SipServiceStub.asInterface(binder);
        proxy = new SipServiceProxy(binder);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // At state 0 the stack is already down, so cleanup and destroy are skipped. Otherwise
        // every alice account, disabled ones included, is removed so that nothing carries over
        // through the static account map.
        if (sip.getState() > 0) {
            for (int acc; (acc = sip.getAccountIdByName("alice", false)) >= 0;) {
                sip.removeAccount(acc);
            }
            controller.destroy();
        }
    }

    boolean login(String password) throws Exception {
        return proxy.checkCredentials(host, host, "alice", password, serverAddress);
    }

    List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /** The messages, as text, that the server received starting with the line. */
    List<String> received(String start) {
        // Filters on each message's start line, for example "INVITE" for requests or "SIP/2.0 200
        // OK" for responses.
        return server.received.stream().map(Object::toString).filter(m -> m.startsWith(start))
                .collect(Collectors.toList());
    }

    String last(String start) {
        List<String> messages = received(start);
        return messages.get(messages.size() - 1);
    }

    Intent bootStart(boolean autoStart, boolean loggedIn, boolean activated) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", autoStart)
                .putBoolean("logged_in", loggedIn).putBoolean("activated", activated).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Draining the main looper lets the boot receiver run; the result is null when it started
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAutoStartLoginAndActivationAllow() {
        assertNull(bootStart(false, true, true));
        assertNull(bootStart(true, false, true));
        assertNull(bootStart(true, true, false));
        assertEquals(SipService.class.getName(), bootStart(true, true, true).getComponent().getClassName());
    }

    @Test
    public void startInitsOnceAndDestroyReleasesTheLocksAndTheStack() {
        assertEquals(List.of(SipService.SERVICE_INITED_ACTION), broadcasts());
        assertTrue(listening(port));
        // Two Wi-Fi locks are held while the service runs, and destroy releases them all.
        assertEquals(2, wifiLocks());
        // A second start command, with start id 2, does not init again but broadcasts the
        // already-inited action.
        controller.startCommand(0, 2);
        idle(Duration.ZERO);
        assertEquals(SipService.SERVICE_ALREADY_INITED_ACTION, broadcasts().get(1));
        controller.destroy();
        assertEquals(0, wifiLocks());
        assertFalse(listening(port));
    }

    @Test
    public void deinitWaitsForItsDelayThenTheServiceStopsItself() {
        // The deinit receiver is registered as not exported, so it only gets broadcasts from
        // within this app.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.flags == Context.RECEIVER_NOT_EXPORTED));
        app.sendBroadcast(SipService.createDeinitIntent(5000));
        // After 4000 ms of the 5000 ms delay the port is still bound; the last 1000 ms let deinit
        // and then the finish message run.
        idle(Duration.ofMillis(4000));
        assertTrue(listening(port));
        idle(Duration.ofMillis(1000));
        assertFalse(listening(port));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aStartDuringAPendingDeinitInitsAfterItAndKeepsTheService() {
        app.sendBroadcast(SipService.createDeinitIntent(5000));
        idle(Duration.ZERO);
        // A start during the pending deinit: after the delay the port is bound again, init has
        // broadcast twice, and the service is not stopped.
        controller.startCommand(0, 2);
        idle(Duration.ofMillis(5000));
        assertTrue(listening(port));
        assertEquals(2, Collections.frequency(broadcasts(), SipService.SERVICE_INITED_ACTION));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aCrashReleasesTheStackThenCallsThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // The recording handler is installed before the service is created, so the handler the
        // service installs has it as its previous one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
        Robolectric.buildService(SipService.class).create();
        RuntimeException crash = new RuntimeException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertSame(crash, handed[0]);
        assertFalse(listening(port));
    }

    @Test
    public void bindGivesTheStubAndTheProxyCarriesTheSameCalls() throws Exception {
        assertSame(binder, sip);
        assertFalse(login("wrong"));
        assertTrue(login("secret"));
        int acc = proxy.addAccount("alice", false);
        assertEquals("alice", proxy.getAccountName(acc));
        assertEquals(2, proxy.getState());
    }

    @Test
    public void accountsRegisterWithTheirExpiresOptionAndDisablingUnregisters() throws Exception {
        login("secret");
        int acc = sip.addAccount("alice", false);
        // -1 means the option is unset, in which case setAccountState uses 3600 for expires.
        assertEquals(-1, sip.getAccountOption(acc, "expires"));
        sip.setAccountOption(acc, "expires", 60);
        assertEquals(60, sip.getAccountOption(acc, "expires"));
        sip.setAccountState(acc, 1);
        await(() -> sip.isConnected() && last("REGISTER").contains("Expires: 60"));
        // Removing a registered account sends Expires 0, which drops alice from the server's
        // contacts.
        sip.removeAccount(acc);
        await(() -> !server.contacts.containsKey("alice"));
        acc = sip.addAccount("alice", true);
        await(() -> sip.isConnected() && server.contacts.containsKey("alice"));
        sip.setAccountEnabled(acc, false);
        await(() -> !server.contacts.containsKey("alice") && !sip.isConnected());
        assertEquals(-1, sip.getAccountIdByName("alice", true));
        assertEquals(acc, sip.getAccountIdByName("alice", false));
    }

    @Test
    public void anOutgoingCallIsAnsweredHeldGetsVideoCarriesMessagesAndHangsUp() throws Exception {
        login("secret");
        int acc = sip.addAccount("alice", false);
        // Payload type 8 replaces the PCMU default, and secure true turns the media line into
        // RTP/SAVP, as the INVITE assert checks.
        sip.setCallParams("PCMA/8000", 8, acc);
        proxy.startCall("Alice", "alice", host, acc, host, "bob", true, true);
        await(() -> sip.isCallActive(sip.getCallId("bob", true)));
        assertTrue(last("INVITE sip:bob@").contains("From: \"Alice\" <sip:alice@" + host));
        assertTrue(last("INVITE").contains("m=audio 4000 RTP/SAVP 8\r\na=rtpmap:8 PCMA/8000"));
        assertFalse(last("INVITE").contains("m=video"));
        int call = sip.getCallId("bob", true);
        sip.holdCall(call);
        // Hold and video each send a re-INVITE in the dialog, so the server's INVITE count rises
        // to 2 and then to 3.
        await(() -> received("INVITE").size() == 2 && last("INVITE").contains("a=sendonly"));
        sip.setVideoEnabled(call, true);
        await(() -> received("INVITE").size() == 3 && last("INVITE").contains("m=video"));
        sip.sendMessage("hello");
        await(() -> received("MESSAGE").stream().anyMatch(m -> m.endsWith("\r\n\r\nhello")));
        sip.hangupCall(call);
        await(() -> received("BYE").size() == 1);
        assertEquals(-1, sip.getCallId("bob", false));
    }

    @Test
    public void aCallHungUpWhileRingingSendsCancel() throws Exception {
        login("secret");
        // The delayed answer keeps the call in CALLING, so hangup takes the CANCEL branch.
        server.answerDelay = 5000;
        sip.startCall("Alice", "alice", host, sip.addAccount("alice", false), host, "bob", true, false);
        await(() -> received("INVITE").size() == 1);
        Thread.sleep(200);
        sip.hangupCall(sip.getCallId("bob", false));
        await(() -> received("CANCEL").size() == 1);
        assertEquals(-1, sip.getCallId("bob", false));
    }

    @Test
    public void anIncomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
        login("secret");
        sip.addAccount("alice", true);
        await(() -> server.contacts.containsKey("alice"));
        // The server sends alice's registered contact an INVITE from carol; the call rings, and so
        // is not active, until it is answered.
        server.call("alice", "carol");
        await(() -> sip.getCallId("carol", false) >= 0);
        int call = sip.getCallId("carol", false);
        assertFalse(sip.isCallActive(call));
        sip.answerCall(call);
        await(() -> received("SIP/2.0 200 OK").stream().anyMatch(m -> m.contains(" INVITE")));
        assertTrue(sip.isCallActive(call));
        server.call("alice", "dave");
        await(() -> sip.getCallId("dave", false) >= 0);
        sip.declineCall(sip.getCallId("dave", false));
        await(() -> received("SIP/2.0 603").size() == 1);
    }

    @Test
    public void muteAndSpeakerSetTheAudioManager() throws Exception {
        // Robolectric's audio manager keeps the flags, so the stub's calls can be read back
        // directly.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        sip.setMuted(true);
        sip.setSpeaker(true);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
