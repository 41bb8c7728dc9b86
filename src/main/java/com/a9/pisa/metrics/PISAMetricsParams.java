/*
 * Each getter returns one value the app supplies for metrics reporting.
 */
package com.a9.pisa.metrics;

/**
 * What the app tells PISAMetricsManager about the session and the device.
 */
public interface PISAMetricsParams {
    String getSessionId();

    String getUniqueDeviceId();

    String getAppPlatform();
}
