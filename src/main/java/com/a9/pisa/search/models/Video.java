/*
 * Holds a list of VideoClip entries, stored and returned by reference as set.
 */
package com.a9.pisa.search.models;

import com.a9.pisa.product.extras.VideoClip;

import java.util.List;

public class Video {
	private List<VideoClip> clip;

	public List<VideoClip> getClip() {
		return clip;
	}

	public void setClip(List<VideoClip> clip) {
		this.clip = clip;
	}
}
