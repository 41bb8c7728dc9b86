/*
 * Reads the debuggable bit from the application info flags at run time, so the result reflects the
 * installed build rather than a compile-time constant.
 */
package com.a9.flow.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtil {

    /**
     * True when the app is built debuggable. A null context (before the application has started)
     * counts as not debuggable.
     */
    public static boolean isDebuggable(Context a_context) {
        return a_context != null
                && (a_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
