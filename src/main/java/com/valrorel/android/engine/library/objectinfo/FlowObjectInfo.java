/*
 * Base wrapper around a native detection result; subclasses read content and IDs through the
 * shared mObjectInfo field. The location polygon is converted lazily into Android PointF corners
 * and their mean centroid, and getPoints and getCentroid both read the cached result. The static
 * helpers convert native vectors into Java lists.
 */
package com.valrorel.android.engine.library.objectinfo;

import android.graphics.PointF;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;
import com.a9.vs.mobile.library.impl.jni.Point2f;
import com.a9.vs.mobile.library.impl.jni.VectorOfObjectInfo;
import com.a9.vs.mobile.library.impl.jni.VectorOfPoint2f;

import java.util.ArrayList;
import java.util.List;

public class FlowObjectInfo {

    protected ObjectInfo mObjectInfo;
    private PointsAndCentroid mPointsAndCentroid = null;

    public FlowObjectInfo(ObjectInfo objectInfo) {
        this.mObjectInfo = objectInfo;
    }

    public int getId() { return mObjectInfo.getId(); }

    public List<PointF> getPoints() {
        if (mPointsAndCentroid == null) {
            getPointsAndCentroid();
        }
        return mPointsAndCentroid.points;
    }

    public PointF getCentroid() {
        if (mPointsAndCentroid == null) {
            getPointsAndCentroid();
        }
        return mPointsAndCentroid.centroid;
    }

    /**
     * Fills the cache that getPoints and getCentroid read after their own null check.
     */
    synchronized private void getPointsAndCentroid() {
        mPointsAndCentroid = getPointsAndCentroid(mObjectInfo.getLocation());
    }

    static public PointsAndCentroid getPointsAndCentroid(VectorOfPoint2f points) {

        PointsAndCentroid pc = new PointsAndCentroid();
        float x = 0, y = 0;
        for (int i = 0; i < points.size(); ++i) {
            Point2f p = points.get(i);
            pc.points.add(new PointF(p.getX(), p.getY()));
            x += p.getX();
            y += p.getY();
        }
        if (points.size() > 0) {
            // Averages by multiplying by the reciprocal, e.g. corners (0,0),(4,0),(4,2),(0,2) sum
            // to (8,4) and give the centroid (2,1).
            x *= (1.0f / points.size());
            y *= (1.0f / points.size());
            pc.centroid = new PointF(x, y);
        } else {
            // An empty location yields (-1, -1) as the centroid and an empty point list.
            pc.centroid = new PointF(-1, -1);
        }

        return pc;
    }

    /**
     * Keeps only each alternative's content string, in vector order; an empty vector gives an
     * empty list.
     */
    static protected List<String> getListOfAlternatives(VectorOfObjectInfo strVec) {
        List<String> strList = new ArrayList<String>();
        for (int i = 0; i < strVec.size(); ++i) {
            strList.add(strVec.get(i).getContent());
        }
        return strList;
    }

    static public ArrayList<PointF> getPoints(VectorOfPoint2f points) {
        ArrayList<PointF> locs = new ArrayList<PointF>();
        for (int i = 0; i < points.size(); ++i) {
            Point2f p = points.get(i);
            locs.add(new PointF(p.getX(), p.getY()));
        }
        return locs;
    }

    static public class PointsAndCentroid {
        public PointF centroid;
        public ArrayList<PointF> points = new ArrayList<PointF>(4);
    }
}
