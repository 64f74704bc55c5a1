/*
 * Holds a RecentItem.RenderAndCompressTask so it can be passed where a PdfPrinter.ProgressListener
 * is expected.
 */
package app.overlay;

public class CallbackAdapter implements PdfPrinter.ProgressListener {
    public final RecentItem.RenderAndCompressTask delegate;

    public CallbackAdapter(RecentItem.RenderAndCompressTask task) {
        this.delegate = task;
    }
}
