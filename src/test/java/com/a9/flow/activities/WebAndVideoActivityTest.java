/*
 * Checks that the web and video screens take their content from the launching intent. Each test
 * starts its activity with Robolectric from an intent carrying the extraUrl extra, and for the
 * video also extraPosition. It then reads the outcome through Robolectric shadows, so no page is
 * loaded and nothing is played.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.a9.flow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WebAndVideoActivityTest {

    @Test
    public void webViewShowsTheGivenPage() {
        // The application context resolves both the extra's key and the legal info URL from
        // resources, so the test uses the same strings as the app.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(context.getString(R.string.extraUrl), context.getString(R.string.legalInfoUrl));

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // The shadow records the last URL the web view was asked to load, which must be the one
        // the intent carried.
        assertEquals(context.getString(R.string.legalInfoUrl), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoPlaysFromTheGivenPosition() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, VideoViewActivity.class);
        // ShadowVideoView only records the path and never fetches it, so no server needs to
        // answer.
        intent.putExtra(context.getString(R.string.extraUrl), "http://127.0.0.1:9/clip.mp4");
        intent.putExtra(context.getString(R.string.extraPosition), 1500);

        VideoViewActivity activity = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();

        VideoView videoView = (VideoView) activity.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals("http://127.0.0.1:9/clip.mp4", video.getVideoPath());
        // The position must reach the view as 1500 ms, and playback must have been started, the
        // shadow's START state.
        assertEquals(1500, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
