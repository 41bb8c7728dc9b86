/*
 * Full-screen video player: the URL and start position come from intent extras keyed by string
 * resources, the action bar is hidden, and playback starts with standard media controls. A missing
 * URL goes to MenuUtil.goHomeIfExtraIsNull and playback is skipped, so setVideoPath never gets
 * null.
 */
package com.a9.flow.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.a9.flow.R;
import com.a9.flow.util.MenuUtil;

/**
 * Plays the video at R.string.extraUrl full screen, from R.string.extraPosition (ms) if given.
 */
public class VideoViewActivity extends FlowBaseActivity {

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_video_view);

        String url = getIntent().getStringExtra(getString(R.string.extraUrl));
        MenuUtil.goHomeIfExtraIsNull(this, url);
        int position = getIntent().getIntExtra(getString(R.string.extraPosition), 0);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        if (url != null) {
            videoView.setVideoPath(url);
            // The position defaults to 0 when the extra is absent, and seeking before start makes
            // playback begin there.
            videoView.seekTo(position);
            videoView.start();
        }
    }
}
