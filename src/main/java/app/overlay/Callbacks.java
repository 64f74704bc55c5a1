package app.overlay;

/**
 * No-op base; subclasses override only the events they need.
 */
public class Callbacks {
    public void onStart() {
        //empty implementation
    }

    public void onEnd() {
        //empty implementation
    }

    public void onProgress(final int done, final int total) {
        //empty implementation
    }

    public void onCancel() {
        //empty implementation
    }

    public void onReset() {
        //empty implementation
    }

    public void onFinished() {
        //empty implementation
    }
}
