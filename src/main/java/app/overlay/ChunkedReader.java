/*
 * Abstract base for readers: subclasses supply execute and getData, while onReset does nothing and
 * isReady reports false unless overridden.
 */
package app.overlay;

public abstract class ChunkedReader {

    public void onReset() {
        //no op
    }

    public abstract void execute();

    public boolean isReady() {
        return false;
    }

    public abstract byte[] getData();
}
