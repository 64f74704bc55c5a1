/*
 * Plays a short demo video about pressing the home button inside this layout, then runs a timed
 * overlay sequence. The sequence is driven entirely from onDraw. startPlayback builds an ExoPlayer
 * for the file that chooseVideo picks and leaves it paused and transparent. onDraw then polls
 * about every 16 ms and steps through numbered states. PlayerListener signals the end of the video
 * through markWatched, which moves on to a clock-dial animation or straight to a colour fade. At
 * the end the fade posts finishCallback and loops back to replay. state and stateStartTime are
 * shared by all of these and change only through setState.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.AchievementUnlocker;
import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.DefaultValues;
import app.overlay.DeviceIdProvider;
import app.overlay.CrashLogger;
import app.overlay.FileDownloader;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.zip.CRC32;

public class MyPressHomeButtonDemoVideoOverlayView extends ConstraintLayout {
    public static final String TAG = MyPressHomeButtonDemoVideoOverlayView.class.getSimpleName();

    public final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static final String[] VIDEO_FILE_NAMES = new String[]{
            "pleasepresshomebuttonphysical.mp4",
            "pleasepresshomebuttonvirtual.mp4"
    };

    /**
     * Phase of the onDraw sequence: 0 waits briefly, 1 reveals and starts the player, 2 plays
     * until the listener sees the end, 3 draws the clock, 4 fades in the ball colour and then
     * fires the callback.
     */
    public int state = 0;

    /**
     * elapsedRealtime captured by the last setState; onDraw subtracts it from the current time, so
     * every phase's timings count from that phase's own start.
     */
    public long stateStartTime = 0;

    public ViewGroup container;

    public FinishCallback finishCallback;

    public MyPlayerView playerView;

    public interface FinishCallback {
        void onFinished();
    }

    public Handler mainHandler;

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public final RectF bounds = new RectF();

    public final boolean fillBackground;

    public MyPressHomeButtonDemoVideoOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this call the state machine in onDraw would
        // never run.
        setWillNotDraw(false);
        this.density = context.getResources().getDisplayMetrics().density;

        darkPaint.setColor(Color.BLACK);
        darkPaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Width is in dp, so on a density-3 screen the clock outline is 9 px wide.
        strokePaint.setStrokeWidth(3f * density);
        ballPaint.setColor(context.getResources().getColor(R.color.color_ob_press_home_button_ballon));
        ballPaint.setStyle(Paint.Style.FILL);

        mainHandler = new Handler(Looper.getMainLooper());

        // Per-device variant, seeded from the checksum of the device id.
        boolean ff = false;
        CRC32 crc32 = new CRC32();
        String deviceId = DeviceIdProvider.getDeviceId(context);
        byte[] bytes = deviceId.getBytes();
        crc32.update(bytes);
        long checksum = crc32.getValue();
        Random rand = new Random(checksum);
        // Draws one boolean per entry of DefaultValues.values and keeps the one drawn at the first
        // zero entry; with entries {1, 1, 0} that is the third boolean from the seeded sequence,
        // and with no zero entry the result stays false. The same device id always gives the same
        // answer.
        for (int i = 0; i < DefaultValues.values.length; i++) {
            boolean nextBool = rand.nextBoolean();

            if (DefaultValues.values[i] == 0) {
                ff = nextBool;
                break;
            }
        }
        fillBackground = ff;
        Analytics.logExperiment(context, "fillWatchBkg", fillBackground);
    }

    /**
     * Releases any earlier player before replacing playerView, because releasePlayer reads the
     * field that is about to be overwritten.
     */
    public void startPlayback(MyPlayerView playerView, boolean physicalButton, int variant, ViewGroup container) {
        releasePlayer();
        this.playerView = playerView;
        this.container = container;
        isPhysicalButton = physicalButton;
        setState(0);

        invalidate();
        Context context = playerView.getContext().getApplicationContext();
        Pair<File, Integer> fileVariantPair = chooseVideo(context, variant, physicalButton);
        File file = fileVariantPair.first;
        // chooseVideo returns a null file only when copying the bundled asset failed.
        if (file == null) {
            Analytics.logDebug(context, "error: no video to play");
            return;
        }

        {
            // The logged number is the source chosen: 1 for a cached downloaded file, 0 for a
            // copied bundled asset.
            Analytics.logDebug(context, "pphbv:" + fileVariantPair.second);
            invalidate();
        }

        try {
            final SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
            playerView.setPlayer(player);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, "demoplayer"));
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
                    .setDrmSessionManager(DrmSessionManager.DUMMY).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy())
                    .setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));

            player.seekTo(0);
            // The player is prepared paused, and the view is made fully transparent below; state 1
            // in onDraw later makes it visible and starts playback after state 0's 300 ms wait.
            player.setPlayWhenReady(false);
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
            player.prepare(videoSource);
            // 2 is ExoPlayer's scale-to-fit-with-cropping video scaling mode.
            player.setVideoScalingMode(2);

            playerView.setResizeMode(4);
            playerView.setClickable(false);
            playerView.setAlpha(0f);
            PlayerListener playerListener = new PlayerListener(this);

            // Registers the listener with the player.
            player.addListener(playerListener);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "pressinghomebuttonvideo", null);
        }
    }

    /**
     * Holds the view only weakly, so the player that keeps this listener does not keep a detached
     * view reachable.
     */
    public static final class PlayerListener implements Player.EventListener {
        public final WeakReference<MyPressHomeButtonDemoVideoOverlayView> viewRef;

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // 4 is Player.STATE_ENDED. Because playWhenReady is also required, only a run that was
            // actually playing counts as watched, and every full replay counts again.
            if (playWhenReady && playbackState == 4) {
                MyPressHomeButtonDemoVideoOverlayView view = viewRef.get();
                if (view != null) {
                    markWatched(view);
                }
            }
        }

        public PlayerListener(MyPressHomeButtonDemoVideoOverlayView view) {
            viewRef = new WeakReference<>(view);
        }
    }

    /**
     * Each change resets the phase timer and forces a redraw, so the new phase starts running on
     * the next frame.
     */
    public final void setState(int state) {
        this.state = state;
        this.stateStartTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    public boolean isPhysicalButton;

    public static void markWatched(MyPressHomeButtonDemoVideoOverlayView view) {
        AchievementUnlocker.unlockAchievement(view.getContext(), "watchedvideo");
        // isPortraitMode starts false, so unless it is set elsewhere the clock phase is skipped
        // and the sequence goes straight to the fade.
        view.setState(view.isPortraitMode ? 3 : 4);
    }

    /**
     * Picks one of four names: index = (variant % 2) * 2 + (physical ? 0 : 1). For example,
     * variant 3 with a virtual button gives 1 * 2 + 1 = 3, the second entry of VIDEO_FILE_NAMES.
     */
    public static Pair<File, Integer> chooseVideo(Context context, int variant, boolean physical) {
        final AssetManager assetManager = context.getAssets();
        final String[] videoFileNames = new String[]{
                "pressinghomebutton.mp4",
                "pressinghomebuttonvirtual.mp4",
                VIDEO_FILE_NAMES[0],
                VIDEO_FILE_NAMES[1]
        };
        int mod = variant % 2;
        int index = mod * 2 + (physical ? 0 : 1);
        String fileName = videoFileNames[index];
        File file = null;
        if (mod == 1) {
            file = FileDownloader.getCachedFile(context, fileName);
            // Without a cached download it falls back to the bundled name for the same button
            // type, and resets mod so that the asset branch below runs.
            if (file == null) {
                fileName = videoFileNames[0 + (physical ? 0 : 1)];
                mod = 0;
            }
        }
        if (mod == 0) {
            // Assets are copied into a cache file because startPlayback plays from a file URI; a
            // failed copy leaves file null.
            try (InputStream is = assetManager.open(fileName)) {
                File outputFile = AppUtils.copyStreamToCache(context, is, fileName);
                file = outputFile;
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "pressinghomebuttonvideo", null);
            }
        }
        return new Pair<>(file, mod);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Until the player view has been measured, nothing is drawn; the view just schedules
        // another frame.
        if (playerView == null || playerView.getMeasuredWidth() == 0 || playerView.getMeasuredHeight() == 0) {
            postInvalidateDelayed(16);
            return;
        }

        long duration = SystemClock.elapsedRealtime() - stateStartTime;

        if (state == 0) {
            if (duration > 300) {
                setState(1);
            }
        } else if (state == 1) {
            playerView.setAlpha(1f);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            playerView.setVisibility(View.VISIBLE);
            // With no player attached it stays in state 1 and retries on the next frame. State 2
            // has no branch: frames keep coming until the listener moves the state on.
            Player player = playerView.getPlayer();
            if (player != null) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
                setState(2);
            }
        } else if (state == 3) {
            long duration2 = 2000;
            // The hand sweeps 360° in 2000 ms; at 1100 ms this gives 198°, which the next lines
            // snap down to 180°.
            float rotationAngle = 1f * duration * 360 / duration2;
            if (rotationAngle > 360) {
                rotationAngle = 360;
            }
            if (rotationAngle < 0) {
                rotationAngle = 0;
            }
            int discreetDegrees = 30;
            // Truncating to multiples of 30 makes the hand tick between the twelve marks instead
            // of moving smoothly.
            rotationAngle = (int) (rotationAngle / discreetDegrees) * discreetDegrees;
            float xc;
            float yc;
            if (isPhysicalButton) {
                xc = 0.6f;
                yc = 0.2f;
            } else {
                xc = 0.5f;
                yc = 0.1f;
            }
            // The dial is a square with a side of a quarter of the view width; in a 1000 × 2000
            // view with a physical button it spans (600, 400) to (850, 650).
            bounds.set(getWidth() * xc, getHeight() * yc, getWidth() * xc + 0.25f * getWidth(), getHeight() * yc + 0.25f * getWidth());
            strokePaint.setColor(0xFFF0F0F0);
            // The light-grey oval is drawn at 103% and again at 99% around the same centre, so
            // without fill it forms a halo ring on each side of the dark outline.
            int scale = 103;
            canvas.save();
            canvas.scale(scale / 100f, scale / 100f, bounds.centerX(), bounds.centerY());
            // In the fill variant the 103% oval becomes a solid light disc behind the dial; the
            // style is set back to STROKE before the outline is drawn.
            if (fillBackground) {
                strokePaint.setStyle(Paint.Style.FILL);
            }
            canvas.drawOval(bounds, strokePaint);
            canvas.restore();

            canvas.save();
            canvas.scale(99f / 100f, 99f / 100f, bounds.centerX(), bounds.centerY());
            canvas.drawOval(bounds, strokePaint);
            canvas.restore();

            strokePaint.setColor(Color.DKGRAY);
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawOval(bounds, strokePaint);

            strokePaint.setColor(Color.BLACK);

            float radius = bounds.width() / 2;

            {
                // Twelve marks, one every 30°, at 80% of the radius, each a white dot with a
                // slightly smaller dark dot on top.
                for (int j = 0; j < 12; j++) {
                    float d = radius * 0.8f;
                    float x = (float) Math.cos(j * 30 * Math.PI / 180) * d + bounds.centerX();
                    float y = d * (float) Math.sin(j * 30 * Math.PI / 180) + bounds.centerY();
                    canvas.drawCircle(x, y, radius / 18, whitePaint);
                    canvas.drawCircle(x, y, radius / 20, darkPaint);
                }
            }

            float handLength = 0.8f * bounds.width() / 2;
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            {
                handPath.reset();
                handPath.moveTo(centerX, centerY);
                // Subtracting 90° makes angle 0 point up, because canvas y grows downward and
                // sin(-90°) is -1.
                float angle = rotationAngle - 90;
                double adjustedAngle = (float) (angle / 180 * Math.PI);
                float dx = (float) Math.cos(adjustedAngle) * handLength;
                float dy = handLength * (float) Math.sin(adjustedAngle);

                handPath.rLineTo(dx, dy);
                strokePaint.setAlpha(100);
                canvas.drawPath(handPath, strokePaint);
                strokePaint.setAlpha(0xFF);
            }
            long duration3 = 4000;
            // The hand reaches 360° at 2000 ms, so the full dial is held for another 2000 ms
            // before the fade.
            if (duration >= duration3) {
                setState(4);
            }
        } else if (state == 4) {
            if (duration < 1000) {
                // Alpha rises linearly over one second; at 500 ms it is 127.
                int alpha = (int) Math.max(0, Math.min(255, 255f * duration / 1000));
                ballPaint.setAlpha(alpha);
                canvas.drawPaint(ballPaint);
            } else {
                if (finishCallback != null) {
                    // The callback runs in a later message. The field is checked again inside
                    // because onDetachedFromWindow may clear it before the message runs.
                    mainHandler.post(() -> {
                        if (finishCallback != null) {
                            finishCallback.onFinished();
                        }
                    });
                }
                // Returning to state 1 seeks the video to the start and plays it again, so the
                // sequence repeats until the view is detached.
                setState(1);
            }
        }
        // Keeps the roughly 60 fps redraw loop going, which is what moves the phases forward.
        postInvalidateDelayed(16);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass restarts the sequence at state 0, so after 300 ms the video is seeked
        // to the start and played again.
        setState(0);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The callback is cleared first so that a finish message that is already posted does
        // nothing after detach.
        finishCallback = null;
        releasePlayer();
    }

    /**
     * Only a SimpleExoPlayer is released. The view is always detached from whatever player it
     * held, so later getPlayer calls return null.
     */
    private void releasePlayer() {
        if (playerView != null) {
            Player player = playerView.getPlayer();
            if (player instanceof SimpleExoPlayer) {
                ((SimpleExoPlayer) player).release();
            }
            playerView.setPlayer(null);
        }
    }

    /**
     * One path object, reset and reused for the clock hand on each frame.
     */
    public final Path handPath = new Path();

    public boolean isPortraitMode = false;
}
