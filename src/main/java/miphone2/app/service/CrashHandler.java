/*
 * Installed as an uncaught-exception handler: it logs the thread and the exception, deinits the
 * service so the SIP stack is let go, and then forwards to the handler it replaced.
 */
package miphone2.app.service;

import com.voipswitch.util.Log;

/**
 * Releases the SIP stack on an uncaught exception, then hands the exception to the previous
 * handler.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final SipService service;
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(SipService service, Thread.UncaughtExceptionHandler previous) {
        this.service = service;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.error("CrashHandler uncaught exception in " + thread.getName() + ": " + e);
        service.deinit();
        // Null when no handler was set before; the exception then ends here after the deinit.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
