/*
 * Collects named counters and timings the engine records; the getters hand out the live maps, not
 * copies.
 */
package com.valrorel.android.engine.library;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine's counters and timings (seconds) since they were last cleared.
 */
public class FlowStateEngineMetrics {

    private Map<String, Integer> mCounters = new HashMap<String, Integer>();
    private Map<String, Double> mTiming = new HashMap<String, Double>();

    public Map<String, Integer> getCounters() {
        return mCounters;
    }

    public Map<String, Double> getTiming() {
        return mTiming;
    }

    /**
     * A name not seen before starts at 1; a counter at 3 becomes 4.
     */
    public void incrementCounter(String name) {
        Integer count = mCounters.get(name);
        mCounters.put(name, count == null ? 1 : count + 1);
    }

    /**
     * Overwrites any earlier value under the same name.
     */
    public void setTiming(String name, double seconds) {
        mTiming.put(name, seconds);
    }
}
