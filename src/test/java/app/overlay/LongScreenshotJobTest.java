package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.HostPipes;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import com.google.android.gms.vision.text.Element;
import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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

/**
 * A long screenshot stitched from overlapping frames by ScreenStitcher (seam search in the
 * StitchScript kernels), saved as one capture with the text of every frame moved to its place.
 * The frames are cut by the test from one known tall picture, as the screen would show it while
 * scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class LongScreenshotJobTest {
    private static final int WIDTH = 240;
    private static final int FRAME = 400;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
    }

    @After
    public void tearDown() {
        TextRecognizer.setBlocksForTesting(null);
    }

    /** A picture of 8-pixel cells of random colours: edges everywhere, no row like another. */
    static Bitmap picture(long seed, int height) {
        Random random = new Random(seed);
        Bitmap bmp = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[WIDTH * height];
        for (int cy = 0; cy < height; cy += 8) {
            for (int cx = 0; cx < WIDTH; cx += 8) {
                int color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
                for (int y = cy; y < Math.min(height, cy + 8); y++) {
                    for (int x = cx; x < cx + 8; x++) {
                        pixels[y * WIDTH + x] = color;
                    }
                }
            }
        }
        bmp.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, height);
        return bmp;
    }

    /** What the screen shows when the picture is scrolled to top. */
    static Bitmap frame(Bitmap picture, int top) {
        return Bitmap.createBitmap(picture, 0, top, WIDTH, FRAME).copy(Bitmap.Config.ARGB_8888, false);
    }

    static <T> T onWorker(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        t.start();
        waitFor("worker", () -> !t.isAlive());
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The seam of the next frame, found as the capture loop asks for it. */
    static IntPair seam(ScreenStitcher stitcher, Bitmap next) throws Exception {
        ScreenStitcher.Segment current = stitcher.currentSegment;
        return onWorker(() -> ScreenStitcher.findStitchPoint(new StitchArgs(current.bitmap, current.startY, next,
                ScreenStitcher.renderScripts[0], stitcher.seamState, stitcher.taskQueue)));
    }

    /** Mean difference of the red, green and blue of two equal-sized images, per channel. */
    static double meanDifference(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y += 2) {
            for (int x = 0; x < a.getWidth(); x += 2) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        return sum / 3.0 / ((a.getHeight() + 1) / 2) / ((a.getWidth() + 1) / 2);
    }

    static List<String> words(ScreenInfoProto$RecognizedText text) {
        List<String> words = new ArrayList<>();
        List<ScreenInfoProto$TextBlock> leaves = new ArrayList<>();
        for (ScreenInfoProto$TextBlock block : text.getTextBlockList()) {
            OcrHelper.gatherTextBlocks(block, leaves);
        }
        for (ScreenInfoProto$TextBlock w : leaves) {
            words.add(w.getText() + "@" + w.getRect().getLeft() + "," + w.getRect().getTop());
        }
        return words;
    }

    /** Saves the long screenshot as the user's save does; returns its capture once stored. */
    private Uri save(ScreenStitcher stitcher) throws InterruptedException {
        AtomicReference<Uri> saved = new AtomicReference<>();
        stitcher.startSave(app, null, new ScreenStitcher.UriCallback() {
            @Override
            public void onSaved(Uri uri) {
                saved.set(uri);
            }

            @Override
            public void onCancelled() {
            }
        }, new AtomicBoolean());
        waitFor("saved", () -> saved.get() != null);
        return saved.get();
    }

    @Test
    public void threeOverlappingFramesStitchBackToThePictureWithTheirTextInPlace() throws Exception {
        // Each frame shows the word at the same place on the screen.
        TextRecognizer.setBlocksForTesting(Collections.singletonList(new TextBlock(Collections.singletonList(
                new Line(Collections.singletonList(new Element("Harbour", new Rect(16, 40, 80, 56), "en")), "en")))));
        Bitmap picture = picture(7, 900);
        ScreenStitcher stitcher = new ScreenStitcher(app, frame(picture, 0), "long");
        int shownTop = 0;
        for (int top : new int[]{250, 500}) {
            Bitmap next = frame(picture, top);
            IntPair seam = seam(stitcher, next);
            // The seam row of the frame shown before and the row of the new frame that continues it
            // show the same row of the picture.
            assertEquals(shownTop + seam.x, top + seam.y);
            stitcher.stitchBitmap(app, seam, next);
            shownTop = top;
        }
        waitFor("text of the three frames", () -> stitcher.protoBuilder.getTextBlockCount() == 3);

        long rowSelId = DataContentProvider.parseIdFromUri(save(stitcher));
        ScreenInfoProto$ThumbnailInfo info = DataContentProvider.getThumbnailInfoById(app.getContentResolver(), rowSelId);
        assertEquals(WIDTH, info.getImage().getWidth());
        assertEquals(900, info.getImage().getHeight());
        ScreenInfoProto$RecognizedText text = ThumbnailRequest.decompressRecognizedText(
                DataContentProvider.getScreenInfo(app.getContentResolver(), info.getDocid()).getScreenText());
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, "Harbour@16,40", "Harbour@16,290", "Harbour@16,540");
        assertEquals(expected, words(text));

        // The long screenshot written for the gallery is the picture again.
        File[] files = AppUtils.getScreenshotDir(app).listFiles((dir, name) -> name.startsWith("long_screenshot"));
        assertNotNull(files);
        assertEquals(1, files.length);
        Bitmap longShot = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(WIDTH, longShot.getWidth());
        assertEquals(900, longShot.getHeight());
        // JPEG blurs the cell edges; a picture off by even one cell row differs by about 85.
        double difference = meanDifference(longShot, picture);
        assertTrue("mean difference " + difference, difference < 25);
    }

    @Test
    public void longScreenshotWhoseGalleryFileCannotBeWrittenIsStillSavedInTheLibrary() throws Exception {
        Bitmap picture = picture(3, 650);
        ScreenStitcher stitcher = new ScreenStitcher(app, frame(picture, 0), "nogallery");
        Bitmap next = frame(picture, 250);
        stitcher.stitchBitmap(app, seam(stitcher, next), next);
        // A plain file stands where the screenshot folder should be, so the long screenshot for
        // the gallery cannot be written.
        File folder = AppUtils.getScreenshotDir(app);
        assertTrue(folder.delete() && folder.createNewFile());

        ScreenInfoProto$ThumbnailInfo info = DataContentProvider.getThumbnailInfoById(app.getContentResolver(),
                DataContentProvider.parseIdFromUri(save(stitcher)));
        assertEquals(WIDTH, info.getImage().getWidth());
        assertEquals(650, info.getImage().getHeight());
        assertTrue(folder.isFile());
        assertEquals(0, folder.length());
    }

    @Test
    public void unrelatedFramesAreNotJoined() throws Exception {
        Bitmap first = frame(picture(1, FRAME), 0);
        ScreenStitcher stitcher = new ScreenStitcher(app, first, "other");

        Bitmap other = frame(picture(2, FRAME), 0);
        IntPair seam = seam(stitcher, other);
        assertTrue("no seam: " + seam.x, seam.x <= 0);
        stitcher.stitchBitmap(app, seam, other);

        assertTrue(stitcher.pageSizes.isEmpty());
        assertSame(first, stitcher.currentSegment.bitmap);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(stitcher.pendingSegment);
    }
}
