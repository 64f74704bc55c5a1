/*
 * Plays a YouTube video in an embedded player on this screen. If setting up the player view
 * throws, it opens the video in an outside app or browser instead. start puts the id into a nested
 * bundle. Each onResume reads it back, preferring a remoteVideoId entry over videoId, and finishes
 * the screen if the bundle or both entries are missing. playVideo shows the player view, ties it
 * to the activity lifecycle and attaches a VideoCueLoader for the id.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.VideoCueLoader;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import androidx.lifecycle.LifecycleObserver;

public class YouTubeActivity extends BaseScreenActivity implements LifecycleObserver {
    public static final String TAG = YouTubeActivity.class.getSimpleName();

    public static void openExternal(Context context, String videoId)
    {
        // The app-scheme intent is tried first. Only ActivityNotFoundException falls back to the
        // web URL, and any other failure is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+videoId));
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            context.startActivity(webIntent);
        }
        catch (Exception e)
        {
            CrashLogger.logException(e, TAG, "YT via intent", null);
        }
    }

    /**
     * Plays a video using an embedded player
     */
    public final void playVideo(String uuid)
    {
        try
        {
            YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view_webview);
            youTubePlayerView.setVisibility(View.VISIBLE);
            // Adding the view as a lifecycle observer lets the player follow this activity's
            // lifecycle events.
            getLifecycle().addObserver(youTubePlayerView);

            try
            {
                // A failure here is only logged. Unlike an error in finding or showing the view,
                // it does not open the video externally.
                VideoCueLoader initializationListener = new VideoCueLoader(this, uuid);

                youTubePlayerView.addYouTubePlayerListener(initializationListener);
            }
            catch (Exception err)
            {
                CrashLogger.logException(err, TAG, "playVideoOnWebView initialize", null);
            }
        }
        catch (Exception err)
        {
            CrashLogger.logException(err, TAG, "playVideo", null);
            openExternal(this, uuid);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.youtube_activity_layout);
        }
        catch (Exception err)
        {
            CrashLogger.logException(err, TAG, "YouTubeActivity onCreate", null);
            // Without the layout there is no player view to find, so the screen closes instead.
            finish();
            return;
        }

    }

    public static void start(Context context, String videoId)
    {
        Intent intent = new Intent(context, YouTubeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        intent.putExtra("bundle", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override public void onStart()
    {
        super.onStart();
    }

    @Override public void onResume()
    {
        super.onResume();

        Intent intent = this.getIntent();
        // The id is stored inside a bundle under the extra key "bundle", which is how start writes
        // it.
        Bundle bundle = intent.getBundleExtra("bundle");

        if (bundle == null)
        {
            finish();
            return;
        }

        // remoteVideoId takes precedence. start itself writes only videoId.
        if (bundle.containsKey("remoteVideoId"))
        {
            playVideo(bundle.getString("remoteVideoId"));
        }
        else if (bundle.containsKey("videoId"))
        {
            playVideo(bundle.getString("videoId"));
        }
        else
        {
            finish();
        }
    }

    @Override public void onStop()
    {
        super.onStop();
    }

    @Override public String getScreenName()
    {
        return "yt";
    }

    @Override public void onDestroy() { super.onDestroy(); }
}
