/*
 * A player listener that, once the YouTube player is ready, cues the given video from its start.
 * The activity argument is not kept.
 */
package app.overlay;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import com.dalnonia.dalnonia.YouTubeActivity;

public class VideoCueLoader extends AbstractYouTubePlayerListener {

    public final String videoId;

    @Override
    public void onApiChange(YouTubePlayer youTubePlayer) {
    }

    public VideoCueLoader(YouTubeActivity youtubeActitity, String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onReady(YouTubePlayer youTubePlayer) {
        // cueVideo loads the video and shows its thumbnail but does not start playback, unlike
        // loadVideo.
        youTubePlayer.cueVideo(videoId, 0.0f);
    }
}
