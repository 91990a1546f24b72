/*
 * Turns a deinit broadcast into a delayed deinit on the service; a missing "delay" extra is passed
 * on as 0.
 */
package miphone2.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives SERVICE_DEINIT and schedules the deinit after the intent's "delay".
 */
class SipReceiver extends BroadcastReceiver {

    private final SipService service;

    SipReceiver(SipService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.scheduleDeinit(intent.getIntExtra("delay", 0));
    }
}
