package miphone2.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.voipswitch.util.Log;

import miphone2.app.VippieApplication;

/**
 * Starts the SIP service after phone boot if needed.
 */
public class ServiceAutoStarter extends BroadcastReceiver {

    /**
     * Starts the SIP service only when auto-start is enabled, the user is logged in and the app is
     * activated; if any of the three is false, nothing is started.
     */
    private static void startService() {
        Log.info("ServiceAutoStarter.onReceive()");

        if (!VippieApplication.getInstance().isAutoStartEnabled() || !VippieApplication.isLoggedIn() || !VippieApplication.isActivated()) {
            Log.info("ServiceAutoStarter - Service service start skipped");
            return;
        }
        Log.info("Register triggered after phone boot");
        // Marks this start as boot-triggered before the SIP service is started.
        VippieApplication.setStartedOnBoot(true);
        VippieApplication.startSipService();

    }

    /**
     * Checks if application should be started and if yes then starts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not inspected, so every broadcast delivered here runs the same checks.
        startService();
    }
}
