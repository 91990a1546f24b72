/*
 * Runs the start-up path end to end under Robolectric. It marks the user logged in and activated,
 * sends BOOT_COMPLETED and drains the main looper so the boot receiver can start the service. It
 * then builds that service from the recorded intent and idles every looper. It asserts nothing and
 * passes when no step throws.
 */
package miphone2.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import miphone2.app.service.SipService;

/** The start (README): signs in as the absent sign-in screen would, boots, and runs the service started. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        VippieApplication app = (VippieApplication) RuntimeEnvironment.getApplication();
        // auto_start is left unset and so reads as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("logged_in", true)
                .putBoolean("activated", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(SipService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    }
}
