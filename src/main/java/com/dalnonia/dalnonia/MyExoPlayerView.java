/*
 * A ConstraintLayout that shows a muted, looping video once the view scrolls onto the screen and
 * tears the video down when it leaves. In automatic mode a VisibilityCheckTask fires every 100 ms
 * on a timer thread and posts checkVisibility to the UI thread. That check flips the shared
 * visible and loaded flags and calls loadVideo or release only when the state changes. loadVideo
 * adds the player, a white cover and a spinner, then gets a local File either from an "asset@"
 * asset or from FileDownloader, and preparePlayer builds a fresh ExoPlayer for it.
 * PlaybackListener hides the cover and spinner once the first frame is rendered.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import app.overlay.FileDownloader;
import app.overlay.Analytics;
import app.overlay.TimerService;
import app.overlay.AppUtils;
import app.overlay.ThumbnailLoader;
import app.overlay.CrashLogger;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * The type My ExoPlayer view.
 */
public class MyExoPlayerView extends ConstraintLayout {
  /**
   * The constant TAG.
   */
  public static final String TAG = MyExoPlayerView.class.getSimpleName();
  /**
   * Buffers refilled in place by each visibility check rather than allocated per call.
   */
  public Point screenSize = new Point();
  public int[] location = new int[2];
  /**
   * Null when the attribute is absent; loadVideo then adds its views but starts no playback.
   */
  public final String source;
  /**
   * When true no visibility timer is scheduled, and attaching loads the video at once if canPlay
   * allows.
   */
  public final boolean manual;
  public boolean visible;
  /**
   * Means the video should be present; it stays true across detach, so reattaching reloads it.
   */
  public boolean loaded = false;
  public boolean canPlay = true;

  /**
   * Created once and kept; release only detaches it, so loadVideo can add it again later.
   */
  public MyPlayerView player;
  public VisibilityCheckTask visibilityTimer;
  public View coverView;
  public ProgressBar progressBar;

