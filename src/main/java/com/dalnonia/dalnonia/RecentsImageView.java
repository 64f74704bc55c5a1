/*
 * Shows one media item as a rounded, aspect-sized cell that draws a bitmap thumbnail and can
 * switch to looping video played inside the view. Content arrives in one of two ways: setItem
 * passes a ready bitmap, or thumbnailProvider plus index are set and onMeasure starts a
 * ThumbnailTask whose bitmap comes back by row id through setThumbnail. Attaching to a window
 * schedules StartVideoTask, which after 300 ms posts startVideo; that adds a texture view, and the
 * player is built only once its surface texture exists. PlayerListener, releaseVideoView and
 * onDetachedFromWindow tear playback down, while videoStarted and videoRendered decide whether
 * video may restart and whether dispatchDraw paints the thumbnail over it.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.AppUtils;
import app.overlay.BackgroundTask;
import app.overlay.RecentItem;
import app.overlay.PlaybackRangeTracker;
import app.overlay.PlayIconDrawable;
import app.overlay.TimerService;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailCursor;
import app.overlay.ThumbnailLoader;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Shows a rounded image or video thumbnail and can play the video inside the view.
 */
public class RecentsImageView extends ConstraintLayout {
    public static final String TAG = RecentsImageView.class.getSimpleName();

    /**
     * Main-looper handler; ThumbnailTask posts its finished bitmap through it so setThumbnail runs
     * on the UI thread.
     */
    public final Handler mainHandler;

    /**
     * Row in thumbnailProvider that this cell shows; onMeasure uses the provider only when this
     * lies between 0 and the cursor's rowCount.
     */
    public int index;
    /**
     * Path of the item's video; null means no play icon is drawn and nothing is scheduled on
     * attach.
     */
    public String videoPath;
    public PlaybackRangeTracker videoListener;
    public ThumbnailTask thumbnailTask;
    public ThumbnailCursor thumbnailProvider;

    /**
     * Bitmap drawn in dispatchDraw; set by setItem or setThumbnail, or replaced by a captured
     * video frame in releaseVideoView.
     */
    public Bitmap thumbnail;
    /**
     * Region of the thumbnail to draw, in bitmap pixels; when empty, onMeasure and dispatchDraw
     * fill it with the full bitmap bounds, and a partial region also crops the video in
     * startVideo.
     */
    public final Rect sourceRect = new Rect();
    public final Path clipPath = new Path();
    /**
     * Target of the bitmap draw, recomputed on each dispatchDraw as the full width, centred
     * vertically at the thumbnail's aspect.
     */
    public final RectF destRect = new RectF();
    public final float density;
    public final int iconMargin;
    public final float cornerRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int selectedBackgroundColor;
    public final Drawable checkIcon;
    public final PlayIconDrawable overlayDrawer;

    public boolean thumbnailSelected = false;
    public boolean multipleSelectionMode = false;
    /**
     * Becomes true once PlayerListener calls showVideo; while the video view is visible, this
     * stops dispatchDraw painting the thumbnail over it.
     */
    public boolean videoRendered = false;
    public StartVideoTask startTask = null;
    /**
     * Set at the start of startVideo, before any early return, so repeated calls do nothing until
     * releasePlayer, releaseVideoView or stopPlayback clear it.
     */
    public boolean videoStarted = false;

    /**
     * Reused buffer filled by AppUtils.getRealScreenSize in adjustMeasuredSize.
     */
    public final Point screenSize = new Point();
    /**
     * Aspect source for the video and draw heights, computed as measured width * y / x.
     */
    public final Point thumbnailSize = new Point();
    public SimpleExoPlayer player;
    public Surface surface;

