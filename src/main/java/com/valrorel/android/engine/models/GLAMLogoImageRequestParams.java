/*
 * Fixes the three values of a logo-image download at construction; there are no setters, so an
 * instance never changes.
 */
package com.valrorel.android.engine.models;

/**
 * Which logo image to download: its directory, its name and the wanted size in pixels.
 */
public class GLAMLogoImageRequestParams {

    private String mDirectoryName;
    private String mImageName;
    private int mDimen;

    /**
     * No checks: null names or a zero size are stored as given.
     */
    public GLAMLogoImageRequestParams(String directoryName, String imageName, int dimen) {
        mDirectoryName = directoryName;
        mImageName = imageName;
        mDimen = dimen;
    }

    public String getDirectoryName() { return mDirectoryName; }

    public String getImageName() { return mImageName; }

    public int getDimen() { return mDimen; }
}
