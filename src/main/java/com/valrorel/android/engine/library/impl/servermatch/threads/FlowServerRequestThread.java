/*
 * Base for one server request run on its own thread: the constructor stores what the request needs
 * and prepares mResponse. That response already carries the request id and log type, so an answer
 * can be matched to its request. cancel only raises a flag.
 */
package com.valrorel.android.engine.library.impl.servermatch.threads;

import com.a9.vs.mobile.library.impl.jni.ServerResponse;
import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.HttpManagerInterface;

import java.util.Map;
import java.util.UUID;

/**
 * A thread that makes one request to a server and hands the answer back through mResponse to
 * its HttpManagerInterface or its own callback.
 */
public abstract class FlowServerRequestThread extends Thread {

    protected String mId;
    /**
     * Volatile because cancel is called from a different thread than the one running the request.
     */
    protected volatile boolean mIsCancelled = false;
    protected HttpManagerInterface mHttpManagerInterface;
    protected ThreadPoolManagerInterface mThreadPoolManagerInterface;
    protected ClientDeviceInfo mDeviceInfo;
    protected String mApplicationURL;
    protected HttpManagerInterface.FlowServerResponse mResponse;
    /**
     * The body to send (an encoded frame), or null.
     */
    protected byte[] mRequestData;
    protected Map<String, String> mCustomParamsMap;

    /**
     * @param requestData body to send, or null
     * @param requestId id of the request, or null to make one
     */
    public FlowServerRequestThread(HttpManagerInterface httpManagerInterface,
            ThreadPoolManagerInterface threadPoolManagerInterface, ClientDeviceInfo deviceInfo,
            String applicationURL, ServerResponse.Type logType, byte[] requestData,
            Map<String, String> customParamsMap, Map<String, String> metadataParamsMap, String requestId) {
        mHttpManagerInterface = httpManagerInterface;
        mThreadPoolManagerInterface = threadPoolManagerInterface;
        mDeviceInfo = deviceInfo;
        mApplicationURL = applicationURL;
        mRequestData = requestData;
        mCustomParamsMap = customParamsMap;
        // A caller may pass its own id to track the request by; otherwise a random UUID names it.
        mId = requestId != null ? requestId : UUID.randomUUID().toString();
        mResponse = new HttpManagerInterface.FlowServerResponse();
        mResponse.setId(mId);
        mResponse.setResponseType(logType);
    }

    /**
     * A cancelled request makes no callback.
     */
    public void cancel() {
        // Neither interrupts nor stops the thread; the flag is the only signal.
        mIsCancelled = true;
    }
}
