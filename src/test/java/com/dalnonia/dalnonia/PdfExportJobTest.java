/*
 * Checks that sharing a stored long screenshot produces a PDF handed to the share chooser.
 * storeLongScreenshot saves a two-slice red capture through ThumbnailRequest.saveStitchedPage on a
 * worker thread while the main looper is idled. shareTallCapture opens ShareImageActivity on that
 * row and parses the chooser's stream into an Exported record. The two tests then check page size
 * and pixels with and without the remote-config watermark. Each test starts from the provider and
 * FileProvider state reset in startProcess, and the watermark flag is set back to false after each
 * test.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import app.overlay.RemoteConfigManager;
import app.overlay.ThumbnailRequest;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** A stored long screenshot taller than 3840 px is shared as a one-page PDF (PdfPrinter + PdfCompressor). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The provider hands captures through pipes; PdfDocument's natives come from HostPdf.
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class, HostPdf.class})
public class PdfExportJobTest {
    // Capture width in pixels; with one point per pixel it is also the expected MediaBox width.
    private static final int WIDTH = 120;
    // storeLongScreenshot splits this into two slices of HEIGHT / 2 = 2000 px each.
    private static final int HEIGHT = 4000;
    private Application app;

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Acquiring and closing a client creates the screenshot provider before the test stores
        // anything through it.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
        // FileProvider keeps a static cache of path strategies keyed by authority. Clearing it by
        // reflection stops a strategy built in an earlier test from resolving this test's share
        // URIs.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void remoteConfigDefault() {
        // pdfWatermark is static state shared by every test, so the flag the watermark test sets
        // is turned off here before the next test runs.
        RemoteConfigManager.pdfWatermark.set(false);
    }

    /** The exported PDF: its page's MediaBox size and the page image the compressor rewrote. */
    private static final class Exported {
        /**
         * Count of page dictionaries found in the file; the tests require exactly one.
         */
        int pageCount;
        int width;
        int height;
        /**
         * The JPEG cut out of the page's content stream, decoded; its size is compared with the
         * MediaBox.
         */
        Bitmap image;
    }

    /**
     * Stores a long screenshot as ScreenStitcher saves one (a page of stacked image elements) and
     * returns its row id.
     */
    private long storeLongScreenshot() throws Exception {
        // Each slice is half the capture, filled red and stored as JPEG at quality 90. JPEG noise
        // is why isRed accepts near-red values.
        Bitmap part = Bitmap.createBitmap(WIDTH, HEIGHT / 2, Bitmap.Config.ARGB_8888);
        part.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ScreenInfoProto$WebElementPropertiesList.Builder page = ScreenInfoProto$WebElementPropertiesList.newBuilder();
        // Two IMG elements are stacked: slice 0 spans 0 to 2000 and slice 1 spans 2000 to 4000.
        // They have distinct src values and the same encoded bytes as payload.
        for (int i = 0; i < 2; i++) {
            page.addElement(ScreenInfoProto$WebElementProperties.newBuilder().setVisible(true).setTagName("IMG")
                    .setType(1).setNodeId(i + 1).setLeft(0f).setTop(i * HEIGHT / 2f).setRight(WIDTH)
                    .setBottom((i + 1) * HEIGHT / 2f).setSrc("stitcher://" + i)
                    .setSrcPayload(ByteString.copyFrom(jpeg.toByteArray())));
        }
        // The page declares the full 120 x 4000 content and a thumbnail crop covering all of it,
        // at density 1.
        page.setContentWidth(WIDTH).setContentHeight(HEIGHT).setThumbnailCropRight(WIDTH)
                .setThumbnailCropBottom(HEIGHT).setDensity(1f).setTimestamp(System.currentTimeMillis());
        AtomicReference<Uri> saved = new AtomicReference<>();
        // The save runs on a worker thread while this thread idles the main looper in the loop
        // below, so work the save posts to the main thread can still run.
        Thread t = new Thread(() -> saved.set(ThumbnailRequest.saveStitchedPage(app, page.build(),
                ScreenInfoProto$RecognizedText.newBuilder(), null, new AtomicBoolean())));
        t.start();
        // Polls every 20 ms for up to 30 s. If the save has not finished by then, the null check
        // below fails the test.
        for (long end = System.currentTimeMillis() + 30000; t.isAlive() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        assertNotNull("long screenshot saved", saved.get());
        return DataContentProvider.parseIdFromUri(saved.get());
    }

    /** Shares a stored long screenshot from ShareImageActivity and reads back the file the chooser gets. */
    private Exported shareTallCapture() throws Exception {
        long id = storeLongScreenshot();
        Bundle extras = new Bundle();
        // ShareImageActivity reads the row id from the bundle stored under extra "b", key
        // "rowSelId".
        extras.putLong("rowSelId", id);
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent(app, ShareImageActivity.class).putExtra("b", extras)).setup().get();
        Intent chooser = null;
        // The chooser is not started during setup, so this polls for up to 60 s, idling the main
        // looper for 20 ms and sleeping 10 ms each round.
        for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("chooser started", chooser);
        // The chooser wraps the actual send intent in EXTRA_INTENT; its type and stream are what
        // the receiving app gets.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        byte[] pdf = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // ISO-8859-1 maps each byte to one char, so regex offsets in text equal byte offsets in
        // pdf. The image extraction below relies on that.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue("a PDF file", text.startsWith("%PDF-") && text.endsWith("%%EOF\n"));

        Exported out = new Exported();
        // With limit -1 trailing empty pieces are kept, so the piece count minus one is the number
        // of markers. "/Type /Pages" is not counted because the marker needs a newline right after
        // "Page".
        out.pageCount = text.split("/Type /Page\n", -1).length - 1;
        // Only the first MediaBox is read; with a single page it gives the page size in points.
        Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(text);
        assertTrue("page has a MediaBox", box.find());
        out.width = Integer.parseInt(box.group(1));
        out.height = Integer.parseInt(box.group(2));
        // PdfCompressor re-encodes the page image and links the page to the app's site.
        assertTrue(text.contains("/Annots [ ") && text.contains("/Subtype /Link"));
        // DCTDecode marks a JPEG stream. The match ends at the first stream byte and group 1 holds
        // the stream length, so the JPEG is cut out by that offset and length.
        Matcher image = Pattern.compile("/Filter /DCTDecode\n/Length (\\d+)>> stream\n").matcher(text);
        assertTrue("page image re-encoded", image.find());
        out.image = BitmapFactory.decodeByteArray(Arrays.copyOfRange(pdf, image.end(),
                image.end() + Integer.parseInt(image.group(1))), 0, Integer.parseInt(image.group(1)));
        return out;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    // The thresholds are loose because the image went through JPEG twice, which moves pure red
    // slightly off 255, 0, 0.
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    // A near-white test, so JPEG noise in the blank band still counts as background.
    private static boolean isWhite(int pixel) {
        return Color.red(pixel) > 240 && Color.green(pixel) > 240 && Color.blue(pixel) > 240;
    }

    @Test
    public void tallCaptureIsSharedAsOnePdfPageOfItsProportions() throws Exception {
        Exported pdf = shareTallCapture();
        // A 4000 px capture must stay on one page and not be split.
        assertEquals(1, pdf.pageCount);
        // One point per capture pixel; the page keeps a blank band below for the (unused) watermark.
        assertEquals(WIDTH, pdf.width);
        // The band is whatever the page adds beyond the capture height; only its range, 1 to 99
        // points, is checked.
        int band = pdf.height - HEIGHT;
        assertTrue("band " + band, band > 0 && band < 100);
        // The re-encoded image covers the whole page, band included, at one pixel per point.
        assertEquals(WIDTH, pdf.image.getWidth());
        assertEquals(pdf.height, pdf.image.getHeight());
        // Rows 2 and HEIGHT - 3 lie inside the capture but away from its edges, where JPEG blurs
        // colors. The pixel two rows above the page bottom lies in the band.
        assertTrue(isRed(pdf.image.getPixel(WIDTH / 2, 2)));
        assertTrue(isRed(pdf.image.getPixel(WIDTH / 2, HEIGHT - 3)));
        assertTrue(isWhite(pdf.image.getPixel(WIDTH / 2, pdf.height - 2)));
    }

    @Test
    public void remoteConfigWatermarkTopsThePageAndMovesTheCaptureDown() throws Exception {
        RemoteConfigManager.pdfWatermark.set(true);  // as the remote config's pdfWM delivers it
        Exported pdf = shareTallCapture();
        assertEquals(WIDTH, pdf.width);
        int band = pdf.height - HEIGHT;
        assertTrue("band " + band, band > 0 && band < 100);
        // With the watermark the band sits at the top, so the corner pixel at (1, 1) is band
        // background.
        assertTrue(isWhite(pdf.image.getPixel(1, 1)));
        boolean text = false;
        // Scans every band pixel for a red channel under 200, meaning ink that is neither white
        // nor capture red: the watermark text.
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < band; y++) {
                text |= Color.red(pdf.image.getPixel(x, y)) < 200;
            }
        }
        assertTrue("watermark text drawn in the band", text);
        // The capture now starts right below the band, so red runs from y = band down to the page
        // bottom.
        assertTrue(isRed(pdf.image.getPixel(WIDTH / 2, band + 2)));
        assertTrue(isRed(pdf.image.getPixel(WIDTH / 2, pdf.height - 3)));
    }
}
