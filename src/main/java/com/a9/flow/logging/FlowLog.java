/*
 * Wraps android.util.Log so that info, warning, error and debug messages reach the system log only
 * while one static flag is on; the flag starts from whether the app is debuggable and can be
 * switched at run time.
 */
package com.a9.flow.logging;

import android.util.Log;

import com.a9.flow.FlowApplication;
import com.a9.flow.util.DebugUtil;

public class FlowLog {

    /**
     * Evaluated once, when the class is first loaded, so the app context must be available by
     * then; later changes come only through setShouldLog.
     */
    private static boolean s_shouldLog = DebugUtil.isDebuggable(FlowApplication
            .getAppContext());

    public static boolean isShouldLog() {
        return s_shouldLog;
    }
    
    public static void setShouldLog(boolean value) {
        s_shouldLog=value;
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
