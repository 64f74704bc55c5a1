package app.overlay;

/** Wraps a RenderAndCompressTask for use as a TiledCompressor listener. */
public class ListenerDelegate implements TiledCompressor.ResultListener {

    public final RecentItem.RenderAndCompressTask delegate;

    /**
     * Keeps the task that receives compression results.
     */
    public ListenerDelegate(RecentItem.RenderAndCompressTask delegate) {
        this.delegate = delegate;
    }
}