  /**
   * Instantiates a new My ExoPlayer view.
   *
   * @param context the context
   * @param attrs   the attrs
   */
  public MyExoPlayerView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // Recycled in the finally block so the TypedArray is returned even if a read throws.
    final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyExoPlayerView, 0, 0);
    try {
      String src = a.getString(R.styleable.MyExoPlayerView_videoSource);
      if (src != null) {
        src = ThumbnailLoader.expandPlaceholders(context, src);
      }

      source = src;
      manual = a.getBoolean(R.styleable.MyExoPlayerView_videoManualStart, false);
    } finally {
      a.recycle();
    }

    player = new MyPlayerView(getContext(), attrs);
  }

  /**
   * Entering the screen sets loaded even when canPlay is false, so a later setCanPlay(true) still
   * loads.
   */
  public static void checkVisibility(final MyExoPlayerView view) {
    if (view.isAttachedToWindow()) {
      final WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) {
        AppUtils.getRealMetrics(wm, view.screenSize);
      }

      view.getLocationOnScreen(view.location);
      final int x = view.location[0];
      final int y = view.location[1];
      final int sw = view.screenSize.x;
      final int sh = view.screenSize.y;
      final int vw = view.getWidth();
      final int vh = view.getHeight();
      // Example: screen width 1080 and view width 1080 give gap 0, so the x test is -1079 < x <
      // 1080, i.e. any horizontal overlap.
      final int gap = (sw - vw) / 2;
      final int threshold = 0;
      if (x > gap * 3 - (vw - 1) && x < sw - gap - threshold && y > -(vh - 1) && y < sh) {
        if (!view.visible) {
          view.visible = true;
          if (!view.loaded) {
            view.loaded = true;
            if (view.canPlay) {
              view.loadVideo();
            }
          }
        }
      } else {
        if (view.visible) {
          view.visible = false;
          if (view.loaded) {
            view.loaded = false;
            view.release();
          }
        }
      }
    }
  }

  public final void loadVideo() {
    // The child-count guard makes repeat calls no-ops until release removes every child.
    if (player != null && getChildCount() <= 0) {
      addView(player);
      // constraints use 0 as the parent id
      final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      );
      params.leftToLeft = 0;
      params.rightToRight = 0;
      params.topToTop = 0;
      params.bottomToBottom = 0;
      player.setLayoutParams(params);

      // Opaque cover over the player until the first frame is rendered.
      coverView = new View(getContext());
      coverView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      coverView.setBackgroundColor(Color.WHITE);
      addView(coverView);

      progressBar = new ProgressBar(getContext());
      progressBar.setIndeterminate(true);
      final ConstraintLayout.LayoutParams pbParams = new ConstraintLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      );
      // No bottom constraint, so the spinner sits at the top centre.
      pbParams.leftToLeft = 0;
      pbParams.rightToRight = 0;
      pbParams.topToTop = 0;
      progressBar.setLayoutParams(pbParams);
      addView(progressBar);

      if (source != null) {
        if (source.startsWith("asset@")) {
          // Strips the 6-character "asset@" prefix to get the asset path.
          final String assetName = source.substring(6);
          final AssetManager am = getContext().getAssets();
          try (InputStream is = am.open(assetName)) {
            // preparePlayer needs a File, so the asset is copied to the cache first; on failure
            // the error is logged and the cover and spinner stay up.
            preparePlayer(AppUtils.copyStreamToCache(getContext(), is, assetName), assetName);
          } catch (Exception erf) {
            CrashLogger.logException(erf, TAG, "playVideoFromAsset " + assetName, null);
          }
        } else {
          // The download callback passes the original source string, which onDownloaded turns into
          // the video name.
          FileDownloader.getFileAndDownload(getContext(), source,
            null, -1L, file -> onDownloaded(source, file), true);
        }
      }
    }
  }

  public final void preparePlayer(final File file, final String sourceName) {
    // coverView is null before loadVideo and after release, so a preparation that arrives late is
    // skipped.
    if (player != null && coverView != null) {
      final Player previous = player.getPlayer();
      // Only one ExoPlayer is kept per view; the old one is released before a new one replaces it.
      if (previous != null) {
        previous.release();
      }

      final SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
      player.setPlayer(exoPlayer);
      final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
        Util.getUserAgent(getContext(), getContext().getApplicationInfo().name)
      );
      final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
      DrmSessionManager drmSessionManager = DrmSessionManager.DUMMY;
      DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
      Uri uri = Uri.fromFile(file);
      final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
        .setDrmSessionManager(drmSessionManager)
        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        .setContinueLoadingCheckIntervalBytes(1048576)
        .createMediaSource(MediaItem.fromUri(uri));
      // Loops forever, muted, and starts as soon as it is prepared.
      exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
      exoPlayer.setVolume(0);
      exoPlayer.setVideoScalingMode(2);
      exoPlayer.setPlayWhenReady(true);
      exoPlayer.prepare(mediaSource);
      // The listener holds weak references, so it does not keep the cover or spinner alive.
      final AnalyticsListener playbackListener = new PlaybackListener(coverView, progressBar, sourceName);
      exoPlayer.addAnalyticsListener(playbackListener);
      coverView.setClickable(false);
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!this.manual) {
      // Any earlier task is cancelled first so a reattach never leaves two timers running for this
      // view.
      if (visibilityTimer != null) {
        visibilityTimer.cancel();
        visibilityTimer = null;
      }

      visibilityTimer = new VisibilityCheckTask(this);
      // First check after 100 ms, then every 100 ms.
      TimerService.timer.schedule(visibilityTimer, 100, 100);
    }

    if (loaded || manual) {
      if (canPlay) {
        loadVideo();
      }
    }
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Detaching stops the checks and frees the player but leaves loaded and visible unchanged.
    if (visibilityTimer != null) {
      visibilityTimer.cancel();
      visibilityTimer = null;
    }

    release();
  }

  /**
   * On downloaded.
   *
   * @param fileName the file name
   * @param file     the file
   */
  public void onDownloaded(final String fileName, final File file) {
    // Example: "intro-v2.zip" becomes "intro.mp4"; "clip-hd-1.zip" becomes "clip.mp4"; names not
    // ending in ".zip" stay unchanged.
    final String videoName = fileName.replaceFirst("-.*\\.zip$", ".mp4"); // name-*.zip ==> name.mp4
    final File videoFile = FileDownloader.getFile(getContext(), videoName);
    // With no file the cover and spinner stay visible and nothing plays.
    if (videoFile == null) {
      return;
    }

    preparePlayer(videoFile, fileName);
  }

  public final void release() {
    if (this.player != null) {
      final Player p = this.player.getPlayer();
      if (p != null) {
        p.release();
      }

      // Unbinding lets the view drop the released player; the MyPlayerView itself is reused by
      // loadVideo.
      this.player.setPlayer(null);
    }

    removeAllViews();
    // Clearing coverView marks the view as unloaded for preparePlayer's guard.
    coverView = null;
  }

  /**
   * Sets can play.
   *
   * @param canPlay the can play
   */
  public void setCanPlay(final boolean canPlay) {
    this.canPlay = canPlay;
    // Enabling loads only if the view is already flagged loaded; disabling releases but keeps
    // loaded, so re-enabling restores the video.
    if (canPlay) {
      if (loaded) {
        loadVideo();
      }
    } else {
      release();
    }
  }

  /**
   * Holds the view weakly so the shared timer does not keep it alive; once the view is collected
   * the task cancels itself.
   */
  public static final class VisibilityCheckTask extends TimerTask {
    public final WeakReference<MyExoPlayerView> view;

    public VisibilityCheckTask(final MyExoPlayerView view) {
      this.view = new WeakReference<>(view);
    }

    @Override
    public void run() {
      final MyExoPlayerView v = this.view.get();
      if (v == null) {
        cancel();
        return;
      }

      // run executes on the timer thread, so the check is posted to the view's UI thread.
      v.post(() -> checkVisibility(v));
    }
  }

  /**
   * Logs loop and first-frame events for one source and hides the loading overlay.
   */
  public static final class PlaybackListener implements AnalyticsListener {
    public final WeakReference<View> viewRef;
    public final WeakReference<ProgressBar> progressBarRef;
    public final String sourceName;

    public PlaybackListener(final View viewRef, final ProgressBar progressBar, final String sourceName) {
      this.viewRef = new WeakReference<>(viewRef);
      this.progressBarRef = new WeakReference<>(progressBar);
      this.sourceName = sourceName;
    }

    @Override
    public void onPositionDiscontinuity(final AnalyticsListener.EventTime eventTime, final int state) {
      // State 0 (an automatic transition, i.e. a loop of the repeating video) is logged with the
      // "vtr:" tag.
      if (state == 0) {
        Analytics.logDebug(Analytics.appContext, "vtr:" + sourceName);
      }
    }

    @Override
    public void onRenderedFirstFrame(final AnalyticsListener.EventTime eventTime, final Object surface, final long renderTimeMs) {
      Analytics.logDebug(Analytics.appContext, "vff:" + sourceName);
      // Either reference may return null if the view was collected; both are handed to
      // setVisibilitySafe.
      AppUtils.setVisibilitySafe(viewRef.get(), View.GONE);
      AppUtils.setVisibilitySafe(progressBarRef.get(), View.GONE);
    }
  }
}
