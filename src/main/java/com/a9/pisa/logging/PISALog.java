/*
 * Wraps android.util.Log behind one process-wide switch: each method forwards its arguments to the
 * matching Log call only while the switch is on.
 */
package com.a9.pisa.logging;

import android.util.Log;

/**
 * Prints log messages when logging is enabled
 *
 */
public class PISALog {
    /**
     * Starts false, so nothing is written until setShouldLog(true) is called; the flag is static
     * and applies to every caller.
     */
    private static boolean s_shouldLog = false;

    public static boolean isShouldLog() {
        return s_shouldLog;
    }

    public static void setShouldLog(boolean shouldLog) {
        PISALog.s_shouldLog = shouldLog;
    }

    public static void i(String tag, String msg) {
        if (s_shouldLog) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (s_shouldLog) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (s_shouldLog) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (s_shouldLog) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (s_shouldLog) {
            Log.w(tag, tr);
        }
    }

    /**
     * The product details adapter reports JSON parse errors through here, so those errors stay
     * silent while logging is off.
     */
    public static void e(String tag, String msg) {
        if (s_shouldLog) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (s_shouldLog) {
            Log.e(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (s_shouldLog) {
            Log.d(tag, msg);
        }
    }
}
