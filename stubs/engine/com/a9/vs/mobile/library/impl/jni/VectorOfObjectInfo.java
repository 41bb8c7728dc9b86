/*
 * Stands in for the native recognition engine's VectorOfObjectInfo (a JNI vector type).
 */
package com.a9.vs.mobile.library.impl.jni;

import java.util.ArrayList;

public class VectorOfObjectInfo {

    private ArrayList<ObjectInfo> mObjects = new ArrayList<ObjectInfo>();

    public int size() { return mObjects.size(); }

    public ObjectInfo get(int i) { return mObjects.get(i); }

    public void add(ObjectInfo o) { mObjects.add(o); }
}