    public RecentsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip their own drawing by default; clearing that flag lets this view draw
        // without a background.
        setWillNotDraw(false);
        mainHandler = new Handler(Looper.getMainLooper());
        density = context.getResources().getDisplayMetrics().density;
        // 10 dp in pixels, for example 30 px at density 3; this is the check icon's offset from
        // the top-left corner.
        iconMargin = (int) (10 * density);
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.radius_recents_image);
        // The outline gives the view rounded bounds for its shadow; dispatchDraw clips its content
        // separately.
        setOutlineProvider(new RoundOutlineProvider(cornerRadius));
        selectedBackgroundColor = context.getResources().getColor(R.color
                .cardBackgroundColorSelected);
        checkIcon = AppCompatResources.getDrawable(context, R.drawable.ic_check_circle_black_24dp);
        overlayDrawer = new PlayIconDrawable(context);

        int childElevation = context.getResources().getDimensionPixelSize(R.dimen
                .ft_recycler_children_elevation);
        int bgColor = context.getResources().getColor(R.color.ft_background_color);
    }

    /** Video cursor */
    private ThumbnailCursor getBp() {
        return thumbnailProvider;
    }

    private int getIndex() {
        return index;
    }

    /**
     * Video thumbnail loading class. It loads thumbnail or preview data and hands it to the view.
     */
    public static final class ThumbnailTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Provider and index are captured when the task is built, so the background work loads the
         * row requested at that moment even if the view is rebound later.
         */
        public final ThumbnailCursor provider;
        public final WeakReference<RecentsImageView> viewRef;
        public final int index;

        public ThumbnailTask(RecentsImageView view) {
            // Initialize variable
            viewRef = new WeakReference<>(view);
            provider = view.getBp();
            index = view.getIndex();
        }

        @Override
        public Void processInBackground(Void... voids) {
            // Check view
            RecentsImageView view = viewRef.get();
            if (view == null) return null;

            // Measured size is read on the background thread; loadThumbnail schedules the task
            // only when both values are nonzero.
            int thumbnailWidth = view.getMeasuredWidth();
            int thumbnailHeight = view.getMeasuredHeight();
            // Load thumbnail(video or image)
            final Bitmap bitmap = ThumbnailLoader.loadThumbnail(
                    view.getContext().getApplicationContext(),
                    provider, index, thumbnailWidth, thumbnailHeight, this::isCancelled);
            /** Cancellation check */
            if (isCancelled()) return null;
            // The view is looked up again because it may have been collected during the slow load.
            final RecentsImageView currentView = viewRef.get();
            if (currentView == null) return null;

            // The row id travels with the bitmap so setThumbnail can drop it if the view now shows
            // another row.
            final long thumbId = provider.getId(index);
            currentView.mainHandler.post(() -> currentView.setThumbnail(thumbId, bitmap));
            return null;
        }
    }

    /**
     * Provide outline(rounding corner). Requires API 21.
     */
    @TargetApi(21)
    public static class RoundOutlineProvider extends ViewOutlineProvider {
        public final float radius;

        public RoundOutlineProvider(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            // The outline covers the view's current bounds with the given corner radius and is
            // recomputed from the view size on each query.
            int width = view.getWidth();
            int height = view.getHeight();
            outline.setRoundRect(0, 0, width, height, radius);
        }
    }

    /**
     * Keeps the view only weakly; errors stop playback and the first rendered frame hides the
     * thumbnail. The other callbacks only pass to the defaults.
     */
    public static final class PlayerListener implements Player.EventListener {
        public final WeakReference<RecentsImageView> viewRef;

        public PlayerListener(RecentsImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Any playback error releases the player and lets startVideo run again.
            RecentsImageView view = viewRef.get();
            if (view != null) {
                view.stopPlayback();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean hasRenderedFirstFrame) {
            // Every change in playing state, whether to playing or not, marks the video as
            // rendered, which hides the thumbnail in dispatchDraw.
            RecentsImageView view = viewRef.get();
            if (view != null) {
                view.showVideo();
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int reason) {
            Player.EventListener.super.onPlayerStateChanged(playWhenReady, reason);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int status) {
            Player.EventListener.super.onPlaybackSuppressionReasonChanged(status);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean playbackSuppressionReason) {
            Player.EventListener.super.onShuffleModeEnabledChanged(playbackSuppressionReason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }
    }

    /**
     * Runs on the timer's thread and posts a muted startVideo(false) to the view's thread; the
     * weak reference lets a detached view be collected while the task waits.
     */
    public static final class StartVideoTask extends TimerTask {
        public final WeakReference<RecentsImageView> viewRef;

        public StartVideoTask(RecentsImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            RecentsImageView view = viewRef.get();
            if (view != null) {
                view.post(()->view.startVideo(false));
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any pending start is cancelled first, so re-attaching never queues two starts.
        if (startTask != null) {
            startTask.cancel();
            startTask = null;
        }
        if (videoPath != null) {
            startTask = new StartVideoTask(this);
            // Playback starts 300 ms after attach on the shared timer; onDetachedFromWindow
            // cancels it if the view leaves first.
            TimerService.timer.schedule(startTask, 300);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Player and surface are freed on detach, and the pending start and thumbnail work are
        // cancelled so neither touches a detached view.
        releasePlayer();
        if (startTask != null) {
            startTask.cancel();
            startTask = null;
        }
        cancelThumbnailTask();
    }


    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A ready bitmap sizes the cell from the source region; otherwise the provider's stored
        // extra dimensions are used, and loading starts once the view has a measured size.
        if (thumbnail != null) {
            if (sourceRect.isEmpty())
                sourceRect.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
            thumbnailSize.set(sourceRect.width(), sourceRect.height());
            adjustMeasuredSize(sourceRect.width(), sourceRect.height());
        } else if (thumbnailProvider != null && index >= 0 && index < thumbnailProvider.cursor.rowCount) {
            thumbnailSize.set(thumbnailProvider.getExtraHeight(index),
                    thumbnailProvider.getExtraWidth(index));
            adjustMeasuredSize(thumbnailProvider.getExtraHeight(index),
                    thumbnailProvider.getExtraWidth(index));
            // loadThumbnail cancels any running task, so each measure pass with a nonzero size
            // restarts the load.
            if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                loadThumbnail();
            }
        }
    }

    /** Release video player*/
    public final void releasePlayer() {
        // Cleared first so startVideo may run again after the release.
        videoStarted = false;
        if (player != null) {
            // The surface is detached before stop and release, so the player no longer holds the
            // Surface released below.
            player.setVideoSurface(null);
            player.stop(false);
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Sets the item to show. A null sourceRect means the whole item.
     */
    public void setItem(RecentItem i, Rect sourceRect) {
        // The video and any pending load are torn down first, and the provider is nulled, so
        // setThumbnail drops late results from the previous row.
        releaseVideoView();
        cancelThumbnailTask();
        this.thumbnailProvider = null;
        this.thumbnail = i.getBitmap();
        videoPath = i.pageId;
        videoListener = i.textFilter;
        // A null region becomes the item's full width and height.
        if (sourceRect != null) {
            this.sourceRect.set(sourceRect);
        } else {
            this.sourceRect.set(0, 0, i.width, i.height);
        }
        postInvalidate();
    }

    public void releaseVideoView() {
        // Acts only when startVideo has already added a video view.
        TextureView videoView = findViewById(R.id.video);
        if (videoView != null) {
            // keep the last video frame as thumbnail only when enough memory is available
            if (AppUtils.getAvailableMemory() > 50 * 1024 * 1024L) {
                Bitmap bmp = videoView.getBitmap();
                // The captured frame replaces the thumbnail only when a frame was rendered and
                // sourceRect spans exactly the captured bitmap, so the current source region still
                // covers the whole image.
                if (bmp != null && videoRendered && sourceRect.left == 0 && sourceRect.top == 0
                        && sourceRect.right == bmp.getWidth()
                        && sourceRect.bottom == bmp.getHeight()) {
                    thumbnail = bmp;
                    if (sourceRect.isEmpty())
                        sourceRect.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
                }
            }
            // Hidden rather than removed; startVideo finds it again by id.
            videoView.setVisibility(View.GONE);
        }
        releasePlayer();
        // Reset so dispatchDraw paints the thumbnail again.
        videoRendered = false;
        invalidate();
        videoStarted = false;
    }

    /** Starts playing the item's video inside this view, with or without sound. */
    public void startVideo(boolean playSound) {
        if (videoStarted) return;
        videoStarted = true;

        if (videoPath == null) return;
        Context context = getContext();
        // No playback when the path maps to no media Uri.
        Uri uri = AppUtils.getMediaUriForPath(context, videoPath);
        if (uri == null) return;

        View videoView = findViewById(R.id.video);
        // On the first start the video layout is inflated without attaching it; the view is added
        // at the end of this method.
        if (videoView == null) {
            View v = LayoutInflater.from(context).inflate(R.layout.recents_video_layout, this,
                    false);
            videoView = v.findViewById(R.id.video);
            if (videoView == null) return;
        }

        final MyFixedSizeSurfaceView myVideoView = (MyFixedSizeSurfaceView) videoView;
        // The fixed video height keeps the thumbnail's aspect; for example, width 400 with
        // thumbnailSize 1920 x 1080 gives 400 * 1080 / 1920 = 225.
        int height = getMeasuredWidth() * thumbnailSize.y / thumbnailSize.x;
        myVideoView.fixedWidth = getMeasuredWidth();
        myVideoView.fixedHeight = height;

        // The player is created only once the texture's surface exists, so the callback body runs
        // later, not during this call.
        myVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width,
                    int height) {
                // Play the video on screen.
                videoStarted = true;
                // Stored in the field so releasePlayer can free this surface later.
                surface = new Surface(surfaceTexture);
                Surface surface = RecentsImageView.this.surface;
                // A new player is built each time a texture becomes available;
                // onSurfaceTextureDestroyed releases it.
                player = new SimpleExoPlayer.Builder(context).build();
                final SimpleExoPlayer player = RecentsImageView.this.player;

                // Progressive source over the default data source, with a continue-loading check
                // every 1048576 bytes (1 MiB).
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                        new DefaultDataSourceFactory(context, Util.getUserAgent(context, "dalnonia")),
                        new DefaultExtractorsFactory())
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                        .setContinueLoadingCheckIntervalBytes(1048576)
                        .createMediaSource(MediaItem.fromUri(uri));
                // Reset so the thumbnail stays drawn until PlayerListener calls showVideo.
                videoRendered = false;
                player.setRepeatMode(1);
                // StartVideoTask passes false, so playback triggered by attaching is muted.
                player.setVolume(playSound ? 1.0F : 0.0F);
                player.setVideoScalingMode(2);

                PlayerListener listener = new PlayerListener(RecentsImageView.this);
                player.addListener(listener);

                if (videoListener != null) {
                    // Each rendered frame's metadata goes to a PositionReporter built from
                    // videoListener and this player.
                    player.setVideoFrameMetadataListener(new PlaybackRangeTracker.PositionReporter(videoListener, player));
                }
                // Change frame of surface. It has sourceRect and destination rect.
                // Transform sourceRect and then you can get destination rect.
                if (thumbnail != null && surface != null) {
                    // Only a partial source region needs a transform; an empty region, or one
                    // covering the whole thumbnail, leaves the texture untransformed.
                    if (!sourceRect.isEmpty()
                            && (sourceRect.left != 0 || sourceRect.top != 0
                            || sourceRect.right != thumbnail.getWidth()
                            || sourceRect.bottom != thumbnail.getHeight())) {
                        Size videoSize = AppUtils.getVideoSize(context, videoPath);
                        if (videoSize != null) {
                            Matrix matrix = new Matrix();
                            RectF newSourceRect = new RectF(sourceRect);
                            // The offsets move the region's corner from video pixels to view
                            // pixels, and the scale about that corner enlarges the crop to fill
                            // the view. Example: video 1920 x 1080, region 480,270-1440,810 and
                            // view 400 x 225 give offsets 100 and 56.25 and scale 2, so 100,56.25
                            // maps to 0,0 and 300,168.75 maps to 400,225.
                            float offsetX = newSourceRect.left / videoSize.getWidth()
                                    * getMeasuredWidth();
                            float offsetY = newSourceRect.top / videoSize.getHeight()
                                    * getMeasuredHeight();
                            matrix.preTranslate(-offsetX, -offsetY);
                            matrix.preScale(videoSize.getWidth() / newSourceRect.width(),
                                    videoSize.getHeight() / newSourceRect.height(), offsetX, offsetY);
                            myVideoView.setTransform(matrix);
                        }
                    }

                }
                // Output is attached whether or not a thumbnail exists.
                player.setVideoSurface(surface);
                // Play-when-ready is set before prepare, so playback begins as soon as the source
                // is ready.
                player.setPlayWhenReady(true);
                player.prepare(mediaSource);
            }

            @Override
            public void onSurfaceTextureSizeChanged(final SurfaceTexture st, final int w, final int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture st) {
                // release player
                releasePlayer();
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // player is freed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
            }
        });

        videoView.setVisibility(VISIBLE);
        videoView.setClickable(false);
        // All other children are removed, so the video view is the only child.
        removeAllViews();
        addView(videoView);
    }

    /** Draw thumbnail to canvas */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // This outer save pairs with the final restore and undoes the rounded clip.
        canvas.save();
        // The rounded clip is applied only while the view is not rotated.
        if (getRotation() == 0) {
            clipPath.reset();
            clipPath.addRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius,
                    Path.Direction.CW);
            // API 26 and later use the one-argument clip; older releases use the INTERSECT
            // overload, which clips the same way.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                canvas.clipPath(clipPath);
            } else {
                canvas.clipPath(clipPath, Region.Op.INTERSECT);
            }
        }
        // Children, including the video view, are drawn first, and the thumbnail is painted on top
        // of them below.
        super.dispatchDraw(canvas);
        if (thumbnail != null) {
            if (sourceRect.isEmpty())
                sourceRect.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());

            // Example: width 400, height 300 and thumbnailSize 1920 x 1080 give videoHeight 225,
            // margin 37 and destRect 0,37,400,263.
            int videoHeight = getMeasuredWidth() * thumbnailSize.y / thumbnailSize.x;
            int margin = (getHeight() - videoHeight) / 2;
            destRect.set(0, margin, getWidth(), getHeight() - margin);

            View videoView = findViewById(R.id.video);
            // Once the video has rendered and is visible, the bitmap and play icon are skipped so
            // the video shows through.
            if (videoRendered && videoView != null && videoView.getVisibility() == VISIBLE) {
                // the video view is showing, so the bitmap is not drawn.
            } else {
                canvas.save();
                canvas.drawBitmap(thumbnail, sourceRect, destRect, null);
                // The play icon appears only for items with a video path.
                if (videoPath != null) {
                    if (overlayDrawer != null) {
                        overlayDrawer.drawIcon(canvas, getWidth(), getHeight());
                    }
                }
                canvas.restore();
            }

            paint.setStyle(Paint.Style.STROKE);
            // A 7 dp white stroke under a 5 dp stroke in the selected colour leaves a 1 dp white
            // edge on each side of the coloured ring.
            if (thumbnailSelected) {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(7 * density);
                canvas.drawRoundRect(destRect, cornerRadius / 2, cornerRadius / 2, paint);
                paint.setColor(selectedBackgroundColor);
                paint.setStrokeWidth(5 * density);
                canvas.drawRoundRect(destRect, cornerRadius / 2, cornerRadius / 2, paint);
            }

            // The check icon appears only for a selected cell in multiple selection mode, at its
            // intrinsic size and offset by iconMargin.
            if (thumbnailSelected && multipleSelectionMode && checkIcon != null) {
                checkIcon.setBounds(iconMargin, iconMargin,
                        iconMargin + checkIcon.getIntrinsicWidth(),
                        iconMargin + checkIcon.getIntrinsicHeight());
                checkIcon.draw(canvas);
            }
        }
        canvas.restore();
    }

    public boolean getThumbnailSelected() {
        return thumbnailSelected;
    }

    public final void cancelThumbnailTask() {
        if (thumbnailTask != null) {
            // Interrupts the task if it is running; the loader also polls isCancelled.
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
    }

    public void setThumbnail(long id, Bitmap bmp) {
        // The bitmap is kept only if the provider still maps the current index to the requested
        // id; after setItem the provider is null, so every late result is dropped.
        if (thumbnailProvider != null && thumbnailProvider.getId(index) == id) {
            thumbnail = bmp;
            invalidate();
        }
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public final void loadThumbnail() {
        // ThumbnailTask sizes the bitmap from the measured size, so no task starts before
        // measurement.
        if (getMeasuredWidth() == 0 || getMeasuredHeight() == 0) return;

        cancelThumbnailTask();
        thumbnailTask = new ThumbnailTask(this);
        TaskRunner.executeOnLowPriority(thumbnailTask);
    }

    /** Marks the video as rendered so the thumbnail bitmap is no longer drawn */
    public final void showVideo() {
        videoRendered = true;
        // postInvalidate also works when this is called off the UI thread.
        postInvalidate();
    }

    public void stopPlayback() {
        if (player != null) {
            // Releases the player after an error and clears videoStarted so startVideo can start
            // over.
            player.release();
        }
        videoStarted = false;
    }

    public void setMultipleSelectionMode(boolean enableMultipleSelectionMode) {
        this.multipleSelectionMode = enableMultipleSelectionMode;
        // Cells shrink to 90% in multiple selection mode.
        setScaleX(enableMultipleSelectionMode ? 0.9f : 1.0f);
        setScaleY(enableMultipleSelectionMode ? 0.9f : 1.0f);
        postInvalidate();
    }

    public void setThumbnailSelected(boolean thumbnailSelected) {
        // XOR is true only when the value changes, so a redraw happens only on a real change.
        if (this.thumbnailSelected ^ thumbnailSelected) {
            this.thumbnailSelected = thumbnailSelected;
            postInvalidate();
        }
    }

    public void setVideoVolume(float mute) {
        if (player != null) {
            // The value is passed straight through as the player volume, from 0 to 1; with no
            // player the call is ignored.
            player.setVolume(mute);
        }
    }

    public final void adjustMeasuredSize(int newWidth, int newHeight) {
        // set measured size
        AppUtils.getRealScreenSize(getContext(), screenSize);
        // Cells are at most 80% of the real screen width, for example 864 px on a screen 1080 px
        // wide.
        final int MAX_CELL_WIDTH = (int) (screenSize.x * 0.8);

        // With a measured height, the width follows the new aspect, capped at 2:1 and at the
        // maximum width, and the height is then recomputed from thumbnailSize. Example: height 300
        // with 1920 x 1080 for both gives ratio 1.78, width 533 and height 533 * 1080 / 1920 =
        // 299.
        if (getMeasuredHeight() > 0) {
            float width = Math.min(2.0f, (float) newWidth / newHeight);
            int measuredWidth = (int) Math.min(MAX_CELL_WIDTH, getMeasuredHeight() * width);
            int measuredHeight = measuredWidth * thumbnailSize.y / thumbnailSize.x;
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // Without a measured height, the width is kept and the height is width times the
            // height-to-width ratio, capped at 2; for example, width 400 with 1920 x 1080 gives
            // 225.
            float width = Math.min(2.0f, (float) newHeight / newWidth);
            int measuredHeight = (int) (getMeasuredWidth() * width);
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
}
