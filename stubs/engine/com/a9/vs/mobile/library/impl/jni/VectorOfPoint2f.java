/*
 * Stands in for the native recognition engine's VectorOfPoint2f (a JNI vector type).
 */
package com.a9.vs.mobile.library.impl.jni;

import java.util.ArrayList;

public class VectorOfPoint2f {

    private ArrayList<Point2f> mPoints = new ArrayList<Point2f>();

    public int size() { return mPoints.size(); }

    public Point2f get(int i) { return mPoints.get(i); }

    public void add(Point2f p) { mPoints.add(p); }
}
