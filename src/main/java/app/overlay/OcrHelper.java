/*
 * Runs text recognition on bitmaps through a shared, lazily warmed-up recognizer and merges the
 * recognized text blocks into protobuf results. A WarmupTask runs on a background thread: it
 * creates a Google Vision TextRecognizer when Play Services is present, sets available, and
 * signals initCondition. recognizeText first refreshes the language, then waits for warmup, scales
 * the bitmap and hashes the frame. It answers from resultCache or calls TextRecognitionService,
 * and merges the result into the caller's builder. All state is static and shared by every caller,
 * with separate locks for init, language, recognizer state and cache. The other static helpers
 * flatten, merge, offset and sort text blocks.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextRecognizer;
import com.dalnonia.dalnonia.SettingsView;
import com.dalnonia.dalnonia.TextRecognitionService;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OcrHelper {
    /**
     * initLock guards initDone; WarmupTask signals initCondition when it finishes, and
     * waitForWarmup waits on it.
     */
    public static final Lock initLock = new ReentrantLock();
    public static final Condition initCondition = initLock.newCondition();

    /**
     * Assigned only inside WarmupTask and cleared by resetRecognizer, both under stateLock;
     * isRecognizerReady copies it to a local before the null check.
     */
    public static TextRecognizer gpsTextRecognizer = null;
    /**
     * Static, so only the first OcrHelper constructed starts a warmup; resetRecognizer sets it
     * back to false.
     */
    public static boolean initStarted = false;
    public static final Lock languageLock = new ReentrantLock();
    /**
     * Language the current recognizer was warmed up under; refreshLanguage compares it with the
     * default locale while holding languageLock.
     */
    public static String language = Locale.getDefault().getLanguage();

    public static boolean initDone = false;
    /**
     * Guards the writes to available and gpsTextRecognizer in WarmupTask and resetRecognizer.
     */
    public static final Lock stateLock = new ReentrantLock();
    public static boolean available = false;

    // Cache for the recognized text (key is a hash of the image)
    public static final int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() * 0.05, 4096L * 1024L);
    /**
     * Keyed by imageHash; its budget is the smaller of 5% of the maximum heap or 4 MiB. For
     * example, a 256 MiB heap gives 12.8 MiB, so the 4194304-byte cap applies.
     */
    public static final LruCache<Long, ScreenInfoProto$RecognizedText> resultCache;
    /**
     * Held around every read, write and eviction of resultCache.
     */
    public static final Lock cacheLock = new ReentrantLock();

    // Compute a hash of an image
    public static long imageHash(final Frame image) {
        // Sums row*column*pixel over the whole bitmap. Each term is computed in int, so it wraps
        // at 32 bits before it is added to the long. Pixels in row 0 or column 0 have weight 0 and
        // do not change the hash. For example, pixel 0xFF000000 at row 2, column 3 adds 6 *
        // -16777216 = -100663296.
        long hash = 0;
        final Bitmap bm = image.getBitmap();
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        // With a stride equal to width, pixel (row i, column j) sits at index i*width + j in
        // row-major order.
        int[] pixels = new int[width * height];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; ++i)
            for (int j = 0; j < width; ++j)
                hash += i * j * pixels[Math.max(0, Math.min(i * width + j, pixels.length - 1))];
        return hash;
    }

    /**
     * Returns a Frame whose bitmap is always ARGB_8888. With an identity matrix the input bitmap
     * is reused if its config is ARGB_8888 or null, and copied otherwise. With any other matrix a
     * scaled copy is drawn. Returns null when scaling throws or runs out of memory.
     */
    public static Frame prepareBitmap(final Bitmap bitmap, final Matrix scaleMatrix) {
        Bitmap convertedBitmap = null;
        if (scaleMatrix.isIdentity()) {
            // Make sure the bitmap has the correct pixel format
            if ((bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig()) == Bitmap.Config.ARGB_8888)
                convertedBitmap = bitmap;
            else {
                // Same-size copy drawn at the origin with no paint, only to convert the pixel
                // format.
                convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(convertedBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        } else {
            try {
                // Mapping the source bounds through the matrix gives the output size, and the
                // casts truncate. For example, 1080x2400 scaled by 0.5 gives 540x1200.
                RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                scaleMatrix.mapRect(bounds);
                convertedBitmap = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(convertedBitmap);
                // The filter flag makes the scaled draw use bilinear filtering rather than
                // nearest-pixel sampling.
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(bitmap, scaleMatrix, paint);
                bitmap.getWidth();
                bitmap.getHeight();
                convertedBitmap.getWidth();
                convertedBitmap.getHeight();
            } catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught along with exceptions, so a large bitmap makes
                // recognizeText return false instead of crashing.
                CrashLogger.logException(e, "qv", "OOM text", null);

                convertedBitmap = null;
            }
        }

        // Construct the result
        if (convertedBitmap == null)
            return null;
        Frame image = new Frame.Builder().setBitmap(convertedBitmap).build();
        return image;
    }


    // If res is partial, returns res with the text blocks of prev that res does not contain
    public static ScreenInfoProto$RecognizedText mergePartialResults(final ScreenInfoProto$RecognizedText res, final ScreenInfoProto$RecognizedText prev) {
        // Blocks are compared by protobuf value equality through ArraySet, so a prev block counts
        // as present only if res holds an identical leaf block, rect included.
        if ((prev == null) || (prev.getTextBlockList().size() == 0) || !res.getIsPartial())
            return res;

        // Gather text blocks from the previous result
        Vector<ScreenInfoProto$TextBlock> prevTextBlocks = new Vector<>();
        // prev's leaf blocks go into a Vector, which keeps their order and any duplicates for
        // appending.
        for (ScreenInfoProto$TextBlock textBlock: prev.getTextBlockList())
            gatherTextBlocks(textBlock, prevTextBlocks);

        // Find text blocks that are contained in the previous result but no in the new result
        androidx.collection.ArraySet<ScreenInfoProto$TextBlock> textBlocks = new androidx.collection.ArraySet<>(0);
        for (ScreenInfoProto$TextBlock textBlock: res.getTextBlockList())
            gatherTextBlocks(textBlock, textBlocks);
        // Starting from a copy of res keeps res's blocks in their original nested form; only flat
        // leaf blocks from prev are added after them.
        final ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder(res);
        for (ScreenInfoProto$TextBlock textBlock: prevTextBlocks)
            if (!textBlocks.contains(textBlock))
                builder.addTextBlock(textBlock);

        return builder.build();
    }

    // Modifies builder to include the text blocks from res that are not in builder
    public static void appendNewBlocks(ScreenInfoProto$RecognizedText.Builder builder, final ScreenInfoProto$RecognizedText res) {
        // An empty res leaves builder untouched. Otherwise builder's blocks are replaced by the
        // union of the leaf blocks of both results, flattened, with duplicates dropped by the set.
        // The order comes from the ArraySet, not from either input.
        if (res.getTextBlockList().size() == 0)
            return;

        // Gather text blocks from both results
        androidx.collection.ArraySet<ScreenInfoProto$TextBlock> textBlocks = new androidx.collection.ArraySet<>(0);
        for (ScreenInfoProto$TextBlock textBlock: res.getTextBlockList())
            gatherTextBlocks(textBlock, textBlocks);
        // builder's own blocks must be gathered before clearTextBlock below, or they would be
        // lost.
        for (ScreenInfoProto$TextBlock textBlock: builder.getTextBlockList())
            gatherTextBlocks(textBlock, textBlocks);

        // Rebuild result with all the elements in the two results
        builder.clearTextBlock();
        for (ScreenInfoProto$TextBlock textBlock : textBlocks)
            builder.addTextBlock(textBlock);
    }


    /**
     * Shifts this block's rect by (offsetX, offsetY), then recurses into every component. Each
     * child is copied to a builder, shifted, rebuilt and set back at the same index, because
     * getComponent returns a built message.
     */
    public static void offsetBlock(ScreenInfoProto$TextBlock.Builder builder, int offsetX, int offsetY) {
        final Rect rect = AppUtils.toAndroidRect(builder.getRect());
        rect.offset(offsetX, offsetY);
        builder.setRect(AppUtils.toProtoRect(rect));
        for (int i = 0; i < builder.getComponentCount(); ++i) {
            ScreenInfoProto$TextBlock.Builder childBuilder = ScreenInfoProto$TextBlock.newBuilder(builder.getComponent(i));
            offsetBlock(childBuilder, offsetX, offsetY);
            builder.setComponent(i, childBuilder.build());
        }
    }

    /**
     * Returns an unbuilt builder that holds a copy of res with every block shifted by offset.left
     * and offset.top. The right and bottom of offset are not used.
     */
    public static ScreenInfoProto$RecognizedText.Builder transformRecognizedText(final ScreenInfoProto$RecognizedText res, Rect offset) {
        final ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder();
        builder.mergeFrom(res);
        for (int i = 0; i < builder.getTextBlockCount(); ++i) {
            final ScreenInfoProto$TextBlock block = transformBlock(builder.getTextBlock(i), offset);
            builder.setTextBlock(i, block);
        }
        return builder;
    }

    public static ScreenInfoProto$TextBlock transformBlock(final ScreenInfoProto$TextBlock block, final Rect offset) {
        final ScreenInfoProto$TextBlock.Builder builder = block.toBuilder();
        // A block without a rect keeps none, but its components are still transformed. For
        // example, rect (10,20,110,60) with offset left 5 and top 100 becomes (15,120,115,160).
        if (block.hasRect()) {
            final ScreenInfoProto$Rect.Builder rectBuilder = ScreenInfoProto$Rect.newBuilder();
            rectBuilder.setLeft(block.getRect().getLeft() + offset.left);
            rectBuilder.setTop(block.getRect().getTop() + offset.top);
            rectBuilder.setRight(block.getRect().getRight() + offset.left);
            rectBuilder.setBottom(block.getRect().getBottom() + offset.top);
            builder.setRect(rectBuilder.build());
        }
        for (int i = 0; i < block.getComponentCount(); ++i) {
            final ScreenInfoProto$TextBlock comp = transformBlock(block.getComponent(i), offset);
            builder.setComponent(i, comp);
        }
        return builder.build();
    }

    /**
     * A null input gives null. Otherwise it applies offsetBlock to each top-level block of a copy,
     * leaving res unchanged.
     */
    public static ScreenInfoProto$RecognizedText offsetText(final ScreenInfoProto$RecognizedText res, int offsetX, int offsetY) {
        if (res == null)
            return null;
        final ScreenInfoProto$RecognizedText.Builder builder = ScreenInfoProto$RecognizedText.newBuilder(res);
        for (int i = 0; i < builder.getTextBlockCount(); ++i) {
            final ScreenInfoProto$TextBlock.Builder subBuilder = ScreenInfoProto$TextBlock.newBuilder(builder.getTextBlock(i));
            offsetBlock(subBuilder, offsetX, offsetY);
            builder.setTextBlock(i, subBuilder.build());
        }
        return builder.build();
    }

    // Recognizes text in the bitmap and modifies builder to include the results
    // desiredWidth and desiredHeight is the processed image size (the scale will be computed appropriately)
    public static boolean recognizeText(final Context context, final Bitmap bitmap, final ScreenInfoProto$RecognizedText.Builder builder, final Rect userCropRectOrg, final Rect userCropRect, final int desiredWidth, final int desiredHeight) {
        // Before waiting for the recognition to be started, see if we need to do something based on a language change
        refreshLanguage(context);

        // Check if we can do a text recognition
        if (bitmap == null)
            return false;
        // This call can block for up to 2 seconds while warmup finishes.
        final boolean isReady = isRecognizerReady(context);
        if (!isReady)
            return false;

        // Create matrix for scaling the image accordingly
        final Matrix scaleMatrix = computeScaleMatrix(bitmap, desiredWidth, desiredHeight);
        // prepareBitmap returns null only when scaling fails.
        final Frame image = prepareBitmap(bitmap, scaleMatrix);
        if (image == null)
            return false;

        // The inverse maps frame coordinates back to the original bitmap. With a user crop, the
        // crop fit is applied after it, so coordinates end up in userCropRect's space.
        Matrix scaleMatrixInv = new Matrix();
        scaleMatrix.invert(scaleMatrixInv);
        if ((userCropRectOrg != null) && (userCropRect != null)) {
            final Matrix userCropTransform = new Matrix();
            // CENTER keeps the aspect ratio and centres the fitted rect. For example, 100x100 into
            // 200x400 scales by 2 and shifts down by 100.
            userCropTransform.setRectToRect(new RectF(userCropRectOrg), new RectF(userCropRect), Matrix.ScaleToFit.CENTER);
            scaleMatrixInv.postConcat(userCropTransform);
        }

        boolean success = false;

        // Check the cache of the OCR results
        long hash = imageHash(image);
        ScreenInfoProto$RecognizedText cached = null;
        try {
            cacheLock.lock();
            // The frame hash is computed from the scaled bitmap, so the same picture at a
            // different desired size gets a different key.
            cached = resultCache.get(hash);
        } finally {
            cacheLock.unlock();
        }
        // On a hit, the cached text is merged without waiting for warmup or calling the service.
        if (cached != null) {
            // Appends the new text blocks in the cached item
            OcrHelper.appendNewBlocks(builder, cached);
            success = true;
        } else {
            // Runs the OCR

            // Wait for the recognizer warmup to be completed
            if (!OcrHelper.waitForWarmup()) {
                // Set when warmup timed out or did not finish, so callers can tell this apart from
                // a plain empty result.
                builder.setErrorWhileRecogizing(true);
                return false;
            }

            // Run the recognition through TextRecognitionService
            ScreenInfoProto$RecognizedText.Builder serviceResBuilder = ScreenInfoProto$RecognizedText.newBuilder();
            // Only this return value sets success; whatever serviceResBuilder holds is merged into
            // builder below even when the call fails.
            success = TextRecognitionService.recognizeViaService(context, image.getBitmap(), scaleMatrixInv, serviceResBuilder);

            // Put in cache
            try {
                cacheLock.lock();
                // Only a successful result is cached, so a failure for this hash is retried.
                if (success)
                    resultCache.put(hash, serviceResBuilder.build());
            } finally {
                cacheLock.unlock();
            }

            // Appends the new text blocks from the new result
            OcrHelper.appendNewBlocks(builder, serviceResBuilder.build());
        }

        // True on a cache hit or a successful service call; false on every early return above.
        return success;
    }

    static {
        // Entries are weighed by serialized size, so cacheSize counts bytes rather than entries.
        resultCache = new TrackedLruCache<Long,ScreenInfoProto$RecognizedText>(cacheSize) {
            @Override
            public int sizeOf(Long key, ScreenInfoProto$RecognizedText item) {
                return item == null ? 0 : item.getSerializedSize();
            }
        };
    }


    public interface ReadyCallback {
        void onResult(boolean isReady);
    }

    // Asynchronously checks if the OCR is ready (blocks a thread from the pool)
    public static void checkReadyAsync(final Context context, final ReadyCallback cb) {
        // Run in a background thread
        TaskRunner.executeOnLowPriority(new ReadyCheckTask(context, cb));
    }
    /**
     * Holds the application context only weakly. It reports false when that context is gone, when
     * the task is cancelled, or when the result is null.
     */
    public static final class ReadyCheckTask extends BackgroundTask {
        public final ReadyCallback callback;
        public final WeakReference<Context> contextRef;
        public ReadyCheckTask(Context context, ReadyCallback cb) {
            callback = cb;
            // Using the application context keeps the task from holding on to an Activity.
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context == null)
                return false;
            return isRecognizerReady(context);
        }

        @Override
        public void onCancelled(Object result) {
            super.onCancelled((Boolean)result);
            callback.onResult(false);
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((Boolean)result);
            // A null result, as from a cleared context in processInBackground, is reported as not
            // ready.
            if (result == null)
                result = Boolean.FALSE;
            callback.onResult((Boolean)result);
        }
    }

    // Refreshes the language used for Google Vision OCR.  Resets recognizer if the language changes
    public static void refreshLanguage(final Context context) {
        // Detect locale changes. Reset ocr engine if language changes
        try {
            // With languageLock held, only one caller sees a given change and resets the
            // recognizer.
            languageLock.lock();
            final boolean languageEquals = language.equals(Locale.getDefault().getLanguage());
            if (!languageEquals) {
                Locale.getDefault().getLanguage();
                // The reset clears the recognizer and cache and starts a new warmup before
                // language is updated to the new value.
                resetRecognizer(context);
                language = Locale.getDefault().getLanguage();
            }
        } finally {
            languageLock.unlock();
        }
    }

    /**
     * Sets available only when Play Services is present, updating, or needs an update. initDone is
     * set after stateLock is released. If the context has already been collected, the early return
     * skips the signal, so initDone stays false and waiters time out.
     */
    public static class WarmupTask extends BackgroundTask {
        public final WeakReference<Context> contextRef;
        public WarmupTask(Context context) {
            contextRef = new WeakReference<>(context.getApplicationContext());
        }

        @Override
        public Object processInBackground(Object[] params) {
            try {
                stateLock.lock();

                final Context context = contextRef.get();
                if (context == null)
                    return null;

                // Check if Google Play Service exists on the device (success, update required or updating)
                boolean gotGooglePlay = false;
                try {
                    final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
                    gotGooglePlay = ((resultCode == ConnectionResult.SUCCESS) || (resultCode == ConnectionResult.SERVICE_UPDATING)
                            || (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED));
                } catch (Exception e) {
                    CrashLogger.logException(e, "qv", "Google Vision", null);
                    gotGooglePlay = false;
                }
                if (gotGooglePlay) {
                    // Create the recognizer
                    if (gpsTextRecognizer == null) {
                        try {
                            // If building throws, gpsTextRecognizer stays null but available is
                            // still set. isRecognizerReady then returns false through its null
                            // check.
                            gpsTextRecognizer = new TextRecognizer.Builder(context).build();
                        } catch (Exception e) {
                            CrashLogger.logException(e, "qv", "TextRecognizer.Builder warmup", null);
                        }
                    }
                    available = true;
                }
            } finally {
                stateLock.unlock();
            }

            // Indicate that initialization has been completed
            initLock.lock();
            initDone = true;
            // signal wakes only one thread in waitForWarmup. Other concurrent waiters reach their
            // 2 second timeout and return false, even though initDone is now true.
            initCondition.signal();
            initLock.unlock();
            return null;
        }
    }

    /**
     * Only the constructor and resetRecognizer touch initStarted, so constructing more instances
     * starts no further warmups until a reset.
     */
    public OcrHelper(final Context context) {
        if (!initStarted) {
            initStarted = true;
            startWarmup(context);
        }
    }

    // Sorts the text blocks in reading order (decomposition in vertical bands)
    public static void sortBlocksByReadingOrder(final Vector<ScreenInfoProto$TextBlock> blocks) {
        // Both comparators subtract coordinates, giving top-to-bottom and left-to-right order.
        final Comparator<ScreenInfoProto$TextBlock> compareVert = (ScreenInfoProto$TextBlock textBlock, ScreenInfoProto$TextBlock textBlock2) -> textBlock.getRect().getTop() - textBlock2.getRect().getTop();
        final Comparator<ScreenInfoProto$TextBlock> compareHoriz = (ScreenInfoProto$TextBlock textBlock, ScreenInfoProto$TextBlock textBlock2) -> textBlock.getRect().getLeft() - textBlock2.getRect().getLeft();
        if (blocks.size() == 0)
            return;
        Collections.sort(blocks, compareVert);

        // Each band starts at block i and takes the following blocks that overlap r1, the band's
        // first block, vertically. The band is then sorted by left edge. For example, with tops 0,
        // 5 and 50 and the first block spanning 0 to 20, blocks 0 and 1 form one band and block 2
        // starts the next.
        for (int i = 0; i < blocks.size(); ++i) {
            final ScreenInfoProto$Rect r1 = blocks.get(i).getRect();
            for (int j = i + 1; j < blocks.size(); ++j) {
                if (!AppUtils.isRectsVerticallyOverlapping(r1, blocks.get(j).getRect())) {
                    Collections.sort(blocks.subList(i, j), compareHoriz);
                    // Set to j - 1 so the outer ++i resumes at the first block outside the band.
                    i = j - 1;
                    break;
                } else if (j == blocks.size() - 1) {
                    // When every remaining block overlaps, the band runs to the end of the list,
                    // inclusive.
                    Collections.sort(blocks.subList(i, j + 1), compareHoriz);
                    i = j;
                    break;
                }
            }
        }
    }

    /**
     * A block with non-empty text and a rect is added whole, and its components are not visited.
     * Otherwise only its components are searched, so a block with neither text nor rect adds
     * nothing itself.
     */
    public static void gatherTextBlocks(final ScreenInfoProto$TextBlock block, final Collection<ScreenInfoProto$TextBlock> blocks) {
        // Check if this block must be used or if we must test its component
        boolean containsText = !block.getText().isEmpty();
        boolean usedHere = containsText && block.hasRect();
        if (usedHere) {
            blocks.add(block);
        } else {
            // Process its components
            for (ScreenInfoProto$TextBlock component: block.getComponentList())
                gatherTextBlocks(component, blocks);
        }
    }

    /**
     * The list is cleared first, so a null res leaves it empty rather than unchanged.
     */
    public static void fillBlockList(final ScreenInfoProto$RecognizedText res, final Vector<ScreenInfoProto$TextBlock> list) {
        list.clear();
        if (res == null)
            return;
        for (ScreenInfoProto$TextBlock block: res.getTextBlockList())
            gatherTextBlocksList(block, list);
    }
    /**
     * Uses the same leaf rule as gatherTextBlocks, but appends to a Vector, so duplicates and
     * order are kept.
     */
    public static void gatherTextBlocksList(final ScreenInfoProto$TextBlock block, final Vector<ScreenInfoProto$TextBlock> blocks) {
        // Check if this block must be used or if we must test its component
        boolean containsText = !block.getText().isEmpty();
        boolean usedHere = containsText && block.hasRect();
        if (usedHere) {
            blocks.add(block);
        } else {
            // Process its components
            for (ScreenInfoProto$TextBlock component: block.getComponentList())
                gatherTextBlocksList(component, blocks);
        }
    }
    // Computes a scale matrix that keeps the aspect ratio the same
    public static Matrix computeScaleMatrix(final Bitmap bitmap, int desiredWidth, int desiredHeight) {
        final int widthOrg = bitmap.getWidth();
        final int heightOrg = bitmap.getHeight();
        // The desired size is treated as portrait and swapped for a bitmap that is square or wider
        // than tall. For example, 720x1280 with a 2400x1080 bitmap gives targets 1280x720 and
        // scale min(0.533, 0.667) = 0.533, so the output is 1280x576.
        int desiredWidthScaled = widthOrg < heightOrg ? desiredWidth : desiredHeight;
        int desiredHeightScaled = widthOrg < heightOrg ? desiredHeight : desiredWidth;
        Matrix scaleMatrix = new Matrix();

        // Resize only if the bitmap is too big
        if ((widthOrg < desiredWidthScaled) && (heightOrg < desiredHeightScaled))
            return scaleMatrix;

        final float scale = Math.min(((float)desiredWidthScaled / (float)widthOrg), ((float)desiredHeightScaled / (float)heightOrg));
        scaleMatrix.setScale(scale, scale);
        return scaleMatrix;
    }
    /**
     * initDone is cleared before the task is queued, so waitForWarmup blocks until the new warmup
     * finishes. A thread woken by this signal returns false, because initDone is false.
     */
    public static void startWarmup(final Context context) {
        // Mark as not initialized yet
        try {
            initLock.lock();
            initDone = false;
            initCondition.signal();
        } finally {
            initLock.unlock();
        }

        // Run in a background thread
        TaskRunner.executeOnLowPriority(new WarmupTask(context));
    }

    /**
     * The result of waitForWarmup is not used. Readiness needs available, a non-null recognizer
     * and isOperational, so a timed-out warmup reads as not ready.
     */
    public static boolean isRecognizerReady(final Context context) {
        refreshLanguage(context);

        // Wait for the initialization from the warmup task to be completed
        waitForWarmup();

        SettingsView.isFeatureAvailable();
        final TextRecognizer recognizer = gpsTextRecognizer;
        return available && (recognizer != null) && recognizer.isOperational();
    }
    /**
     * State is cleared under stateLock, a new warmup is started, and then the cache is emptied.
     */
    public static void resetRecognizer(final Context context) {
        initStarted = false;

        try {
            stateLock.lock();
            available = false;
            gpsTextRecognizer = null;
        } finally {
            stateLock.unlock();
        }

        startWarmup(context);

        try {
            cacheLock.lock();
            resultCache.evictAll();
        } finally {
            cacheLock.unlock();
        }
    }

    // Returns true if initialization was successful
    public static boolean waitForWarmup() {
        // Returns true at once if initDone is set. Otherwise it waits up to 2 seconds and returns
        // true only if signalled while initDone is true.
        boolean initOK = true;
        try {
            initLock.lock();
            if (initDone)
                return true;

            boolean didNotTimeout = initCondition.await(2, TimeUnit.SECONDS);
            if (!didNotTimeout) {
                initOK = false;
            }
            return initOK && initDone;
        } catch (InterruptedException e) {
            // An interrupt counts as success, so the caller goes on as if warmup had finished.
            return true;
        } finally {
            initLock.unlock();
        }
    }
}
