/*
 * Stands in for the native recognition engine's ObjectInfo (a JNI value type): one object the
 * engine recognized, as the stand-in FlowStateEngine fills it.
 */
package com.a9.vs.mobile.library.impl.jni;

/**
 * Keeps one recognized object in plain fields: id, content and entity type come from the
 * constructor, the rest start null, empty or as empty vectors; alternatives grow through
 * getAlternatives.
 */
public class ObjectInfo {

    private int mId;
    private String mContent = "";
    private String mEntityType = "";
    private String mUniqueID;
    private String mQueryID;
    private String mQueryStr = "";
    private String mImageName;
    private String mDirectoryName;
    private VectorOfPoint2f mLocation = new VectorOfPoint2f();
    private VectorOfObjectInfo mAlternatives = new VectorOfObjectInfo();

    public ObjectInfo(int id, String content, String entityType) {
        mId = id;
        mContent = content;
        mEntityType = entityType;
    }

    public int getId() { return mId; }

    public String getContent() { return mContent; }

    public void setContent(String content) { mContent = content; }

    public String getEntityType() { return mEntityType; }

    public String getUniqueID() { return mUniqueID; }

    public void setUniqueID(String uniqueID) { mUniqueID = uniqueID; }

    public String getQueryID() { return mQueryID; }

    public void setQueryID(String queryID) { mQueryID = queryID; }

    public String getQueryStr() { return mQueryStr; }

    public void setQueryStr(String queryStr) { mQueryStr = queryStr; }

    public String getImageName() { return mImageName; }

    public void setImageName(String imageName) { mImageName = imageName; }

    public String getDirectoryName() { return mDirectoryName; }

    public void setDirectoryName(String directoryName) { mDirectoryName = directoryName; }

    public VectorOfPoint2f getLocation() { return mLocation; }

    public void setLocation(VectorOfPoint2f location) { mLocation = location; }

    public VectorOfObjectInfo getAlternatives() { return mAlternatives; }
}
