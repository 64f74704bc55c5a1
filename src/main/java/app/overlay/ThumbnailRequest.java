/*
 * Holds one screenshot or composite page while it is processed and saved: the current image (a
 * RecentItem), its crop rectangles and its recognized text. Rectangle detection, rectangle sorting
 * and text recognition run as background tasks. The entry points (processBitmap,
 * restoreFromSavedInfo, onHandleScreenshotWithPreviouslyComputedRectangles,
 * startScreenshotProcessing) reset the request state and then call onHandleScreenshotInternal,
 * which starts whichever tasks are needed. exportCrop waits on conditions of the shared lock,
 * processingCondition for detection and ocrDoneCondition for recognition, and then calls
 * persistScreenshot, which writes the data through the content provider. Listener callbacks go
 * through forEachListener and are posted to handler when one is set; otherwise they run on the
 * calling thread. The RenderScript slot, its lock, the OcrHelper cache and the application context
 * are static, so every instance shares them.
 */
package app.overlay;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.renderscript.RenderScript;

import androidx.collection.ArraySet;

import com.google.android.gms.vision.Frame;
import com.google.protobuf.ByteString;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.ScreenInfoProto$CropProperties;
import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenRectangles;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenText;
import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ThumbnailRequest {
    /**
     * Each constructor overwrites this with the application context of the context passed in;
     * static helpers and background tasks read it through getAppContext.
     */
    public static final AtomicReference<Context> contextRef = new AtomicReference<>();
    /**
     * One-element holder for the shared RenderScript. It is filled asynchronously by the task
     * started in initRenderScript. Detection code reads it only while holding renderScriptLock and
     * skips detection while it is still null.
     */
    public static RenderScript[] renderScripts = new RenderScript[1];
    /**
     * Set under renderScriptLock so initialization is launched at most once, even during the time
     * renderScripts[0] is still null.
     */
    public static boolean renderScriptInitStarted = false;
    public static Lock renderScriptLock = new ReentrantLock();
    /**
     * Serializes the canvas drawing of the second scaling stage in decodeBitmapScaled across all
     * threads and instances.
     */
    public static Lock bitmapLock = new ReentrantLock();
    /**
     * Created by the first constructor that finds it null. onHandleScreenshotInternal consults the
     * recognition result cache only while this is non-null.
     */
    public static OcrHelper imageCache = null;
    public ImageProcessingTask processingTask;
    /**
     * The area being exported, set by exportCrop. persistScreenshot compares it with the image
     * size to choose between a whole-image save and a crop, and stores it as the selection
     * rectangle.
     */
    public final Rect currentBitmapRect = new Rect();
    public float rotation = 0.0f;
    public RecentItem screenshot = null;
    public long timestamp = 0L;
    public String hash = null;
    /**
     * -1 means the data is not tied to an existing document. restoreFromSavedInfo fills it from
     * the thumbnail info, and persistScreenshot sends it as forcedDocId.
     */
    public long docId = -1L;
    public int imageSource = 0;
    /**
     * When true, tasks run through executeTask on the calling thread instead of on TaskRunner.
     * cancelTasks, and the cancelling of earlier tasks in onHandleScreenshotInternal, are then
     * skipped.
     */
    public boolean executeDirectly = false;
    public RectSortTask rectTask = null;
    public RenderScriptTask imageProcessingTask = null;
    public TextRecognitionTask ocrTask = null;
    /**
     * The latest accepted recognition result, or null when there is none yet. It is atomic because
     * task callbacks, listeners and persistScreenshot read it from different threads.
     * onHandleScreenshotInternal clears it for every new screenshot.
     */
    public final AtomicReference<ScreenInfoProto$RecognizedText> recognizedText = new AtomicReference<>(null);
    /**
     * Set once a full-image result without error has been applied. From then on,
     * TextRecognitionTask.onPostExecute drops results of cropped recognitions.
     */
    public boolean partialTextShown = false;
    /**
     * Set by exportCrop when no text is available yet and the caller does not wait for it. The
     * next applyOcrResult then runs persistScreenshot again so the text gets stored.
     */
    public boolean pendingSave = false;
    /**
     * Set at the end of every successful persistScreenshot. With a known hash, a later save is
     * abandoned when the provider has no selection info for that hash.
     */
    public boolean saved = false;
    public ScreenInfoProto$ScreenInfo screenInfo = null;
    public ScreenInfoProto$ThumbnailInfo thumbnailInfo = null;
    public boolean updateOnlyDoc = false;
    // Offset of the current image inside the original image
    public final Point offset = new Point();
    public final List<ScreenshotListener> listeners = new ArrayList<>();
    public final Lock listenersLock = new ReentrantLock();
    /**
     * Set by addListener, and each call replaces it. When it is null, all post* methods call the
     * listener directly on the calling thread.
     */
    public Handler handler = null;
    public final ArrayList<ScreenshotListener> listenerList = new ArrayList<>();
    /**
     * When set, persistScreenshot stores the path, copies the file into the media store and never
     * marks the save as a small thumbnail.
     */
    public String videoPath = null;
    /**
     * When it is not -1, persistScreenshot uses this value as the timestamp of the save.
     */
    public long forcedDocId = -1L;
    /**
     * Union of the areas TouchRectSelector has already searched, in image coordinates. A later
     * touch inside it reuses the existing text instead of searching again.
     */
    public final Region touchRegion = new Region();
    /**
     * Guards processingFailed and ocrFinished and owns both conditions. RenderScriptTask and
     * TextRecognitionTask receive it, or reach it through the owner, so they can wake exportCrop.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition processingCondition = lock.newCondition();
    /**
     * A one-element array so RenderScriptTask can set it through the shared reference. onCancelled
     * sets it to true, which makes exportCrop return null.
     */
    public final boolean[] processingFailed = new boolean[1];
    public final Condition ocrDoneCondition = lock.newCondition();
    /**
     * True when detection has ended or was never needed. onHandleScreenshotInternal clears it only
     * when it schedules a RenderScriptTask.
     */
    public final AtomicBoolean finishedImageProcessing = new AtomicBoolean(false);
    /**
     * Cleared under lock when a recognition starts, and set by TextRecognitionTask.onPostExecute.
     * exportCrop with waitForOcr waits on ocrDoneCondition until it is true.
     */
    public boolean ocrFinished = false;
    public boolean ocrEnabled = true;
    /**
     * Decided in onHandleScreenshotInternal. While it is true and no text was supplied, no
     * full-image recognition is started.
     */
    public boolean fastImporting = false;
    /**
     * Lets a cropped recognition trigger one full-image run first. A failed recognition clears it,
     * so a later crop triggers the full-image run again.
     */
    public boolean fullImageOcrStarted = false;
    public ScreenInfoProto$NotesTitle noteTitle = null;
    public String noteText = "";
    /**
     * Together with textOverlayScreenshot, caches the image rendered with the marked text blocks.
     * persistScreenshot builds it once and reuses it for later saves.
     */
    public boolean textOverlayCreated = false;
    public RecentItem textOverlayScreenshot = null;
    public ScreenInfoProto$FileAdditionalInfo fileInfo = null;
    /**
     * Crop candidates. onHandleScreenshotInternal either adopts the caller's vector or resets this
     * one to the full image, RenderScriptTask appends the detected rectangles, and
     * persistScreenshot stores the sub-rectangles of the exported area.
     */
    public Vector<CropRect> rectangles;
    public final int shortSide;
    public final int longSide;

    /**
     * Updates the current screenshot. Note that this should only be called with screenshots that refer to the same
     * screenshot, and only change the bitmap (for example it is safe to use when pieces are decoded asynchronously
     * and need to be redrawn with a new bitmap).
     */
    public void updateScreenshot(RecentItem newScreenshot) {
        // The screenshot is replaced only when one is already set and the new one has the same
        // width and height. With no current screenshot, or with other dimensions, nothing changes.
        if (screenshot != null && newScreenshot.width == screenshot.width && newScreenshot.height == screenshot.height) {
            screenshot = newScreenshot;
        }
    }

    public static int maxChannel(int value) {
        // Returns the largest of the red, green and blue bytes of an ARGB int and ignores alpha.
        // For 0xFF3080C0 that is max(0x30, 0x80, 0xC0) = 192. Every pixel test in this class
        // compares this single intensity.
        return Math.max(value >> 16 & 255, Math.max(value >> 8 & 255, value & 255));
    }

    /**
     * Compares two rectangles by their areas, so that sorting puts the larger rectangles first
     * @param a  the first rectangle
     * @param b the second rectangle
     * @return 0 if the areas are equal, -1 if a is larger than b, 1 otherwise
     */
    public static int compareByArea(ThumbnailRequest.CropRect a, ThumbnailRequest.CropRect b) {
        if (a.bounds.width() * a.bounds.height() == b.bounds.width() * b.bounds.height()) {
            return 0;
        } else {
            // The areas are int products. For a = 100x50 (5000) and b = 80x80 (6400), 6400 - 5000
            // > 0 returns 1, so b sorts ahead of a.
            return b.bounds.width() * b.bounds.height() - a.bounds.width() * a.bounds.height() < 0 ? -1 : 1;
        }
    }

    /**
     * Stores the application context globally, creates the shared OcrHelper on first use and
     * normalizes the two target sides.
     */
    public ThumbnailRequest(Context context, int shortSide, int longSide) {
        contextRef.set(context.getApplicationContext());
        int tid = android.os.Process.myTid();
        long mainId = Looper.getMainLooper().getThread().getId();
        rectangles = new Vector<>();
        String debugWriteResults = Preferences.getPref(context, "debug_write_img_proc_results");
        if (debugWriteResults != null) {
            Boolean.parseBoolean(debugWriteResults);
        }

        if (imageCache == null) {
            imageCache = new OcrHelper(getAppContext());
        }

        // The sides are normalized so shortSide <= longSide whatever the argument order: (1920,
        // 1080) gives shortSide 1080 and longSide 1920. They are used as decode targets and for
        // recognition scaling.
        this.shortSide = Math.min(shortSide, longSide);
        this.longSide = Math.max(shortSide, longSide);
    }

    public static Context getAppContext() {
        return contextRef.get();
    }

    /**
     * Only queues the RenderScript creation on a low-priority thread and returns at once. Tasks
     * that run before renderScripts[0] is filled skip detection instead of waiting for it.
     */
    public static void initRenderScript(Context ctx) {
        try {
            renderScriptLock.lock();
            if (renderScripts[0] == null && !renderScriptInitStarted) {
                renderScriptInitStarted = true;
                TaskRunner.executeOnLowPriority(new RenderScriptInitTask(ctx, "mv", renderScriptLock, renderScripts));
            }
        } finally {
            renderScriptLock.unlock();
        }
    }

    /**
     * True when every pixel of column x in rows minY to maxY-1 has an intensity within 10 of
     * value. An empty range (minY >= maxY) returns true.
     */
    public static boolean isColumnMatch(int minY, int maxY, int stride, int x, int value, int[] pixels) {
        for(int i = minY; i < maxY; ++i) {
            int index = i * stride + x;
            if (!isColorClose(value, maxChannel(pixels[index]))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Follows a slanted path from (x, y): y moves by yStep on every step, and x moves by xStep
     * every second step (j / 2). With x=10, y=5, steps (-1, 1) it checks (10,5), (10,6), (9,7),
     * (9,8)... for minMatch pixels. Leaving the allowed rectangle ends the walk with true, and the
     * first pixel whose intensity is off ends it with false.
     */
    public static boolean isLineMatch(int x, int y, int xStep, int yStep, int minMatch, int value, Rect allowed, int stride, int[] pixels) {
        int i = x;

        int j;
        for(j = 0; j < minMatch && y >= allowed.top && y < allowed.bottom && i >= allowed.left && i < allowed.right; i = x + j / 2 * xStep) {
            int index = y * stride + i;
            if (!isColorClose(value, maxChannel(pixels[index]))) {
                return false;
            }

            ++j;
            y += yStep;
        }

        return true;
    }

    public static boolean isColorClose(int value, int red) {
        // Inclusive tolerance of 10: 100 and 110 count as close, 100 and 111 do not.
        return Math.abs(value - red) <= 10;
    }

    /**
     * Detects rectangles in a bitmap that is scaled down to half its size.
     * @param script an initialized RenderScript object that doesn't need to be destroyed
     * @param bmp  the bitmap that is to be analyzed
     * @param scaleFactor the display density, used to compute the margin that is ignored
     * @param outRectangles the output list with the detected rectangles
     * @return true if a non-background pixel was found outside the margin
     */
    public static boolean detectRectangles(RenderScript script, Bitmap bmp, float scaleFactor, Vector<CropRect> outRectangles) {
        int[] bmpAlloc = null;
        byte[] binaryAlloc = null;
        int[] rectAlloc = null;
        int[] countAlloc = null;
        int[] foundAlloc = null;
        long[] nextAlloc = null;
        DetectScript detectScript = null;
        try {
            // Detection works at half resolution, with at least one pixel per side. A 1080x2340
            // bitmap is analyzed as 540x1170.
            int bmpWidth = Math.max(1, bmp.getWidth() / 2);
            int bmpHeight = Math.max(1, bmp.getHeight() / 2);
            bmpAlloc = new int[bmpWidth * bmpHeight];
            scaleBitmap(bmp, bmpWidth, bmpHeight).getPixels(bmpAlloc, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
            // Factor from the half-size image back to the original width, 2 for even widths. It
            // turns the margin from original pixels into half-size pixels.
            float limitX = (float) bmp.getWidth() / bmpWidth;
            int pixelCount = bmpWidth * bmpHeight;
            System.currentTimeMillis();
            detectScript = new DetectScript(script);
            binaryAlloc = new byte[pixelCount];
            System.currentTimeMillis();
            detectScript.set_g_bitmap(bmpAlloc);
            detectScript.set_g_bitmap_width(bmpWidth);
            detectScript.set_g_bitmap_height(bmpHeight);
            detectScript.set_g_min_rect_width(32);
            detectScript.set_g_min_rect_height(32);
            detectScript.set_g_empty_threshold(0.04F);
            // binarize writes one byte per pixel into binaryAlloc. script.finish() waits for the
            // kernel before the bytes are copied and scanned.
            detectScript.forEach_binarize(binaryAlloc);
            script.finish();
            System.currentTimeMillis();
            byte[] binaryBytes = new byte[pixelCount];
            System.arraycopy(binaryAlloc, 0, binaryBytes, 0, pixelCount);
            boolean hasContent = false;
            // A 50-unit margin scaled by density into half-size pixels. With density 2.75 and
            // limitX 2, ceil(137.5 / 2) = 69 pixels are skipped on each side.
            int margin = (int) Math.ceil(50.0F * scaleFactor / limitX);

            scan:
            for(int y = margin; y < bmpHeight - margin; ++y) {
                for(int x = margin; x < bmpWidth - margin; ++x) {
                    int index = y * bmpWidth + x;
                    // The byte is sign-extended before the shift, so only 0xFF (-1) produces
                    // 0xFFFF0000 and counts as background. Any other byte is content, and the
                    // first such pixel inside the margin ends both loops through the label.
                    if ((binaryBytes[index] << 16 | 0xff000000) != -65536) {
                        hasContent = true;
                        break scan;
                    }
                }
            }

            detectScript.set_g_binary_image(binaryAlloc);
            // The result array holds up to 100 rectangles as four ints (left, top, right, bottom)
            // in half-size coordinates. The script fills the clone, which is copied back after
            // finish.
            int[] rectResult = new int[400];
            rectAlloc = rectResult.clone();
            detectScript.set_g_rectangle_result(rectAlloc);
            countAlloc = new int[pixelCount];
            detectScript.set_g_count_array(countAlloc);
            foundAlloc = new int[pixelCount];
            detectScript.set_g_found_array(foundAlloc);
            nextAlloc = new long[bmpHeight];
            System.currentTimeMillis();
            // scanRows writes one long per row. That array is then handed to the script as
            // g_height_found_next before detectRectangles is invoked.
            detectScript.forEach_scanRows(nextAlloc);
            detectScript.set_g_height_found_next(nextAlloc);
            script.finish();
            System.currentTimeMillis();
            System.currentTimeMillis();
            detectScript.invoke_detectRectangles();
            script.finish();
            System.arraycopy(rectAlloc, 0, rectResult, 0, rectResult.length);
            System.currentTimeMillis();
            System.currentTimeMillis();

            for(int counter = 0; counter < 100; ++counter) {
                // Entries are doubled back to original coordinates: (10, 20, 60, 90) becomes
                // Rect(20, 40, 120, 180). The first entry with zero width or height ends the list.
                Rect r = new Rect(rectResult[counter * 4] * 2, rectResult[counter * 4 + 1] * 2, rectResult[counter * 4 + 2] * 2, rectResult[counter * 4 + 3] * 2);
                if (r.width() == 0 || r.height() == 0) {
                    break;
                }

                outRectangles.add(new ThumbnailRequest.CropRect(r));
            }

            return hasContent;
        } finally {
            if (detectScript != null) {
                // The script object is destroyed even when detection throws. The RenderScript
                // passed in stays alive for other calls.
                detectScript.destroy();
            }
        }
    }

    /**
     * Reads a file into a byte array and returns it. The caller's buffer is reused when it is at
     * least the file length; null is returned when the file or the content resolver is missing or
     * reading fails.
     */
    public static byte[] decodeImageFileReusingBufferIfPossible(Context context, File file, byte[] buffer, long blockSize) {
        if (file != null && context.getContentResolver() != null) {
            long length = file.length();
            if (buffer == null || buffer.length < length) {
                // A new buffer is sized to the next multiple of blockSize above the length. Length
                // 5000 with blockSize 4096 gives 8192, and length 8192 gives 12288.
                int newSize = (int) ((length / blockSize + 1L) * blockSize);
                String msg = "decodeImageFileReusingBufferIfPossible buffer size was "
                        + (buffer == null ? "null" : (Object) Integer.valueOf(buffer.length)) + " changing it to " + newSize;
                buffer = new byte[newSize];
            }
            try (InputStream stream = new FileInputStream(file)) {
                int dataSize = (int) MediaHelper.readThumbnailSize(file);
                // The size reported by readThumbnailSize is read when it is known; -1 means the
                // whole buffer is requested.
                int readSize = dataSize == -1 ? buffer.length : dataSize;
                try {
                    stream.read(buffer, 0, readSize);
                    return buffer;
                } catch (FileNotFoundException e) {
                    return null;
                } catch (IOException e) {
                    CrashLogger.logException(e, "mv", "decodeImageUriToBaos 1 file = '" + file.getPath() + "'", null);
                    return null;
                }
            } catch (IOException e) {
                CrashLogger.logException(e, "mv", "decodeImageUriToBaos 2 file = '" + file.getPath() + "'", null);
            }
        }
        return null;
    }

    /**
     * Copies the content at uri into memory in 1024-byte chunks. A provider returning no stream
     * yields an empty output; a missing uri, context or resolver, or a read error, yields null.
     */
    public static ByteArrayOutputStream decodeImageUriToBaos(Context context, Uri uri) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (uri != null && context != null && context.getContentResolver() != null) {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    return output;
                }
                int dataSize;
                if (uri.getPath() != null) {
                    dataSize = (int) MediaHelper.readThumbnailSize(new File(uri.getPath()));
                } else {
                    dataSize = -1;
                }
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        int read = input.read(buffer);
                        // Reading ends at end of stream, or when a known dataSize is smaller than
                        // one chunk's read count. That chunk is not written.
                        if (read == -1 || dataSize != -1 && read > dataSize) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException e) {
                    return null;
                } catch (IOException e) {
                    CrashLogger.logException(e, "mv", "decodeImageUriToBaos 1 uri = '" + uri + "'", null);
                    return null;
                }
                return output;
            } catch (IOException e) {
                CrashLogger.logException(e, "mv", "decodeImageUriToBaos 2 uri = '" + uri + "'", null);
            }
        }
        return null;
    }

    public static Bitmap decodeImageUri(Context context, Uri uri, int width, int height) {
        // The provider's raw screenshot buffer URI is read as raw pixels rather than as an encoded
        // image, and the width and height arguments are not used on that path.
        boolean isRawScreenshot = DataContentProvider.SCREENSHOT_BUFFER_URI.equals(uri);
        Bitmap bitmap = null;
        if (isRawScreenshot) {
            try {
                SystemClock.elapsedRealtime();
                ByteBuffer buffer = DataContentProvider.readScreenshotBuffer(context);
                if (buffer != null) {
                    // The header must be read in native order. It holds two ints, width then
                    // height, and after the two getInt calls the position sits at the pixel bytes
                    // that copyPixelsFromBuffer consumes. A buffer under 8 bytes, or any
                    // exception, gives null.
                    buffer.order(ByteOrder.nativeOrder());
                    if (buffer.limit() >= 8) {
                        ((Buffer) buffer).rewind();
                        Bitmap decoded = Bitmap.createBitmap(buffer.getInt(), buffer.getInt(), Bitmap.Config.ARGB_8888);
                        decoded.copyPixelsFromBuffer(buffer);
                        bitmap = decoded;
                    }
                }
            } catch (Exception e) {
            }
            return bitmap;
        }
        ByteArrayOutputStream stream = decodeImageUriToBaos(context, uri);
        // Encoded images are decoded and downsampled toward width by height through decodeBitmap.
        // A failed read returns the still-null bitmap.
        return stream != null ? decodeBitmap(stream.toByteArray(), width, height, false, null) : bitmap;
    }

    public static ScreenInfoProto$RecognizedText decompressRecognizedText(ScreenInfoProto$ScreenText screenText) {
        // When the compressed field is non-empty, it is gunzipped and parsed as a whole
        // RecognizedText that replaces the stored one. This reverses the compression done in
        // saveRecognizedPage. With an empty field, or on any decode or parse error, the stored
        // message is returned as it is.
        if (screenText.getRecognizedText().getTextBlockCompressed().size() > 0) {
            SystemClock.elapsedRealtime();
            ByteArrayInputStream input = new ByteArrayInputStream(screenText.getRecognizedText().getTextBlockCompressed().toByteArray());
            try {
                GZIPInputStream gzip = new GZIPInputStream(input);
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while (true) {
                    int read = gzip.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                gzip.close();
                SystemClock.elapsedRealtime();
                return ScreenInfoProto$RecognizedText.parseFrom(output.toByteArray());
            } catch (Exception e) {
            }
        }
        return screenText.getRecognizedText();
    }

    public static void setListenerDocId(ThumbnailRequest.ScreenshotListener listener, String str) {
        // The last path segment is parsed as a decimal int and widened, so "42" becomes 42L. A
        // segment that is not an int makes parseInt throw on the thread running the runnable.
        int id = Integer.parseInt(str);
        listener.onDocIdChanged((long) id);
    }

    /**
     * Used by postTextUpdate. deliverRecognizedText below forwards in the same way for
     * postRecognizedText.
     */
    public static void applyRecognizedText(ThumbnailRequest.ScreenshotListener listener, ScreenInfoProto$RecognizedText text) {
        listener.onTextUpdated(text);
    }

    public static void deliverRecognizedText(ThumbnailRequest.ScreenshotListener listener, ScreenInfoProto$RecognizedText text) {
        listener.onTextUpdated(text);
    }

    public void notifyListenerCurrentText(ThumbnailRequest.ScreenshotListener listener) {
        applyRecognizedText(listener, recognizedText.get());
    }

    public void notifyRectangles(ThumbnailRequest.ScreenshotListener listener, ScreenInfoProto$RecognizedText textForListener) {
        // The fast-screenshot flag is true only while fast importing and only when this listener
        // received no text.
        listener.onRectanglesUpdated(rectangles, screenshot, fastImporting && textForListener == null);
    }

    public void notifyScreenshot(final ThumbnailRequest.ScreenshotListener listener) {
        // A null crop rectangle is sent, then the current text when there is any.
        listener.onScreenshotUpdated(screenshot, null, fileInfo);
        if (recognizedText.get() != null) {
            listener.onTextUpdated(recognizedText.get());
        }
    }

    public void notifyCropChanged(ThumbnailRequest.ScreenshotListener listener, Rect cropRect) {
        listener.onScreenshotUpdated(screenshot, cropRect, fileInfo);
    }

    /**
     * Every post* method follows the same rule: with a handler, the runnable is queued to that
     * handler's thread; without one, it runs synchronously on the caller's thread.
     */
    public void postListenerRefresh(ThumbnailRequest.ScreenshotListener listener) {
        Runnable messageRunnable = listener::onReset;
        if (handler == null) {
            listener.onReset();
        } else {
            handler.post(messageRunnable);
        }
    }

    public void postCropUpdate(Rect rect, ThumbnailRequest.ScreenshotListener listener) {
        Runnable rectRunnable = () -> notifyCropChanged(listener, rect);
        if (handler == null) {
            rectRunnable.run();
        } else {
            handler.post(rectRunnable);
        }
    }

    public void postTextUpdate(ScreenInfoProto$RecognizedText text, ThumbnailRequest.ScreenshotListener listener) {
        Runnable messageRunnable = () -> applyRecognizedText(listener, text);
        if (handler == null) {
            messageRunnable.run();
        } else {
            handler.post(messageRunnable);
        }
    }

    public void postRecognizedText(ScreenInfoProto$RecognizedText text, ThumbnailRequest.ScreenshotListener listener) {
        Runnable messageRunnable = () -> deliverRecognizedText(listener, text);
        if (handler == null) {
            messageRunnable.run();
        } else {
            handler.post(messageRunnable);
        }
    }

    public void postCurrentText(ThumbnailRequest.ScreenshotListener listener) {
        Runnable messageRunnable = () -> notifyListenerCurrentText(listener);
        if (handler == null) {
            messageRunnable.run();
        } else {
            handler.post(messageRunnable);
        }
    }


    public void postScreenshot(ScreenshotListener listener) {
        Runnable messageRunnable = () -> notifyScreenshot(listener);
        if (handler == null) {
            messageRunnable.run();
        } else {
            handler.post(messageRunnable);
        }

    }

    public void postThumbnailUri(Uri uriCurrentThumbnailInfo, ScreenshotListener listener) {
        // A null uri or one without a last path segment notifies no one. The id is parsed only
        // when the runnable runs.
        if (uriCurrentThumbnailInfo == null) {
            return;
        }

        final String docId = uriCurrentThumbnailInfo.getLastPathSegment();
        if (docId == null) {
            return;
        }
        Runnable messageRunnable = () -> setListenerDocId(listener, docId);
        if (handler == null) {
            messageRunnable.run();
        } else {
            handler.post(messageRunnable);
        }
    }


    public void processBitmap(Bitmap screenshot, long ts, boolean isFastImporting, boolean startImmediately) {
        // Wraps the bitmap in a RecentItem and hands it to startScreenshotProcessing with no text
        // and no rectangles.
        RecentItem rs = new RecentItem(getAppContext(), screenshot);
        startScreenshotProcessing(rs, ts, isFastImporting, startImmediately, null, null);
    }



    /**
     * Rebuilds the request from a saved document (id, offset, file info, crop rectangles, shifted
     * text and thumbnail item) and then runs onHandleScreenshotInternal. Returns false only when
     * no thumbnail bytes load, after resetting every listener. An OutOfMemoryError is logged and
     * still returns true.
     */
    public boolean restoreFromSavedInfo(ScreenInfoProto$ScreenInfo screenInfo, ScreenInfoProto$ThumbnailInfo thumbnailInfo,
                                        boolean updateOnlyDoc, boolean isFastImporting, long timestamp) {
        this.updateOnlyDoc = updateOnlyDoc;
        this.thumbnailInfo = thumbnailInfo;
        docId = thumbnailInfo.getDocid();
        System.currentTimeMillis();
        this.screenInfo = screenInfo;
        ScreenInfoProto$SelectionInfo selInfo = thumbnailInfo.getSelectionInfo();
        // The selection's top-left in the original image. The text is shifted by its negative
        // here, and persistScreenshot adds it back.
        offset.set(selInfo.getRectOffsetInOriginalImage().getLeft(), selInfo.getRectOffsetInOriginalImage().getTop());

        // Stays -1 without file info. Otherwise the thumbnail size recorded in the file info is
        // passed on to loadThumbnailBytes.
        int imageMaxSize = -1;
        try {
            if (thumbnailInfo.getImage() != null) {
                final boolean isExternalStorage = thumbnailInfo.getImage().getIsExternalStorage();
                final String fileName = FileHelper.getLocalPayloadFilename(thumbnailInfo.getImage());
                fileInfo = MediaHelper.readInfo(getAppContext(), fileName, isExternalStorage);
                if (fileInfo != null) {
                    imageMaxSize = fileInfo.getThumbnailSize();
                }
            } else {
                fileInfo = null;
            }
            byte[] backgroundThumbnail = FileHelper.loadThumbnailBytes(getAppContext(), thumbnailInfo, 0, imageMaxSize);
            System.currentTimeMillis();
            if (backgroundThumbnail == null || backgroundThumbnail.length == 0) {
                forEachListener(this::postListenerRefresh);
                return false;
            }

            boolean usesSmallSizeScreenTextProto = this.screenInfo.getIsFastImporting();
            this.timestamp = timestamp;
            if (!this.screenInfo.getIsFastImporting()) {
                // For documents that were not fast-imported, the caller's timestamp is raised by
                // one.
                ++this.timestamp;
            }

            Vector<CropRect> rectangles = null;
            // Rectangles are restored only for documents that were not fast-imported. Otherwise
            // they stay null, so onHandleScreenshotInternal schedules detection.
            if (!this.screenInfo.getIsFastImporting()) {

                rectangles = new Vector<>();
                // The current crop properties come first. Then the per-selection legacy crops are
                // added, or, when there are none, the legacy screen-wide rectangles that lie
                // inside the selection.
                if (selInfo.getCropPropertiesCount() > 0) {
                    for (ScreenInfoProto$CropProperties crop : selInfo.getCropPropertiesList()) {
                        rectangles.add(new CropRect(AppUtils.toAndroidRect(crop.getCrop())));
                    }
                }

                if (selInfo.getCropDEPRECATEDCount() > 0) {
                    for (ScreenInfoProto$Rect rectProto : selInfo.getCropDEPRECATEDList()) {
                        rectangles.add(new CropRect(AppUtils.toAndroidRect(rectProto)));
                    }
                } else {
                    final Rect selection = new Rect(AppUtils.toAndroidRect(thumbnailInfo.getSelectionInfo().getRectOffsetInOriginalImage()));

                    for (ScreenInfoProto$Rect rectProto : screenInfo.getRectDEPRECATEDList()) {
                        Rect rect = new Rect(AppUtils.toAndroidRect(rectProto));
                        if (selection.contains(rect)) {
                            // Shifts into selection coordinates: selection (100, 200, 1180, 2000)
                            // and rect (150, 300, 400, 500) give (50, 100, 300, 300).
                            rect.offset(-selection.left, -selection.top);
                            rectangles.add(new CropRect(rect));
                        }
                    }
                }

                screenInfo.getHash();
            }

            final boolean hasScreenText = screenInfo.hasScreenText();
            final boolean hasSmallThumbnail = this.screenInfo.getIsFastImporting();
            // Shift the text by the selection offset
            final Rect selection = AppUtils.toAndroidRect(thumbnailInfo.getSelectionInfo().getRectOffsetInOriginalImage());
            // Null when no screen text was stored. Otherwise the stored text, decompressed when
            // needed and moved into the crop's coordinates.
            ScreenInfoProto$RecognizedText restoredRecognizedText = (!screenInfo.hasScreenText()) ? null :
                    OcrHelper.offsetText(decompressRecognizedText(screenInfo.getScreenText()), -selection.left, -selection.top);

            // Null for fast-imported documents, so onHandleScreenshotInternal resets the
            // rectangles to the full image. Otherwise it is the crop's own size placed at the
            // origin.
            final Rect imageCropRect =
                    this.screenInfo.getIsFastImporting() ? null :
                    new Rect(0, 0, selection.width(), selection.height());

            System.currentTimeMillis();
            final RecentItem thumbnail;
            final Bitmap.Config config = Bitmap.Config.ARGB_8888;
            // Without file info the item is built from the loaded thumbnail bytes; with file info
            // it is built from the file info alone.
            if(fileInfo == null)
                thumbnail = new RecentItem(getAppContext(), fileInfo, backgroundThumbnail, config);
            else
                thumbnail = new RecentItem(getAppContext(), fileInfo);
            // An empty video path is stored as null.
            thumbnail.pageId = (thumbnailInfo.getVideoPath() != null && !thumbnailInfo.getVideoPath().isEmpty()) ? thumbnailInfo.getVideoPath() : null;
            System.currentTimeMillis();
            onHandleScreenshotInternal(thumbnail, rectangles, imageCropRect, screenInfo.getHash(), restoredRecognizedText, false, isFastImporting);

        } catch (OutOfMemoryError ex) {
            CrashLogger.logException(ex, "mv", "Proc OOM onHandleScreenshotFromSavedInfo", null);
        }
        return true;

    }

    /**
     * Decodes the image toward shortSide by longSide and treats it as a new document. The supplied
     * rectangles are used as they are, or detection runs when they are null. Any exception is only
     * logged, and listeners are not told.
     */
    public void onHandleScreenshotWithPreviouslyComputedRectangles(Uri imageUri, long timestamp, boolean isStitching,
                                                                  boolean isFastImporting,
                                                                  ScreenInfoProto$ScreenRectangles screenRectangles) {
        try {
            docId = -1L;
            thumbnailInfo = null;
            offset.set(0, 0);
            System.currentTimeMillis();
            Bitmap bitmap = decodeImageUri(getAppContext(), imageUri, shortSide, longSide);
            RecentItem item = new RecentItem(getAppContext(), bitmap);
            this.timestamp = timestamp;
            System.currentTimeMillis();
            Vector<CropRect> cropRects;
            if (screenRectangles != null) {
                cropRects = new Vector<>();
                for (ScreenInfoProto$Rect rectProto : screenRectangles.getRectList()) {
                    cropRects.add(new CropRect(AppUtils.toAndroidRect(rectProto)));
                }
            } else {
                cropRects = null;
            }
            onHandleScreenshotInternal(item, cropRects, null, null, null, isStitching, isFastImporting);
        } catch (Exception e) {
            CrashLogger.logException(e, "mv", "onHandleScreenshotWithPreviouslyComputedRectangles", null);
        }
    }

    public void startImageProcessing(RecentItem item, float scale, WeakReference<ResultCallback> callbackRef) {
        cancelImageTask();
        // Any running ImageProcessingTask is cancelled first. item.lastModified is passed where
        // the task expects the id of a document whose saved crops it merges.
        TaskRunner.executeOnLowPriority(processingTask = new ImageProcessingTask(item, scale, item.lastModified, callbackRef));
    }

    /**
     * Cancels and drops the detection, recognition and sort tasks. The sort task goes through
     * cancelSort so its cancelFlag is set as well. In direct mode nothing is touched.
     */
    public void cancelTasks() {
        if (executeDirectly) {
            return;
        }
        if (imageProcessingTask != null) {
            imageProcessingTask.cancel(true);
            imageProcessingTask = null;
        }

        if (ocrTask != null) {
            ocrTask.cancel(true);
            ocrTask = null;
        }

        if (rectTask != null) {
            rectTask.cancelSort();
            rectTask = null;
        }
    }


    /**
     * Builds a composite item from the web page properties, collects its text by drawing it into a
     * BoundedCanvas with a text builder, and stores the text gzip-compressed. It then runs the
     * page through a temporary request and exports the whole content area. Returns the inserted
     * document URI, or null.
     */
    public static Uri saveRecognizedPage(Context ctx,
                                         ScreenInfoProto$WebElementPropertiesList webpage) {
        ScreenInfoProto$FileAdditionalInfo.Builder fileInfoBuilder = ScreenInfoProto$FileAdditionalInfo.newBuilder();
        ThumbnailRequest request = new ThumbnailRequest(ctx, 1080, 1920);

        fileInfoBuilder.setType(ScreenInfoProto$FileAdditionalInfo.CompositeImageType.COMPOSITE_IMAGE_TYPE_COMPOSITE);
        fileInfoBuilder.setWebPage(webpage);
        RecentItem thumbnail = new RecentItem(ctx, fileInfoBuilder.build());
        // Renders the thumbnail once only to learn its byte size, which is recorded in the file
        // info.
        byte[] byteArray = thumbnail.renderToBytes(null);
        fileInfoBuilder.setThumbnailSize(byteArray.length);

        request.fileInfo = fileInfoBuilder.build();
        Rect rect = new Rect(0, 0, webpage.getContentWidth(), webpage.getContentHeight());
        CropRect cropRect = new CropRect(rect);

        Vector<CropRect> recs = new Vector<>();
        recs.add(cropRect);
        // recs starts with the full-content rectangle and is then passed to
        // thumbnail.collectImageCrops.
        thumbnail.collectImageCrops(recs);
        OcrHelper imageCache = new OcrHelper(ctx);
        SystemClock.elapsedRealtime();
        ScreenInfoProto$RecognizedText.Builder finalText = ScreenInfoProto$RecognizedText.newBuilder();
        finalText.setTextSource(ScreenInfoProto$RecognizedText.TextSource.TEXT_SOURCE_DIRECT_FROM_SOURCE);
        BoundedCanvas br = new BoundedCanvas(thumbnail);
        Rect imageCropRect = new Rect(0, 0, thumbnail.width, thumbnail.height);
        RectF rectScreenSpace = new RectF(imageCropRect);
        try {
            // Loading and drawing happen under the item's renderLock, which the finally block
            // releases even when drawing throws.
            thumbnail.renderLock.lock();
            thumbnail.ensureLoaded(null);
            thumbnail.drawElements(null, thumbnail.context, br,
                    RecentItem.IDENTITY_MATRIX, imageCropRect, rectScreenSpace, thumbnail.density,
                    thumbnail.propertiesHolder[0], imageCache,
                    finalText, thumbnail.textBlocks, null, null, null);
        } finally {
            thumbnail.renderLock.unlock();
        }
        // An empty default. If compression throws, the exception is swallowed and this empty text
        // is what gets processed.
        ScreenInfoProto$RecognizedText result = ScreenInfoProto$RecognizedText.newBuilder().build();

        // Store the text blocks gzip-compressed
        try {
            SystemClock.elapsedRealtime();
            byte[] serializedPropertiesData = finalText.build().toByteArray();
            ByteArrayOutputStream bs = new ByteArrayOutputStream(serializedPropertiesData.length);
            GZIPOutputStream gzip = new GZIPOutputStream(bs);

            // On a write error the stream is still closed, a failure to close is attached as
            // suppressed, and the write error is rethrown to the outer catch.
            try {
                gzip.write(serializedPropertiesData);
            } catch (Throwable writeError) {
                try {
                    gzip.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }

                throw writeError;
            }

            gzip.close();
            bs.size();
            ByteString compressedBytes = ByteString.copyFrom(bs.toByteArray());
            finalText.setTextBlockCompressed(compressedBytes);
            // Once the compressed bytes are set, the plain block list is cleared so only the
            // compressed form is kept.
            finalText.clearTextBlock();
            SystemClock.elapsedRealtime();
            result = finalText.build();
        } catch (Exception e) {
        }

        result.getSerializedSize();
        result.getTextBlockCount();
        SystemClock.elapsedRealtime();

        // Text and rectangles are both supplied, so no detection or recognition is launched and
        // this fresh request's waits in exportCrop end at once.
        request.startScreenshotProcessing(thumbnail, System.currentTimeMillis(), false, true, result, recs);
        return request.exportCrop(cropRect, true, 0);
    }


    /**
     * Renders the stitched page asynchronously into a new long-screenshot file, which is added to
     * the gallery, and meanwhile sorts the stitched text into reading order and processes the
     * page. It waits for the render callbacks before exporting. The cancel flag is checked at
     * several points, and null is returned once it is set.
     */
    public static Uri saveStitchedPage(Context ctx,
                                       ScreenInfoProto$WebElementPropertiesList stitchedPage,
                                       ScreenInfoProto$RecognizedText.Builder stitchedText,
                                       ProgressListener progressListener,
                                       AtomicBoolean isCancelled) {
        if (isCancelled.get()) {
            return null;
        }
        ScreenInfoProto$FileAdditionalInfo.Builder fileInfoBuilder = ScreenInfoProto$FileAdditionalInfo.newBuilder();
        ThumbnailRequest request = new ThumbnailRequest(ctx, 1080, 1920);

        fileInfoBuilder.setType(ScreenInfoProto$FileAdditionalInfo.CompositeImageType.COMPOSITE_IMAGE_TYPE_COMPOSITE);
        fileInfoBuilder.setWebPage(stitchedPage);
        RecentItem thumbnail = new RecentItem(ctx, fileInfoBuilder.build());
        final ReentrantLock readyLock = new ReentrantLock();
        final Condition readyCondition = readyLock.newCondition();
        // One element so the anonymous callbacks can set it. It is read and written under
        // readyLock, except after a failed start.
        final boolean[] readyStatus = new boolean[1];
        File file = AppUtils.newLongScreenshotFile(ctx);
        final Context applicationContext = ctx.getApplicationContext();
        try {
            final FileOutputStream out = new FileOutputStream(file);
            // Rendering runs asynchronously into the file. The waiting loop below ends when onStart
            // or onFinish calls signalDone, or when the render could not be started.
            RecentItem.renderAsync(new RecentItem(thumbnail), null, 0.0F, 90, out, false, null, new PreviewCallbacks() {
                @Override
                public void onProgress(int progressPercent) {
                    if (progressListener != null) progressListener.onProgress(progressPercent);
                }

                @Override
                public boolean isReady() {
                    return isCancelled.get();
                }

                @Override
                public void onStart() {
                    // onStart closes the stream and signals without saving. onFinish adds the file
                    // to the gallery only when closing succeeds, and signals in both cases.
                    try {
                        out.close();
                    } catch (IOException ignored) {

                    }
                    signalDone();
                }

                @Override
                public void onFinish() {
                    try {
                        out.close();
                    } catch (IOException e) {
                        signalDone();
                        return;
                    }
                    FileHelper.saveFileToGallery(applicationContext, file);
                    signalDone();
                }

                private void signalDone() {
                    try {
                        readyLock.lock();
                        readyStatus[0] = true;
                        readyCondition.signal();
                    } finally {
                        readyLock.unlock();
                    }
                }
            });
        } catch (Exception e) {
            CrashLogger.logException(e, "mv", "saveStitchedPage", null);
            // When the render cannot be started, the flag is set directly so the wait below does
            // not block. No file is saved in that case.
            readyStatus[0] = true;
        }
        if (isCancelled.get()) {
            return null;
        }
        byte[] byteArray = thumbnail.renderToBytes(null);
        fileInfoBuilder.setThumbnailSize(byteArray.length);

        request.fileInfo = fileInfoBuilder.build();
        Rect rect = new Rect(0, 0, stitchedPage.getContentWidth(), stitchedPage.getContentHeight());
        CropRect cropRect = new CropRect(rect);

        Vector<CropRect> recs = new Vector<>();
        recs.add(cropRect);
        thumbnail.collectImageCrops(recs);

        Vector<ScreenInfoProto$TextBlock> textBlocks = new Vector<>();
        // The blocks are taken out, sorted into reading order and written back, replacing the
        // builder's block list.
        OcrHelper.fillBlockList(stitchedText.build(), textBlocks);
        OcrHelper.sortBlocksByReadingOrder(textBlocks);
        stitchedText.clearTextBlock();
        for (ScreenInfoProto$TextBlock element: textBlocks) {
            stitchedText.addTextBlock(element);
        }
        long currentTimeMillis = System.currentTimeMillis();
        ScreenInfoProto$RecognizedText finalText = stitchedText.build();
        request.startScreenshotProcessing(thumbnail, currentTimeMillis, false, true, finalText, recs);
        if (isCancelled.get()) {
            return null;
        }
        try {
            readyLock.lock();
            // The loop guards against spurious wakeups. An interrupt ends the wait early, and the
            // export then proceeds unless the task was cancelled.
            while (!readyStatus[0]) {
                readyCondition.await();
            }
        } catch (InterruptedException e) {

        } finally {
            readyLock.unlock();
        }

        if (isCancelled.get()) {
            return null;
        }

        return request.exportCrop(cropRect, true, 0);
    }

    public void addListener(Handler mHandler, ScreenshotListener listener) {
        // Every call replaces handler, so all listeners share the handler passed last.
        handler = mHandler;
        try {
            listenersLock.lock();
            listeners.add(listener);
        } finally {
            listenersLock.unlock();
        }

    }

    /**
     * Passed to RenderScriptTask as onComplete and run after detection that was not cancelled. It
     * sends the current text and rectangles to every listener.
     */
    public void onProcessingFinished() {
        notifyTextListeners(recognizedText.get());
    }

    public void postTextBlocks(ScreenInfoProto$RecognizedText result, ThumbnailRequest.ScreenshotListener listener){
        Runnable listenerNotify = () -> notifyRectangles(listener, result);
        if(handler == null)
            listenerNotify.run();
        else
            handler.post(listenerNotify);
    }

    /**
     * Replaces only the block list and keeps the other fields of the current text. With no current
     * text an empty message is started, and null clears the blocks.
     */
    public void setTextBlocks(Vector<ScreenInfoProto$TextBlock> newBlocks) {
        ScreenInfoProto$RecognizedText.Builder builder;
        if (recognizedText.get() == null) {
            builder = ScreenInfoProto$RecognizedText.newBuilder();
        } else {
            builder = ScreenInfoProto$RecognizedText.newBuilder(recognizedText.get());
        }

        builder.clearTextBlock();
        if (newBlocks != null) {
            builder.addAllTextBlock(newBlocks);
        }
        ScreenInfoProto$RecognizedText localRecognizedText = builder.build();
        recognizedText.set(localRecognizedText);
    }

    public void cancelImageTask() {
        ImageProcessingTask task = processingTask;
        if (task != null) {
            try {
                // The cancel flag is set under the task's rectLock before cancel(true). The task's
                // onCancelled still hands its rectangles to the callback.
                task.rectLock.lock();
                task.cancelFlag[0] = true;
            } finally {
                task.rectLock.unlock();
            }
            task.cancel(true);
        }
    }

    /**
     * Resets to a new-document state (no document id, no thumbnail info, zero offset) and stores
     * the timestamp before the common handling.
     */
    public final void startScreenshotProcessing(RecentItem thumbnailRect, long timestamp, boolean isFastImporting, boolean startImmediately,
                                           ScreenInfoProto$RecognizedText recognizedText, Vector<CropRect> rectangles) {
        docId = -1L;
        thumbnailInfo = null;
        offset.set(0, 0);
        this.timestamp = timestamp;
        onHandleScreenshotInternal(thumbnailRect, rectangles, null, null, recognizedText, isFastImporting, startImmediately);
    }

    public final void applyOcrResult(ScreenInfoProto$RecognizedText result) {
        result.getErrorWhileRecogizing();

        // A result with an error does not replace existing text, but it still completes a pending
        // save.
        if (!result.getErrorWhileRecogizing()) {
            this.recognizedText.set(result);
        }

        if (pendingSave) {
            persistScreenshot();
            pendingSave = false;
        }
    }

    public final void onHandleScreenshotInternal(RecentItem screenshot, Vector<CropRect> rectangles, Rect imageCropRect, String hash, ScreenInfoProto$RecognizedText recognizedText, boolean isStitching, boolean isFastImporting) {
        boolean fastImporting;
        // Stitching is always fast. Without supplied text, with the recognizer not ready and a
        // cache present, the import is fast unless a result for an identical image hash is already
        // cached. The cache is read under cacheLock. All other cases are not fast.
        if (isStitching) {
            fastImporting = true;
        } else if (recognizedText == null && !OcrHelper.isRecognizerReady(getAppContext()) && imageCache != null) {
            Bitmap scaledBitmap = screenshot.getBitmap();
            boolean isImageCached = false;
            if (scaledBitmap != null) {
                Frame visionImage = OcrHelper.prepareBitmap(scaledBitmap,
                        OcrHelper.computeScaleMatrix(scaledBitmap, shortSide, longSide));
                if (visionImage != null) {
                    final long imageHash = OcrHelper.imageHash(visionImage);
                    Object text;
                    OcrHelper.cacheLock.lock();
                    try {
                        text = OcrHelper.resultCache.get(imageHash);
                    } finally {
                        OcrHelper.cacheLock.unlock();
                    }

                    if (text != null) {
                        isImageCached = true;
                    }
                }
            }

            fastImporting = !isImageCached;
        } else {
            fastImporting = false;
        }

        // The flags are first set to "done". They are cleared later only for work actually
        // launched, so exportCrop never waits for a task that was not started.
        this.fastImporting = fastImporting;
        fullImageOcrStarted = false;
        finishedImageProcessing.set(true);
        ocrFinished = true;

        // A null screenshot returns here with the flags already set, and the previous screenshot
        // and rectangles stay in place.
        if (screenshot == null) {
            return;
        }
        // Sorting, and the wait for an earlier sort, happen only when screenshot.hasContent() is
        // false.
        boolean canSortRectangles = !screenshot.hasContent();
        this.screenshot = screenshot;
        String rectsMsg = rectangles == null ? "null" : " size = " + rectangles.size();
        this.hash = hash;
        if (imageProcessingTask != null && !executeDirectly) {
            imageProcessingTask.cancel(true);
        }

        saved = false;
        this.recognizedText.set(null);
        pendingSave = false;
        int height = screenshot.height;
        int width = screenshot.width;

        // Listeners receive the new screenshot with the crop rectangle, or null for the whole
        // image.
        forEachListener(listener -> postCropUpdate(imageCropRect, listener));

        // The earlier sort is cancelled. When sorting applies, the call waits until that task's
        // onCancelled or onPostExecute sets doneFlag, and an interrupt abandons the whole call.
        if (rectTask != null) {
            rectTask.cancelSort();
            if (canSortRectangles) {
                try {
                    RectSortTask task = rectTask;
                    try {
                        task.lock.lock();
                        while (!task.doneFlag[0]) {
                            task.doneCondition.await();
                        }
                    } finally {
                        task.lock.unlock();
                    }
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }

        // If no crop is provided, use the full image as the only rectangle
        if (imageCropRect == null) {
            // A 1080x2340 image becomes the single rectangle (0, 0, 1080, 2340). The current
            // vector is cleared in place, and rectangles passed in replace it below.
            Rect rect = new Rect(0, 0, width, height);
            this.rectangles.clear();
            CropRect cropRect = new CropRect(rect);
            this.rectangles.add(cropRect);
        }

        if (rectangles != null) {
            // The caller's vector is adopted. With sorting, RectSortTask sorts a copy, writes it
            // back and then posts text and rectangles through TextUpdateRunnable; without sorting,
            // listeners receive them at once.
            this.rectangles = rectangles;
            if (canSortRectangles) {
                rectTask = new RectSortTask(this.rectangles, this.screenshot, new TextUpdateRunnable(this, recognizedText));
                if (executeDirectly) {
                    rectTask.executeTask(new Void[0]);
                } else {
                    TaskRunner.executeOnLowPriority(rectTask);
                }
            } else {
                forEachListener(listener -> postTextBlocks(recognizedText, listener));
            }
        }

        // With no rectangles, stitching only notifies listeners. Any other case schedules
        // detection and clears finishedImageProcessing so exportCrop waits for it.
        if (rectangles == null && isStitching) {
            forEachListener(listener -> postTextBlocks(recognizedText, listener));
        } else if (rectangles == null) {
            this.finishedImageProcessing.set(false);
            // The display density sets the size of the margin that detectRectangles ignores.
            float scaleFactor = contextRef.get().getResources().getDisplayMetrics().density;

            imageProcessingTask = new RenderScriptTask(this.screenshot, this.rectangles, scaleFactor, lock, finishedImageProcessing, processingFailed, processingCondition,
                    this::onProcessingFinished, listenerList, this.fastImporting && recognizedText == null, isFastImporting);
            try {
                lock.lock();
                // The failure flag is reset under the shared lock before the task can set it, so
                // an earlier failure does not end a new export.
                processingFailed[0] = false;
            } finally {
                lock.unlock();
            }
            if (executeDirectly) {
                imageProcessingTask.executeTask(new Void[0]);
            } else {
                TaskRunner.executeOnLowPriority(imageProcessingTask);
            }
        }


        // The preference is read again on every call.
        ocrEnabled = Preferences.isRunImgProc(getAppContext());
        if (ocrEnabled) {
            // With no text supplied, partialTextShown is reset. Full-image recognition starts only
            // when not fast importing.
            if (recognizedText == null) {
                partialTextShown = false;
                if (!this.fastImporting) {
                    startOcrRecognition(this.screenshot.getBitmap(), null);
                }
            } else {
                ocrFinished = true;
                // Supplied text takes over: a running recognition is cancelled and its get()
                // called, with CancellationException ignored and other errors logged. The text is
                // then applied and sent.
                if (ocrTask != null && !executeDirectly) {
                    ocrTask.cancel(true);
                    try {
                        ocrTask.get();
                    } catch (CancellationException ex) {
                    } catch (Exception ex) {
                        CrashLogger.logException(ex, "mv", "onHandleScreenshotInternal", null);
                    }
                }
                applyOcrResult(recognizedText);
                forEachListener(listener -> postTextUpdate(recognizedText, listener));
            }
        }
    }

    /**
     * Starts text recognition on the bitmap. A cropped recognition first starts the full image
     * recognition if that has not been started yet.
     * @param source the bitmap to recognize
     * @param imageCropRect the part of the bitmap to recognize, null for the full image
     */
    public final void startOcrRecognition(Bitmap source, Rect imageCropRect) {

        if (source == null) {
            return;
        }

        if (!ocrEnabled) {
            return;
        }

        // A full-image call marks itself started first. So when a cropped call meets a false flag,
        // the call below starts the full-image run and returns, and the cropped run continues
        // without further recursion.
        if (imageCropRect == null) {
            fullImageOcrStarted = true;
        }

        if (!fullImageOcrStarted) {
            startOcrRecognition(source, null);
        }

        try {
            final Rect rect = imageCropRect;
            if (rect != null) {
                // Only right and bottom are clamped to the bitmap. Crop (100, 200, 1200, 400) on a
                // 1080-wide bitmap gives width 980 and height 200. A crop that createBitmap
                // rejects is logged and nothing starts.
                int width = Math.min(source.getWidth(), rect.right) - rect.left;
                int height = Math.min(source.getHeight(), rect.bottom) - rect.top;
                source = Bitmap.createBitmap(source, rect.left, rect.top, width, height);
            }
        } catch (Exception e) {
            CrashLogger.logException(e, "mv", "StartOCRRecognition", null);
            return;
        }

        // True exactly when a crop is given. It becomes the task's isPartial flag, which selects
        // thread priority -2, and the callback's hasCrop.
        final boolean isFullImage = imageCropRect != null;
        final int shortSizeCopy = shortSide;
        final int longSizeCopy = longSide;
        ocrTask = new TextRecognitionTask(source, isFullImage, shortSizeCopy, longSizeCopy,
                new ProcessingCallback(this, isFullImage, imageCropRect));
        // ocrFinished is cleared under lock before launch so a concurrent exportCrop waits for
        // this run. The signal wakes a waiter to recheck.
        lock.lock();
        ocrFinished = false;
        ocrDoneCondition.signal();
        lock.unlock();
        if (executeDirectly) {
            ocrTask.executeTask(new Void[0]);
        } else {
            TaskRunner.executeOnLowPriority(ocrTask);
        }
    }

    /**
     * True when any block is marked or hidden, and false when there is no text. Marked blocks make
     * persistScreenshot write a new document with an overlay.
     */
    public final boolean hasMarkedBlocks() {
        ScreenInfoProto$RecognizedText text = recognizedText.get();
        if (text != null) {
            for (ScreenInfoProto$TextBlock textBlock : text.getTextBlockList()) {
                if (textBlock.getMarked() || textBlock.getHidden()) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Records the area to export, waits for detection to end (returning null if it failed),
     * optionally waits for recognition, then persists. With no currentRect the whole image is
     * used.
     */
    public Uri exportCrop(CropRect currentRect, boolean waitForOcr, int imageSource) {
        this.imageSource = imageSource;
        if (screenshot == null) {
            return null;
        } else {
            Rect rect = new Rect();
            if (currentRect == null) {
                rect.set(0, 0, screenshot.width, screenshot.height);
            } else {
                rect.set(currentRect.bounds);
            }
            this.rotation = 0.0f;
            currentBitmapRect.set(rect);
            // Without text and without waiting, the save is repeated once the recognition result
            // arrives in applyOcrResult.
            pendingSave = recognizedText.get() == null && !waitForOcr;
            lock.lock();

            try {
                // RenderScriptTask sets finished on success, or finished and processingFailed
                // through onCancelled. An interrupt ends the wait and the export continues.
                while ((!finishedImageProcessing.get()) && (!processingFailed[0])) {
                    processingCondition.await();
                }

                if (processingFailed[0]) {
                    return null;
                }
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }

            if (waitForOcr) {
                lock.lock();
                try {
                    while (!ocrFinished) {
                        ocrDoneCondition.await();
                    }
                } catch (InterruptedException ignored) {

                } finally {
                    lock.unlock();
                }
            }
            return persistScreenshot();
        }
    }

    public Uri exportCropDefault(CropRect currentRect, boolean waitForOcr) {
        return exportCrop(currentRect, waitForOcr, 0);
    }

    // A pending save from applyOcrResult (main thread) can meet an export's own save (worker);
    // run one at a time, so the second finds the first one's document by hash and updates it.
    public final synchronized Uri persistScreenshot() {
        // With file info, the screenshot is rebuilt from the file info before saving.
        if (fileInfo != null) {
            screenshot = new RecentItem(getAppContext(), fileInfo);
        }
        // After a successful save with a known hash, a further save returns null when the provider
        // has no selection info for that hash.
        if (saved && hash != null && DataContentProvider.getSelectionInfoList(getAppContext().getContentResolver(), hash) == null) {
            return null;
        }
        if (forcedDocId != -1L) {
            timestamp = forcedDocId;
        }

        // With no timestamp from any source, the current time is used.
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis();
        }

        final boolean capturedEntireImage;
        // True only for a restored document whose exported rectangle equals the full original
        // size, for example (0, 0, 1080, 2340) on a 1080x2340 image.
        if (thumbnailInfo != null) {
            Rect rect = new Rect(0, 0, thumbnailInfo.getImage().getWidth(), thumbnailInfo.getImage().getHeight());
            capturedEntireImage = this.currentBitmapRect.equals(rect);
        } else {
            capturedEntireImage = false;
        }

        ChunkedReader screenBytes;
        Uri uriCurrentThumbnailInfo;
        final boolean hasMarkedBlocks = hasMarkedBlocks();
        final ScreenInfoProto$RecognizedText recognizedText = this.recognizedText.get();

        // There are three ways to obtain the data. A composite page saved at full size becomes an
        // info stream with its text blocks. A composite page cropped smaller is saved as a new
        // page, whose URI is used as it is. An unmarked whole restored image reuses its stored
        // bytes, and anything else is rendered.
        if (this.fileInfo != null) {
            if (currentBitmapRect.width() == screenshot.width && currentBitmapRect.height() == screenshot.height) {
                uriCurrentThumbnailInfo = null;
                // Marked blocks turn the save into a new document: hash, screen info and document
                // id are cleared so nothing links it to the old one.
                if (hasMarkedBlocks) {
                    hash = null;
                    screenInfo = null;
                    docId = -1L;
                }

                List<ScreenInfoProto$TextBlock> textWithMarks = null;
                if (this.recognizedText.get() != null) {
                    textWithMarks = this.recognizedText.get().getTextBlockList();
                }
                screenBytes = MediaHelper.createInfoStream(this.screenshot, this.fileInfo, textWithMarks);
            } else {
                RecentItem cropped = screenshot.cropTo(currentBitmapRect);
                if (cropped != null) {
                    // The cropped composite goes through saveRecognizedPage, which inserts its own
                    // document, so no insert happens below.
                    uriCurrentThumbnailInfo = saveRecognizedPage(getAppContext(), cropped.getProperties());
                    screenBytes = null;
                } else return null;

            }
        } else if (capturedEntireImage && !hasMarkedBlocks) {
            uriCurrentThumbnailInfo = null;
            screenBytes = new FileChunkProvider(FileHelper.loadPayloadBytes(getAppContext(), thumbnailInfo.getImage(), 0, -1));
        } else {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            uriCurrentThumbnailInfo = null;
            RecentItem finalScreenshot;
            if (this.textOverlayCreated) {
                finalScreenshot = this.textOverlayScreenshot;
            } else if (this.recognizedText.get() != null && hasMarkedBlocks()) {
                Paint frameStyle = new Paint();
                frameStyle.setColor(Color.BLACK);
                frameStyle.setStyle(Paint.Style.FILL_AND_STROKE);
                Paint fillStyle = new Paint();
                fillStyle.setColor(Color.YELLOW);
                fillStyle.setStyle(Paint.Style.FILL_AND_STROKE);
                RecognizedPage style = new RecognizedPage();
                ScreenInfoProto$RecognizedText currentText = this.recognizedText.get();
                this.textOverlayScreenshot = new RecentItem(this.screenshot, style, currentText.getTextBlockList());
                this.textOverlayCreated = true;
                finalScreenshot = this.textOverlayScreenshot;
            } else {
                finalScreenshot = this.screenshot;
            }

            finalScreenshot.renderToStream(outputStream);
            if (hasMarkedBlocks()) {
                hash = null;
                screenInfo = null;
                docId = -1L;
            }
            byte[] bitmapBytes = outputStream.toByteArray();
            screenBytes = new FileChunkProvider(bitmapBytes);
        }
        if (uriCurrentThumbnailInfo == null) {
            // Only paths without a URI insert here, and without data there is nothing to insert.
            if (screenBytes == null) {
                return null;
            }

            Point originalParentOffset = offset;
            // Moves the text back into original-image coordinates, the inverse of the shift in
            // restoreFromSavedInfo.
            ScreenInfoProto$RecognizedText textWithOffset = OcrHelper.offsetText(recognizedText, originalParentOffset.x, originalParentOffset.y);
            boolean isSmallThumbnail = videoPath == null && !screenBytes.isReady();
            Context ctx = getAppContext();
            ScreenInfoProto$ScreenInfo existingScreenInfo = screenInfo;
            ScreenInfoProto$ScreenInfo newScreenInfo = AppUtils.buildScreenInfo(ctx, existingScreenInfo, textWithOffset,
                    screenBytes, screenshot.width, screenshot.height,
                    timestamp, hash, fastImporting, isSmallThumbnail);

            // The first save takes its hash from the built screen info, so later saves of this
            // request find the same document.
            if (hash == null) {
                hash = newScreenInfo.getHash();
            }
            // The screen info is staged as a temporary payload whose URI goes into "ptf". It is
            // deleted in the finally block once the insert has run or failed.
            Uri screenInfoUri = DataContentProvider.saveGenPayload(getAppContext(), newScreenInfo.toByteArray());
            if (screenInfoUri == null) {
                if (screenInfoUri != null) {
                    DataContentProvider.deleteUri(getAppContext(), screenInfoUri);
                }
                return null;
            }
            try {
                ScreenInfoProto$SelectionInfo.Builder selectionInfoBuilder = ScreenInfoProto$SelectionInfo.newBuilder();

                // The stored selection is in original-image coordinates. Current (0, 100, 1080,
                // 900) with offset (0, 500) gives (0, 600, 1080, 1400).
                Rect rectOffsetInRespectToOriginalParent = new Rect(currentBitmapRect);
                rectOffsetInRespectToOriginalParent.offset(offset.x, offset.y);
                selectionInfoBuilder.setRectOffsetInOriginalImage(AppUtils.toProtoRect(rectOffsetInRespectToOriginalParent));
                selectionInfoBuilder.setRectOffsetInCurrentImageNotSaved(AppUtils.toProtoRect(currentBitmapRect));
                ScreenInfoProto$CropProperties.Builder cropBuilder;
                cropBuilder = ScreenInfoProto$CropProperties.newBuilder();
                // The first crop is always the whole exported area placed at the origin. Stored
                // sub-rectangles follow it.
                Rect rectWithoutPadding = new Rect(0, 0, currentBitmapRect.width(), currentBitmapRect.height());
                cropBuilder.setCrop(AppUtils.toProtoRect(rectWithoutPadding));
                selectionInfoBuilder.addCropProperties(cropBuilder.build());

                for (CropRect crop : rectangles) {
                    Rect bounds = new Rect(crop.bounds);
                    // Only strict sub-rectangles of the saved area are kept, shifted into its
                    // coordinates; the copy leaves the CropRect in this.rectangles as it is.
                    if (!currentBitmapRect.equals(bounds) && currentBitmapRect.contains(bounds)) {
                        bounds.offset(-currentBitmapRect.left, -currentBitmapRect.top);
                        cropBuilder = ScreenInfoProto$CropProperties.newBuilder();
                        cropBuilder.setCrop(AppUtils.toProtoRect(bounds));
                        selectionInfoBuilder.addCropProperties(cropBuilder.build());
                    }
                }

                selectionInfoBuilder.setTimestamp(timestamp);

                ContentValues values = new ContentValues();
                values.put("ptf", screenInfoUri.toString());
                values.put("videoPath", videoPath);
                if (videoPath != null) {
                    Context appContext = getAppContext();
                    File videoFile = new File(videoPath);
                    // The video is copied into the media store before the row is inserted.
                    FileHelper.saveFileToMediaStore(appContext, videoFile, new FileChunkProvider(videoFile));
                }

                values.put("psi", selectionInfoBuilder.build().toByteArray());
                // -1 asks for a new document, and any other value names the document to write to.
                values.put("forcedDocId", Long.valueOf(docId));
                values.put("updateOnlyDoc", Boolean.valueOf(updateOnlyDoc));

                if (noteTitle != null) {
                    values.put("note_title", noteTitle.toByteArray());
                }
                values.put("rotation", Float.valueOf(rotation));

                if (noteText != null && !noteText.isEmpty()) {
                    values.put("note_text", noteText);
                }
                values.put("imageSource", imageSource);

                uriCurrentThumbnailInfo = getAppContext().getContentResolver().insert(DataContentProvider.SCREENSHOT_URI, values);
            } finally {
                DataContentProvider.deleteUri(getAppContext(), screenInfoUri);
            }

        }
        // Both the inserted URI and the composite crop's URI reach the listeners as a document id
        // taken from their last path segment.
        saved = true;
        final Uri resultUri = uriCurrentThumbnailInfo;
        forEachListener(listener -> postThumbnailUri(resultUri, listener));
        return uriCurrentThumbnailInfo;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        // The input is returned unchanged when either dimension already matches. 1080x2340 to
        // 540x1170 draws a new filtered bitmap, while 1080x2340 to 1080x1170 returns the input.
        if (width == bWidth || height == bHeight) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect sourceRect = new Rect(0, 0, bWidth, bHeight);
        Rect resultRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, sourceRect, resultRect, paint);
        return result;
    }

    public static Bitmap decodeBitmap(byte[] bitmapBytes, int width,
                                       int height, boolean usePixelSmoothing,
                                       BitmapFactory.Options options) {
        // usePixelSmoothing selects the two-stage scaling of decodeBitmapScaled.
        return decodeBitmapScaled(bitmapBytes, width, height, usePixelSmoothing,
                options, null);
    }

    /**
     * Decodes in two passes: first only the bounds, then with a power-of-two inSampleSize. With
     * useMultiStep the sample factor is halved once and the image is finished by a filtered canvas
     * scale.
     */
    public static Bitmap decodeBitmapScaled(byte[] bitmapBytes, int width,
                                             int height, boolean useMultiStep,
                                             BitmapFactory.Options options, CancelCheck cancelCheck) {
        SystemClock.elapsedRealtime();
        if (options == null) {
            options = new BitmapFactory.Options();
        }

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        int sourceWidth = options.outWidth;
        int sourceHeight = options.outHeight;
        boolean hasSize = width > 0 && height > 0;
        int maxSide1;
        // The targets follow the source orientation. A portrait source (width < height) compares
        // its width with width and its height with height, while a landscape source compares its
        // width with height and its height with width. Without a target size the source's own size
        // is used, so the factor stays 1.
        if (hasSize) {
            if (sourceWidth < sourceHeight) {
                maxSide1 = width;
            } else {
                maxSide1 = height;
            }
        } else {
            maxSide1 = sourceWidth;
        }

        int scale = 1;
        int maxSide2;
        if (hasSize) {
            if (sourceWidth < sourceHeight) {
                maxSide2 = height;
            } else {
                maxSide2 = width;
            }
        } else {
            maxSide2 = sourceHeight;
        }

        // A 3000x4000 portrait source with targets 1080 and 1920: 1500 > 1080 at factor 2, and
        // factor 4 gives 750x1000, which fits, so scale is 4.
        while (sourceWidth / scale > maxSide1 || sourceHeight / scale > maxSide2) {
            scale *= 2;
        }

        if (useMultiStep && scale > 1) {
            // The sample stays larger than the target (factor 2 in the example) and the canvas
            // pass below reduces it.
            scale /= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap result = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, options);
        if (result == null) {
            return null;
        } else {
            result.setDensity(Bitmap.DENSITY_NONE);
            // The second stage runs only when neither decoded side equals its target.
            if (useMultiStep && (result.getWidth() != maxSide1 && result.getHeight() != maxSide2)) {
                SystemClock.elapsedRealtime();
                result.getWidth();
                result.getHeight();
                // cancelCheck is polled once before the second stage, and a stop returns null.
                if (cancelCheck != null && cancelCheck.shouldStop()) {
                    return null;
                } else {
                    float scalePercent;
                    float scaleWidth;
                    if (maxSide2 > maxSide1) {
                        scalePercent = (float)maxSide2;
                        scaleWidth = (float)result.getWidth() * scalePercent / (float)result.getHeight();
                    } else {
                        scaleWidth = (float)maxSide1;
                        scalePercent = (float)result.getHeight() * scaleWidth / (float)result.getWidth();
                    }
                    // Both sides are clamped on their own. A 1500x2000 sample with targets 1080
                    // and 1920 computes 1440x1920, which is then clamped to 1080x1920.
                    scaleWidth = Math.min(scaleWidth, maxSide2 > maxSide1 ? (float)width : (float)height);
                    scalePercent = Math.min(scalePercent, maxSide2 > maxSide1 ? (float)height : (float)width);
                    Bitmap output = Bitmap.createBitmap(Math.max(1, Math.round(scaleWidth)), Math.max(1, Math.round(scalePercent)), result.getConfig());
                    if (output == null) {
                        return null;
                    } else {
                        try {
                            bitmapLock.lock();
                            Canvas canvas = new Canvas(output);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                            Rect sourceRect = new Rect(0, 0, result.getWidth(), result.getHeight());
                            RectF destRect = new RectF(0.0F, 0.0F, (float)output.getWidth(), (float)output.getHeight());
                            canvas.drawBitmap(result, sourceRect, destRect, paint);
                            SystemClock.elapsedRealtime();
                            output.getWidth();
                            output.getHeight();
                        } finally {
                            bitmapLock.unlock();
                        }

                        return output;
                    }
                }
            } else {
                SystemClock.elapsedRealtime();
                return result;
            }
        }
    }

    /**
     * Looks outward along row y, left then right at distances 1 to searchRange-1, for the first
     * pixel whose intensity is not close to targetColor, and stores it in outPos. A side outside
     * bounds is skipped. Returns false when every checked pixel is close or outside.
     */
    public static boolean searchRowForColor(int initialX, int y, int searchRange, Rect bounds, int[] pixels, int rowWidth, int targetColor, Point outPos) {
        for(int delta = 1; delta < searchRange; ++delta) {
            int candidateX = initialX - delta;
            if (candidateX < bounds.left || isColorClose(maxChannel(pixels[y * rowWidth + candidateX]), targetColor)) {
                candidateX = initialX + delta;
                if (candidateX >= bounds.right || isColorClose(maxChannel(pixels[y * rowWidth + candidateX]), targetColor)) {
                    continue;
                }
            }

            outPos.x = candidateX;
            outPos.y = y;
            return true;
        }

        return false;
    }

    public static void sortRectangles(Vector<CropRect> rectangles, RecentItem screenshot,
                                       boolean[] cancelFlag, Lock lock) {
        // An empty list, a missing screenshot or one with zero width or height is left as it is.
        // Otherwise the rectangles are sorted in place, largest area first.
        if (rectangles.size() != 0 && screenshot != null && screenshot.width != 0 &&
                screenshot.height != 0) {
            SystemClock.elapsedRealtime();
            Collections.sort(rectangles, ThumbnailRequest::compareByArea);
            CropRect biggest = rectangles.get(0);
            SystemClock.elapsedRealtime();
        }
    }

    public final void notifyTextListeners(ScreenInfoProto$RecognizedText result) {
        forEachListener(listener -> postTextBlocks(result, listener));
    }

    public final void forEachListener(ListenerAction action) {
        // Listeners are copied under the lock and the actions run outside it, so an action may
        // block or add listeners without holding listenersLock. Listeners added meanwhile are not
        // reached in this round.
        ArrayList<ScreenshotListener> listenersCopy = new ArrayList<>();
        try {
            listenersLock.lock();
            listenersCopy.addAll(listeners);
        } finally {
            listenersLock.unlock();
        }
        for (ScreenshotListener listener : listenersCopy) {
            action.accept(listener);
        }
    }

    public interface ListenerAction {
        void accept(ScreenshotListener listener);
    }

    /**
     * Polled by decodeBitmapScaled before its second scaling stage.
     */
    public interface CancelCheck {
        boolean shouldStop();
    }

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Callbacks reached through the post* methods run on handler's thread when one is set.
     * RenderScriptTask calls the listeners in its own list on its background thread.
     */
    public interface ScreenshotListener {
        void onProcessingStart();

        void onReset();

        void onDocIdChanged(long docId);

        void onTextUpdated(ScreenInfoProto$RecognizedText text);

        void onRectanglesUpdated(Vector<CropRect> rectangles, RecentItem source, boolean isFastScreenshot);

        void onScreenshotUpdated(RecentItem screenshot, Rect cropRect, ScreenInfoProto$FileAdditionalInfo fileInfo);
    }

    /**
     * Receives ImageProcessingTask's rectangles both when the task completes and when it is
     * cancelled.
     */
    public interface ResultCallback {
        void onResult(Vector<CropRect> rectangles);
    }

    public static class CropRect {
        public final Rect bounds = new Rect();
        public float rotation;

        public CropRect(Rect rect) {
            // Rect.set copies the coordinates, so later changes to the source Rect do not reach
            // this crop.
            this.bounds.set(rect);
        }
    }

    /**
     * Holds the owner weakly so a pending recognition does not keep the request alive. hasCrop and
     * cropRect tell onPostExecute to map cropped text into full-image coordinates.
     */
    public static final class ProcessingCallback implements TextRecognitionTask.RecognitionListener {
        public final WeakReference<ThumbnailRequest> ownerRef;
        public final boolean hasCrop;
        public final Rect cropRect;

        public ProcessingCallback(ThumbnailRequest owner, boolean hasCrop, Rect cropRect) {
            this.ownerRef = new WeakReference<>(owner);
            this.hasCrop = hasCrop;
            this.cropRect = cropRect;
        }

    }

    /**
     * Run by RectSortTask after its write-back. It sends the text and the sorted rectangles
     * through postTextBlocks, and does nothing once the owner has been collected.
     */
    public static final class TextUpdateRunnable implements Runnable {
        public final WeakReference<ThumbnailRequest> ownerRef;
        public final ScreenInfoProto$RecognizedText text;

        public TextUpdateRunnable(ThumbnailRequest owner, ScreenInfoProto$RecognizedText text) {
            this.ownerRef = new WeakReference<>(owner);
            this.text = text;
        }

        @Override
        public void run() {
            final ThumbnailRequest owner = ownerRef.get();
            if (owner != null) {
                final ScreenInfoProto$RecognizedText currentText = text;
                owner.forEachListener(listener -> owner.postTextBlocks(currentText, listener));
            }
        }
    }

    /** Finds the uniformly colored area around a touch point and runs OCR on it. */
    public static final class TouchRectSelector implements OcrHelper.ReadyCallback {
        public final WeakReference<ThumbnailRequest> ownerRef;
        public final int touchX;
        public final int touchY;

        public TouchRectSelector(ThumbnailRequest owner, int touchX, int touchY) {
            this.ownerRef = new WeakReference<>(owner);
            this.touchX = touchX;
            this.touchY = touchY;
        }

        @Override
        public void onResult(boolean ocrReady) {
            final ThumbnailRequest owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            int touchX = this.touchX;
            final int touchY = this.touchY;
            RecentItem current = owner.screenshot;
            if (current == null || !ocrReady || current.hasContent()) {
                return;
            }
            // A touch inside an area already searched reapplies the existing text and resends the
            // screenshot instead of searching again.
            if (owner.touchRegion.contains(touchX, touchY) && owner.recognizedText.get() != null) {
                owner.applyOcrResult(owner.recognizedText.get());
                owner.forEachListener(listener -> owner.postScreenshot(listener));
                return;
            }
            // At least 32 rows must lie above the touch, so touches in the top 32 rows or below
            // the image are ignored.
            if (touchY < 32 || touchY >= owner.screenshot.height) {
                return;
            }

            // A band of 64 rows starting 32 rows above the touch: touchY 500 reads rows 468 to 531
            // into a buffer with stride width.
            final int[] pixels = new int[owner.screenshot.width * 64];
            final int yStart = Math.max(0, touchY - 32);
            RecentItem source = owner.screenshot;
            final int width = source.width;
            Integer firstPiece = 0;
            boolean renderSucceeded = false;
            // Pixels are copied only when propertiesHolder[0] is null. Otherwise renderSucceeded
            // stays false and the method returns.
            if (source.propertiesHolder[0] == null) {
                fetch:
                {
                    try {
                        RecentItem.DECODE_LOCK.lock();
                        if (!source.hasContent()) {
                            // A single decoded bitmap under key 0 is required. Up to 64 rows are
                            // copied, fewer near the bitmap's bottom, and a negative count stops
                            // the copy.
                            if (source.decodedBitmaps.size() != 1 || !source.decodedBitmaps.containsKey(firstPiece)) {
                                break fetch;
                            }
                            Bitmap bitmap = source.decodedBitmaps.get(firstPiece);
                            if (bitmap == null) {
                                break fetch;
                            }
                            int copyHeight = Math.min(64, bitmap.getHeight() - yStart);
                            if (copyHeight < 0) {
                                break fetch;
                            }
                            bitmap.getPixels(pixels, 0, width, 0, yStart, width, copyHeight);
                        } else {
                            // Each piece that overlaps the band copies its overlap at the running
                            // offset pieceCopyPos. A full-width piece ending at row 480 gives a
                            // 1080x12 overlap with band 468 to 532, which moves the offset by
                            // 12960, or 12 rows.
                            int pieceCopyPos = 0;
                            for (int i = 0; i < source.pieceRects.size(); ++i) {
                                Rect pieceRect = source.pieceRects.get(i);
                                source.elementRectTmp.set(pieceRect);
                                if (source.elementRectTmp.intersect(0, yStart, 0 + width, yStart + 64)) {
                                    Bitmap bitmap = source.decodedBitmaps.get(i);
                                    if (bitmap != null && source.elementRectTmp.width() > 0 && source.elementRectTmp.height() > 0) {
                                        int offsetY = (int) source.elementRectTmp.top - pieceRect.top;
                                        int copyHeight = Math.min((int) source.elementRectTmp.height(), bitmap.getHeight() - offsetY);
                                        if (copyHeight < 0) {
                                            break fetch;
                                        }
                                        bitmap.getPixels(pixels, 0 + pieceCopyPos, width, (int) source.elementRectTmp.left, offsetY,
                                                (int) source.elementRectTmp.width(), copyHeight);
                                        pieceCopyPos = (int) (source.elementRectTmp.width() * source.elementRectTmp.height()) + pieceCopyPos;
                                    }
                                }
                            }
                        }
                    } finally {
                        RecentItem.DECODE_LOCK.unlock();
                    }
                    // Reached only when no check left the block early. The band is then considered
                    // read.
                    renderSucceeded = true;
                }
            }

            if (!renderSucceeded) {
                return;
            }

            Rect rect = new Rect();
            int w = owner.screenshot.width;
            int touchYLocal = touchY - yStart;
            Rect croppingRect = new Rect(0, 0, w, 64);

            // The touched color is the most frequent intensity around the touch point
            int[] colors = new int[256];
            // The histogram covers the band rows within 32 of the touch and 16 columns around it.
            // Each pixel votes for every intensity within 10 of its own, so a pixel at 100 adds to
            // 90 through 110.
            for (int y = Math.max(croppingRect.top, touchYLocal - 32); y < Math.min(croppingRect.bottom, touchYLocal + 32); ++y) {
                for (int x = Math.max(croppingRect.left, touchX - 8); x < Math.min(croppingRect.right, touchX + 8); ++x) {
                    int intensity = maxChannel(pixels[y * w + x]);
                    for (int i = intensity - 10; i <= intensity + 10; ++i) {
                        if (i >= 0 && i < 256) {
                            ++colors[i];
                        }
                    }
                }
            }

            int maxCount = 0;
            int touchColor = 0;
            for (int i = 0; i < 256; ++i) {
                // The strict comparison makes the lowest intensity win a tie.
                if (maxCount < colors[i]) {
                    maxCount = colors[i];
                    touchColor = i;
                }
            }

            search:
            {
                // When the touched pixel has the touched color, the start point moves to the
                // nearest differing pixel, alternating rows above and below up to 31 rows away and
                // within 31 columns.
                if (isColorClose(maxChannel(pixels[touchYLocal * w + touchX]), touchColor)) {
                    Point nearby = new Point();
                    boolean found = false;
                    for (int side = 1; side < 32; ++side) {
                        int above = touchYLocal - side;
                        if (above >= croppingRect.top && searchRowForColor(touchX, above, 32, croppingRect, pixels, w, touchColor, nearby)) {
                            found = true;
                            break;
                        }
                        int below = touchYLocal + side;
                        if (below < croppingRect.bottom && searchRowForColor(touchX, below, 32, croppingRect, pixels, w, touchColor, nearby)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // With no differing pixel nearby, rect stays empty, so only an empty area
                        // is added to the region and no recognition starts.
                        break search;
                    }
                    touchX = nearby.x;
                    touchYLocal = nearby.y;
                }

                int left = croppingRect.left;
                int right = croppingRect.right;
                // Walks upward from the row above the start. On each row the extents grow while
                // pixels keep the touched color, up to the furthest columns where the 20-row
                // column test and both diagonal tests pass, or up to the band edge. The band's top
                // row gives zero width.
                int top = touchYLocal - 1;
                int maxWidth = 0;
                expand:
                while (true) {
                    // Search upwards for the widest row with complete borders
                    int boundsTop = croppingRect.top;
                    if (top >= boundsTop) {
                        if (touchYLocal - top > 300) {
                            rect.setEmpty();
                            break;
                        }
                        int newLeft;
                        if (top > boundsTop) {
                            newLeft = touchX;
                            for (int x = touchX - 1; x >= croppingRect.left; --x) {
                                if ((isColumnMatch(top, Math.min(top + 20, croppingRect.bottom), w, x, touchColor, pixels)
                                        && isLineMatch(x, top, -1, 1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(x, top, 1, 1, 20, touchColor, croppingRect, w, pixels))
                                        || x == croppingRect.left) {
                                    newLeft = x;
                                }
                                if (!isColorClose(maxChannel(pixels[top * w + x]), touchColor)) {
                                    break;
                                }
                            }
                        } else {
                            newLeft = touchX;
                        }
                        int newRight;
                        if (top > croppingRect.top) {
                            newRight = touchX;
                            for (int x = touchX + 1; x < croppingRect.right
                                    && isColorClose(maxChannel(pixels[top * w + x]), touchColor); ++x) {
                                if ((isColumnMatch(top, Math.min(top + 20, croppingRect.bottom), w, x, touchColor, pixels)
                                        && isLineMatch(x, top, 1, 1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(x, top, -1, 1, 20, touchColor, croppingRect, w, pixels))
                                        || x == croppingRect.right - 1) {
                                    newRight = x + 1;
                                }
                            }
                        } else {
                            newRight = touchX;
                        }
                        int newWidth = newRight - newLeft;
                        // Extents 40 to 1040 give width 1000, which can qualify. A width of 150,
                        // or one narrower than the widest so far, moves on to the next row up.
                        if (newWidth < maxWidth || newWidth <= 200) {
                            --top;
                            continue;
                        }
                        rect.top = top;
                        boolean hasLeftBorder;
                        if (newLeft != croppingRect.left) {
                            int columnEnd = Math.min(top + 20, croppingRect.bottom);
                            maxWidth = newWidth;
                            hasLeftBorder = isColumnMatch(top, columnEnd, w, newLeft, touchColor, pixels)
                                    && isLineMatch(newLeft, rect.top, -1, 1, 20, touchColor, croppingRect, w, pixels)
                                    && isLineMatch(newLeft, rect.top, 1, 1, 20, touchColor, croppingRect, w, pixels);
                        } else {
                            maxWidth = newWidth;
                            hasLeftBorder = true;
                        }
                        boolean hasRightBorder;
                        if (newRight != croppingRect.right) {
                            int borderTop = rect.top;
                            int columnEnd = Math.min(borderTop + 20, croppingRect.bottom);
                            int x = newRight - 1;
                            hasRightBorder = isColumnMatch(borderTop, columnEnd, w, x, touchColor, pixels)
                                    && isLineMatch(x, rect.top, 1, 1, 20, touchColor, croppingRect, w, pixels)
                                    && isLineMatch(x, rect.top, -1, 1, 20, touchColor, croppingRect, w, pixels);
                        } else {
                            hasRightBorder = true;
                        }
                        right = newRight;
                        left = newLeft;
                        // A row wider than 200 with both borders confirmed ends the upward phase
                        // with rect.top set. Running past the band top ends it with the last value
                        // stored.
                        if (maxWidth <= 200 || !hasLeftBorder || !hasRightBorder) {
                            --top;
                            continue;
                        }
                    }

                    // Search downwards for the widest row with complete borders
                    int bottomXLeft = croppingRect.left;
                    int bottomXRight = croppingRect.right;
                    // The downward phase mirrors the upward one from the row below the start. Its
                    // tests look up from the candidate row and down from rect.top, and the first
                    // confirmed row sets rect.bottom to that row plus one. At the band bottom the
                    // last extents are kept.
                    int bottom = touchYLocal + 1;
                    int maxBottomWidth = 0;
                    int bottomRight;
                    while (true) {
                        int boundsBottom = croppingRect.bottom;
                        if (bottom >= boundsBottom) {
                            bottomRight = bottomXRight;
                            break;
                        }
                        if (bottom - touchYLocal > 300) {
                            rect.setEmpty();
                            break expand;
                        }
                        int leftExtent;
                        if (bottom < boundsBottom - 1) {
                            int x = touchX - 1;
                            leftExtent = touchX;
                            while (true) {
                                int boundsLeft = croppingRect.left;
                                if (x < boundsLeft) {
                                    break;
                                }
                                boolean attachHasColor;
                                if (x != boundsLeft) {
                                    attachHasColor = isColumnMatch(Math.max(croppingRect.top, bottom - 20), bottom, w, x, touchColor, pixels)
                                            && isLineMatch(x, bottom - 1, -1, -1, 20, touchColor, croppingRect, w, pixels)
                                            && isLineMatch(x, bottom - 1, 1, -1, 20, touchColor, croppingRect, w, pixels);
                                } else {
                                    attachHasColor = true;
                                }
                                boolean attachHasColorFromTop = x == croppingRect.left
                                        || (isColumnMatch(rect.top, Math.min(bottom + 20, croppingRect.bottom), w, x, touchColor, pixels)
                                        && isLineMatch(x, rect.top, -1, 1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(x, rect.top, 1, 1, 20, touchColor, croppingRect, w, pixels));
                                if (attachHasColor && attachHasColorFromTop) {
                                    leftExtent = x;
                                }
                                if (!isColorClose(maxChannel(pixels[bottom * w + x]), touchColor)) {
                                    break;
                                }
                                --x;
                            }
                        } else {
                            leftExtent = touchX;
                        }
                        if (bottom < croppingRect.bottom - 1) {
                            bottomRight = touchX;
                            int x = touchX + 1;
                            while (true) {
                                int boundsRight = croppingRect.right;
                                if (x >= boundsRight) {
                                    break;
                                }
                                boolean attachHasColor;
                                if (x != boundsRight - 1) {
                                    attachHasColor = isColumnMatch(Math.max(croppingRect.top, bottom - 20), bottom, w, x, touchColor, pixels)
                                            && isLineMatch(x, bottom - 1, 1, -1, 20, touchColor, croppingRect, w, pixels)
                                            && isLineMatch(x, bottom - 1, -1, -1, 20, touchColor, croppingRect, w, pixels);
                                } else {
                                    attachHasColor = true;
                                }
                                boolean attachHasColorFromTop = x == croppingRect.right - 1
                                        || (isColumnMatch(rect.top, Math.min(bottom + 20, croppingRect.bottom), w, x, touchColor, pixels)
                                        && isLineMatch(x, rect.top, 1, 1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(x, rect.top, -1, 1, 20, touchColor, croppingRect, w, pixels));
                                if (attachHasColor && attachHasColorFromTop) {
                                    bottomRight = x + 1;
                                }
                                if (!isColorClose(maxChannel(pixels[bottom * w + x]), touchColor)) {
                                    break;
                                }
                                ++x;
                            }
                        } else {
                            bottomRight = touchX;
                        }
                        int width2 = bottomRight - leftExtent;
                        if (width2 >= maxBottomWidth && width2 > 200) {
                            rect.bottom = bottom + 1;
                            boolean hasLeftBorder;
                            if (leftExtent != croppingRect.left) {
                                hasLeftBorder = isColumnMatch(Math.max(croppingRect.top, bottom + 1 - 20), rect.bottom, w, leftExtent, touchColor, pixels)
                                        && isLineMatch(leftExtent, rect.bottom - 1, -1, -1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(leftExtent, rect.bottom - 1, 1, -1, 20, touchColor, croppingRect, w, pixels);
                            } else {
                                hasLeftBorder = true;
                            }
                            boolean hasRightBorder;
                            if (bottomRight != croppingRect.right) {
                                int columnStart = Math.max(croppingRect.top, rect.bottom - 20);
                                int columnEnd = rect.bottom;
                                int x = bottomRight - 1;
                                hasRightBorder = isColumnMatch(columnStart, columnEnd, w, x, touchColor, pixels)
                                        && isLineMatch(x, rect.bottom - 1, 1, -1, 20, touchColor, croppingRect, w, pixels)
                                        && isLineMatch(x, rect.bottom - 1, -1, -1, 20, touchColor, croppingRect, w, pixels);
                            } else {
                                hasRightBorder = true;
                            }
                            if (width2 > 200 && hasLeftBorder && hasRightBorder) {
                                bottomXLeft = leftExtent;
                                break;
                            }
                            maxBottomWidth = width2;
                            bottomXRight = bottomRight;
                            bottomXLeft = leftExtent;
                        }
                        ++bottom;
                    }

                    // The horizontal extent is the overlap of the extents found above and below.
                    rect.left = Math.max(left, bottomXLeft);
                    rect.right = Math.min(right, bottomRight);

                    // Remove columns on the sides that only contain the touched color
                    while (rect.left < rect.right) {
                        boolean outerCheck = true;
                        for (int y = rect.top; y < rect.bottom; ++y) {
                            if (!isColorClose(maxChannel(pixels[y * w + rect.left]), touchColor)) {
                                outerCheck = false;
                                break;
                            }
                        }
                        if (!outerCheck) {
                            break;
                        }
                        ++rect.left;
                    }

                    while (rect.right > rect.left) {
                        boolean outerCheck = true;
                        for (int y = rect.top; y < rect.bottom; ++y) {
                            if (!isColorClose(maxChannel(pixels[rect.right - 1 + y * w]), touchColor)) {
                                outerCheck = false;
                                break;
                            }
                        }
                        if (!outerCheck) {
                            break;
                        }
                        --rect.right;
                    }

                    int rectLeft = rect.left;
                    int rectRight = rect.right;
                    // Only a non-empty rectangle that differs from the whole band is kept.
                    // Anything else becomes empty.
                    if (rectLeft != rectRight) {
                        int rectTop = rect.top;
                        int rectBottom = rect.bottom;
                        if (rectTop != rectBottom && (rectLeft != croppingRect.left || rectTop != croppingRect.top
                                || rectRight != croppingRect.right || rectBottom != croppingRect.bottom)) {
                            break;
                        }
                    }
                    rect.setEmpty();
                    break;
                }
            }

            // Moves the band coordinates back into the image by adding yStart. The result,
            // possibly empty, is added to touchRegion so later touches inside it skip the search.
            int adjustedTop = rect.top += yStart;
            int adjustedBottom = rect.bottom += yStart;
            owner.touchRegion.op(rect.left, adjustedTop, rect.right, adjustedBottom, Region.Op.UNION);

            if (!rect.isEmpty()) {
                // A non-empty area starts a cropped recognition, which first triggers the
                // full-image one if it has not started.
                owner.startOcrRecognition(owner.screenshot.getBitmap(), new Rect(rect.left, rect.top, rect.right, rect.bottom));
            }
        }
    }

    public static class TextRecognitionTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Counts runs across all instances.
         */
        public static int runCount;
        public long startTime;
        public ScreenInfoProto$RecognizedText result = null;
        public final Bitmap bitmap;
        public final RecognitionListener listener;
        public final int shortSide;
        public final int longSide;
        public final boolean isPartial;
        public final int threadPriority;

        public TextRecognitionTask(Bitmap bitmap, boolean isPartial, int shortSide, int longSide, RecognitionListener listener) {
            this.bitmap = bitmap;
            this.listener = listener;
            this.shortSide = shortSide;
            this.longSide = longSide;
            this.isPartial = isPartial;
            // Cropped runs use priority -2, which on Android's scale runs ahead of the default 0.
            this.threadPriority = isPartial ? -2 : 0;
        }

        @Override
        public Void processInBackground(Void[] params) {
            runCount++;
            android.os.Process.setThreadPriority(threadPriority);
            Runtime.getRuntime().availableProcessors();
            startTime = System.currentTimeMillis();
            ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder();
            // result stays null when recognizeText returns false. onPostExecute turns that into an
            // error result.
            if (OcrHelper.recognizeText(getAppContext(), bitmap, builder, null, null, shortSide, longSide)) {
                result = builder.build();
            }
            System.currentTimeMillis();
            return null;
        }

        @Override
        public void onPostExecute(Void results) {
            // Only runs that were not cancelled apply text or wake waiters.
            if (!isCancelled()) {
                ScreenInfoProto$RecognizedText text = result;
                ProcessingCallback callback = (ProcessingCallback) listener;
                ThumbnailRequest owner = callback.ownerRef.get();
                if (owner != null) {
                    boolean hasCrop = callback.hasCrop;
                    Rect cropRect = callback.cropRect;
                    // A failed run clears fullImageOcrStarted, so the next crop restarts
                    // full-image recognition. An empty result marked as an error and partial is
                    // used in its place.
                    if (text == null || text.getErrorWhileRecogizing()) {
                        owner.fullImageOcrStarted = false;
                        ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder();
                        builder.setErrorWhileRecogizing(true);
                        builder.setIsPartial(true);
                        text = builder.build();
                    }
                    // Full-image results are always applied. Cropped results are applied only
                    // until a full-image result without error has been shown, and they are first
                    // moved into full-image coordinates and marked partial.
                    if (!owner.partialTextShown || !hasCrop) {
                        if (!hasCrop && !owner.partialTextShown && !text.getErrorWhileRecogizing()) {
                            owner.partialTextShown = true;
                        }
                        if (hasCrop) {
                            ScreenInfoProto$RecognizedText.Builder builder = OcrHelper.transformRecognizedText(text, cropRect);
                            builder.setIsPartial(true);
                            text = builder.build();
                        }
                        text.getIsPartial();
                        text.getErrorWhileRecogizing();
                        owner.applyOcrResult(text);
                        final ScreenInfoProto$RecognizedText finalText = text;
                        owner.forEachListener(l -> owner.postRecognizedText(finalText, l));
                    }
                }
                // After every run that was not cancelled, error or not, ocrFinished is set and one
                // waiter in exportCrop is woken.
                ThumbnailRequest waitingOwner = ((ProcessingCallback) listener).ownerRef.get();
                if (waitingOwner != null) {
                    waitingOwner.lock.lock();
                    waitingOwner.ocrFinished = true;
                    waitingOwner.ocrDoneCondition.signal();
                    waitingOwner.lock.unlock();
                }
                super.onPostExecute(results);
            }
        }

        @Override
        public boolean isThrottled() {
            return true;
        }

        public interface RecognitionListener {}
    }

    public static final class ImageProcessingTask extends BackgroundTask<Void, Void, Void> {
        public final Vector<CropRect> rectangles = new Vector<>();
        public final boolean[] cancelFlag = new boolean[1];
        public final Lock rectLock = new ReentrantLock();
        public final RecentItem screenshot;
        public final float scale;
        public final WeakReference<ResultCallback> callbackRef;
        public final long docId;

        public ImageProcessingTask(RecentItem screenshot, float scale, long docId,
                            WeakReference<ResultCallback> callbackRef) {
            this.screenshot = screenshot;
            this.scale = scale;
            this.callbackRef = callbackRef;
            this.docId = docId;
        }

        @Override
        public Void processInBackground(Void[] params) {
            try {
                Vector<CropRect> lastRectangles = new Vector<>();
                // For an id of 0 or more, the saved crop properties of that document are loaded so
                // they can be merged after detection.
                if (docId >= 0L) {
                    ScreenInfoProto$ThumbnailInfo info = DataContentProvider.getThumbnailInfoById(getAppContext().getContentResolver(), docId);
                    if (info != null) {
                        ScreenInfoProto$SelectionInfo selInfo = info.getSelectionInfo();
                        if (selInfo.getCropPropertiesCount() > 0) {
                            for (ScreenInfoProto$CropProperties crop : selInfo.getCropPropertiesList()) {
                                lastRectangles.add(new CropRect(AppUtils.toAndroidRect(crop.getCrop())));
                            }
                        }
                    }
                }

                renderScriptLock.lock();
                // Without a RenderScript no detection runs, and the callback still receives the
                // empty list.
                if (renderScripts[0] != null) {
                    System.currentTimeMillis();
                    try {
                        if (this.screenshot.getBitmap() != null) {
                            detectRectangles(renderScripts[0], this.screenshot.getBitmap(), this.scale, this.rectangles);
                        }
                    } catch (Exception ex) {
                        CrashLogger.logException(ex, "mv", "imageProcessing", null);
                        return null;
                    }

                    if (!this.isCancelled()) {
                        sortRectangles(this.rectangles, this.screenshot, this.cancelFlag, this.rectLock);
                        // Saved crops are appended only when no detected rectangle has equal
                        // bounds. Rect equality compares coordinates, so a saved (0, 0, 1080,
                        // 2340) matching a detected one is not repeated.
                        ArraySet<Rect> newRectangles = new ArraySet<>(0);
                        for (CropRect cropRect : this.rectangles) {
                            newRectangles.add(cropRect.bounds);
                        }

                        for (CropRect cropRect : lastRectangles) {
                            if (!newRectangles.contains(cropRect.bounds)) {
                                newRectangles.add(cropRect.bounds);
                                this.rectangles.add(cropRect);
                            }
                        }

                        System.currentTimeMillis();
                    }
                }
            } finally {
                renderScriptLock.unlock();
            }

            return null;
        }

        @Override
        public void onCancelled(Void results) {
            // Cancellation still delivers whatever rectangles were collected.
            super.onCancelled(results);
            final ResultCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onResult(this.rectangles);
            }

        }

        @Override
        public void onPostExecute(Void results) {
            super.onPostExecute(results);
            final ResultCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onResult(this.rectangles);
            }

        }
    }

    /**
     * Runs detection for onHandleScreenshotInternal. It shares the owner's lock, its finished and
     * failed flags and its condition, so exportCrop can wait for it.
     */
    public static class RenderScriptTask extends BackgroundTask<Void, Void, Void> {
        public final Vector<CropRect> rectangles;
        public final ArrayList<ScreenshotListener> listeners;
        public final RecentItem screenshot;
        public final float scale;
        public final ReentrantLock lock;
        public final AtomicBoolean finished;
        public final Condition doneCondition;
        public final boolean[] resultFlag;
        public final boolean skipOcr;
        public final boolean updateListenersEarly;
        public final Runnable onComplete;

        public RenderScriptTask(RecentItem screenshot, Vector<CropRect> rectangles, float scale,
                         ReentrantLock lock, AtomicBoolean finished, boolean[] resultFlag,
                         Condition doneCondition, Runnable onComplete,
                         ArrayList<ScreenshotListener> listeners, boolean skipOcr,
                         boolean updateListenersEarly) {
            this.rectangles = rectangles;
            this.listeners = listeners;
            this.screenshot = screenshot;
            this.scale = scale;
            this.lock = lock;
            this.finished = finished;
            this.doneCondition = doneCondition;
            this.resultFlag = resultFlag;
            this.skipOcr = skipOcr;
            this.updateListenersEarly = updateListenersEarly;
            this.onComplete = onComplete;
        }

        @Override
        public boolean isThrottled() {
            return true;
        }

        @Override
        public void onCancelled() {
            // Marks the run finished and failed and wakes exportCrop, which then returns null.
            super.onCancelled();
            lock.lock();
            finished.set(true);
            resultFlag[0] = true;
            doneCondition.signal();
            lock.unlock();
        }

        @Override
        public void onPostExecute(Void result) {
            // The owner's completion step, onProcessingFinished, runs only for tasks that were not
            // cancelled.
            if (!isCancelled()) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
            super.onPostExecute(result);
        }

        @Override
        public Void processInBackground(Void[] params) {
            if (isCancelled()) {
                return null;
            }
            // Without a bitmap, or when detection throws, the run ends as failed, as a cancel does.
            if (screenshot.getBitmap() == null) {
                onCancelled();
                return null;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Listeners are told about the current rectangles either before detection or, with
            // updateListenersEarly, after it. The detected ones are appended either way. The calls
            // are made on the background thread.
            if (!updateListenersEarly) {
                for (ScreenshotListener listener : listeners) {
                    listener.onRectanglesUpdated(rectangles, screenshot, skipOcr);
                }
            }
            // Detected rectangles go into a separate vector and are appended to the shared list
            // only when the task is still not cancelled.
            Vector<CropRect> vector = new Vector<>();
            boolean nothingDetected = false;
            try {
                renderScriptLock.lock();
                if (renderScripts[0] != null) {
                    System.currentTimeMillis();
                    boolean computeResult;
                    try {
                        Bitmap bitmap = screenshot.getBitmap();
                        computeResult = detectRectangles(renderScripts[0], bitmap, scale, vector);
                    } catch (Exception ex) {
                        CrashLogger.logException(ex, "mv", "imageProcessing", null);
                        onCancelled();
                        return null;
                    }

                    // True when no content pixel was found inside the margin, in which case
                    // listeners get onProcessingStart. It stays false when the RenderScript is not
                    // ready yet.
                    nothingDetected = !computeResult;
                    if (isCancelled()) {
                        return null;
                    }

                    // The detected rectangles are sorted largest first and then placed after the
                    // rectangles already present.
                    sortRectangles(vector, screenshot, resultFlag, lock);
                    System.currentTimeMillis();
                }
            } finally {
                renderScriptLock.unlock();
            }

            if (isCancelled()) {
                return null;
            }

            rectangles.addAll(vector);
            if (updateListenersEarly) {
                for (ScreenshotListener listener : listeners) {
                    listener.onRectanglesUpdated(rectangles, screenshot, skipOcr);
                }
            }

            if (isCancelled()) {
                return null;
            }

            if (nothingDetected) {
                for (ScreenshotListener listener : listeners) {
                    listener.onProcessingStart();
                }
            }

            // Wakes exportCrop. The early returns above wake it through onCancelled.
            lock.lock();
            finished.set(true);
            doneCondition.signal();
            lock.unlock();
            return null;
        }
    }

    /**
     * Sorts a copy of the rectangles in the background and writes it back into target on
     * completion. doneFlag and doneCondition let onHandleScreenshotInternal wait until a cancelled
     * or finished run has ended.
     */
    public static class RectSortTask extends BackgroundTask<Void, Void, Void> {
        public final boolean[] cancelFlag = new boolean[1];
        public final Lock lock = new ReentrantLock();
        public final boolean[] doneFlag = new boolean[1];
        public final Condition doneCondition = lock.newCondition();
        public final Vector<CropRect> target;
        public final WeakReference<RecentItem> screenshotRef;
        public final Runnable onComplete;
        public final Vector<CropRect> snapshot;

        public RectSortTask(Vector<CropRect> target, RecentItem screenshot, Runnable onComplete) {
            this.target = target;
            this.screenshotRef = new WeakReference<>(screenshot);
            this.onComplete = onComplete;
            // The copy is taken at construction, so onPostExecute overwrites any later change to
            // target.
            this.snapshot = new Vector<>(target);
        }

        @Override
        public boolean isThrottled() {
            return true;
        }

        public void cancelSort() {
            // The cancel flag is set under the lock after cancel. doneFlag is set by onCancelled.
            super.cancel(true);
            lock.lock();
            cancelFlag[0] = true;
            lock.unlock();
        }

        @Override
        public void onCancelled() {
            try {
                lock.lock();
                cancelFlag[0] = true;
                doneFlag[0] = true;
                doneCondition.signal();
            } finally {
                lock.unlock();
            }
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The sorted copy replaces target's contents before waiters are woken and before
            // onComplete posts the new order.
            target.clear();
            target.addAll(snapshot);
            try {
                lock.lock();
                doneFlag[0] = true;
                doneCondition.signal();
            } finally {
                lock.unlock();
            }
            if (onComplete != null) onComplete.run();
        }

        @Override
        public Void processInBackground(Void[] params) {
            if (!isCancelled()) {
                // The screenshot is held weakly. When it has been collected the copy stays
                // unsorted, and it is still written back.
                RecentItem screenshot = screenshotRef.get();
                if (screenshot != null) {
                    sortRectangles(snapshot, screenshot, cancelFlag, lock);
                }
            }
            return null;
        }
    }
}
