/*
 * Wraps a native image-match result, exposing its unique and query IDs, and an ID list that each
 * getter returns only when the entity type matches its kind, else null.
 */
package com.valrorel.android.engine.library.objectinfo;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;

import java.util.List;

public class FlowImageMatchObjectInfo extends FlowObjectInfo {

    private List<String> listOfIds = null;

    public FlowImageMatchObjectInfo(ObjectInfo objectInfo) {
        super(objectInfo);
    }

    public List<String> getAsins() {
        if ("ASIN".equals(mObjectInfo.getEntityType())) {
            return getIds();
        }
        return null;
    }

    public String getUniqueId() {
        return mObjectInfo.getUniqueID();
    }

    public String getQueryId() {
        return mObjectInfo.getQueryID();
    }

    public List<String> getUCSKUs() {
        if ("UCSKU".equals(mObjectInfo.getEntityType())) {
            return getIds();
        }
        return null;
    }

	/**
	 * Built once and cached: the primary content goes at index 0, then each alternative's content,
	 * so content A with alternatives B, C gives [A, B, C].
	 */
	private List<String> getIds() {
		if (listOfIds == null) {
			listOfIds = getListOfAlternatives(mObjectInfo.getAlternatives());
			listOfIds.add(0, mObjectInfo.getContent());
		}
		return listOfIds;
	}
}
