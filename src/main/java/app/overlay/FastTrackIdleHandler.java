package app.overlay;

import android.content.Context;
import android.os.MessageQueue;

import com.dalnonia.dalnonia.FastTrackActivity;

/**
 * Runs the idle work of {@link FastTrackActivity} once, when the message queue becomes idle.
 */
public final class FastTrackIdleHandler implements MessageQueue.IdleHandler {

    public final Context context;

    public FastTrackIdleHandler(final Context context) {
        this.context = context;
    }

    /**
     * Returning false removes the handler, so the idle work runs at most once per registration.
     */
    @Override
    public final boolean queueIdle() {
        FastTrackActivity.onMainThreadIdle(context);
        return false;
    }
}
