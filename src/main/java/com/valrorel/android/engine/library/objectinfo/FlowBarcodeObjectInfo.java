/*
 * Wraps a native barcode detection result: its entity type is reported as the barcode type, its
 * content as the code, plus its unique ID.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

public class FlowBarcodeObjectInfo extends FlowObjectInfo {

    public FlowBarcodeObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public String getBarcodeType() {
        return mObjectInfo.getEntityType();
    }

    public String getBarcode() {
        return mObjectInfo.getContent();
    }

    public String getUniqueId() {
        return mObjectInfo.getUniqueID();
    }
}
