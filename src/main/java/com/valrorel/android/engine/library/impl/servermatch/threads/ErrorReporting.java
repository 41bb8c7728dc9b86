/*
 * Posts a multipart error report to a server URL and hands the raw reply text to a callback. run
 * takes a lock shared by every instance, so only one report uploads at a time, and calls the
 * callback only when one was given and mIsCancelled is false. The upload writes device identity
 * and auth fields first, then the report fields, then the frame image as a PNG file part. It reads
 * the whole reply as a string, and an I/O failure yields an empty string instead.
 */
package com.valrorel.android.engine.library.impl.servermatch.threads;

import android.os.Build;

import com.a9.vs.mobile.library.impl.jni.ServerResponse;
import com.valrorel.android.engine.library.errorreporting.ErrorReportingCallback;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.HttpManagerInterface;
import com.valrorel.android.engine.library.impl.servermatch.MultipartFormOutputStream;
import com.valrorel.android.engine.library.impl.servermatch.StreamHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ErrorReporting extends FlowServerRequestThread {

    /**
     * Form-field names for the report-specific parts; the identity fields written earlier in the
     * request use literal names instead.
     */
    private static final String FIELD_QUERY_ID = "queryId";
    private static final String FIELD_QUERY_OPERATION = "queryOperation";
    private static final String FIELD_ASIN = "asin";
    private static final String FIELD_BARCODE = "barcode";
    private static final String FIELD_CONTENT_TYPE = "contentType";
    private static final String FIELD_COMMENT = "comment";
    private static final String ERROR_REPORTING_IMAGE_TAG = "image.png";
    private static final String ERROR_REPORTING_IMAGE_TYPE = "image/png";

    private ErrorReportingCallback mCallback;
    private FSEErrorReport mReport;

    /**
     * Only one error report can ever be submitted at a time
     */
    static Object mErrorReportingLock = new Object();

    public ErrorReporting(HttpManagerInterface manager,
            ThreadPoolManagerInterface executorManager,
            ClientDeviceInfo deviceInfo, String applicationURL,
            ServerResponse.Type logType, FSEErrorReport report,
            ErrorReportingCallback callback, Map<String, String> customParamsMap, Map<String, String> metadataParamsMap) {
        // Two of the superclass arguments are passed as null; the report and callback are kept
        // here for use by run.
        super(manager, executorManager, deviceInfo, applicationURL, logType,
                null, customParamsMap, metadataParamsMap, null);
        mReport = report;
        mCallback = callback;
    }

    @Override
    public void run() {
        String response;
        // The lock is static, so a second report started while another is uploading waits here
        // until the first request finishes or times out.
        synchronized (mErrorReportingLock) {
            response = sendErrorReportToServer();
        }

        // The callback gets the response string, which is empty after an I/O failure, together
        // with the type read from mResponse; a cancelled thread reports nothing.
        if (mCallback != null && mIsCancelled == false) {
            mCallback.didReceiveErrorReportingResponse(response,
                    mResponse.getResponseType());
        }
    }

    private String sendErrorReportToServer() {
        URL url = null;
        HttpURLConnection con = null;
        // Starts empty so that any IOException path returns an empty string.
        String response = "";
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

            // The connect phase is bounded at 1500 ms, and each wait for the reply at 10 s, so a
            // stalled server cannot hold the lock.
            con.setConnectTimeout(1500);
            con.setReadTimeout(10000);

            String boundary = MultipartFormOutputStream.createBoundary();
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Content-Type",
                    MultipartFormOutputStream.getContentType(boundary));
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.connect();

            mpout = new MultipartFormOutputStream(con.getOutputStream(),
                    boundary);

            mpout.writeField("username", mDeviceInfo.getKey());
            // The timestamp is read once, so the auth token and the ts field are built from the
            // same value.
            String timestamp = mDeviceInfo.getTimestampInEpochSeconds();
            mpout.writeField("authtoken",
                    mDeviceInfo.getAuthtoken(timestamp));
            mpout.writeField("ts", timestamp);
            mpout.writeField("application", mDeviceInfo.getApplication());

            mpout.writeField("clientId", mDeviceInfo.getClientId());
            mpout.writeField("clientVersion",
                    mDeviceInfo.getClientVersion());
            mpout.writeField("clientDevice",
                    mDeviceInfo.getClientDevice());
            mpout.writeField("clientDeviceId",
                    mDeviceInfo.getClientDeviceId());
            mpout.writeField("clientDeviceVersion",
                    Build.VERSION.RELEASE);

            mpout.writeField(FIELD_QUERY_ID, mReport.getQueryId());

            // The query operation is optional: when it is null the field is left out and every
            // other field is still written.
            if (mReport.getQueryOperation() != null) {
                mpout.writeField(FIELD_QUERY_OPERATION, mReport
                        .getQueryOperation().toString());
            }

            mpout.writeField(FIELD_ASIN, mReport.getAsin());
            mpout.writeField(FIELD_BARCODE, mReport.getBarcode());
            mpout.writeField(FIELD_CONTENT_TYPE,
                    mReport.getScannedImageType());
            mpout.writeField(FIELD_COMMENT, mReport.getComment());
            // The decode frame's image bytes are sent as the file part named "file", with the
            // filename image.png and the type image/png.
            byte[] image = mReport.getDecodeFrame().getImage();

            mpout.writeFile("file", ERROR_REPORTING_IMAGE_TYPE,
                    ERROR_REPORTING_IMAGE_TAG, image);
            mpout.flush();
            // The request body is flushed and closed before getInputStream is called, so the full
            // form is sent before the reply is awaited.
            mpout.close();
            is = con.getInputStream();
            baos = new ByteArrayOutputStream();
            int b;
            // The reply is copied one byte at a time until read returns -1, and toString decodes
            // it with the platform default charset.
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            baos.flush();
            response = baos.toString();
        } catch (IOException e) {
            // An I/O failure results in an empty response
        } finally {
            // Runs on both success and failure and closes the reply streams.
            StreamHelper.closeOutputStream(baos);
            StreamHelper.closeInputStream(is);
        }
        return response;
    }
}
