/*
 * Drives a product's video clips on a details screen. The screen has a main slate image, an
 * optional inline VideoView with play, pause, stop and full-screen controls, and, when several
 * clips and thumbnails are allowed, a thumbnail strip for picking the current clip. initVideos
 * must run before setupVideos, which wires the views, restores the chosen clip from saved state
 * and starts loading slate images. m_curVideoInfo is the clip used by the slate, the inline player
 * and the full-screen activity alike. Showing the inline player turns the camera off and hiding it
 * turns the camera back on, while a main-thread Handler hides the controls three seconds after
 * they are shown.
 */
package com.a9.flow.av;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.a9.flow.R;
import com.a9.flow.activities.VideoViewActivity;
import com.a9.flow.camera.CameraSwitch;
import com.a9.flow.metrics.MManager;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.extras.VideoClip;
import com.a9.pisa.product.fields.Media;
import com.a9.pisa.search.models.Video;
import com.a9.pisa.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage a product's video clips
 *
 */
public class VideoController implements MediaPlayer.OnCompletionListener {
    /**
     * Listen for video start/stop
     */
    public interface VideoPlayerListener {
        public void onPlay();

        public void onStop();
    }

    /**
     * Per-clip state. The view fields stay null unless a thumbnail is inflated for the clip, and
     * the bitmap stays null until its slate image loads.
     */
    private class VideoInfo {
        String m_mediaUrl;
        VideoClip m_videoClip;
        Bitmap m_thumbnailBitmap;
        View m_thumbnailView;
        View m_thumbnailWrap;
        ImageView m_thumbnailImage;
        /**
         * Position in the product's clip list, saved across recreation by onSaveInstanceState.
         */
        int m_index;

    }

    private static final int HIDE_CONTROLS = 1;
    /**
     * Milliseconds before the controls hide.
     */
    private static final int HIDE_CONTROLS_TIMEOUT = 3000;
    private static final String CUR_VIDEO_INDEX = "curVideoIndex";
    private Activity m_activity;
    private VideoInfo m_curVideoInfo;
    private ArrayList<VideoInfo> m_videoInfos;
    private View m_playButton;
    private View m_pauseButton;
    private View m_stopButton;
    private View m_fullScreenButton;
    private VideoView m_videoPlayerView;
    private ImageView m_videoImageView;
    private ImageView m_videoImageArrow;
    private View m_videoControls;
    /**
     * True while the inline player is visible; showVideo and hideVideo each act only when it is in
     * the opposite state.
     */
    private boolean m_videoShowing = false;
    private int m_maxThumbnails;
    private VideoPlayerListener m_videoPlayerListener;
    private CameraSwitch m_cameraSwitch;
    private int m_thumbnailWidth;
    private int m_thumbnailHeight;

    /**
     * Bound to the main looper, so the delayed HIDE_CONTROLS message runs hideControls on the UI
     * thread.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CONTROLS:
                    hideControls();
                    break;
            }
        }
    };

    public VideoController(Activity activity, CameraSwitch cameraSwitch,
                           int maxThumbnails, int thumbnailWidth, int thumbnailHeight) {
        m_activity = activity;
        m_cameraSwitch = cameraSwitch;
        m_maxThumbnails = maxThumbnails;

        // We always show at least 1 video image.
        if (maxThumbnails == 0) {
            m_maxThumbnails = 1;
        }
        // These sizes are passed to the image loader for every slate image.
        m_thumbnailWidth = thumbnailWidth;
        m_thumbnailHeight = thumbnailHeight;
    }

    /**
     * Init the videos based on info from Pisa
     */
    public void initVideos(Product productInfo) {
        Media media = productInfo.getMedia();
        if (media != null) {
            Video videoClips = media.getVideoClips();
            if (videoClips != null) {
                List<VideoClip> videoClipList = videoClips.getClip();
                // With no clips, m_videoInfos stays null and setupVideos does nothing.
                if (videoClipList != null && videoClipList.size() != 0) {
                    m_videoInfos = new ArrayList<VideoInfo>(videoClipList.size());
                    int index = 0;
                    // Every clip is kept, even one without a video URL, and its index is its
                    // position in the product's list.
                    for (VideoClip videoClip : videoClipList) {
                        String mediaUrl = videoClip.getVideoUrl();
                        VideoInfo vi = new VideoInfo();
                        vi.m_videoClip = videoClip;
                        vi.m_mediaUrl = mediaUrl;
                        vi.m_index = index;
                        index++;
                        m_videoInfos.add(vi);
                    }
                }
            }
        }
    }

