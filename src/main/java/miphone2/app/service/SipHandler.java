/*
 * Handles messages on the looper given at construction, so init, deinit and stopSelf run on one
 * thread in the order they were posted.
 */
package miphone2.app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the service's messages on its thread: 1 - init, 2 - deinit, then finish is scheduled,
 * 3 - finish.
 */
class SipHandler extends Handler {

    private final SipService service;

    SipHandler(SipService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            service.init();
            break;
        case 2:
            service.deinit();
            // The finish is scheduled only after deinit returns, so the stopSelf in case 3 follows
            // the stack's release.
            service.scheduleFinish();
            break;
        case 3:
            service.stopSelf();
            break;
        }
    }
}
