/*
 * Plain holder of the engine's start-up settings. Every field has a getter and a setter with no
 * checks, so strings stay null and flags stay false until a caller sets them.
 */
package com.valrorel.android.engine.models;

/**
 * Settings the engine is built with: credentials, client ids and the servers it talks to.
 */
public class FlowStateEngineIO {

    private String mSecret;
    private String mApplication;
    private String mUsername;
    private String mClientDeviceID;
    private String mClientVersion;
    /**
     * A session id is held here; ClientDeviceInfo has no field for one.
     */
    private String mClientSessionID;
    /**
     * The image, text and error-reporting servers are set separately, so each can point at a
     * different host.
     */
    private String mImgServer;
    private String mTextServer;
    private String mErrorReportingServer;
    /**
     * False until set, so a fresh instance does not report data collection as disabled.
     */
    private boolean mDataCollectionDisabled;
    /**
     * mPrintToScreen and mUseLogFile also start false.
     */
    private boolean mPrintToScreen;
    private boolean mUseLogFile;

    /**
     * Any caller can read the secret back here, unlike in ClientDeviceInfo, which only accepts
     * one.
     */
    public String getSecret() { return mSecret; }

    public void setSecret(String secret) { mSecret = secret; }

    public String getApplication() { return mApplication; }

    public void setApplication(String application) { mApplication = application; }

    public String getUsername() { return mUsername; }

    public void setUsername(String username) { mUsername = username; }

    public String getClientDeviceID() { return mClientDeviceID; }

    public void setClientDeviceID(String clientDeviceID) { mClientDeviceID = clientDeviceID; }

    public String getClientVersion() { return mClientVersion; }

    public void setClientVersion(String clientVersion) { mClientVersion = clientVersion; }

    public String getClientSessionID() { return mClientSessionID; }

    public void setClientSessionID(String clientSessionID) { mClientSessionID = clientSessionID; }

    public String getImgServer() { return mImgServer; }

    public void setImgServer(String imgServer) { mImgServer = imgServer; }

    public String getTextServer() { return mTextServer; }

    public void setTextServer(String textServer) { mTextServer = textServer; }

    public String getErrorReportingServer() { return mErrorReportingServer; }

    public void setErrorReportingServer(String errorReportingServer) { mErrorReportingServer = errorReportingServer; }

    public boolean isDataCollectionDisabled() { return mDataCollectionDisabled; }

    public void setDataCollectionDisabled(boolean dataCollectionDisabled) { mDataCollectionDisabled = dataCollectionDisabled; }

    public boolean isPrintToScreen() { return mPrintToScreen; }

    public void setPrintToScreen(boolean printToScreen) { mPrintToScreen = printToScreen; }

    public boolean isUseLogFile() { return mUseLogFile; }

    public void setUseLogFile(boolean useLogFile) { mUseLogFile = useLogFile; }
}