    /**
     * Get the number of videos
     */
    public int getNumVideos() {
        // Zero until initVideos finds clips.
        return m_videoInfos == null ? 0 : m_videoInfos.size();
    }

    /**
     * Set up the videos
     */
    public void setupVideos(View productDetails, Bundle savedInstanceState) {
        // Requires initVideos to have found clips.
        if (m_videoInfos != null) {
            m_videoPlayerView = (VideoView) productDetails
                    .findViewById(R.id.video_player);
            m_videoImageView = (ImageView) productDetails
                    .findViewById(R.id.video_img);
            m_videoImageArrow = (ImageView) productDetails
                    .findViewById(R.id.video_img_arrow);
            m_playButton = productDetails.findViewById(R.id.video_play);
            m_pauseButton = productDetails.findViewById(R.id.video_pause);
            m_stopButton = productDetails.findViewById(R.id.video_stop);
            m_fullScreenButton = productDetails.findViewById(R.id.video_full_screen);
            m_videoControls = productDetails.findViewById(R.id.video_controls);

            // The layout decides the mode: with a video_player view the slate starts inline
            // playback, and without one it opens the full-screen activity.
            if (m_videoPlayerView != null) {
                m_videoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MManager.incrementCount("ClickCountVideo");
                        showVideo(v);
                    }
                });
                m_videoPlayerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consumes every touch on the player, so taps only reveal the controls and
                        // restart their hide timer.
                        showControls();
                        return true;
                    }
                });
                m_playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_videoPlayerView.start();
                        m_playButton.setVisibility(View.GONE);
                        m_pauseButton.setVisibility(View.VISIBLE);
                        // Restarts the three-second timer so the controls fade once playback
                        // resumes.
                        scheduleHideControls();
                    }
                });
                m_pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_videoPlayerView.pause();
                        m_playButton.setVisibility(View.VISIBLE);
                        m_pauseButton.setVisibility(View.GONE);
                        // The controls stay up while paused.
                        unscheduleHideControls();
                    }
                });
                m_stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideVideo();
                    }
                });
                m_fullScreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fullScreen();
                    }
                });
            } else {
                // No inline player: play the video in full screen
                m_videoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this mode the click is counted only when a listener is set.
                        if (m_videoPlayerListener != null) {
                            MManager.incrementCount("ClickCountVideo");
                            m_videoPlayerListener.onPlay();
                        }
                        fullScreen();
                    }
                });
            }

            // Setup the current video and the thumbnails
            int curVideo = 0;
            // getInt returns 0 when the key is absent. A saved index past the end, such as 4 when
            // only 3 clips now exist, falls back to the first clip.
            if (savedInstanceState != null) {
                curVideo = savedInstanceState.getInt(CUR_VIDEO_INDEX);
                if (curVideo >= m_videoInfos.size()) {
                    curVideo = 0;
                }
            }
            m_curVideoInfo = m_videoInfos.get(curVideo);
            // A thumbnail strip is built only when both the limit and the clip count exceed one;
            // otherwise the loop below runs at most once and only loads a slate image.
            boolean multiVideos = m_maxThumbnails > 1 && m_videoInfos.size() > 1;
            LinearLayout thumbnails = (LinearLayout) productDetails
                    .findViewById(R.id.video_thumbnails);
            // Loads slate images for the first min(clip count, m_maxThumbnails) clips. With 5
            // clips and a limit of 3, clips 3 and 4 get no thumbnail and no preloaded image.
            for (int i = 0; i < m_videoInfos.size() && i < m_maxThumbnails; i++) {
                final VideoInfo videoInfo = m_videoInfos.get(i);
                if (multiVideos) {
                    videoInfo.m_thumbnailView = m_activity.getLayoutInflater()
                            .inflate(R.layout.video_thumbnail, thumbnails, false);
                    videoInfo.m_thumbnailWrap = videoInfo.m_thumbnailView
                            .findViewById(R.id.video_thumbnail_wrap);
                    videoInfo.m_thumbnailImage = (ImageView) videoInfo.m_thumbnailView
                            .findViewById(R.id.video_thumbnail_img);
                    thumbnails.addView(videoInfo.m_thumbnailView);
                    // The tag lets chooseVideo find the clip behind the tapped thumbnail.
                    videoInfo.m_thumbnailWrap.setTag(videoInfo);
                    videoInfo.m_thumbnailWrap.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseVideo(v);
                        }
                    });
                }
                ImageLoader.getInstance().loadImage(videoInfo.m_videoClip.getSlateImageUrl(), new ImageLoader.ImageLoaderListener() {
                    @Override
                    public void imageLoaded(Bitmap bitmap, int tag) {
                        // The bitmap is kept on the clip so chooseVideo can show it later without
                        // loading it again.
                        videoInfo.m_thumbnailBitmap = bitmap;
                        if (videoInfo == m_curVideoInfo) {
                            m_videoImageView.setImageBitmap(bitmap);
                        }
                        if (videoInfo.m_thumbnailView != null) {
                            videoInfo.m_thumbnailImage.setImageBitmap(bitmap);
                            // The current clip's thumbnail gets the highlighted border when its
                            // image arrives.
                            if (videoInfo == m_curVideoInfo) {
                                videoInfo.m_thumbnailWrap
                                        .setBackgroundResource(R.color.flow_blue);
                            }
                        }
                    }
                }, false, true, 0, m_thumbnailWidth, m_thumbnailHeight);
            }
            // Shows the current clip's slate now if its bitmap is already set.
            if (m_curVideoInfo.m_thumbnailBitmap != null) {
                m_videoImageView.setImageBitmap(m_curVideoInfo.m_thumbnailBitmap);
            }
            if (m_videoPlayerView != null) {
                // The inline player is given the current clip's path up front, so showVideo can
                // start it directly.
                m_videoPlayerView.setVideoPath(m_curVideoInfo.m_mediaUrl);
                m_videoPlayerView.setOnCompletionListener(this);
            }
        }
    }

    /**
     * Show the default video thumbnail and be ready to play
     *
     * @param v View
     */
    private void showVideo(View v) {
        // Ignored while the player is already showing, so repeated slate taps do not restart
        // playback.
        if (!m_videoShowing) {
            if (m_curVideoInfo != null) {
                if (m_videoPlayerListener != null) {
                    m_videoPlayerListener.onPlay();
                }
                m_videoPlayerView.setVisibility(View.VISIBLE);
                m_videoPlayerView.requestFocus();
                // The camera is turned off before playback starts and is turned back on in
                // hideVideo.
                if (m_cameraSwitch != null) {
                    m_cameraSwitch.turnOffCamera();
                }
                m_videoPlayerView.start();
                m_videoImageView.setVisibility(View.GONE);
                m_videoImageArrow.setVisibility(View.GONE);
                m_videoShowing = true;
                m_playButton.setVisibility(View.GONE);
                m_pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hide the video player view and show the image view and the camera
     */
    private void hideVideo() {
        // Acts only while the player is showing, so stop, completion, pause and full screen can
        // all call it without sending onStop twice.
        if (m_videoShowing) {
            hideControls();
            m_videoPlayerView.stopPlayback();
            m_videoPlayerView.setVisibility(View.GONE);
            if (m_cameraSwitch != null) {
                m_cameraSwitch.turnOnCamera();
            }
            m_videoImageView.setVisibility(View.VISIBLE);
            m_videoImageArrow.setVisibility(View.VISIBLE);
            if (m_videoPlayerListener != null) {
                m_videoPlayerListener.onStop();
            }
            m_videoShowing = false;
        }
    }

    /**
     * Playing video in full screen mode
     */
    private void fullScreen() {
        Intent intent = new Intent(m_activity, VideoViewActivity.class);
        intent.putExtra(
                m_activity.getString(R.string.extraUrl),
                m_curVideoInfo.m_mediaUrl);
        if (m_videoPlayerView != null) {
            // The position is read before hideVideo stops playback, and it is passed only when
            // above zero, so a clip that has not played sends no position extra.
            int position = m_videoPlayerView.getCurrentPosition();
            if (position > 0) {
                intent.putExtra(
                        m_activity.getString(R.string.extraPosition),
                        position);
            }
        }
        m_activity.startActivity(intent);
        // Stops the inline player. Without an inline player this does nothing, because
        // m_videoShowing is only set by showVideo.
        hideVideo();
    }

    /**
     * Handle a click on one of the video thumbnails
     *
     * @param v The video thumbnail
     */
    private void chooseVideo(View v) {
        VideoInfo chosenVideo = (VideoInfo) v.getTag();
        // Tapping the current thumbnail, or a view without a tag, does nothing.
        if (chosenVideo != null && chosenVideo != m_curVideoInfo) {
            // Moves the highlighted border from the old clip's thumbnail to the new one.
            m_curVideoInfo.m_thumbnailWrap
                    .setBackgroundResource(R.color.video_thumbnail_inactive_border);
            m_curVideoInfo = chosenVideo;
            chosenVideo.m_thumbnailWrap
                    .setBackgroundResource(R.color.flow_blue);
            m_videoImageView.setImageBitmap(chosenVideo.m_thumbnailBitmap);
            // The old clip is stopped before the player is pointed at the new path.
            hideVideo();
            m_videoPlayerView.setVideoPath(m_curVideoInfo.m_mediaUrl);
        }
    }

    /**
     * Show the video controls (play, pause, stop)
     */
    private void showControls() {
        m_videoControls.setVisibility(View.VISIBLE);
        scheduleHideControls();
    }

    /**
     * Hide the video controls (play, pause and stop)
     */
    private void hideControls() {
        m_videoControls.setVisibility(View.GONE);
    }

    /**
     * Plan to hide the video controls after a while
     */
    private void scheduleHideControls() {
        // Clearing first keeps a single pending hide, so each call restarts the full three
        // seconds.
        unscheduleHideControls();
        m_handler.sendMessageDelayed(m_handler.obtainMessage(HIDE_CONTROLS), HIDE_CONTROLS_TIMEOUT);
    }

    /**
     * Forget any plan to hide the video controls
     */
    private void unscheduleHideControls() {
        m_handler.removeMessages(HIDE_CONTROLS);
    }

    /**
     * Video play to the end. Stop the player and hide.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Reaching the end hides the inline player and restores the slate and camera.
        hideVideo();
    }

    /**
     * Stop the video player
     */
    public void stopVideo() {
        hideVideo();
    }

    /**
     * Handle activity pause
     */
    public void onPause() {
        // Pausing the activity stops inline playback, and onResume does not restart it.
        hideVideo();
    }

    /**
     * Handle activity resume. Nothing specific to do here.
     */
    public void onResume() {
    }

    /**
     * Save state here for restoring later
     *
     * @param savedInstanceState Map to store state in
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the clip's index, which setupVideos reads back and range-checks.
        if (m_curVideoInfo != null) {
            savedInstanceState.putInt(CUR_VIDEO_INDEX, m_curVideoInfo.m_index);
        }
    }

    /**
     * Get video player listener
     *
     * @return Video player listener
     */
    public VideoPlayerListener getVideoPlayerListener() {
        return m_videoPlayerListener;
    }

    /**
     * Set video player listener
     *
     * @param videoPlayerListener The player listener
     */
    public void setVideoPlayerListener(VideoPlayerListener videoPlayerListener) {
        this.m_videoPlayerListener = videoPlayerListener;
    }
}
