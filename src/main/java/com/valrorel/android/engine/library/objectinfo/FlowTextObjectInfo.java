/*
 * Wraps a native text recognition result: its content is the text, alongside its query string and
 * entity type. The ASIN list holds only the alternatives' contents, built once and cached, with no
 * entity type check.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

import java.util.List;

public class FlowTextObjectInfo extends FlowObjectInfo {

	private List<String> mAsins = null;

    public FlowTextObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public String getQueryString() {
        return mObjectInfo.getQueryStr();
    }

	public String getEntityType() { return mObjectInfo.getEntityType(); }

	public List<String> getAsins() {
		// ASIN values come from the alternatives
		if (mAsins == null)
			mAsins = getListOfAlternatives(mObjectInfo.getAlternatives());
		return mAsins;
	}

	public String getTextString() {
		return mObjectInfo.getContent();
	}
}
