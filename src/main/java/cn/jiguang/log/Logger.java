/*
 * Forwards each call straight to android.util.Log under the caller's tag, with no filtering of its
 * own. trace shares verbose's Log.v and notice shares info's Log.i, so logcat can't tell those
 * pairs apart.
 */
package cn.jiguang.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The Throwable overloads pass the exception on, so its stack trace appears with the message.
     */
    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void notice(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
