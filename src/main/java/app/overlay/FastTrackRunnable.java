/*
 * Calls activity.refresh(animate, force) with the activity and both flags fixed at construction,
 * so the refresh can be passed to any code that takes a Runnable.
 */
package app.overlay;

import com.dalnonia.dalnonia.FastTrackActivity;

public final class FastTrackRunnable implements Runnable {
    public final FastTrackActivity activity;
    public final boolean animate;
    public final boolean force;

    public FastTrackRunnable(FastTrackActivity activity, boolean animate, boolean force) {
        this.activity = activity;
        this.animate = animate;
        this.force = force;
    }

    @Override
    public final void run() {
        activity.refresh(animate, force);
    }
}
