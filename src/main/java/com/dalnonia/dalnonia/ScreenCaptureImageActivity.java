/*
 * An Android activity that acts as a short-lived trampoline for screen capture. The static helpers
 * build intents to this class with extras and fire them through PendingIntents. onCreate reads
 * those extras to choose one of four paths: start a video recording, stop a recording already
 * running, capture a given rectangle, or capture the whole screen. Each path hands the work to
 * ScreenshotCaptureService with a callback that finishes this activity, and saveScreenshot passes
 * a finished bitmap to FastTrackActivity.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.BaseScreenActivity;
import app.overlay.CrashLogger;
import app.overlay.Preferences;

import java.io.IOException;

public class ScreenCaptureImageActivity extends BaseScreenActivity {

	public final static String logTag = ScreenCaptureImageActivity.class.getSimpleName();


	public static void launchWithArea(Context activityContext, int startId, Rect rect) {
		Intent intent = new Intent(Intent.ACTION_SEND, null, activityContext, ScreenCaptureImageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("ls", true);
		intent.putExtra("st", startId);
		intent.putExtra("lar", rect);
		// The request code comes from the current time cast to int, so successive calls usually
		// get distinct PendingIntents instead of matching an earlier one whose extras would be
		// reused under flag 0.
		PendingIntent pi = PendingIntent.getActivity(activityContext, (int) System.currentTimeMillis(), intent, 0);
		try {
			pi.send();
		} catch (Exception e) {
			// A failed send, such as a cancelled PendingIntent, is logged here and not passed to
			// the caller.
			CrashLogger.logException(e, logTag, "launchFromService", null);
		}
	}

	public static void launchScreenRecorder(Context activityContext, int startId) {
		Intent intent = new Intent(Intent.ACTION_SEND, null, activityContext, ScreenCaptureImageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("iScrenRec", true);
		intent.putExtra("st", startId);
		PendingIntent pi = PendingIntent.getActivity(activityContext, (int) System.currentTimeMillis(), intent, 0);
		try {
			pi.send();
		} catch (Exception e) {
			CrashLogger.logException(e, logTag, "launchFromService", null);
		}
	}

	/**
	 * A null bitmap is skipped without error, and an IOException from processing is logged and not
	 * rethrown.
	 */
	public static void saveScreenshot(Context context, boolean isQuickCapture, Bitmap bitmap) {
		if (bitmap != null) {
			try {
				FastTrackActivity.processScreenshot(context.getApplicationContext(), bitmap, isQuickCapture,
						isQuickCapture ? "not_quick_alarm" : "notification");
			} catch (IOException e) {
				CrashLogger.logException(e, logTag, "ScreenCaptureImageActivity.ProcessScreenShotRunnable", null);
			}
		}

	}

	public void captureScreen(Point size, Rect rect) {
		boolean isQuickCapture = getIntent().getBooleanExtra("qr", false);
		// The mode argument is 5 when the launching intent carried qr=true, as set by
		// createPendingIntent, and 4 otherwise.
		ScreenshotCaptureService.takeScreenshotFromService(this, isQuickCapture ? 5 : 4,
				size, rect, this::closeAfterCapture);
	}

	@Override
	@SuppressLint("ObsoleteSdkInt")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FastTrackActivity.prepareWindow(this);
		boolean isMProjection = Intent.ACTION_ASSIST.equals(getIntent().getAction());
		// The checkpoint is written only on the first launch that is not an assist action, and it
		// is skipped once set.
		if (!isMProjection && !Preferences.isCheckPoint(this, "aaob")) {
			Preferences.setCheckPoint(this, "aaob", true);
		}
		ScreenshotCaptureService.setEdgeVisibility(this, false);
		Point point = new Point();
		// Fills point with the real display size, which every capture path below uses as its size.
		AppUtils.getRealMetrics(this.getWindowManager(), point);

		Intent intent = getIntent();
		// The order of these checks matters: a recording request wins, then any running recording
		// is stopped instead of capturing, so a plain launch during recording acts as a stop.
		if (intent.hasExtra("iScrenRec")) {
			int startId = intent.getIntExtra("st", 0);
			ScreenshotCaptureService.recordVideo(this, startId, this::closeAfterRecording);
			return;
		}
		if (ScreenshotCaptureService.isRecordingScreen(this)) {
			ScreenshotCaptureService.stopRecording(this);
			this.finish();
			return;
		}
		if (intent.hasExtra("ls")) {
			int startId = intent.getIntExtra("st", 0);
			// This is null if the intent has no "lar" extra.
			Rect r = intent.getParcelableExtra("lar");
			ScreenshotCaptureService.takeScreenshotFromService(this, startId, point, r, this::closeAfterRectCapture);
			return;
		}
		Rect rect = new Rect();
		if (isMProjection) {
			Preferences.putPref(this, "cap_via_mp", String.valueOf(true));
			// The activity finishes before the capture starts, so the callback is noOp rather than
			// a finish.
			this.finish();
			ScreenshotCaptureService.takeScreenshotFromService(this, 7, point, rect, ScreenCaptureImageActivity::noOp);
		} else {
			Handler h = new Handler(Looper.getMainLooper());
			// The full-screen capture runs 400 ms later on the main looper, with an empty Rect.
			h.postDelayed(() -> captureScreen(point, rect), 400);
		}
	}

	/**
	 * analyticsEvent must not be null, and an empty string skips logging. Unlike the two launch
	 * helpers, this intent does not add FLAG_ACTIVITY_NEW_TASK.
	 */
	public static PendingIntent createPendingIntent(Context context, boolean isQuickAlarmTrigger, String analyticsEvent, String pendingIndentSource) {
		if (!analyticsEvent.isEmpty()) {
			Analytics.logAnalyticsClick(context, analyticsEvent);
		}
		Intent triggerIntent = new Intent(Intent.ACTION_SEND, null, context, ScreenCaptureImageActivity.class);
		triggerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		triggerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		triggerIntent.putExtra("source", pendingIndentSource);
		triggerIntent.putExtra("qr", isQuickAlarmTrigger);
		return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), triggerIntent, 0);
	}

	@Override
	public String getScreenName() {
		return logTag;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Callback for captures started via the assist action; the activity is already finished.
	public static void noOp() {
	}

	/**
	 * Like closeAfterRecording and closeAfterRectCapture, this callback only finishes the activity
	 * once the service is done.
	 */
	public void closeAfterCapture() {
		finish();
	}

	public void closeAfterRecording() {
		finish();
	}

	public void closeAfterRectCapture() {
		finish();
	}
}
