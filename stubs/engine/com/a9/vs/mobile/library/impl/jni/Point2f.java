/*
 * Stands in for the native recognition engine's Point2f (a JNI value type): a point in pixels.
 */
package com.a9.vs.mobile.library.impl.jni;

public class Point2f {

    private float mX;
    private float mY;

    public Point2f(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() { return mX; }

    public float getY() { return mY; }
}
