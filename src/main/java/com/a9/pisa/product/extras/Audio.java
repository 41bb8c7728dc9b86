/*
 * Holds track listings; the setter stores and the getter returns the same list object.
 */
package com.a9.pisa.product.extras;

import java.util.List;

public class Audio {
    private List<TrackListing> track;

    public List<TrackListing> getTrack() {
        return track;
    }

    public void setTrack(final List<TrackListing> track) {
        this.track = track;
    }
}
