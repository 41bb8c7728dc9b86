/*
 * Reads a logo match's fields from the wrapped engine ObjectInfo under logo-specific names. Each
 * getter delegates on every call, with nothing cached, so it returns whatever the ObjectInfo holds
 * at that moment.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

/**
 * A matched brand logo: the brand's display name is the content, its search filter the query
 * string; the logo image is named by image and directory name for getLogoImage.
 */
public class FlowLogoMatchObjectInfo extends FlowObjectInfo {

    public FlowLogoMatchObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public String getBrandDisplayName() {
        return mObjectInfo.getContent();
    }

    public String getBrandFilterName() {
        return mObjectInfo.getQueryStr();
    }

    public String getLogoImageName() {
        return mObjectInfo.getImageName();
    }

    public String getDirectoryName() {
        return mObjectInfo.getDirectoryName();
    }

    /**
     * The unique id and query id are the same pair of ids that an FSEErrorReport carries.
     */
    public String getUniqueId() {
        return mObjectInfo.getUniqueID();
    }

    public String getQueryId() {
        return mObjectInfo.getQueryID();
    }
}
