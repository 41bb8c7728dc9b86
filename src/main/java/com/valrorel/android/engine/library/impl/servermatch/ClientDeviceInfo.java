/*
 * Collects the identity values for server requests and signs them: getTimestampInEpochSeconds
 * gives the time, and getAuthtoken signs key and timestamp with the secret. A request must carry
 * the same timestamp string that went into its token, so both calls should use one timestamp
 * value.
 */
package com.valrorel.android.engine.library.impl.servermatch;

import android.os.Build;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Who is asking: the account key and secret, the application, and the client's ids, sent with
 * every server request. The secret itself is never sent; it signs the timestamp instead.
 */
public class ClientDeviceInfo {

    private String mKey;
    private String mSecret;
    private String mApplication;
    private String mClientDeviceId;
    private String mClientId;
    private String mClientVersion;
    /**
     * Set once from the device's model name; there is no setter.
     */
    private String mClientDevice = Build.MODEL;

    public String getKey() { return mKey; }

    public void setKey(String key) { mKey = key; }

    public void setSecret(String secret) { mSecret = secret; }

    public String getApplication() { return mApplication; }

    public void setApplication(String application) { mApplication = application; }

    public String getClientDeviceId() { return mClientDeviceId; }

    public void setClientDeviceId(String clientDeviceId) { mClientDeviceId = clientDeviceId; }

    public String getClientId() { return mClientId; }

    public void setClientId(String clientId) { mClientId = clientId; }

    public String getClientVersion() { return mClientVersion; }

    public void setClientVersion(String clientVersion) { mClientVersion = clientVersion; }

    public String getClientDevice() { return mClientDevice; }

    public String getTimestampInEpochSeconds() {
        // Whole seconds, truncated: 12345678 ms gives "12345".
        return Long.toString(System.currentTimeMillis() / 1000L);
    }

    /**
     * HMAC-SHA256 of key + timestamp under the secret, as lower-case hex; "" without a secret.
     */
    public String getAuthtoken(String timestamp) {
        if (mSecret == null) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The message is the key followed directly by the timestamp, with no separator.
            byte[] digest = mac.doFinal((mKey + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each byte in 0..255 and %02x pads it to two digits, so byte 10
                // gives "0a" and a 32-byte digest gives 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives the same "" as a missing secret, so callers cannot tell the two
            // cases apart.
            return "";
        }
    }
}
