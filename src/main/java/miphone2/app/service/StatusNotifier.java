/*
 * Broadcasts one fixed action when run; as a Runnable, the broadcast can be deferred to whichever
 * thread runs it.
 */
package miphone2.app.service;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts a service status action.
 */
class StatusNotifier implements Runnable {

    private final Context context;
    private final String action;

    StatusNotifier(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public void run() {
        context.sendBroadcast(new Intent(action));
    }
}
