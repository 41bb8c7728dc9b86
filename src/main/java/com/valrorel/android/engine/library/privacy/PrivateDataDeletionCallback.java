/*
 * Callback for a private-data deletion request, told only whether it succeeded.
 */
package com.valrorel.android.engine.library.privacy;

/**
 * Told whether the server deleted the device's private data.
 */
public interface PrivateDataDeletionCallback {

    public void didReceivePrivateDataDeletionResponse(boolean isSuccessful);
}
