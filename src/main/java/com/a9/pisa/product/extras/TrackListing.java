/*
 * Holds one track; its number has no getter and serves only for ordering. compareTo uses
 * Integer.compare, so tracks 3, 1, 2 sort to 1, 2, 3 without subtraction overflow.
 */
package com.a9.pisa.product.extras;

/**
 * One audio track of a product. Tracks sort by their number.
 */
public class TrackListing implements Comparable<TrackListing> {
    private int trackNumber;
    private String title;
    private String duration;
    private String mediaUrl;

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public int compareTo(TrackListing a_other) {
        return Integer.compare(trackNumber, a_other.trackNumber);
    }
}
