/*
 * Opens a short-lived activity, but only when the floating button preference is on. The activity
 * asks ScreenshotCaptureService to launch the edge when capture is done, passing closeActivity as
 * the callback so it finishes itself once the service reports back.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.overlay.Preferences;
import app.overlay.BaseScreenActivity;

public class LaunchEdgeWhenInBackgroundActivity extends BaseScreenActivity {

  public static final String TAG = LaunchEdgeWhenInBackgroundActivity.class.getSimpleName();

  public static void startIfAllowed(Context context) {
    if (!Preferences.isFloatingButton(context)) {
      return;
    }

    Intent launchIntent =
        new Intent(Intent.ACTION_SEND,
            null, context, LaunchEdgeWhenInBackgroundActivity.class);
    // NEW_TASK allows starting from a non-activity context. CLEAR_TASK replaces any earlier task
    // of this activity, and NO_HISTORY keeps it off the back stack.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(launchIntent);
  }

  @Override
  public String getScreenName() {
    return TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The activity stays open until the service calls closeActivity.
    ScreenshotCaptureService.launchEdgeWhenDone(this, this::closeActivity);
  }

  public void closeActivity() {
    finish();
  }
}
