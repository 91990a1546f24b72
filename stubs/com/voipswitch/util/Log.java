// Stand-in for the maker's logging library (com.voipswitch.util.Log): forwards to android.util.Log.
package com.voipswitch.util;

public final class Log {

    private static final String TAG = "miphone2";

    public static void verbose(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void info(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void info(Throwable t) {
        android.util.Log.i(TAG, String.valueOf(t), t);
    }

    public static void warn(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void error(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
