/*
 * Wraps a native QR code detection result, exposing the object's content as the decoded text.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

public class FlowQrCodeObjectInfo extends FlowObjectInfo {

    public FlowQrCodeObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public String getQrCode() {
        return mObjectInfo.getContent();
    }
}
