/*
 * Wraps a later call to FloatingControls.hideCameraOptions, binding the controls and the context
 * at construction so the runnable can be posted and run afterwards.
 */
package app.overlay;

import android.content.Context;

public final class HideCameraOptionsRunnable implements Runnable {
  public final FloatingControls controls;
  public final Context context;
  public HideCameraOptionsRunnable(FloatingControls controls, Context context) {
    this.controls = controls;
    this.context = context;
  }

  @Override
  public final void run() {
    // Runs the hide of the camera options later, with the context that was captured at creation.
    controls.hideCameraOptions(context);
  }
}
