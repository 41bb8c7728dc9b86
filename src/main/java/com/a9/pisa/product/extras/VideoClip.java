package com.a9.pisa.product.extras;

/**
 * Plain holder with no checks. Every String stays null and every size stays 0 until its setter
 * runs.
 */
public class VideoClip {
    private String title;
    private String slateImageUrl;
    /**
     * Width and height are stored independently of slateImageUrl, and nothing here checks that
     * they match the image at that URL.
     */
    private int slateImageWidth;
    private int slateImageHeight;
    /**
     * Holds a single URL. setVideoUrl replaces it rather than adding to it.
     */
    private String videoUrl;

    /**
     * Returns the title of the video clip.
     *
     * @return The title of the video clip.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the video clip.
     *
     * @param a_title The title of the video clip.
     */
    public void setTitle(final String a_title) {
        this.title = a_title;
    }

    /**
     * Returns the slate image URL for the video clip.
     *
     * @return The slate image URL for the video clip.
     */
    public String getSlateImageUrl() {
        return slateImageUrl;
    }

    /**
     * Sets the slate image URL for the video clip.
     *
     * @param a_slateImageUrl The slate image URL for the video clip.
     */
    public void setSlateImageUrl(final String a_slateImageUrl) {
        this.slateImageUrl = a_slateImageUrl;
    }

    /**
     * Returns the slate image width for the video clip.
     *
     * @return The slate image width for the video clip.
     */
    public int getSlateImageWidth() {
        return slateImageWidth;
    }

    /**
     * Sets the slate image width for the video clip.
     *
     * @param a_slateImageWidth The slate image width for the video clip.
     */
    public void setSlateImageWidth(final int a_slateImageWidth) {
        this.slateImageWidth = a_slateImageWidth;
    }

    /**
     * Returns the slate image height for the video clip.
     *
     * @return The slate image height for the video clip.
     */
    public int getSlateImageHeight() {
        return slateImageHeight;
    }

    /**
     * Sets the slate image height for the video clip.
     *
     * @param a_slateImageHeight The slate image height for the video clip.
     */
    public void setSlateImageHeight(final int a_slateImageHeight) {
        this.slateImageHeight = a_slateImageHeight;
    }

    /**
     * Returns the video URL for the video clip.
     *
     * @return The video URL for the video clip.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Sets the video URL for the video clip.
     *
     * @param a_videoUrl The video URL for the video clip.
     */
    public void setVideoUrl(final String a_videoUrl) {
        this.videoUrl = a_videoUrl;
    }
}
