package app.overlay;

import android.content.Context;

public final class HideCameraOptionsRunnable implements Runnable {
  public final FloatingControls floatingControlsActivity;
  public final Context windowManager;
  public HideCameraOptionsRunnable(FloatingControls floatingControlsActivity, Context windowManager) {
    this.floatingControlsActivity = floatingControlsActivity;
    this.windowManager = windowManager;
  }

  @Override
  public final void run() {
    // Runs the hide of the camera options later, with the context that was captured at creation.
    floatingControlsActivity.hideCameraOptions(windowManager);
  }
}
