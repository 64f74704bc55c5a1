/*
 * Renders a RecentItem onto a single PDF page sized to the document and can add a watermark band
 * at the top. It writes that page to a temporary file, then passes the file through PdfCompressor
 * into the caller's output stream. printToPdf drives the flow, and PrintContext bundles the inputs
 * the steps share. PrintContext also turns progress and cancellation checks into calls on the
 * listener's PreviewCallbacks. Progress moves through fixed points (0, 10, 20, 30, 50, then 50 to
 * 100 during compression), and cancellation is checked between steps, not inside them, except
 * during the draw. The result is reported at most once at the end, through onFinish or onStart.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class PdfPrinter {

    // Marker interface for listeners that receive generation progress
    public interface ProgressListener {

    }

    // Cancellation check interface
    public interface CancelCheck {
        /**
         * Polled through PrintContext; a null CancelCheck counts as never cancelled.
         */
        boolean isCancelled();
    }

    // Context holder for page printing operations
    public static class PrintContext {
        /**
         * Held weakly, so get() may return null once the Context is collected; printToPdf checks
         * for that before drawing.
         */
        public final WeakReference<Context> contextRef;
        /**
         * The item built by printToPdf, with the caller's edit tracker attached; withTextBlocks
         * may build a new item from it.
         */
        public final RecentItem document;
        public final OutputStream output;
        public final ProgressListener listener;
        public final ScreenLayout settings;
        public final CancelCheck cancelCheck;

        // Rebuilds the document from the text blocks when edits or hidden spans apply
        public final RecentItem withTextBlocks(Context context, List<ScreenInfoProto$TextBlock> blocks) {
            RecentItem doc = document;

            // With null blocks the stored document is returned unchanged and no hidden ranges are
            // computed.
            if (blocks != null) {
                PageSettings editTracker = document.editTracker;
                boolean hasChanges = editTracker != null &&
                        (editTracker.items.size() > 0 || editTracker.pendingItem != null);

                // Hidden ranges are recalculated only when there are no edits, and this changes
                // the stored document itself, since doc still points to it. A rebuild then happens
                // only if at least one hidden range was found.
                if (!hasChanges) {
                    doc.updateHiddenRanges(blocks);
                    hasChanges = doc.spanCache.hiddenRanges.size() > 0;
                }

                if (hasChanges) {
                    // The new item is built from the properties exported for these blocks and
                    // shares the same edit tracker instance, so the edits stay visible to later
                    // steps.
                    ScreenInfoProto$WebElementPropertiesList list = document.exportProperties(blocks);
                    doc = new RecentItem(context, list);
                    doc.editTracker = document.editTracker;
                }
            }

            return doc;
        }

        /**
         * Reports progress to the listener.
         *
         * @param percent percentage value from 0 to 100
         */
        public final void reportProgress(int percent) {
            ProgressListener progressListener = this.listener;
            if (progressListener != null) {
                // The listener is assumed to be a CallbackAdapter; any other implementation
                // throws ClassCastException.
                PreviewCallbacks reporter = ((CallbackAdapter) progressListener).delegate.callback;
                // A missing callback drops the report without error.
                if (reporter != null) {
                    reporter.onProgress(percent);
                }
            }
        }

        public PrintContext(Context context, RecentItem doc, ScreenLayout settings,
                     OutputStream out, ProgressListener listener, CancelCheck cancelCheck) {
            this.contextRef = new WeakReference<>(context);
            this.document = doc;
            this.output = out;
            this.listener = listener;
            this.settings = settings;
            this.cancelCheck = cancelCheck;
            // Each new context reports 0 percent at once, before any work starts.
            reportProgress(0);
        }

        public final boolean isCancelled() {
            // A null CancelCheck means the export can never be cancelled.
            return cancelCheck != null && cancelCheck.isCancelled();
        }

        /**
         * Same test as isCancelled; this is the form passed as a method reference to
         * drawWithMatrix.
         */
        public boolean checkCancelled() {
            return (cancelCheck != null && cancelCheck.isCancelled());
        }

        /**
         * Reports scaled progress (for compression step).
         *
         * @param baseProgress  the progress already completed
         * @param stepProgress  progress within compression step (0.0 to 1.0)
         */
        public void reportScaledProgress(int baseProgress, float stepProgress) {
            // Maps stepProgress onto the range left above baseProgress; for example, base 50 and
            // step 0.4 give 50 + round(50 * 0.4) = 70, and step 1.0 gives 100.
            int remainingProgress = 100 - baseProgress;
            int scaledProgress = baseProgress + Math.round(remainingProgress * stepProgress);
            reportProgress(scaledProgress);
        }
    }

    public static void printToPdf(RecentItem doc, OutputStream out,
                                  ProgressListener listener, ScreenLayout settings,
                                  PageSettings editTracker, CancelCheck cancelCheck) {
        // A new RecentItem is built from doc and the tracker is attached to it, not to doc.
        RecentItem copy = new RecentItem(doc);
        copy.editTracker = editTracker;
        Context docContext = doc.context;
        // Without a Context no PrintContext is made, so no progress or completion callback is
        // sent.
        if (docContext == null)
            return;
        PdfPrinter.PrintContext printContext = new PdfPrinter.PrintContext(docContext, copy,
                settings, out, listener, cancelCheck);

        new ReentrantLock();
        boolean writeFailed = false;
        // If the reference is already cleared, no page is made and only the final report below
        // runs, with writeFailed still false.
        Context context = printContext.contextRef.get();
        if (context != null) {


            // The watermark layout is inflated even when the watermark is off, because its
            // measured height feeds the page size and the compression step.
            View watermarkView = LayoutInflater.from(context).inflate(R.layout.pdf_water_mark, null);

            // The page size in PDF points is the document size multiplied by a fixed factor.
            int documentWidthPt = Math.round(printContext.document.width * 13.888889f);
            // OR-ing the mode into the size builds an exact width spec from the unscaled document
            // width; the height is left unspecified so the view reports its natural height.
            watermarkView.measure(Math.round(printContext.document.width) | View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);

            // The page height always includes the measured watermark height, whether or not the
            // watermark is drawn.
            int documentHeightPt = Math.round((printContext.document.height + watermarkView.getMeasuredHeight()) * 13.888889f);

            PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize(
                    PrintAttributes.MediaSize.UNKNOWN_PORTRAIT.getId(),
                    "size",
                    documentWidthPt,
                    documentHeightPt
            );
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(mediaSize)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 1, 1))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            PrintedPdfDocument pdfDocument1 = new PrintedPdfDocument(context, attributes);
            try {
                // The labelled block lets cancellation and write failures jump straight to the
                // finally clause.
                writePdf: {

                    PdfDocument.Page page = pdfDocument1.startPage(0);
                    page.getCanvas().save();   // save original clip
                    // When the watermark is on, the content is drawn below the band kept free at
                    // the top.
                    if (RemoteConfigManager.pdfWatermark.get())
                        page.getCanvas().translate(0, watermarkView.getMeasuredHeight());  // move origin down

                    // Draw the document content
                    Rect normalizedPageArea = new Rect(0, 0, printContext.document.width, printContext.document.height);

                    // Without settings, null is used both for the rebuild and for drawing, so
                    // withTextBlocks returns the stored copy.
                    Vector<ScreenInfoProto$TextBlock> textBlocks = printContext.settings == null
                            ? null
                            : printContext.settings.textBlocks;

                    printContext.reportProgress(10);
                    RecentItem reflow = printContext.withTextBlocks(context, textBlocks);

                    printContext.reportProgress(20);

                    // The cancellation check is passed in so the draw can consult it while
                    // rendering.
                    reflow.drawWithMatrix(null, page.getCanvas(),
                            -1,
                            normalizedPageArea,
                            new RectF(normalizedPageArea),
                            null,
                            false,
                            textBlocks,
                            null,
                            printContext::checkCancelled);

                    printContext.reportProgress(30);

                    // Undoing the translation lets the watermark draw from the page's top-left
                    // corner.
                    page.getCanvas().restore();   // restore original clip

                    // Now draw watermark on the page

                    if (RemoteConfigManager.pdfWatermark.get()) {


                        TextView textView = (TextView) watermarkView.findViewById(R.id.text_watermark);
                        if (textView != null) {
                            String remoteText = RemoteConfigManager.wmTopPdf.get();
                            // An empty or missing remote value falls back to the text in the layout.
                            String watermarkText = remoteText == null || remoteText.isEmpty()
                                    ? textView.getText().toString()
                                    : remoteText;
                            // The text is parsed as HTML, so markup in it is shown as styled text.
                            textView.setText(Html.fromHtml(watermarkText));
                        }

                        // The view is measured again with its earlier size fixed exactly, then
                        // laid out at the origin, which sets its bounds before it is drawn on the
                        // page canvas.
                        watermarkView.measure(watermarkView.getMeasuredWidth() | View.MeasureSpec.EXACTLY,
                                watermarkView.getMeasuredHeight() | View.MeasureSpec.EXACTLY);
                        watermarkView.layout(0, 0, watermarkView.getMeasuredWidth(), watermarkView.getMeasuredHeight());
                        watermarkView.draw(page.getCanvas());
                    }

                    // The content rect is read before finishPage and later gives the page size to
                    // the compression step.
                    Rect pageBounds = page.getInfo().getContentRect();
                    pdfDocument1.finishPage(page);

                    // Save to file
                    if (printContext.isCancelled()) {
                        // A cancel here skips the file completely and is not counted as a failure.
                        break writePdf;
                    }

                    // A null temp file counts as a failed write, which later gives onStart instead
                    // of onFinish.
                    File pdfFile = ShareController.createTempImageFile(context, ".pdf");
                    if (pdfFile == null) {
                        writeFailed = true;
                        break writePdf;
                    }

                    String inputPath = pdfFile.getAbsolutePath();
                    // Any exception while writing the PDF also marks the export as failed;
                    // try-with-resources closes the file stream either way.
                    try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                        pdfDocument1.writeTo(fos);
                    } catch (Exception e) {
                        writeFailed = true;
                        break writePdf;
                    }

                    // A cancel after the file is written still stops before anything reaches the
                    // caller's output.
                    if (printContext.isCancelled()) {
                        break writePdf;
                    }
                    String outputPath = pdfFile.getPath();
                    printContext.reportProgress(50);
                    try {
                        int jpgQuality = Preferences.getJpgQuality(context);
                        // Compression fills the 50 to 100 range. The second offset is the page
                        // height minus the watermark height, with the full page width and height
                        // after it. An exception from this step does not set writeFailed, so
                        // onFinish is still sent.
                        PdfCompressor.writeLinkAnnotations(jpgQuality,
                                0,
                                pageBounds.height() - watermarkView.getMeasuredHeight(),
                                pageBounds.width(),
                                pageBounds.height(),
                                pdfFile,
                                printContext.output,
                                progress -> printContext.reportScaledProgress(50, progress));
                    } catch (Exception e) {
                    }
                    printContext.reportProgress(100);
                    outputPath = pdfFile.getPath();

                    try {
                        // The caller's stream is closed only on this path, and a failure to close
                        // is logged rather than reported as a failed export.
                        printContext.output.close();
                    } catch (IOException e) {
                        CrashLogger.logException(e, "qt", "printToPdf file", null);
                    }


                }
            } finally {
                // Closing in finally releases the PdfDocument even if drawing or writing throws.
                pdfDocument1.close();
            }
        }
        // Reached on every path, including cancellation and write failure. Unless the export was
        // cancelled, onFinish is sent, or onStart (stopped without a result) when the write failed.
        printContext.reportProgress(100);

        if (!printContext.isCancelled()) {
            ProgressListener progressListener = printContext.listener;
            if (progressListener != null) {
                PreviewCallbacks reporter = ((CallbackAdapter) progressListener).delegate.callback;
                if (reporter != null) {
                    if (writeFailed) reporter.onStart(); else reporter.onFinish();
                }
            }
        }
    }
}
