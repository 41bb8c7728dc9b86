package com.valrorel.android.engine.library.privacy;

import android.content.Context;

import com.valrorel.android.engine.library.FSECameraActivity;
import com.valrorel.android.engine.library.FSECredentials;
import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.threads.DeletePrivateImages;

/**
 * Helpers related to privacy controls (e.g. delete on server logic)
 * 
 */
public class PrivateImagesManager {

    private static String sServerUrl = "https://match-visualsearch.amazon.com/setting/deleteImages";

    /**
     * Where deletions go; the client sets it from its match server setting.
     */
    public static void setServerUrl(String url) {
        sServerUrl = url;
    }

    /**
     * Deletes private images on server for the specified credentials
     * 
     * @param context calling context
     * @param credentials credentials to use
     * @param listener listener to obtain notification on success/failure
     */
    public static void deletePrivateImagesOnServer(Context context, FSECredentials credentials,
            PrivateDataDeletionCallback listener) {
        // Device id comes from FSECameraActivity, so it reflects whatever that class has
        // initialized by now.
        String deviceId = FSECameraActivity.getInitializedDeviceId();

        ClientDeviceInfo deviceInfo = new ClientDeviceInfo();
        // setKey takes the user, not the application key; the application key goes to
        // setApplication.
        deviceInfo.setKey(credentials.getUser());
        deviceInfo.setSecret(credentials.getSecret());
        deviceInfo.setApplication(credentials.getApplicationKey());
        deviceInfo.setClientDeviceId(deviceId);

        // Nothing is returned here; success or failure reaches the caller only through listener.
        new DeletePrivateImages(deviceInfo, sServerUrl, listener).start();
    }
}
