/*
 * Sends the user to the system screen for drawing over other apps and closes itself once it has
 * nothing left to wait for. onCreate opens that screen with request code 1001 only on API 23+,
 * when the permission is missing and the static flag is still false. onActivityResult starts
 * polling with OverlayPermissionPoller and sets the flag, so the onResume that follows the return
 * from settings finishes the activity.
 */
package com.dalnonia.dalnonia;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.overlay.BaseScreenActivity;
import app.overlay.OverlayPermissionPoller;
import app.overlay.TimerService;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Asks the user to allow drawing over other apps and
 * finishes as soon as the activity is resumed again.
 */
public class GetPermissionToDrawOnTopActivity extends BaseScreenActivity {
  public static final String TAG = GetPermissionToDrawOnTopActivity.class.getSimpleName();
  /**
   * Static, so every instance shares it for the life of the process; once true, onCreate skips the
   * settings request and every later onResume finishes at once.
   */
  public static AtomicReference<Boolean> overlayRequestDone = new AtomicReference<>(false);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!overlayRequestDone.get() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(this)) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        // 1001 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 1001);
        return;
      }
    }
    // A recreated screen waits for its settings result; onResume finishes it.
    if (savedInstanceState == null) {
      finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The first resume only sets the flag; a later resume, such as the one after returning from
    // settings, finishes.
    if (overlayRequestDone.get()) {
      finish();  // Make this Activity OVER (disappear) as soon as it appears
    } else {
      overlayRequestDone.set(true);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Passing 0 for both animations removes the transition as the activity leaves.
    overridePendingTransition(0, 0);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1001) {
      Handler handler = new Handler(Looper.getMainLooper());
      OverlayPermissionPoller permissionPollTask = new OverlayPermissionPoller(this, handler, null);
      // The first run comes after 50 ms, then one every 50 ms; the poller gets a Handler bound to
      // the main looper.
      TimerService.timer.schedule(
          permissionPollTask,
          50,
          50);
    }
    // Set for any request code, so the next onResume always finishes.
    overlayRequestDone.set(true);
  }
  @Override
  public String getScreenName() {
    return TAG;
  }
}
