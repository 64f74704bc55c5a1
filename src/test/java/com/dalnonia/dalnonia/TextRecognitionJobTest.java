/*
 * Checks that text recognition of a capture ends up stored and searchable at the coordinates of
 * the full-size image. block builds the recognizer output a test presets, capture saves a bitmap
 * through ThumbnailRequest on a worker thread, storedText reads the recognized text back from the
 * provider, and words flattens it into a comparable string. onWorker matters because the capture
 * and recognition calls block, while anything they post to the main thread has to keep running.
 * setUp registers the provider. tearDown resets the preset blocks, the image-processing preference
 * and Build.CPU_ABI, all of which are static and would otherwise leak into later tests.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import app.overlay.Preferences;
import app.overlay.ThumbnailRequest;

import com.google.android.gms.vision.text.Element;
import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.util.ReflectionHelpers;

/**
 * Text recognition of a capture (ThumbnailRequest -> OcrHelper -> TextRecognitionService ->
 * RecognizedTextConverter), with the Mobile Vision stand-in handing back the blocks a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class TextRecognitionJobTest {
    private Application app;
    // The real CPU_ABI, saved so tearDown can restore it after the tests overwrite it.
    private String abi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the app's provider when the process starts, before any component runs.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        abi = Build.CPU_ABI;
    }

    @After
    public void tearDown() {
        // Null removes the preset blocks, so no test inherits another test's recognition result.
        TextRecognizer.setBlocksForTesting(null);
        // The preference is switched back on while CPU_ABI is x86, the value under which a test
        // turned it off; only then is the saved ABI restored.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        Preferences.setRunImgProc(app, true);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    /** One block of one line with the words given as (text, box) pairs in the recognized image. */
    static TextBlock block(Object... wordsAndBoxes) {
        // Arguments alternate text and Rect, so n words take 2n arguments; integer division drops
        // an odd trailing argument, so 5 arguments give 2 words.
        Element[] words = new Element[wordsAndBoxes.length / 2];
        for (int i = 0; i < words.length; i++) {
            words[i] = new Element((String) wordsAndBoxes[2 * i], (Rect) wordsAndBoxes[2 * i + 1], "en");
        }
        // All the words form one line of one block, each tagged "en".
        return new TextBlock(Collections.singletonList(new Line(Arrays.asList(words), "en")));
    }

    /** Runs work on a worker thread, as the app's callers do, while the main looper keeps going. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        // The result and any exception cross back from the worker through atomics, because a
        // lambda cannot assign local variables and the values are read on another thread.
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
        // A 30-second cap keeps a hung worker from stalling the run; once it passes, the assert
        // below fails.
        long end = System.currentTimeMillis() + 30000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            // The main looper is idled each round so work the worker posts to the main thread can
            // run; joining alone could wait forever on it.
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        assertFalse("worker finished", t.isAlive());
        // A worker exception is rethrown on the test thread, so the test fails with the original
        // cause.
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Captures the bitmap as the capture service does and returns the saved selection row id. */
    static long capture(Bitmap bmp, int shortSide, int longSide) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = onWorker(() -> {
            ThumbnailRequest request = new ThumbnailRequest(app, shortSide, longSide);
            request.processBitmap(bmp, System.currentTimeMillis(), false, true);
            return request.exportCropDefault(null, true);
        });
        assertNotNull("capture saved", uri);
        // The row id is parsed from the returned content URI, and storedText and the search tests
        // look the capture up by it.
        return DataContentProvider.parseIdFromUri(uri);
    }

    static ScreenInfoProto$RecognizedText storedText(long rowSelId) {
        Application app = RuntimeEnvironment.getApplication();
        // The selection row points to a docid, whose screen info holds the recognized text in
        // compressed form; decompressing it yields the proto the tests inspect.
        ScreenInfoProto$ThumbnailInfo info = DataContentProvider.getThumbnailInfoById(app.getContentResolver(), rowSelId);
        ScreenInfoProto$ScreenInfo screen = DataContentProvider.getScreenInfo(app.getContentResolver(), info.getDocid());
        return ThumbnailRequest.decompressRecognizedText(screen.getScreenText());
    }

    static Bitmap picture(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /** Every word of the text with its box, "word@left,top,right,bottom". */
    static String words(ScreenInfoProto$RecognizedText text) {
        StringBuilder sb = new StringBuilder();
        for (ScreenInfoProto$TextBlock block : text.getTextBlockList()) {
            appendWords(block, sb);
        }
        // trim removes the space appended after the last word.
        return sb.toString().trim();
    }

    private static void appendWords(ScreenInfoProto$TextBlock block, StringBuilder sb) {
        // A block with empty text adds nothing of its own, but its components are still walked.
        if (!block.getText().isEmpty()) {
            ScreenInfoProto$Rect r = block.getRect();
            sb.append(block.getText()).append('@').append(r.getLeft()).append(',').append(r.getTop()).append(',')
                    .append(r.getRight()).append(',').append(r.getBottom()).append(' ');
        }
        // Depth-first, so words come out in block order and then in component order.
        for (ScreenInfoProto$TextBlock c : block.getComponentList()) appendWords(c, sb);
    }

    @Test
    public void recognizedWordsAreStoredWithTheCaptureAtImageCoordinatesAndFoundBySearch() throws Exception {
        // The capture is twice the size the recognizer works at, so the boxes it reports are
        // mapped back by the inverse of the 0.5 scale.
        TextRecognizer.setBlocksForTesting(Collections.singletonList(
                block("Invoice", new Rect(10, 20, 60, 30), "Zebrafish", new Rect(70, 20, 140, 30))));
        // A 400x600 capture with sides 200 and 300 is recognized at half size, so the box (10, 20,
        // 60, 30) maps back to (20, 40, 120, 60).
        long rowSelId = capture(picture(400, 600, Color.rgb(200, 210, 220)), 200, 300);

        assertEquals("Invoice@20,40,120,60 Zebrafish@140,40,280,60", words(storedText(rowSelId)));
        // The lower-case query finds a word stored as "Zebrafish", so the search ignores case.
        long[] found = DataContentProvider.getSelectionIds(app, "zebrafish", null);
        assertArrayEquals(new long[]{rowSelId}, found);
    }

    @Test
    public void theServiceAnswersWithTheSameResultAsTheInProcessPath() throws Exception {
        TextRecognizer.setBlocksForTesting(Collections.singletonList(
                block("Quarterly", new Rect(4, 6, 40, 16), "report", new Rect(44, 6, 80, 16))));
        // On x86 the app sends the request to TextRecognitionService, bound in this process.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        TextRecognitionService service = Robolectric.setupService(TextRecognitionService.class);
        Intent bind = new Intent(app, TextRecognitionService.class);
        // Binding TextRecognitionService returns this service's own binder, so the request goes
        // through the service's interface without another process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TextRecognitionService.class), service.onBind(bind));
        Bitmap bmp = picture(120, 80, Color.WHITE);
        Matrix inverse = new Matrix();
        // A scale of 2 maps recognizer boxes back to image coordinates, for example (4, 6, 40, 16)
        // becomes (8, 12, 80, 32).
        inverse.setScale(2f, 2f);

        ScreenInfoProto$RecognizedText.Builder viaService = ScreenInfoProto$RecognizedText.newBuilder();
        assertTrue(onWorker(() -> TextRecognitionService.recognizeViaService(app, bmp, inverse, viaService)));
        ScreenInfoProto$RecognizedText.Builder inProcess = ScreenInfoProto$RecognizedText.newBuilder();
        assertTrue(onWorker(() -> TextRecognitionService.recognizeInProcess(app, bmp, inverse, inProcess)));

        assertEquals("Quarterly@8,12,80,32 report@88,12,160,32", words(viaService.build()));
        // The whole proto must match, not just the words, so the service path must carry every
        // field the in-process path sets.
        assertEquals(inProcess.build(), viaService.build());
    }

    @Test
    public void withImageProcessingOffNoRecognitionRuns() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // tearDown switches this back on.
        Preferences.setRunImgProc(app, false);
        TextRecognizer.setBlocksForTesting(Collections.singletonList(block("Hidden", new Rect(5, 5, 40, 15))));

        // Text is preset in the recognizer, yet the saved capture has no blocks and the word
        // cannot be found by search.
        long rowSelId = capture(picture(100, 150, Color.rgb(30, 60, 90)), 1080, 1920);

        assertEquals(0, storedText(rowSelId).getTextBlockCount());
        assertEquals(0, DataContentProvider.getSelectionIds(app, "hidden", null).length);
    }
}
