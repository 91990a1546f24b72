/*
 * Runs the SIP core as a sticky Android service and serialises its lifecycle on a private
 * HandlerThread. Start commands, deinit requests and finish requests become handler messages 1, 2
 * and 3, and the synchronized schedule methods keep them consistent. A new init cancels a queued
 * finish, and an init that arrives while a deinit is queued waits in initPending until deinit()
 * replays it. init() brings up the wifi locks, the deinit receiver, SipCore and audio, then
 * announces the result by broadcast action. deinit() drops the locks and receiver first, then
 * audio and SipCore.
 */
package miphone2.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.voipswitch.media.audio.AudioController;
import com.voipswitch.util.Log;

import miphone2.app.VippieApplication;
import miphone2.app.service.core.ServiceBinder;
import miphone2.app.service.core.SipCore;
import miphone2.app.service.core.SipException;

/**
 * Background service hosting the SIP stack.
 */
public class SipService extends Service {

    /**
     * Broadcast action registered for SipReceiver; createDeinitIntent attaches the request's delay
     * as the int extra "delay".
     */
    static final String SERVICE_DEINIT_ACTION = "miphone2.app.service.SERVICE_DEINIT";

    /**
     * Posted through StatusNotifier at the end of init(): INITED after a fresh start of SipCore,
     * ALREADY_INITED when SipCore was already up.
     */
    static final String SERVICE_INITED_ACTION = "miphone2.app.SERVICE_INITED";
    static final String SERVICE_ALREADY_INITED_ACTION = "miphone2.app.SERVICE_ALREADY_INITED";

    private AudioController audioController;
    private final ServiceBinder binder = new ServiceBinder();
    private HandlerThread handlerThread = null;
    // handler message codes: 1 - init, 2 - deinit, 3 - finish
    private SipHandler handler;
    private BroadcastReceiver deinitReceiver;
    /**
     * True while an init request is parked behind a queued deinit; scheduleDeinit clears it and
     * deinit() consumes it.
     */
    private boolean initPending;

    /**
     * Static, so a lock outlives a single service instance; null means none is held or creation
     * failed.
     */
    private static WifiManager.WifiLock wifiLockFull;
    private static WifiManager.WifiLock wifiLockHighPerf;

    public static Intent createDeinitIntent(int delay) {
        Intent intent = new Intent(SERVICE_DEINIT_ACTION);
        intent.putExtra("delay", delay);
        return intent;
    }

