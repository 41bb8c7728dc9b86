/*
 * Downloads one logo image as JPEG bytes by POSTing a URL-encoded form, running as a task tracked
 * by the thread pool manager. The constructor builds the directory, image and size fields. run
 * reports the start to the pool manager, does the request inside a class-wide lock, times it, and
 * passes the bytes (or null) with the duration to the callback unless cancelled, then reports the
 * finish. getImageFromServer adds the credential fields from the device info just before sending,
 * and returns null when the reply is not a JPEG or any exception occurs.
 */
package com.valrorel.android.engine.library.impl.servermatch.threads;

import android.util.Log;

import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.HttpManagerInterface;
import com.valrorel.android.engine.models.GLAMLogoImageRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class LogoImageDownloadThread extends FlowServerRequestThread {

	private static final String TAG = LogoImageDownloadThread.class.getSimpleName();
	private static final int LOGO_DOWNLOAD_CONNECTION_TIMEOUT_MS = 3000;
	private static final String FIELD_DIR_NAME = "p_txt_1";
	private static final String FIELD_IMAGE_NAME = "p_txt_2";
	private static final String FIELD_SIZE = "p_txt_3";
	private static final String FIELD_GLAM_CLIENT_ID = "clientID";
	private static final String RESPONSE_TYPE = "image/jpeg";
	/**
	 * The server is only ever asked for one of these two square sizes.
	 */
	private static final int IMAGE_SIZE_SMALLEST = 112;
	private static final int IMAGE_SIZE_LARGEST = 171;
	
	protected List<NameValuePair> mParams;
	protected LogoImageDownloadCallback mCallback;

	// Where logos are downloaded from; setLogoImageURL points it elsewhere (e.g. a test server)
	private static String sLogoImageURL = "https://api.example/glamservices/GLAMLogoAndImageMatch/logoIMDatabase/getImage";

	public static void setLogoImageURL(String url) {
		sLogoImageURL = url;
	}

	// Serializes logo downloads across all instances
	protected static Object sLockObject = new Object();
	
	public LogoImageDownloadThread(HttpManagerInterface httpManagerInterface, ThreadPoolManagerInterface threadPoolManagerInterface, ClientDeviceInfo deviceInfo, GLAMLogoImageRequestParams params, LogoImageDownloadCallback callback) {
		// The static URL is read here, so setLogoImageURL only affects threads built after it is
		// called.
		super(httpManagerInterface, threadPoolManagerInterface, deviceInfo, sLogoImageURL, null, null, null, null, null);
		mParams = new ArrayList<NameValuePair>();
		mParams.add(new BasicNameValuePair(FIELD_DIR_NAME, params.getDirectoryName()));
		mParams.add(new BasicNameValuePair(FIELD_IMAGE_NAME, params.getImageName()));
		mParams.add(new BasicNameValuePair(FIELD_SIZE, getSizeString(params.getDimen())));
		mCallback = callback;
	}
	
	/**
	 * Any requested dimension above 112 rounds up to 171, anything else down to 112: 112 gives
	 * "112x112", 113 gives "171x171", and 0 or a negative value gives "112x112".
	 */
	private static String getSizeString(int size) {
		if(size > IMAGE_SIZE_SMALLEST) {
			size= IMAGE_SIZE_LARGEST;
		} else {
			size= IMAGE_SIZE_SMALLEST;
		}
		return size+"x"+size;
	}
	
	@Override
	public void run() {
		mThreadPoolManagerInterface.onRun(mId, this);
		
		final byte[] serverResponse;
		// The start time is taken before acquiring the lock, so the reported duration includes any
		// time spent waiting behind other downloads.
		long startTime = System.currentTimeMillis();
		synchronized(sLockObject) {
			serverResponse = getImageFromServer();
		}
		long durationMs = System.currentTimeMillis() - startTime;
		double durationSeconds = durationMs / 1000.0;
		
		// serverResponse is null when the request failed, and cancellation is only checked once
		// the download has finished.
		if(mCallback != null && !mIsCancelled) {
			mCallback.didGetLogoImageResponse(serverResponse, durationSeconds);
		}
		
		mThreadPoolManagerInterface.onFinish(mId);
	}
	
	private byte[] getImageFromServer() {
		byte[] imageData = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, LOGO_DOWNLOAD_CONNECTION_TIMEOUT_MS);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPost httppost = new HttpPost(mApplicationURL);
	    httppost.setParams(httpParams);
		try {
			mParams.add(new BasicNameValuePair("username", mDeviceInfo.getKey()));
			// The timestamp is read once so that the authtoken and the ts field are derived from
			// the same value.
			final String timestampEpoch = mDeviceInfo.getTimestampInEpochSeconds();
			mParams.add(new BasicNameValuePair("authtoken", mDeviceInfo.getAuthtoken(timestampEpoch)));
			mParams.add(new BasicNameValuePair("ts", timestampEpoch));
			mParams.add(new BasicNameValuePair("application", mDeviceInfo.getApplication()));

			mParams.add(new BasicNameValuePair(FIELD_GLAM_CLIENT_ID, mDeviceInfo.getClientId()));
	        HttpEntity e = new UrlEncodedFormEntity(mParams, "UTF-8");

	        httppost.setEntity(e);
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        // A reply that is not a JPEG has its body logged as text and yields null, and a reply
	        // with no content type throws here, which the catch also turns into null.
	        if(!RESPONSE_TYPE.equals(entity.getContentType().getValue())) {
	        	Log.e(TAG, "Unexpected response: "+EntityUtils.toString(entity));
	        } else {
	        	imageData = EntityUtils.toByteArray(entity);
	        }
		} catch (Exception ex) {
			Log.e(TAG, "error", ex);
			ex.printStackTrace();
		} finally {
			// Each call has its own client: its connections go with it.
			httpclient.getConnectionManager().shutdown();
		}
		return imageData;
	}
	
	/**
	 * Called on the download thread, with null image data on failure and a duration measured in
	 * seconds.
	 */
	public static interface LogoImageDownloadCallback {
		public void didGetLogoImageResponse(byte[] imageData, double requestDurationSeconds);
	}
	
}
