/*
 * Adapts ShareController to a RecentsTabHost: loading changes and progress values are passed to
 * static RecentsTabHost methods, together with the owner given to the constructor.
 */
package app.overlay;

import android.app.Activity;

/**
 * Routes ShareController loading and progress callbacks to the owning RecentsTabHost.
 */
public class OwnerCallbacks extends ShareController {
    public final RecentsTabHost owner;

    public OwnerCallbacks(RecentsTabHost tabHost, Activity activity) {
        super(activity);
        owner = tabHost;
    }

    @Override
    public void setLoading(boolean loading) {
        RecentsTabHost.propagateLoading(owner, loading);
    }

    @Override
    public void setProgress(int value) {
        RecentsTabHost.notifyThumbnailAction(owner, value);
    }
}
