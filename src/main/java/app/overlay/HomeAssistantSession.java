/*
 * Handles the home-button assist session. onShow stops a screen recording that is running and
 * remembers that it did. onHandleScreenshot then does one of three things. It ends the session at
 * once if that press stopped a recording. It asks ScreenshotCaptureService for an area screenshot
 * on Android Q and later in landscape, or when no screenshot was given. Otherwise it finishes and
 * processes the screenshot the system supplied. On API 23 and later, onCreate hides the edge
 * button and onDestroy shows it again. processScreenshot is static and sends the bitmap either to
 * FastTrackActivity or, the first time, to a delayed task.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.PleaseHoldHomeButtonActivity;
import com.dalnonia.dalnonia.ScreenshotCaptureService;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HomeAssistantSession extends VoiceInteractionSession {

    public static final String TAG = HomeAssistantSession.class.getSimpleName();

    /**
     * The application context is kept for analytics and service calls that may outlive the
     * session.
     */
    public final Context appContext;

    @SuppressLint("UseSparseArrays")
    public HomeAssistantSession(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCancelRequest(Request request) {
        super.onCancelRequest(request);
    }

    /**
     * Set in onShow when the press stopped a recording, and read in onHandleScreenshot.
     */
    public boolean screenshotActive = false;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public View onCreateContentView() {
        // A transparent, empty layout, so the session draws nothing over the screen.
        View layout = new LinearLayout(appContext);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setVisibility(View.VISIBLE);
        return layout;
    }

    /**
     * The edge button is shown again here and hidden in onCreate, only on API 23+, like the
     * screenshot callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScreenshotCaptureService.setEdgeVisibility(getContext(), true);
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onHandleScreenshot(Bitmap mScreenshot) {

        // A press that stopped a recording ends the session without taking a screenshot.
        if (screenshotActive) {
            finish();
            return;
        }

        try {
            Analytics.logAnalyticsClick(appContext, "home_assistant");

            boolean recording = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !AppUtils.isPortraitMode(getContext());
            if (recording || mScreenshot == null) {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Point windowRect = new Point();
                if (wm != null) {
                    AppUtils.getRealMetrics(wm, windowRect);
                    Analytics.logDebug(getContext(), "MP for HB");
                    // An empty Rect is passed with a SessionFinisher, which the service can run to
                    // end this session.
                    ScreenshotCaptureService.takeAreaScreenshot(getContext().getApplicationContext(),
                            new Rect(),
                            new SessionFinisher(this));
                }

            } else {
                // The session is finished before the bitmap is handed on.
                finish();
                processScreenshot(getContext(), "hb", mScreenshot);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "onHandleScreenshot", null);
        }
    }

    // finishes the session; passed on by onHandleScreenshot
    public static final class SessionFinisher implements Runnable {
        /**
         * Weak, so a pending runnable does not keep a destroyed session alive; exceptions from
         * finish are ignored.
         */
        public final WeakReference<HomeAssistantSession> sessionRef;

        public SessionFinisher(HomeAssistantSession session) {
            this.sessionRef = new WeakReference<>(session);
        }

        @Override
        public void run() {
            HomeAssistantSession session = sessionRef.get();
            if (session != null) {
                try {
                    session.finish();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);

        Analytics.logAnalyticsClick(appContext, "home_button");

        // a press during a screen recording stops the recording
        screenshotActive = false;
        if (ScreenshotCaptureService.isRecordingScreen(appContext)) {
            ScreenshotCaptureService.stopRecording(appContext);
            screenshotActive = true;
        }
    }

    /**
     * Every call unlocks the achievement. After the "aaob" checkpoint is set, the bitmap goes
     * straight to FastTrackActivity with statKey. The first call sets the checkpoint and schedules
     * a FirstScreenshotTask 200 ms later instead.
     */
    public static void processScreenshot(Context ctx, String statKey, Bitmap mScreenshot) {
        try {
            AchievementUnlocker.unlockAchievement(ctx, "uafft");
            if (Preferences.isCheckPoint(ctx, "aaob")) {
                FastTrackActivity.processScreenshot(ctx, mScreenshot, false,
                        statKey);
            } else {
                // first time: remember it and schedule the screenshot task after a short delay
                Preferences.setCheckPoint(ctx, "aaob", true);
                // A pending task is cancelled so that only the latest screenshot is handled.
                if (PleaseHoldHomeButtonActivity.screenshotTask != null) {
                    PleaseHoldHomeButtonActivity.screenshotTask.cancel();
                }

                PleaseHoldHomeButtonActivity.screenshotTask = new PleaseHoldHomeButtonActivity.FirstScreenshotTask(ctx, mScreenshot);
                TimerService.timer.schedule(PleaseHoldHomeButtonActivity.screenshotTask, 200);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "processGoodScreenshot", null);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScreenshotCaptureService.setEdgeVisibility(getContext(), false);
        }

    }
}
