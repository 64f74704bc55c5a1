package app.overlay;

import android.content.Context;

public final class ContextCallRunnable implements Runnable {
  public final FloatingControls floatingControlsActivity;
  public final Context windowManager;
  public ContextCallRunnable(FloatingControls floatingControlsActivity, Context windowManager) {
    this.floatingControlsActivity = floatingControlsActivity;
    this.windowManager = windowManager;
  }

  @Override
  public final void run() {
    // Runs the hide of the camera options later, with the context that was captured at creation.
    floatingControlsActivity.hideCameraOptions(windowManager);
  }
}
