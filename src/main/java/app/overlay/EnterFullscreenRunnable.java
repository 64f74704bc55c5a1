/*
 * Wraps one call to ProcessImageActivity.enterFullscreen so it can be handed to anything that
 * takes a Runnable; it keeps a strong reference to the activity.
 */
package app.overlay;

import com.dalnonia.dalnonia.ProcessImageActivity;

/**
 * Runnable that hides the activity's chrome when it is run.
 */
public final class EnterFullscreenRunnable implements Runnable {
    public final ProcessImageActivity activity;

    public EnterFullscreenRunnable(ProcessImageActivity processImageActivity) {
        this.activity = processImageActivity;
    }

    @Override
    public final void run() {
        this.activity.enterFullscreen();
    }
}
