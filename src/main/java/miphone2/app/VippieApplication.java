/*
 * Keeps the one Application instance in a static field so that static helpers can read the default
 * shared preferences and start SipService. Every helper reaches the context through that field, so
 * onCreate must have run first. A boot flag set from outside is logged, then cleared, when the
 * service reports that it has inited.
 */
package miphone2.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.voipswitch.util.Log;

import miphone2.app.service.SipService;

/**
 * The application: settings that the settings and sign-in screens write, and the SIP service start.
 */
public class VippieApplication extends Application {

    private static VippieApplication instance;
    private static boolean startedOnBoot;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static VippieApplication getInstance() {
        return instance;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public boolean isAutoStartEnabled() {
        // Defaults to true, so a device with no saved setting counts as auto-start enabled, while
        // the login and activation flags below default to false.
        return preferences().getBoolean("auto_start", true);
    }

    public static boolean isLoggedIn() {
        return preferences().getBoolean("logged_in", false);
    }

    public static boolean isActivated() {
        return preferences().getBoolean("activated", false);
    }

    public static void setStartedOnBoot(boolean value) {
        startedOnBoot = value;
    }

    public static void startSipService() {
        instance.startService(new Intent(instance, SipService.class));
    }

    public static void onSipServiceInited() {
        Log.info("VippieApplication: SIP service inited, started on boot: " + startedOnBoot);
        startedOnBoot = false;
    }
}
