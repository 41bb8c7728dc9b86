/*
 * Base for values that go stale a fixed time after construction.
 */
package com.a9.pisa.util;

import android.os.SystemClock;

/**
 * A value that expires a fixed time after it was created.
 */
public abstract class Expirable {
    /**
     * Measured on the elapsed realtime clock, so changing the wall clock does not expire it.
     */
    private final long m_expireTime;

    public Expirable(int a_ttlMillis) {
        m_expireTime = SystemClock.elapsedRealtime() + a_ttlMillis;
    }

    public boolean isExpired() {
        // Strictly later: a 5000 ms value made at 1000 is still live at 6000 and expired at 6001.
        return SystemClock.elapsedRealtime() > m_expireTime;
    }
}
