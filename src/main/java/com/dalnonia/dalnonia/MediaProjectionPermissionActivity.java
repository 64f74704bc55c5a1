/*
 * Asks the system for screen-capture permission and passes the outcome to
 * ScreenshotCaptureService. startPermissionRequest stores the request code, request type and
 * optional bundle as extras. onCreate records the start time and opens the system capture dialog.
 * onActivityResult builds a CaptureStartRunnable from those extras, the result and the screen
 * geometry; it then either runs it at once, delays it, or on refusal clears the stored projection
 * result. CaptureStartRunnable posts the hand-off to the main thread and keeps only a weak
 * application context, so it can outlive this activity.
 */
package com.dalnonia.dalnonia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.TimerService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class MediaProjectionPermissionActivity extends BaseScreenActivity {
  public static final String TAG = MediaProjectionPermissionActivity.class.getSimpleName();
  private static final int PROJECTION_REQUEST_CODE = 100;

  public static void startPermissionRequest(Context context, int reqCode, int requestType,
      Bundle requestBundle) {
    Intent intent = new Intent(context, MediaProjectionPermissionActivity.class);
    // Starting an activity from a non-activity context needs NEW_TASK.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    intent.putExtra("reqCode", reqCode);
    intent.putExtra("arg0", requestType);
    if (requestBundle != null) {
      intent.putExtra("reqBundle", requestBundle);
    }
    // Arms the MIUI check before launching. onCreate then sets permissionEditorShown, which keeps
    // that check from posting its notification.
    MonitorLaunchForXiaomiDevices.scheduleMiuiCheck(context);
    context.startActivity(intent);
  }

  @Override
  public String getScreenName() {
    return TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MonitorLaunchForXiaomiDevices.permissionEditorShown.set(true);
    try {
      MediaProjectionManager mgr = (MediaProjectionManager)
          getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      if (mgr == null) {
        finish();
      } else {
        // Taken just before the dialog opens, so onActivityResult can measure how long the answer
        // took.
        requestStartTime = System.currentTimeMillis();
        String message = "Requesting permission with intent " +
            mgr.createScreenCaptureIntent();
        startActivityForResult(mgr.createScreenCaptureIntent(), PROJECTION_REQUEST_CODE);
      }
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "setupMediaProjection", null);
    }
    // Reset to false while the dialog is open. onActivityResult sets it again from the measured
    // duration.
    Preferences.setUpwmpd(this, false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Point realSize = new Point();
    AppUtils.getRealMetrics(getWindowManager(), realSize);

    switch (requestCode) {
      case PROJECTION_REQUEST_CODE: {
        // Missing extras read as -1, and the bundle is null when none was supplied.
        int requestType = getIntent().getIntExtra("arg0", -1);
        Bundle requestBundle = getIntent().getBundleExtra("reqBundle");
        CaptureStartRunnable runnable = new CaptureStartRunnable(
            this, getIntent().getIntExtra("reqCode", -1), requestType,
            requestBundle, resultCode, data,
            AppUtils.isDisplayAtNativeOrientation(this), realSize);
        long duration = System.currentTimeMillis() - requestStartTime;
        // True when the answer took more than 300 ms: 450 ms gives true, 200 ms gives false.
        boolean upwmpd = duration > 300;
        Preferences.setUpwmpd(this, upwmpd);
        // There are three outcomes. A refusal finishes and clears the stored result. An OK after
        // more than 1000 ms schedules the hand-off 400 ms later and stores mp_never_ask_ag_perm as
        // false. A quicker OK hands off at once and stores it as true.
        if (resultCode != Activity.RESULT_OK) {
          finish();
          ScreenshotCaptureService.clearProjectionResult(this, getIntent()
              .getIntExtra("reqCode", -1));
        } else if (duration > 1000) {
          // A slow answer starts the capture with a delay, unless the screen is locked by then.
          timeoutTask = new PermissionTimeoutTask(this, runnable);
          TimerService.timer.schedule(timeoutTask, 400);
          Preferences.setSharedPrefValue(this, "mp_never_ask_ag_perm",
              String.valueOf(false), false, false);
          finish();
        } else {
          // run only posts to the main handler, so the hand-off itself happens after finish below.
          runnable.run();
          Preferences.setSharedPrefValue(this, "mp_never_ask_ag_perm",
              String.valueOf(true), false, false);
          finish();
        }
        break;
      }
    }
  }

  public static final class CaptureStartRunnable implements Runnable {
    public final WeakReference<Context> contextRef;
    public final int requestCode;
    public final int requestType;
    public final Bundle requestBundle;
    public final int resultCode;
    public final Intent resultData;
    public final boolean altDetection;
    public final Point screenSize;
    public final Handler mainHandler;

    public CaptureStartRunnable(Context context,
        int requestCode, int requestType, Bundle requestBundle, int resultCode, Intent resultData,
        boolean altDetection, Point screenSize) {
      // Only the application context is kept, and weakly, so the delayed path does not hold on to
      // the finished activity.
      this.contextRef = new WeakReference<>(context.getApplicationContext());
      this.requestCode = requestCode;
      this.requestType = requestType;
      this.requestBundle = requestBundle;
      this.resultCode = resultCode;
      this.resultData = resultData;
      this.altDetection = altDetection;
      this.screenSize = screenSize;
      mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
      mainHandler.post(() -> {
        Context context = contextRef.get();
        if (context == null) {
          return;
        }
        ScreenshotCaptureService.setMediaProjectionResultAndToken(context, requestType, requestBundle,
            resultCode, resultData, altDetection, screenSize);
      });
    }
  }

  public static void closeActivity(MediaProjectionPermissionActivity activity) {
    activity.finish();
  }

  public PermissionTimeoutTask timeoutTask;

  public static class PermissionTimeoutTask extends TimerTask {
    public final WeakReference<MediaProjectionPermissionActivity> activityRef;
    public final Runnable onTimeout;

    public PermissionTimeoutTask(MediaProjectionPermissionActivity activity, Runnable onTimeout) {
      activityRef = new WeakReference<>(activity);
      this.onTimeout = onTimeout;
    }

    @Override
    public void run() {
      if (UserPresenceReceiver.isScreenLockedBestGuess()) {
        cancel();
        return;
      }

      // Timer tasks do not run on the main thread, so the hand-off and the closing are posted to
      // it.
      new Handler(Looper.getMainLooper()).post(() -> {
        onTimeout.run();
        MediaProjectionPermissionActivity activity = activityRef.get();
        if (activity != null) {
          closeActivity(activity);
        }
      });
    }
  }

  /**
   * Wall-clock milliseconds when the capture dialog was opened. onActivityResult subtracts it from
   * the current time.
   */
  public long requestStartTime = 0;
}
