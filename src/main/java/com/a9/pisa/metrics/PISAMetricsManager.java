/*
 * Builds the metrics part of a request URL from stored session parameters and device facts. The
 * single instance is created on the first getInstance call. It must receive init before
 * getMetricsMetadata returns anything. After that, each call yields a string of &key=value pairs
 * with a fresh 20-character request id.
 */
package com.a9.pisa.metrics;

import android.net.Uri;
import android.os.Build;

import com.a9.pisa.PISAManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class PISAMetricsManager {
    private static final String PLATFORM_ANDROID ="Android";
    private static final String DEVICE_OS = "&deviceOs=";
    private static final String DEVICE  = "&device=";
    private static final String APP = "&app=";
    private static final String REQUEST_ID = "&RequestId=";
    private static final String UNIQUE_DEVICE_ID = "&uniqueDeviceId=";
    private static final String APP_PLATFORM = "&appPlatform=";
    private static final String SESSION = "&Session=";
    private static final int REQUEST_ID_LENGTH = 20;

    private PISAMetricsParams mParams;

    private static PISAMetricsManager sInstance;
    private PISAMetricsManager() {
    }

    public static PISAMetricsManager getInstance () {
        if (sInstance == null) {
            sInstance = new PISAMetricsManager();
        }
        return sInstance;
    }

    public void init(PISAMetricsParams mParams) {
        this.mParams = mParams;
    }

    public String getMetricsMetadata() {
        // Returns an empty string when init was not called, when the session or device id is null,
        // or when PISAManager has no application set.
        if (mParams == null || mParams.getSessionId() == null || mParams.getUniqueDeviceId() == null || PISAManager.getApplication() == null) {
            return "";
        }

        // A HashMap is used, so the pairs come out in hash order rather than the order they are
        // put in.
        Map<String, String> metrics = new HashMap<String, String>();
        metrics.put(REQUEST_ID, genRequestId());
        metrics.put(SESSION, mParams.getSessionId());
        metrics.put(UNIQUE_DEVICE_ID, mParams.getUniqueDeviceId());
        metrics.put(DEVICE_OS, PLATFORM_ANDROID  + "_" +Build.VERSION.RELEASE);
        metrics.put(DEVICE, Build.MODEL);
        metrics.put(APP, PISAManager.getApplication());
        metrics.put(APP_PLATFORM, mParams.getAppPlatform());

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = metrics.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            // Keys already carry the & and =, so only each value is URI-encoded before it is
            // appended.
            sb.append(pairs.getKey() + Uri.encode(pairs.getValue()));
            it.remove();
        }
        return sb.toString();
    }

    private static String genRequestId() {
        // A UUID without dashes has 32 hex characters, so the first 20 are kept; the zero-padding
        // branch only applies to shorter ids.
        String id = UUID.randomUUID().toString().replaceAll("-","");
        if (id.length() < REQUEST_ID_LENGTH) {
            return  String.format("%" + REQUEST_ID_LENGTH + "s", id).replace(' ', '0');
        } else {
            return id.substring(0, REQUEST_ID_LENGTH);
        }
    }
}
