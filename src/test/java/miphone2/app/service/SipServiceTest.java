package miphone2.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import miphone2.app.service.core.SipCore;

/** Boot start and the service's life cycle, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<SipService> controller;
    int port;

    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static boolean listening(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Starts a service on the SIP port and runs its thread. */
    static ServiceController<SipService> start(Context app, int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sip_port", port).commit();
        ServiceController<SipService> controller = Robolectric.buildService(SipService.class).create();
        controller.startCommand(0, 1);
        idle(Duration.ZERO);
        return controller;
    }

    /** Runs the main looper, then the newest service thread for the time. */
    static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("SipServiceThread"))
                .max(Comparator.comparingLong(l -> l.getThread().getId())).get()).idleFor(time);
    }

    @Before
    public void setUp() throws Exception {
        port = freePort();
        controller = start(app, port);
    }

    @After
    public void tearDown() {
        if (SipCore.isInited()) {
            controller.destroy();
        }
    }

    List<String> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    Intent bootStart(boolean autoStart, boolean loggedIn, boolean activated) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_start", autoStart)
                .putBoolean("logged_in", loggedIn).putBoolean("activated", activated).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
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
        assertEquals(2, wifiLocks());
        controller.startCommand(0, 2);
        idle(Duration.ZERO);
        assertEquals(SipService.SERVICE_ALREADY_INITED_ACTION, broadcasts().get(1));
        controller.destroy();
        assertEquals(0, wifiLocks());
        assertFalse(listening(port));
    }

    @Test
    public void deinitWaitsForItsDelayThenTheServiceStopsItself() {
        app.sendBroadcast(SipService.createDeinitIntent(5000));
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
}