    /**
     * Registers at most once; after a failure the field goes back to null so the next init tries
     * again, and init carries on without the receiver.
     */
    private void registerDeinitReceiver() {
        if (deinitReceiver == null) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SERVICE_DEINIT_ACTION);
                deinitReceiver = new SipReceiver(this);
                // Not exported: no other app may deinit the service.
                if (Build.VERSION.SDK_INT >= 33)
                    this.registerReceiver(deinitReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
                else
                    this.registerReceiver(deinitReceiver, intentFilter, "miphone2.app.permission.SERVICE_DEINIT", null);
            } catch (Exception e) {
                Log.error("SipService error while registering receiver");
                deinitReceiver = null;
            }
        }
    }

    private void unregisterDeinitReceiver() {
        if (deinitReceiver != null) {
            try {
                unregisterReceiver(deinitReceiver);
            } catch (Exception e) {
                Log.error("SipService error while unregistering receiver");
            }
            // Cleared even when unregistering threw, so a later register builds a fresh receiver.
            deinitReceiver = null;
        }
    }

    /**
     * Installs the crash handler, then binds the handler to the worker thread's looper so all
     * lifecycle messages run off the main thread; the thread is recreated only if onDestroy nulled
     * it.
     */
    @Override
    synchronized public void onCreate() {
        Log.info("SipService: onCreate pid: " + Process.myPid());
        super.onCreate();

        installCrashHandler();

        if (handlerThread == null) {
            handlerThread = new HandlerThread("SipServiceThread", Process.THREAD_PRIORITY_DEFAULT);
            handlerThread.start();
        }
        handler = new SipHandler(this, handlerThread.getLooper());
    }

    /**
     * A new init cancels any queued finish. If a deinit is still queued, the init is parked in
     * initPending instead of sent. For example, scheduleDeinit(5000) followed by a start command
     * leaves message 2 pending and sets the flag. Once the deinit has been dequeued,
     * hasMessages(2) is false, so the replay from deinit() sends message 1.
     */
    synchronized private void scheduleInit() {
        if (handler.hasMessages(3)) {
            Log.debug("SipService removed FINISH requests");
            handler.removeMessages(3);
        }
        if (handler.hasMessages(2)) {
            initPending = true;
            Log.debug("SipService INIT will be scheduled after pending DEINIT will be finished");
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Schedules deinit with given delay.
     * 
     * @param delay - schedule delay
     */
    synchronized final void scheduleDeinit(int delay) {
        Log.debug("SipService scheduling DEINIT - delay:" + delay);
        initPending = false;
        if (!handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(2, delay);
            Log.debug("SipService scheduled DEINIT");
        } else
            Log.error("SipService DEINIT already scheduled");
    }

    /**
     * Finish and init exclude each other: finish is not queued while an init is, and scheduleInit
     * removes a queued finish.
     */
    synchronized final void scheduleFinish() {
        Log.debug("SipService scheduling FINISH");
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(3);
            Log.debug("SipService scheduled finish");
        } else {
            Log.debug("SipService FINISH not scheduled because of pending INIT");
        }
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }

    private boolean isInited() {
        return SipCore.isInited();
    }

    /**
     * deinit runs here on the calling thread, not through the handler; quitting the thread
     * afterwards drops any messages still queued.
     */
    @Override
    public void onDestroy() {
        Log.verbose("SipService: onDestroy");
        deinit();
        handlerThread.quit();
        handlerThread = null;
        super.onDestroy();
        Log.verbose("SipService: onDestroy finished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.verbose("SipService: onBind: " + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.verbose("SipService: onUnbind: " + intent);
        return super.onUnbind(intent);
    }

    /**
     * Every start command schedules init; START_STICKY asks the system to recreate the service if
     * its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.verbose("SipService: onStartCommand: " + intent);
        scheduleInit();
        return START_STICKY;
    }

    /**
     * Wifi locks and the deinit receiver are released first, even when the core was never inited.
     * Exceptions are logged, not rethrown.
     */
    final void deinit() {
        try {
            releaseWifiLocks();
            unregisterDeinitReceiver();
            Log.debug("SipService deiniting...");
            if (isInited()) {
                release();
                Log.debug("SipService deinited");
            } else {
                Log.warn("SipService deinit skipped - service not inited");
            }
            // A deferred init is replayed only after the release above, so the core restarts from
            // a released state.
            if (initPending) {
                Log.debug("SipService scheduling waiting INIT");
                initPending = false;
                scheduleInit();
            }
        } catch (Exception e) {
            Log.error("SipService: Error while deiniting:" + e);
        }
    }

    /**
     * setService runs on every call, even when already inited. The steps run in this order: locks,
     * receiver, SipCore init and start, application notice, listeners, audio. A SipException from
     * any step is logged, skips the INITED broadcast and leaves earlier steps in place.
     */
    final void init() {
        SipCore.setService(this);
        try {
            if (!isInited()) {
                Log.verbose("SipService: Initializing...");

                acquireWifiLocks();
                registerDeinitReceiver();

                SipCore.init();
                Log.debug("SipService Tunnel is enabled");
                SipCore.start();

                VippieApplication.onSipServiceInited();
                SipCore.startListeners(getApplicationContext());
                startAudio();

                Log.info("SipService: Initialized");
                postServiceEvent(SipService.SERVICE_INITED_ACTION);
            } else {
                Log.warn("SipService: Already inited");
                postServiceEvent(SipService.SERVICE_ALREADY_INITED_ACTION);
            }

        } catch (SipException e) {
            Log.info(e);
        }

        Log.verbose("SipService: Initializing - finished");
    }

    /**
     * The controller is created once and reused; release() only stops it, so the next init
     * restarts the same object.
     */
    private void startAudio() {
        if (audioController == null) {
            audioController = new AudioController(this);
        }
        audioController.start();
    }

    private void postServiceEvent(String action) {
        handler.post(new StatusNotifier(this, action));
    }

    /**
     * Audio stops before SipCore is released; a SipException from the release is logged and the
     * method still finishes.
     */
    private void release() {
        Log.verbose("SipService: Releasing...");
        stopAudio();
        try {
            SipCore.release();
        } catch (SipException e) {
            Log.info(e);
        }

        Log.verbose("SipService: Releasing - finished");
    }

    private void stopAudio() {
        if (audioController != null) {
            audioController.stop();
        }
    }

    /**
     * Each lock is created only when its field is null, tagged with the application class name,
     * and acquired if not held; an exception resets the field so the next init retries.
     */
    private synchronized void acquireWifiLocks() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiLockFull == null) {
            try {
                Log.debug("SipService acquiring WIFI_MODE_FULL wifi lock...");
                wifiLockFull = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        VippieApplication.class.getSimpleName());
                if (!wifiLockFull.isHeld()) {
                    wifiLockFull.acquire();
                    Log.debug("SipService WIFI_MODE_FULL wifi lock acquired");
                }
            } catch (Exception e) {
                Log.error("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
                wifiLockFull = null;
            }
        }

        if (wifiLockHighPerf == null) {
            try {
                Log.debug("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
                wifiLockHighPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        VippieApplication.class.getSimpleName());
                if (!wifiLockHighPerf.isHeld()) {
                    wifiLockHighPerf.acquire();
                    Log.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
                }
            } catch (Exception e) {
                Log.error("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
                wifiLockHighPerf = null;
            }
        }
    }

    /**
     * A field is nulled only after its held lock is released; one failing lock does not stop the
     * other from being released.
     */
    private synchronized void releaseWifiLocks() {
        if (wifiLockFull != null) {
            try {
                if (wifiLockFull.isHeld()) {
                    wifiLockFull.release();
                    wifiLockFull = null;
                    Log.debug("SipService WIFI_MODE_FULL wifi lock released");
                }
            } catch (Exception e) {
                Log.error("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
            }
        }

        if (wifiLockHighPerf != null) {
            try {
                if (wifiLockHighPerf.isHeld()) {
                    wifiLockHighPerf.release();
                    wifiLockHighPerf = null;
                    Log.debug("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
                }
            } catch (Exception e) {
                Log.error("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
            }
        }
    }
}
