/*
 * Groups a product's audio and video. Because it extends PISAResponse, a media answer also carries
 * status, message and code.
 */
package com.a9.pisa.product.fields;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.extras.Audio;
import com.a9.pisa.search.models.Video;

/**
 * Audio tracks and video clips of a product.
 */
public class Media extends PISAResponse {
    private Audio audio;
    private Video videoClips;

    public Audio getAudio() {
        return audio;
    }

    public Video getVideoClips() {
        return videoClips;
    }
}
