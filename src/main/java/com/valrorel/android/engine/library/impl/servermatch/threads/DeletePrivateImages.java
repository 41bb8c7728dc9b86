package com.valrorel.android.engine.library.impl.servermatch.threads;

import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.MultipartFormOutputStream;
import com.valrorel.android.engine.library.impl.servermatch.StreamHelper;
import com.valrorel.android.engine.library.privacy.PrivateDataDeletionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends a request to the server to delete all private data from the server
 * associated with the current device.
 *
 */
public class DeletePrivateImages extends Thread {

    protected static final String FIELD_USERNAME = "username";
    protected static final String FIELD_AUTHTOKEN = "authtoken";
    protected static final String FIELD_TIMESTAMP = "ts";
    protected static final String FIELD_APPLICATION = "application";
    private final String FIELD_DEVICEID = "DeviceId";
    private final int HTTP_CONNECTION_TIMEOUT = 10;
    private PrivateDataDeletionCallback mCallback;
    private String mApplicationURL;
    private ClientDeviceInfo mClientDeviceInfo;

    /**
     * Only one deletion request can ever be submitted at a time
     */
    private static Object mPrivateDataDeletionLock = new Object();

    public DeletePrivateImages(ClientDeviceInfo deviceInfo,
            String applicationURL, PrivateDataDeletionCallback mCallback) {
        super();
        this.mCallback = mCallback;
        mApplicationURL = applicationURL;
        mClientDeviceInfo = deviceInfo;
    }

    /**
     * Invoked when the thread is started. Calls the server and then reports the
     * response to the given callback.
     */
    @Override
    public void run() {
        boolean isSuccessful;
        // The lock is static, so deletions from all instances run one after another. The callback
        // runs outside the lock, so a slow callback never delays the next request.
        synchronized (mPrivateDataDeletionLock) {
            isSuccessful = sendDeletionRequestToServer();
        }
        // The callback is optional. It receives false for every failure as well as for a
        // non-success status.
        if (mCallback != null) {
            mCallback.didReceivePrivateDataDeletionResponse(isSuccessful);
        }
    }

    /**
     * Sends an HTTP request to the server to delete all personalization data
     * from the server . This method should be invoked in its own thread because
     * the server and Internet may be slow or unresponsive.
     */
    private boolean sendDeletionRequestToServer() {
        URL url = null;
        HttpURLConnection con = null;
        boolean isSuccessful = false;
        MultipartFormOutputStream mpout = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            url = new URL(mApplicationURL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setDefaultUseCaches(false);
            // The connect phase is bounded at 1000 ms, and each wait for the reply at
            // HTTP_CONNECTION_TIMEOUT seconds, so a stalled server cannot hold the lock.
            con.setConnectTimeout(1000);
            con.setReadTimeout(HTTP_CONNECTION_TIMEOUT * 1000);
            // The same boundary must appear in the Content-Type header and in the body, or the
            // server cannot split the parts.
            String boundary = MultipartFormOutputStream.createBoundary();
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Content-Type",
                    MultipartFormOutputStream.getContentType(boundary));
            // Request properties must be set before connect(); HttpURLConnection rejects them once
            // connected.
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.connect();
            mpout = new MultipartFormOutputStream(con.getOutputStream(),
                    boundary);

            mpout.writeField(FIELD_USERNAME, mClientDeviceInfo.getKey());
            // The timestamp is read once, so the token is computed from exactly the value sent in
            // the ts field.
            String timestamp = mClientDeviceInfo.getTimestampInEpochSeconds();
            mpout.writeField(FIELD_AUTHTOKEN,
                    mClientDeviceInfo.getAuthtoken(timestamp));
            mpout.writeField(FIELD_TIMESTAMP, timestamp);
            mpout.writeField(FIELD_APPLICATION,
                    mClientDeviceInfo.getApplication());
            mpout.writeField(FIELD_DEVICEID,
                    mClientDeviceInfo.getClientDeviceId());
            mpout.flush();
            // Closing the multipart stream finishes the body. It must happen before
            // getInputStream(), which sends the request and waits for the reply.
            mpout.close();

            is = con.getInputStream();
            baos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            baos.flush();
            // Decoded with the platform default charset.
            String response = baos.toString();
            JSONObject responseJSONObject = new JSONObject(response);
            // Success only when a "status" key exists and equals SUCCESS, ignoring case. A body
            // that is not JSON throws and is reported as false by the catch below.
            if (responseJSONObject.has("status")) {
                String status = responseJSONObject.getString("status");
                if (status.equalsIgnoreCase("SUCCESS")) {
                    isSuccessful = true;
                } else {
                    isSuccessful = false;
                }
            } else {
                isSuccessful = false;
            }
        } catch (Exception e) {
            isSuccessful = false;
        } finally {
            StreamHelper.closeOutputStream(baos);
            StreamHelper.closeInputStream(is);
            // Already closed when the body was sent; closed here when writing it failed.
            if (mpout != null) {
                try {
                    mpout.close();
                } catch (IOException e) {
                    // nothing left to do with it
                }
            }
        }

        return isSuccessful;
    }
}
