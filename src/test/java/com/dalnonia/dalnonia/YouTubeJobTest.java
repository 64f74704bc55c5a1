/*
 * Tests YouTubeActivity under Robolectric by standing in for the player's web page. The activity
 * is built from the intent that YouTubeActivity.start records. The network callbacks are fired by
 * hand so the player page loads, and the test then calls the page's JavaScript bridge to report
 * the API and the player ready. The cue is checked as the javascript: URL last loaded into the
 * player's WebView. A second test shows that the screen finishes when its intent names no video.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * YouTubeActivity.start (a video:// promo) shows the embedded android-youtube-player, and
 * VideoCueLoader cues the given video once the player reports ready. The player's page runs in a
 * WebView, whose JavaScript Robolectric does not run: the test answers for the page through the
 * bridge the library registers on it.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeJobTest {
    /**
     * JUnit makes a new instance for each test, so the application is fetched after Robolectric
     * has set up that test's environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // As Android does at process start: the provider's database fills the preference cache
        // the screen's preference reads wait for.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
    }

    @Test
    public void cuesTheVideoItWasGiven() {
        // start only launches an activity intent, which Robolectric records; building the activity
        // from that intent is left to the test.
        YouTubeActivity.start(app, "M7lc1UVf-VE");
        Intent started = shadowOf(app).getNextStartedActivity();
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, started).setup().get();
        // Runs the work that the activity posted to the main looper during setup.
        ShadowLooper.idleMainLooper();

        View player = activity.findViewById(R.id.youtube_player_view_webview);
        assertEquals(View.VISIBLE, player.getVisibility());
        WebView page = findWebView(player);
        assertNotNull(page);

        // The player page loads once the system reports the network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told that the active network is available, whichever part
        // of the app registered it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        ShadowLooper.idleMainLooper();

        // The iframe page reports that the API and the player are ready.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(page).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        ShadowLooper.idleMainLooper();

        // The cue reaches the page as a javascript: URL with the video id and a start time of 0.0
        // seconds.
        assertEquals("javascript:cueVideo('M7lc1UVf-VE',0.0)", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void withoutAVideoTheScreenCloses() {
        ActivityController<YouTubeActivity> controller =
                Robolectric.buildActivity(YouTubeActivity.class, new Intent(app, YouTubeActivity.class)).setup();
        // Without a video id in the intent, the activity is already finishing once setup returns.
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Depth-first search in child order: returns the view itself if it is a WebView, else the
     * first WebView among its descendants, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
