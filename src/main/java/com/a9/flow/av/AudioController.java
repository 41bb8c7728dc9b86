/*
 * Builds one clickable row per product audio track and plays the tapped track's URL through a
 * single MediaPlayer that is created lazily and prepared asynchronously. Tapping the playing row
 * stops it, and tapping another row stops the current track and starts the new one. The player
 * cannot take a new source while preparing, so a tap made during preparation is parked in
 * m_pendingAudioInfo and replayed from onPrepared. The listener is told onPlay when a row is
 * tapped to play and onStop when a track stops, and the host forwards its pause to onPause.
 */
package com.a9.flow.av;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.extras.TrackListing;
import com.a9.pisa.product.fields.Media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manage the products audio tracks
 *
 */
public class AudioController implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "AudioController";

	public interface AudioPlayerListener {
		public void onPlay();

		public void onStop();
	}

	private Activity m_activity;

	/**
	 * Per-track state: the listing and its URL from initAudios, plus the row's button views, which
	 * stay null until setupAudio inflates that row.
	 */
	private class AudioInfo {
		TrackListing trackListing;
		String mediaUrl;
		View playButton;
		View stopButton;
		View buttonAnim;
	}

	/**
	 * Null until initAudios finds audio media; holds only tracks with a non-empty URL, in sorted
	 * order.
	 */
	private ArrayList<AudioInfo> m_audioInfos;
	private MediaPlayer m_mediaPlayer;
	/**
	 * Track whose row shows the playing state; it is set as soon as the row is tapped, before the
	 * player is prepared, and is null when nothing is playing.
	 */
	private AudioInfo m_curAudioInfo;
	private Animation m_audioActiveAnimation;
	private Animation m_audioLoadingAnimation;
	/**
	 * True between prepareAsync and onPrepared; while it is set, the player is neither reset nor
	 * given a new source.
	 */
	private boolean m_preparing;
	/**
	 * Track tapped while a preparation was under way, replayed by onPrepared; every playTrack call
	 * clears it first.
	 */
	private AudioInfo m_pendingAudioInfo;
	private AudioPlayerListener m_audioPlayerListener;

	public AudioController(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Init song tracks
	 */
	public void initAudios(Product productInfo) {
		Media media = productInfo.getMedia();
		// When media or its audio is missing, m_audioInfos is left unchanged.
		if (media != null && media.getAudio() != null) {
			m_audioInfos = new ArrayList<>();
			List<TrackListing> trackListings = media.getAudio().getTrack();
			if (trackListings != null && !trackListings.isEmpty()) {
				// Sorts the list returned by the product in place, using TrackListing's natural
				// ordering, so rows follow that ordering.
				Collections.sort(trackListings);
				for (TrackListing trackListing : trackListings) {
					String mediaUrl = trackListing.getMediaUrl();
					// Tracks with a null or empty URL are skipped, so indexes here need not match
					// positions in the product's track list.
					if (mediaUrl != null && mediaUrl.length() > 0) {
						AudioInfo ai = new AudioInfo();
						ai.trackListing = trackListing;
						ai.mediaUrl = mediaUrl;
						m_audioInfos.add(ai);
					}
				}
			}
		}
	}

	/**
	 * Get number of tracks
	 *
	 * @return Number of tracks
	 */
	public int getNumAudioTracks() {
		return m_audioInfos == null ? 0 : m_audioInfos.size();
	}

	/**
	 * Setup track ui
	 *
	 * @param audioLayouts Audio layout for the product
	 * @param trackCount   Max number of tracks to display
	 */
	public void setupAudio(LinearLayout audioLayouts, Integer trackCount) {
		// Shows min(trackCount, track count) rows, and a null trackCount means no limit. For 5
		// tracks and trackCount 3, rows 0 to 2 are built, with a separator before rows 1 and 2.
		int n = getNumAudioTracks();
		if (trackCount != null && trackCount < n) {
			n = trackCount;
		}
		// With no rows to show, the layout's existing children are left in place.
		if (n > 0) {
			audioLayouts.removeAllViews();
			for (int i = 0; i < n; i++) {
				AudioInfo ai = m_audioInfos.get(i);
				if (i > 0) {
					// Inflated with the layout as root, so it is attached at once and lands before
					// the row that follows.
					m_activity.getLayoutInflater().inflate(
							R.layout.horizontal_separator, audioLayouts);
				}
				View audioView = m_activity.getLayoutInflater().inflate(
						R.layout.audio_track, audioLayouts, false);
				((TextView) audioView.findViewById(R.id.audio_title))
						.setText(ai.trackListing.getTitle());
				((TextView) audioView.findViewById(R.id.audio_duration))
						.setText(ai.trackListing.getDuration());
				audioLayouts.addView(audioView);

				ai.playButton = audioView.findViewById(R.id.audio_play_button);
				ai.stopButton = audioView.findViewById(R.id.audio_stop_button);
				ai.buttonAnim = audioView.findViewById(R.id.audio_anim);

				// The row carries its AudioInfo so the shared click handler knows which track was
				// tapped.
				audioView.setTag(ai);
				audioView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playTrack((AudioInfo) v.getTag());
					}
				});
			}
		}
	}

	/**
	 * Play a track
	 *
	 * @param ai The track to play
	 */
	private void playTrack(AudioInfo ai) {
		MManager.incrementCount("ClickCountAudio");
		m_pendingAudioInfo = null;
		// Tapping the current track toggles it off.
		if (ai == m_curAudioInfo) {
			stopTrack();
		} else {
			if (m_audioPlayerListener != null) {
				m_audioPlayerListener.onPlay();
			}
			ai.stopButton.setVisibility(View.VISIBLE);
			ai.buttonAnim.setVisibility(View.VISIBLE);
			ai.playButton.setVisibility(View.INVISIBLE);
			// Both animations are loaded together on the first play and reused afterwards.
			if (m_audioActiveAnimation == null) {
				m_audioActiveAnimation = AnimationUtils.loadAnimation(
						m_activity, R.anim.audio_active);
				m_audioActiveAnimation
						.setInterpolator(new LinearInterpolator());
				m_audioLoadingAnimation = AnimationUtils.loadAnimation(
						m_activity, R.anim.audio_loading);
				m_audioLoadingAnimation
						.setInterpolator(new LinearInterpolator());
			}
			ai.buttonAnim.startAnimation(m_audioLoadingAnimation);
			// This stops the previous track, not ai, because ai differs from m_curAudioInfo here.
			// It restores that track's buttons and resets the player unless a preparation is under
			// way.
			stopTrack();
			m_curAudioInfo = ai;
			// A source cannot be set during a preparation, so the request waits for onPrepared.
			if (m_preparing) {
				m_pendingAudioInfo = ai;
			} else {
				if (m_mediaPlayer == null) {
					m_mediaPlayer = new MediaPlayer();
					m_mediaPlayer
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									m_preparing = false;
									if (m_mediaPlayer != null) {
										// A newer tap arrived during preparation. stopTrack clears
										// m_curAudioInfo and resets the player first, so the
										// replayed playTrack does not find the same track current
										// and toggle it off.
										if (m_pendingAudioInfo != null) {
											stopTrack();
											playTrack(m_pendingAudioInfo);
										} else if (m_curAudioInfo != null) {
											m_mediaPlayer.start();
											m_curAudioInfo.buttonAnim
													.startAnimation(m_audioActiveAnimation);
										} else {
											// The track was stopped during preparation, when
											// stopTrack skipped the reset, so the reset happens
											// here.
											m_mediaPlayer.reset();
										}
									}
								}
							});
					m_mediaPlayer.setOnCompletionListener(this);
				}
				try {
					// Set before setDataSource so each failure path below can clear it and let
					// stopTrack reset the player.
					m_preparing = true;
					m_mediaPlayer.setDataSource(ai.mediaUrl);
					m_mediaPlayer.prepareAsync();

				} catch (IllegalArgumentException e) {
					FlowLog.e(TAG, "IllegalArgumentException");
					m_preparing = false;
					stopTrack();
				} catch (IllegalStateException e) {
					FlowLog.e(TAG, "IllegalStateException");
					m_preparing = false;
					stopTrack();
				} catch (IOException e) {
					FlowLog.e(TAG, "IOException");
					m_preparing = false;
					stopTrack();
				}
			}
		}
	}

	/**
	 * Stop a track
	 */
	private void stopTrack() {
		// Does nothing when no track is current, so a second call has no effect.
		if (m_curAudioInfo != null) {
			MManager.incrementCount("ClickCountAudio");
			if (m_audioPlayerListener != null) {
				m_audioPlayerListener.onStop();
			}
			m_curAudioInfo.stopButton.setVisibility(View.INVISIBLE);
			m_curAudioInfo.buttonAnim.setVisibility(View.INVISIBLE);
			m_curAudioInfo.playButton.setVisibility(View.VISIBLE);
			m_curAudioInfo.buttonAnim.clearAnimation();
			m_curAudioInfo = null;
			// While a preparation is under way, the reset is left to onPrepared.
			if (m_mediaPlayer != null && !m_preparing) {
				m_mediaPlayer.reset();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopTrack();
	}

	public void onPause() {
		// Stopped first so the row's buttons and the listener are restored before the player is
		// released.
		stopTrack();
		if (m_mediaPlayer != null) {
			// Released and nulled so the next playTrack creates a fresh player. A released player
			// never calls onPrepared, so a preparation under way ends here.
			m_mediaPlayer.release();
			m_mediaPlayer = null;
			m_preparing = false;
		}
	}

	public void onResume() {
		// Nothing to do here. If a previous track was running it has already
		// been stopped so we don't want to restart it.
	}

	/**
	 * Stop audio
	 */
	public void stopAudio() {
		stopTrack();
	}

	/**
	 * Get audio player listener
	 * @return Audio player listener
	 */
	public AudioPlayerListener getAudioPlayerListener() {
		return m_audioPlayerListener;
	}

	/**
	 * Set the audio player listener
	 * @param audioPlayerListener Audio player listener
	 */
	public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
		this.m_audioPlayerListener = audioPlayerListener;
	}
}
