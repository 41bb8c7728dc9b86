/*
 * Holds at most a fixed number of Expirable values, evicting the least recently used one and
 * hiding values that have expired.
 */
package com.a9.pisa.cache;

import com.a9.pisa.util.Expirable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExpirableCache<HashKey, V extends Expirable> {
    protected Map<HashKey, Expirable> m_cache;

    public ExpirableCache(final int size) {
        m_cache = new LinkedHashMap<HashKey, Expirable>(size, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<HashKey, Expirable> eldest) {
                // Compares against the constructor's size, so with size 30, storing a 31st key
                // drops the entry used longest ago.
                return size() > size;
            }
        };
    }

    protected boolean cachable(HashKey key) {
        return true;
    }

    final public Expirable get(HashKey key) {
        Expirable value = null;
        if (cachable(key)) {
            value = m_cache.get(key);
            if (value != null && value.isExpired()) {
                value = null;
                // The key stays mapped to null, so later gets return null until add stores a new
                // value.
                m_cache.put(key, null);
            }
        }
        return value;
    }

    final public void add(HashKey key, Expirable value) {
        if (cachable(key)) {
            m_cache.put(key, value);
        }
    }
}
