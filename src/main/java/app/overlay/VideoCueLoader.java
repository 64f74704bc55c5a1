package app.overlay;

import b.a.a.a.b.f_2;
import b.a.a.a.b.h.a;

import com.dalnonia.dalnonia.YouTubeActivity;

/**
 * Player listener that cues the stored video from its start once the player is ready.
 */
public class VideoCueLoader extends a {

    public final String videoId;

    @Override
    public void f(f_2 youTubePlayer) {
    }

    public VideoCueLoader(YouTubeActivity youtubeActitity, String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void j(f_2 youTubePlayer) {
        // Start position 0.0 seconds.
        youTubePlayer.e(videoId, 0.0f);
    }
}
