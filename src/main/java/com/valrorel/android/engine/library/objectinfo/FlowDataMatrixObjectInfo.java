/*
 * Wraps a native detection result for a Data Matrix code, whose decoded text is the object's
 * content.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

public class FlowDataMatrixObjectInfo extends FlowObjectInfo {

    public FlowDataMatrixObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public String getDataMatrixCode() {
        return mObjectInfo.getContent();
    }
}
