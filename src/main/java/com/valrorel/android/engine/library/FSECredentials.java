/*
 * Holds the user name, secret and application key that initEngine copies into the engine setup;
 * the holder is mutable and checks nothing, so null values pass straight through.
 */
package com.valrorel.android.engine.library;

public class FSECredentials {
    
    private String mUser;
    private String mSecret;
    private String mApplicationKey;
    
    /**
     * Arguments come in the order user, secret, then application key.
     */
    public FSECredentials(String user, String secret, String appKey) {
        mUser = user;
        mSecret = secret;
        mApplicationKey = appKey;
    }
    
    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public String getSecret() {
        return mSecret;
    }

    public void setSecret(String secret) {
        this.mSecret = secret;
    }

    public String getApplicationKey() {
        return mApplicationKey;
    }

    public void setApplicationKey(String mApplicationKey) {
        this.mApplicationKey = mApplicationKey;
    }
}
