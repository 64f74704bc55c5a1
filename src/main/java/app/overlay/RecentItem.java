/*
 * Holds one captured page and draws it onto a Canvas. The page comes either from stacked
 * screenshot pieces, decoded on demand, or from a list of recorded web element properties that is
 * rebuilt as backgrounds, borders, text layouts, SVGs and images. Element data arrives
 * gzip-compressed and is parsed, then grouped into text runs by ElementIndexTask; without a View
 * both stages run synchronously, and with one they run as background tasks that invalidate the
 * View, while drawTiles skips element drawing until both finish. Text runs become TextViews cached
 * per first element index, decoded images sit in a static LRU cache, and OCR blocks flagged marked
 * or hidden become yellow highlights or black bars. When an output properties builder is passed,
 * hidden text is scrambled and image payloads are re-encoded with those bars for export, under
 * renderLock, while DECODE_LOCK guards screenshot decoding and whole-image export.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$FileAdditionalInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$HiddenSpan;
import com.dalnonia.dalnonia.ScreenInfoProto$PagePreview;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenshotPiece;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementProperties;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.util.LruCache;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.google.protobuf.ByteString;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Renders a captured page, either from screenshot pieces or from recorded web element properties.
 */
public class RecentItem {
    /**
     * Color matrix that maps each RGB channel c to 255 - c and keeps alpha unchanged; for example
     * a pixel (200, 30, 0) becomes (55, 225, 255).
     */
    public static final float[] INVERT_MATRIX = new float[]{
            -1.0f, 0, 0, 0, 255,
            0, -1.0f, 0, 0, 255,
            0, 0, -1.0f, 0, 255,
            0, 0, 0, 1.0f, 0
    };
    /**
     * Paint used by drawTiles when matrixColorLevel is true; its color filter is set in the static
     * block below.
     */
    public static final Paint invertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        new ArraySet<String>(0);
        // Saturation 0 turns each pixel gray first; postConcat then applies the inversion after
        // it, so colors come out as inverted gray levels.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0.0f);
        ColorMatrix mtx = new ColorMatrix(cm);
        mtx.postConcat(new ColorMatrix(INVERT_MATRIX));
        invertPaint.setColorFilter(new ColorMatrixColorFilter(mtx));
    }

    /**
     * Shared identity transform that callers pass as a no-op; because it is a public mutable
     * Matrix, changing it would alter every render that receives it.
     */
    public static final Matrix IDENTITY_MATRIX = new Matrix();
    /**
     * Cache budget in bytes: the larger of 10% of the heap limit and 20 MiB. For a 512 MiB heap
     * this is about 53.7 million bytes; for a 128 MiB heap the 20 MiB floor (20,971,520) wins.
     */
    public static final int CACHE_SIZE = (int) Math.max(Runtime.getRuntime().maxMemory() * 0.1, 1024 * 1024 * 20);
    /**
     * Process-wide lock held while screenshot pieces are decoded, during drawTiles' screenshot
     * path and for the whole of RenderAndCompressTask; being reentrant, loadBitmap can take it
     * again while drawTiles or the export task already holds it.
     */
    public static final Lock DECODE_LOCK = new ReentrantLock();
    /**
     * Cache keys whose image decode has already been started, so drawElements doesn't launch a
     * second BitmapDecodeTask for the same key while one is in flight; guarded by pendingKeysLock.
     */
    public static final Set<String> pendingKeys = new ArraySet<>(0);
    public static final Lock pendingKeysLock = new ReentrantLock();
    /**
     * Static, so every page shares it; keys from buildCacheKey include the instance's default
     * string form, which keeps pages apart.
     */
    public static final LruCache<String, BitmapCacheEntry> bitmapCache = new TrackedLruCache<String, BitmapCacheEntry>(CACHE_SIZE) {
        @Override
        public void entryRemoved(boolean b, String s, BitmapCacheEntry bitmapCacheEntry, BitmapCacheEntry t1) {
            super.entryRemoved(b, s, bitmapCacheEntry, t1);
            try {
                // Dropping the evicted key from pendingKeys lets drawElements schedule a new
                // decode for it the next time it is needed.
                pendingKeysLock.lock();
                pendingKeys.remove(s);
            } finally {
                pendingKeysLock.unlock();
            }
        }

        @Override
        public int sizeOf(String s, BitmapCacheEntry bitmapCacheEntry) {
            // Sizes are counted in bytes to match CACHE_SIZE.
            if (bitmapCacheEntry == null)
                return 0;
            // Pointer entries written by cacheBitmap under width -1 hold only a key string, so
            // they are charged its length (or 8 if absent) rather than zero.
            if (bitmapCacheEntry.bitmap == null)
                return bitmapCacheEntry.key == null ? 8 : bitmapCacheEntry.key.length();
            return bitmapCacheEntry.bitmap.getByteCount();
        }
    };

    /**
     * Decoded bitmaps by screenshot piece index; index 0 also holds the single bitmap of a page
     * built from one image.
     */
    public final Map<Integer, Bitmap> decodedBitmaps = new ArrayMap<>();
    /**
     * Raw encoded bytes for each screenshot piece; a null slot is filled lazily by loadBitmap from
     * the payload file.
     */
    public byte[][] screenshotPayloads = null;
    /**
     * For each piece, (offset, length) of its bytes in the payload stream; offsets are running
     * sums of the lengths, e.g. lengths 300 and 500 give (0, 300) and (300, 500).
     */
    public final List<Pair<Integer, Integer>> pieceOffsets = new ArrayList<>();
    /**
     * Each piece's placement in page coordinates; drawTiles intersects these with the requested
     * source area.
     */
    public final List<Rect> pieceRects = new ArrayList<>();
    public final RectF elementRect = new RectF();
    public final RectF dstRect = new RectF();
    /**
     * Page size in pixels; starting at 1 keeps ratio and size math away from division by zero on
     * an empty page.
     */
    public int width = 1;
    public int height = 1;
    public final Matrix dstToSrcMatrix = new Matrix();
    public final Matrix srcToDstMatrix = new Matrix();
    public final Matrix combinedMatrix = new Matrix();
    public final Rect tileRect = new Rect();
    public final RectF tileDstRect = new RectF();
    public final RectF tileSrcRect = new RectF();
    public final RectF sourceRect = new RectF();
    public final RectF mappedClip = new RectF();
    /**
     * Held while elements are drawn or exported; drawTiles only tries it when a View is given and
     * asks for a redraw 100 ms later instead of blocking.
     */
    public final Lock renderLock = new ReentrantLock();
    /**
     * Together with useExternal and contextRef, locates the payload file that loadBitmap reads
     * missing piece bytes from.
     */
    public String fileName = null;
    public boolean useExternal = false;
    public WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * One-slot holder so background parse tasks can write the parsed element list back into this
     * instance.
     */
    public final ScreenInfoProto$WebElementPropertiesList[] propertiesHolder = new ScreenInfoProto$WebElementPropertiesList[1];
    /**
     * Slot 0 holds the gzip-compressed element list until it is parsed; clearing it after the
     * parse is how getProperties and ensureLoaded know not to parse again.
     */
    public byte[][] compressedPayloads = new byte[1][];
    /**
     * Set once an asynchronous parse is started so later draws don't start another.
     */
    public boolean propertiesLoading = false;
    /**
     * Factor from element coordinates to page pixels; drawTiles passes it to drawElements as the
     * scale.
     */
    public float density = 1.0f;
    public Context context = null;
    public long lastModified = -1L;
    /**
     * First element indexes whose text layout is queued or cached, guarded by textLock; prevents
     * duplicate TextRenderTasks for the same run.
     */
    public final Set<Integer> queuedIds = new ArraySet<>(0);
    /**
     * Text layouts keyed by the first element index of a run, holding at most 2000 entries.
     */
    public final LruCache<Integer, TextLayoutInfo> textCache = new TrackedLruCache<Integer, TextLayoutInfo>(2000) {
        @Override
        public void entryRemoved(boolean b, Integer integer, TextLayoutInfo textLayoutInfo, TextLayoutInfo t1) {
            super.entryRemoved(b, integer, textLayoutInfo, t1);
            // Clearing the queued mark lets an evicted or removed layout be rebuilt on a later
            // draw.
            queuedIds.remove(integer);
        }
    };
    /**
     * Queue of text layout tasks waiting for the drainer; it takes from the end, so the most
     * recently requested run is built first.
     */
    public final List<TextRenderTask> pendingTasks = new ArrayList<>();
    /**
     * True while a PendingTasksTask is draining pendingTasks; set and cleared under textLock so
     * only one drainer runs.
     */
    public final boolean[] pendingFlag = new boolean[1];
    public final Lock textLock = new ReentrantLock();
    public final Rect clipBounds = new Rect();
    public final Matrix fitMatrix = new Matrix();
    public final Rect extendedClip = new Rect();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF elementRectTmp = new RectF();
    public final RectF imageRect = new RectF();
    public final Rect imageRectInt = new Rect();
    public final Rect bitmapRect = new Rect();
    /**
     * Image elements (type 1) collected on the first drawElements call and reused after;
     * buildTextLayout checks text runs against them for floating images.
     */
    public List<ScreenInfoProto$WebElementProperties> imageElements = null;
    /**
     * Counts consecutive numbered-list runs; drawTextBlock passes it as the item number and resets
     * it on any other run, and drawElements zeroes it at the start of each pass.
     */
    public final int[] hidingCounter = new int[1];
    public final Rect blockRectTmp = new Rect();
    public final Rect blockRectTmp2 = new Rect();
    public final Paint debugFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint debugText = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textViewRect = new Rect();
    public final RectF clipTmp = new RectF();
    public final RectF viewportTmp = new RectF();
    public final Rect textBounds = new Rect();
    /**
     * Cached marked and hidden ranges derived from text blocks; rebuilt by updateHiddenRanges only
     * when valid is false.
     */
    public final ParagraphSpans spanCache = new ParagraphSpans();
    /**
     * Seeded from the clock and used by hideTextRange when scrambling hidden text.
     */
    public final Random random = new Random(System.currentTimeMillis());
    public final Rect unionRect = new Rect();
    public final List<Rect> unionRects = new ArrayList<>();
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One-slot holder for the grouping produced by ElementIndexTask; drawElements skips every text
     * element until it is set.
     */
    public final ElementIndex[] elementIndexHolder = new ElementIndex[1];
    public boolean indexLoading = false;
    public final RectF clipDst = new RectF();
    /**
     * Edit overlay; when set, drawTiles draws it over the page and drawTextBlock uses it to detect
     * text covered by edits.
     */
    public PageSettings editTracker = null;
    /**
     * Scratch bitmap and matching pixel array for the edit pixel check in drawTextBlock; grown
     * when a larger block needs it, never shrunk.
     */
    public Bitmap hiddenBitmap = null;
    public int[] pixelBuffer = null;
    public final Canvas tmpCanvas = new Canvas();
    public final Matrix tmpMatrix = new Matrix();
    public final RectF tmpRectF1 = new RectF();
    public final RectF tmpRectF2 = new RectF();
    /**
     * Destination rectangles of images already drawn with edits baked in; drawTiles excludes them
     * when painting editTracker on top so edits aren't drawn twice.
     */
    public final List<RectF> clippedRects = new ArrayList<>();
    public String pageId = null;
    public PlaybackRangeTracker textFilter = null;
    /**
     * Lower bound for positive border stroke widths in drawElements; 1 for bitmap pages and the
     * display density for element pages.
     */
    public final float baseDensity;
    /**
     * Returned by getBitmap when the page has pieces or properties but piece 0 can't be loaded;
     * cropTo fills it with a thumbnail.
     */
    public Bitmap fallbackBitmap;
    public RecognizedPage recognizedPage;
    public List<ScreenInfoProto$TextBlock> textBlocks;

    /**
     * Wraps a single bitmap as piece 0; a null bitmap becomes a 1x1 placeholder so width, height
     * and drawing stay valid.
     */
    public RecentItem(Context context, Bitmap bitmap) {
        this.context = context;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = 1;
            height = 1;
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        // Index 0 is what getBitmap and the no-pieces branch of drawTiles draw.
        decodedBitmaps.put(0, bitmap);
        baseDensity = 1.0f;
    }

    /**
     * Returns null if the cursor has no file at that position. A file carrying additional info
     * becomes an element page; otherwise its image is decoded into a single-bitmap page.
     */
    public static RecentItem openPage(Context context, ThumbnailCursor cursor, int position) {
        File file = cursor.getThumbnailFile(context, position);
        if (file == null)
            return null;
        ScreenInfoProto$FileAdditionalInfo additional = MediaHelper.readInfoFromFile(file);
        RecentItem ir;
        if (additional == null) {
            Bitmap bmp = ThumbnailRequest.decodeImageUri(context, Uri.fromFile(file), -1, -1);
            ir = new RecentItem(context, bmp);
        } else {
            ir = new RecentItem(context, additional);
        }
        // isEdited returns false while the page id is null.
        ir.pageId = cursor.getVideo(position);
        return ir;
    }

    /**
     * Joins the parts with colons, e.g. ("page", 3, 640) gives "page:3:640"; width -1 is used for
     * pointer entries and index -1 for the preview.
     */
    public static String buildCacheKey(String key, int index, int width) {
        return key + ":" + index + ":" + width;
    }

    /**
     * Starts a RenderAndCompressTask on the low-priority runner and returns it so callers can
     * cancel it; completion and failure are reported through callback.
     */
    public static AsyncTask renderAsync(RecentItem page, Rect clipRect, float factorToScale, int quality, OutputStream outputStream, boolean forcePdf, ScreenLayout pdfListener, PreviewCallbacks callback) {
        RenderAndCompressTask t = new RenderAndCompressTask(page, clipRect, factorToScale, quality, outputStream, forcePdf, pdfListener, callback);
        TaskRunner.executeOnLowPriority(t);
        return t;
    }

    /**
     * Walks elements in list order and returns false if an earlier visible element with text
     * overlaps this element's box, so background fills never cover text.
     */
    public static boolean isUnobstructed(ScreenInfoProto$WebElementProperties elementProperties, ScreenInfoProto$WebElementPropertiesList properties) {
        RectF toPaintRect = new RectF();
        toPaintRect.set(elementProperties.getLeft(), elementProperties.getTop(), elementProperties.getRight(), elementProperties.getBottom());
        for (int j = 0; j < properties.getElementCount(); ++j) {
            ScreenInfoProto$WebElementProperties obstElement = properties.getElement(j);
            // Reaching the element itself (matched by node id) ends the scan, so only elements
            // listed before it can obstruct it.
            if (obstElement.getNodeId() == elementProperties.getNodeId())
                return true;
            // Only elements with non-empty text count as obstacles; empty boxes and invisible
            // elements are ignored.
            if (obstElement.getVisible() && obstElement.getText() != null && !obstElement.getText().isEmpty() && toPaintRect.intersects(obstElement.getLeft(), obstElement.getTop(), obstElement.getRight(), obstElement.getBottom())) {
                String message = "It should not paint rect = " + toPaintRect + " due to oe.texg = " + "'" + obstElement.getText() + "'";
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps dst's height and center and sets its width from the bitmap's aspect ratio. Example:
     * bitmap 200x100 and dst (0,0,100,100) give width 200, so dst becomes (-50,0,150,100).
     */
    public static void fitRectAspect(Rect bitmapRect, RectF dst) {
        float aspect = (float) bitmapRect.width() / bitmapRect.height();
        if (aspect == dst.width() / dst.height())
            return;
        float newWidth = dst.height() * aspect;
        float centerX = dst.centerX();
        float halfWidth = newWidth / 2.0f;
        float right = dst.centerX() + halfWidth;
        dst.left = centerX - halfWidth;
        dst.right = right;
    }

    /**
     * Splits the TextView's text between start and end into whitespace-separated words, measures
     * each word's box inside the view and appends a TextBlock at that box shifted by (left, top),
     * with the word's character offset.
     */
    public static void addTextBlocks(TextView view, float left, float top, int start, int end, Set<String> textBlocksInOcr, ScreenInfoProto$RecognizedText.Builder tbuilder) {
        CharSequence text = view.getText();
        int measuredHeight = view.getMeasuredHeight();
        Rect rect = new Rect();
        while (start < end) {
            int wordEnd = start + 1;
            // Whitespace characters are stepped over one at a time; a word runs until the next
            // whitespace or end.
            if (Character.isWhitespace(text.charAt(start))) {
                start = wordEnd;
                continue;
            }
            while (wordEnd < end && !Character.isWhitespace(text.charAt(wordEnd)))
                wordEnd++;
            rect.set(0, 0, 0, 0);
            String word = text.subSequence(start, wordEnd).toString();
            AppUtils.computeTextBounds(view, word, measuredHeight, start, wordEnd, rect);
            // The key combines the word with its box before the shift; a key already in the set is
            // skipped, so within one drawElements pass each word-and-box pair is added once.
            String key = word + ":" + rect;
            if (!textBlocksInOcr.contains(key)) {
                ScreenInfoProto$TextBlock.Builder blockBuilder = ScreenInfoProto$TextBlock.newBuilder();
                // Shifted into page position only after the key is made.
                rect.offset(Math.round(left), Math.round(top));
                blockBuilder.setRect(AppUtils.toProtoRect(rect));
                blockBuilder.setText(word);
                blockBuilder.setOffsetStartInTextView(start);
                tbuilder.addTextBlock(blockBuilder);
                textBlocksInOcr.add(key);
            }
            start = wordEnd;
        }
    }

    /**
     * Decodes one image payload at no more than maxWidth x maxHeight, stores it in the cache and
     * invalidates the view; drawElements also runs it synchronously through doInBackground when no
     * view is given.
     */
    public static class BitmapDecodeTask extends BackgroundTask<Void, Void, Bitmap> {
        public final WeakReference<View> viewWeakReference;
        public final byte[] bytes;
        public final String myKey;
        public final int imgIndex;
        public final LruCache<String, BitmapCacheEntry> cache;
        public final int maxWidth;
        public final int maxHeight;

        public BitmapDecodeTask(View view, byte[] bytes, String myKey, int imgIndex, int maxWidth, int maxHeight, LruCache<String, BitmapCacheEntry> cache) {
            this.viewWeakReference = new WeakReference<>(view);
            this.bytes = bytes;
            this.myKey = myKey;
            this.imgIndex = imgIndex;
            this.cache = cache;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap processInBackground(Void... voids) {
            // The smaller of the capped sides is passed first and the larger second.
            Point sz = this.getBounds();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return ThumbnailRequest.decodeBitmap(bytes, Math.min(sz.x, sz.y), Math.max(sz.y, sz.x), true, options);
        }

        /**
         * The bitmap is cached under its size key and the -1 pointer key before the view is
         * invalidated, so the redraw finds it.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null)
                cacheBitmap(myKey, bitmap, imgIndex, this.maxWidth, cache);
            else {
                int bytesLength = bytes.length;
            }
            View view = this.viewWeakReference.get();
            if (view != null)
                view.invalidate();
        }

        /**
         * Reads only the header to get the image size, then caps each side by its maximum and
         * floors it at 1; e.g. a 2000x800 image with limits 1080x2160 gives (1080, 800).
         */
        public Point getBounds() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int origWidth = options.outWidth;
            int origHeight = options.outHeight;
            // Trim it for our buffer size.
            int scaledWidth = Math.min(this.maxWidth, origWidth);
            int scaledHeight = Math.min(this.maxHeight, origHeight);
            return new Point(Math.max(1, scaledWidth), Math.max(1, scaledHeight));
        }
    }

    /**
     * Writes two cache entries: the bitmap under (myKey, imgIndex, maxWidth) and a pointer entry
     * under width -1; the exact key keeps working even if the pointer is evicted first.
     */
    public static void cacheBitmap(String myKey, Bitmap bitmap, int imgIndex, int maxWidth, LruCache<String, BitmapCacheEntry> cache) {
        int bitmapWidth = bitmap.getWidth();
        BitmapCacheEntry entry = new BitmapCacheEntry();
        entry.bitmap = bitmap;
        String key = buildCacheKey(myKey, imgIndex, maxWidth);
        cache.put(key, entry);
        // also register the key under width -1 so that any cached size can be found
        BitmapCacheEntry checkOnlyEntry = new BitmapCacheEntry();
        checkOnlyEntry.key = key;
        cache.put(buildCacheKey(myKey, imgIndex, -1), checkOnlyEntry);
    }

    /**
     * A cache value is either a bitmap or, for pointer entries, only the key of the entry that
     * holds one.
     */
    public static class BitmapCacheEntry {
        public Bitmap bitmap;
        public String key;
    }

    /**
     * Marked and hidden text block runs as [start, end) index pairs, plus the flat index list of
     * each kind; valid says whether they are current.
     */
    public static class ParagraphSpans {
        public boolean valid = false;
        public final List<Point> markedRanges = new ArrayList<>();
        public final List<Point> hiddenRanges = new ArrayList<>();
        public final List<Integer> markedIndices = new ArrayList<>();
        public final List<Integer> hiddenIndices = new ArrayList<>();
    }

    /**
     * A laid-out text run: the TextView ready to draw, its box in scaled page coordinates, and
     * state used when edits hide text.
     */
    public static class TextLayoutInfo {
        public TextView textView;
        public float left;
        public float top;
        public float right;
        public float bottom;
        /**
         * Width of an image floating beside the run; when positive, drawTextBlock draws the first
         * lines shifted left by it.
         */
        public float indentWidth;
        /**
         * Character ranges in the run's concatenated text taken from the elements' recorded hidden
         * spans.
         */
        public List<Point> hiddenSpans;
        /**
         * editTracker.lastEditTime at which the edit check last ran for this run; a match lets
         * drawTextBlock reuse spanRanges instead of repeating the pixel check.
         */
        public long editTime;
        /**
         * OCR text blocks, with their list indexes, whose boxes overlap this run's box.
         */
        public final List<Pair<Integer, ScreenInfoProto$TextBlock>> intersectingBlocks = new ArrayList<>();
        /**
         * Saved highlight ranges reapplied through applyHighlight while the edit time is
         * unchanged.
         */
        public final List<SpanRange> spanRanges = new ArrayList<>();

        public static class SpanRange {
            public final int start;
            public final int end;
            public final int spanIndex;

            public SpanRange(int start, int end, int spanIndex) {
                this.start = start;
                this.end = end;
                this.spanIndex = spanIndex;
            }
        }
    }

    /**
     * Groups of visible text elements, keyed by the index of each group's last element, each with
     * its bounding box.
     */
    public static class ElementIndex {
        public Map<Integer, ElementGroup> groups;

        public static class ElementGroup {
            public float left;
            public float top;
            public float right;
            public float bottom;
            public final List<Integer> indices = new ArrayList<>();
        }
    }

    /**
     * Builds the ElementIndex in the background: visible elements with text are collected in
     * order, and a group is closed whenever the parent index changes.
     */
    public static class ElementIndexTask extends BackgroundTask<Void, Void, ElementIndex> {
        public final List<Integer> candidateIndices = new ArrayList<>();
        public final WeakReference<View> viewRef;
        public final ScreenInfoProto$WebElementPropertiesList properties;
        public final ElementIndex[] resultHolder;

        @Override
        public ElementIndex processInBackground(Void... voids) {
            SystemClock.elapsedRealtime();
            candidateIndices.clear();
            ScreenInfoProto$WebElementProperties lastElement = null;
            ElementIndex index = new ElementIndex();
            index.groups = new ArrayMap<>();
            for (int i = 0; i < properties.getElementCount(); i++) {
                ScreenInfoProto$WebElementProperties element = properties.getElement(i);
                // The current element, with or without text, is compared with the last collected
                // text element. Example: texts at 0 and 2 and element 1 all under parent 5 form
                // one group; a text at 3 under parent 6 closes it first, keyed 2.
                boolean newParent = lastElement != null && element != null && lastElement.getParentIndex() != element.getParentIndex();
                if (newParent)
                    addGroup(index);
                if (!element.getText().isEmpty() && element.getVisible()) {
                    candidateIndices.add(i);
                    lastElement = element;
                }
            }
            // Closes the group still open after the last element.
            addGroup(index);
            SystemClock.elapsedRealtime();
            return index;
        }

        @Override
        public void onPostExecute(ElementIndex index) {
            super.onPostExecute(index);
            resultHolder[0] = index;
            View targetView = viewRef.get();
            if (targetView != null)
                targetView.postInvalidate();
        }

        public ElementIndexTask(View view, ScreenInfoProto$WebElementPropertiesList properties, ElementIndex[] elementIndex) {
            this.viewRef = new WeakReference<>(view);
            this.properties = properties;
            resultHolder = elementIndex;
        }

        /**
         * Does nothing when no candidates are pending.
         */
        public final void addGroup(ElementIndex index) {
            if (candidateIndices.size() == 0)
                return;
            ElementIndex.ElementGroup group = new ElementIndex.ElementGroup();
            // left and top start at Float.MAX_VALUE and shrink through min; right and bottom start
            // at Float.MIN_VALUE and grow through max.
            group.left = Float.MAX_VALUE;
            group.top = Float.MAX_VALUE;
            group.right = Float.MIN_VALUE;
            group.bottom = Float.MIN_VALUE;
            for (int i : candidateIndices) {
                group.indices.add(i);
                ScreenInfoProto$WebElementProperties element = properties.getElement(i);
                group.left = Math.min(group.left, element.getLeft());
                group.top = Math.min(group.top, element.getTop());
                group.right = Math.max(group.right, element.getRight());
                group.bottom = Math.max(group.bottom, element.getBottom());
            }
            // Keying by the last index makes drawElements draw the whole group when its loop
            // reaches that element, after every member has been passed.
            index.groups.put(candidateIndices.get(candidateIndices.size() - 1), group);
            candidateIndices.clear();
        }
    }

    /**
     * Gunzips payload slot 0 and parses it as an element list; as a task, the result goes into the
     * shared holder and the payload slot is cleared.
     */
    public static class WebPropertiesParseTask extends BackgroundTask<Void, Void, ScreenInfoProto$WebElementPropertiesList> {
        public final byte[][] payload;
        public final WeakReference<View> viewRef;
        public final ScreenInfoProto$WebElementPropertiesList[] resultHolder;

        @Override
        public ScreenInfoProto$WebElementPropertiesList processInBackground(Void... voids) {
            long before = SystemClock.elapsedRealtime();
            ByteArrayInputStream bis = new ByteArrayInputStream(payload[0]);
            // Reads the decompressed stream in 1 KiB chunks into memory before parsing.
            try (GZIPInputStream zis = new GZIPInputStream(bis)) {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                long after = SystemClock.elapsedRealtime();
                return ScreenInfoProto$WebElementPropertiesList.parseFrom(bos.toByteArray());
            } catch (Exception e) {
                // Any read or parse failure yields null.
                return null;
            }
        }

        @Override
        public void onPostExecute(ScreenInfoProto$WebElementPropertiesList propertiesList) {
            super.onPostExecute(propertiesList);
            resultHolder[0] = propertiesList;
            // Clearing the shared slot stops ensureLoaded and getProperties from parsing the same
            // bytes again.
            payload[0] = null;
            View targetView = viewRef.get();
            if (targetView != null)
                targetView.postInvalidate();
        }

        public WebPropertiesParseTask(View view, byte[][] payload, ScreenInfoProto$WebElementPropertiesList[] propertiesHolder) {
            this.payload = payload;
            this.viewRef = new WeakReference<>(view);
            this.resultHolder = propertiesHolder;
        }
    }

    /**
     * Builds one text run's layout in the background and stores it in the text cache under the
     * run's first element index.
     */
    public static class TextRenderTask extends BackgroundTask<Void, Void, TextLayoutInfo> {
        public final WeakReference<Context> contextRef;
        public final float scale;
        public final List<Integer> indices;
        public final ScreenInfoProto$WebElementPropertiesList properties;
        public final List<ScreenInfoProto$WebElementProperties> elements;
        public final int bulletIndex;
        public final LruCache<Integer, TextLayoutInfo> cache;
        public final boolean hiding;
        public final List<ScreenInfoProto$TextBlock> textBlocks;

        @Override
        public TextLayoutInfo processInBackground(Void... params) {
            Context ctx = contextRef.get();
            if (ctx == null)
                return null;
            return buildTextLayout(ctx, properties, indices, elements, scale, bulletIndex, hiding, textBlocks);
        }

        @Override
        public void onPostExecute(TextLayoutInfo result) {
            super.onPostExecute(result);
            // The key matches drawTextBlock's lookup, TextRenderTask.firstIndexOf(indices).
            cache.put(getIndex(), result);
        }

        public TextRenderTask(Context context, float scale, List<Integer> indices, ScreenInfoProto$WebElementPropertiesList properties, List<ScreenInfoProto$WebElementProperties> elements, int bulletIndex, LruCache<Integer, TextLayoutInfo> cache, boolean hiding, List<ScreenInfoProto$TextBlock> textBlocks) {
            this.contextRef = new WeakReference<>(context);
            this.scale = scale;
            this.indices = indices;
            this.properties = properties;
            this.elements = elements;
            this.bulletIndex = bulletIndex;
            this.cache = cache;
            this.hiding = hiding;
            this.textBlocks = textBlocks;
        }

        /**
         * The first element index identifies a run everywhere: cache key, queue dedupe and
         * removal.
         */
        public static int firstIndexOf(List<Integer> indices) {
            return indices.get(0);
        }

        public int getIndex() {
            return firstIndexOf(indices);
        }
    }

    /**
     * Drains the shared task list one task at a time, newest first, waiting for each to finish and
     * invalidating the view after each so text appears as it is laid out.
     */
    public static class PendingTasksTask extends BackgroundTask<Void, Void, Void> {
        public final Lock lock;
        public final List<TextRenderTask> tasks;
        public final boolean[] running;
        public final WeakReference<View> viewRef;

        @Override
        public Void processInBackground(Void... voids) {
            while (true) {
                TextRenderTask task;
                try {
                    lock.lock();
                    // Clearing running under the same lock drawTextBlock uses when adding tasks
                    // means a task added after this point starts a fresh drainer.
                    if (tasks.size() == 0) {
                        running[0] = false;
                        break;
                    }
                    int index = tasks.size() - 1;
                    task = tasks.get(index);
                    tasks.remove(index);
                    // Only tasks not yet started are launched; get() below then blocks this thread
                    // until the layout is done.
                    if (task.getStatus() == AsyncTask.Status.PENDING)
                        TaskRunner.executeOnHighPriority(task);
                } finally {
                    lock.unlock();
                }
                try {
                    // A failed task is logged and the loop moves on to the next.
                    task.get();
                } catch (Exception e) {
                    CrashLogger.logException(e, "dv", "RunPendingTasksAsyncTask", null);
                }
                View targetView = viewRef.get();
                if (targetView != null)
                    targetView.postInvalidate();
            }
            return null;
        }

        public PendingTasksTask(View targetView, Lock lock, List<TextRenderTask> tasks, boolean[] running) {
            this.lock = lock;
            this.tasks = tasks;
            this.running = running;
            this.viewRef = new WeakReference<>(targetView);
        }
    }

    /**
     * Draws each OCR block in blockRange that overlaps src as white text on a black box at the
     * block's rectangle, sized to the block's height.
     */
    public final void drawDebugText(Canvas canvas, Rect dstRect, Rect src, RectF dst, Point blockRange, List<ScreenInfoProto$TextBlock> textBlocks) {
        if (blockRange == null || textBlocks == null) return;
        if (blockRange.x == blockRange.y) return;
        clipTmp.set(dstRect);
        viewportTmp.set(dst);
        for (int i = blockRange.x; i < blockRange.y; i++) {
            ScreenInfoProto$TextBlock block = textBlocks.get(i);
            AppUtils.copyProtoRectInto(block.getRect(), blockRectTmp);
            if (!blockRectTmp.intersects(src.left, src.top, src.right, src.bottom))
                continue;
            debugFill.setColor(Color.BLACK);
            debugFill.setStyle(Paint.Style.FILL);
            debugText.setColor(Color.WHITE);
            debugText.setStyle(Paint.Style.FILL_AND_STROKE);
            debugText.setTextSize(12f);
            // The text size is set so the height of "Tp" at size 12 scales to the block height;
            // e.g. if "Tp" measures 16 px at 12, a 20 px block gets size 15.
            debugText.getTextBounds("Tp", 0, 2, textBounds);
            debugText.setTextSize(blockRectTmp.height() * 12f / textBounds.height());
            // The baseline offset comes from the size-12 measurement made just above.
            int topOffset = textBounds.bottom;
            debugText.getTextBounds(block.getText(), 0, block.getText().length(), textBounds);
            canvas.drawRect(blockRectTmp, debugFill);
            canvas.drawText(block.getText(), blockRectTmp.left, blockRectTmp.bottom - topOffset, debugText);
        }
    }

    /**
     * Builds an AppCompatTextView for a run: concatenates the elements' transformed text and takes
     * their bounding box scaled by scaleF. Unless hiding, it adds alignment, list, color, size,
     * weight, style and elevation spans, a hanging indent for a floating image, and fits the text
     * size to the box height. It also records which OCR blocks overlap the box.
     */
    public static TextLayoutInfo buildTextLayout(Context context, ScreenInfoProto$WebElementPropertiesList properties, List<Integer> indices, List<ScreenInfoProto$WebElementProperties> elements, float scaleF, int bulletIndex, boolean hiding, List<ScreenInfoProto$TextBlock> textBlocks) {
        float scaleF2 = scaleF;
        int firstIndex = indices.get(0);
        ScreenInfoProto$WebElementProperties firstElement = properties.getElement(firstIndex);
        float originalSize = firstElement.getFontSize();
        StringBuilder tmpBuilder = new StringBuilder();
        float minLeft = Float.MAX_VALUE;
        float minTop = Float.MAX_VALUE;
        float maxRight = Float.MIN_VALUE;
        float maxBottom = Float.MIN_VALUE;
        for (int index : indices) {
            ScreenInfoProto$WebElementProperties info = properties.getElement(index);
            // Elements lying entirely left of the page (both edges negative) add neither text nor
            // bounds.
            if (info.getLeft() < 0 && info.getRight() < 0)
                // this is an off page element, skip it.
                continue;
            minLeft = Math.min(minLeft, info.getLeft());
            minTop = Math.min(minTop, info.getTop());
            maxRight = Math.max(maxRight, info.getRight());
            maxBottom = Math.max(maxBottom, info.getBottom());
            String someVisible = info.getText();
            someVisible = ElementProtoConverter.applyTextTransform(someVisible, info.getTextTransform(), info.getTagName());
            tmpBuilder.append(someVisible);
        }
        String text = tmpBuilder.toString();
        // Trailing whitespace is dropped; span offsets below are clamped to this shorter length.
        String visibleText = text.replaceFirst("\\s++$", "");
        SpannableString formattedText = new SpannableString(visibleText);
        AppCompatTextView textView = new AppCompatTextView(context, null);
        TextLayoutInfo result = new TextLayoutInfo();
        float scaledLeft = minLeft * scaleF2;
        float scaledTop = minTop * scaleF2;
        float scaledRight = maxRight * scaleF2;
        float scaledBottom = maxBottom * scaleF2;

        // For export only plain text at the first element's font size is laid out; no spans,
        // fitting or layout call are done.
        if (hiding) {
            textView.setText(formattedText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, originalSize);
        } else {
            // Alignment ordinals 0 and 2 map to normal, 1 to center, 3 to opposite; any other
            // value adds no alignment span.
            switch (firstElement.getTextAlign().ordinal()) {
                case 0:
                case 2:
                    formattedText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, visibleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 1:
                    formattedText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, visibleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                case 3:
                    formattedText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, visibleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
            }

            // List style ordinal 3 gets a numbered indent using bulletIndex; every other nonzero
            // style gets a bullet with a 10 px gap in the first element's color.
            int listStyle = firstElement.getListStyleType().ordinal();
            if (listStyle == 3)
                formattedText.setSpan(new NumberedIndentSpan(bulletIndex, textView), 0, visibleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            else if (listStyle != 0)
                formattedText.setSpan(new BulletSpan(10, firstElement.getColor()), 0, visibleText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // offset walks through the concatenated text by each element's raw text length, giving
            // each element its own span range.
            int offset = 0;
            List<Point> hiddenSpans = null;
            for (int index : indices) {
                ScreenInfoProto$WebElementProperties inf = properties.getElement(index);
                if (inf.getLeft() < 0 && inf.getRight() < 0)
                    continue;
                int spanStart = Math.min(visibleText.length(), offset);
                int spanEnd = Math.min(visibleText.length(), offset + inf.getText().length());

                // An element whose range falls wholly past the trimmed text gets no spans, and
                // offset is not advanced for it.
                if (spanStart == spanEnd) {
                    inf.getText();
                    continue;
                }
                int color = inf.getColor();
                formattedText.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                int bgColor = inf.getBackgroundColor();
                if (bgColor != 0)
                    formattedText.setSpan(new BackgroundColorSpan(bgColor), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                float sz = inf.getFontSize();
                // Sizes are relative to the first element's font size; e.g. 24 against a base of
                // 16 gives 1.5x.
                formattedText.setSpan(new RelativeSizeSpan(sz / originalSize), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                if (inf.getFontWeight().ordinal() == 1)
                    formattedText.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                if (inf.getFontStyle().ordinal() == 1)
                    formattedText.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                int elevation = inf.getTextElevation().ordinal();
                if (elevation == 1)
                    formattedText.setSpan(new SuperscriptSpan(), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                else if (elevation == 2)
                    formattedText.setSpan(new SubscriptSpan(), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                // Recorded hidden spans are element-relative; adding offset moves them into run
                // coordinates, e.g. span (2,5) in an element starting at 10 becomes (12,15).
                if (inf.getHiddenSpanCount() > 0) {
                    if (hiddenSpans == null)
                        hiddenSpans = new ArrayList<>();
                    for (ScreenInfoProto$HiddenSpan hs : inf.getHiddenSpanList()) {
                        hiddenSpans.add(new Point(hs.getBegin() + offset, hs.getEnd() + offset));
                    }
                }
                offset += inf.getText().length();
            }

            int hangingIndentWidth = 0;
            // check if there is an image we intersect.
            RectF elementBounds = new RectF();
            // Looks for the first image that overlaps the run and sits to one side of it: one
            // reaching the run's left edge but ending before its right edge, or reaching its right
            // edge but starting after its left edge.
            for (int j = 0; j < elements.size(); ++j) {
                ScreenInfoProto$WebElementProperties ien = elements.get(j);
                elementBounds.set(ien.getLeft() * scaleF2, ien.getTop() * scaleF2, ien.getRight() * scaleF2, ien.getBottom() * scaleF2);
                boolean leftEncompasses = elementBounds.left <= scaledLeft && elementBounds.right < scaledRight;
                boolean rightEncompasses = elementBounds.right >= scaledRight && elementBounds.left > scaledLeft;
                if ((leftEncompasses || rightEncompasses) && elementBounds.intersects(scaledLeft, scaledTop, scaledRight, scaledBottom)) {
                    String intersectInfo = "Image intersects rectangle for text isFloatingLeft = " + leftEncompasses + " isFloatingRight = " + rightEncompasses + " left = " + scaledLeft + " top = " + scaledTop + " right = " + scaledRight + " bottom = " + scaledBottom + " rect = " + elementBounds + " text = " + formattedText.toString().substring(0, Math.min(20, formattedText.length()));
                    hangingIndentWidth = Math.round(elementBounds.width());
                    int hangingIndentHeight = Math.round(elementBounds.height());
                    formattedText.setSpan(new HangingIndentSpan(textView, hangingIndentWidth, hangingIndentHeight), 0, formattedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // only an image floating on the right keeps the indent width.
                    if (!rightEncompasses)
                        hangingIndentWidth = 0;
                    break;
                }
            }
            textView.setText(formattedText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, originalSize);

            // fit to dimensions.
            float step = 0.1f;
            // The run's box in scaled pixels sets the target: the width is fixed exactly and the
            // height is the goal the loop below fits to.
            int availableWidthPx = Math.round((scaledRight - scaledLeft));
            int availableHeightPx = Math.round((scaledBottom - scaledTop));

            // OR-ing the size with the mode constant builds a MeasureSpec; the width is exact and
            // the height unconstrained, so the measured height shows how tall the text wants to
            // be.
            int widthSpec = availableWidthPx | View.MeasureSpec.EXACTLY;
            int heightSpec = availableHeightPx | View.MeasureSpec.UNSPECIFIED;
            textView.measure(widthSpec, heightSpec);
            int iteration = 0;
            int lastDirection = 0;
            // Adjusts the font size until the measured height matches, halving the step whenever
            // the direction flips, for at most 20 tries. Example with base 16: too tall flips the
            // direction, so step becomes 0.05 and size 15.2; still too tall gives 14.44; then too
            // short gives step 0.025 and size about 14.80.
            while (iteration < 20) {
                final int dif = textView.getMeasuredHeight() - availableHeightPx;
                if (dif == 0) // if the line-height already matches
                    // accept it
                    break;
                // Direction 1 means too tall and 0 too short; since lastDirection starts at 0,
                // text that is too short on the first pass grows by the full 10%.
                int thisDirection = dif > 0 ? 1 : 0;
                if (thisDirection != lastDirection) {
                    step /= 2.0f;
                    lastDirection = thisDirection;
                }
                float txtSize = originalSize * (thisDirection != 0 ? (1 - step) : (1 + step));
                // Stops once a step would change the size by less than 0.01, i.e. when step times
                // the current size is below that.
                if (Math.abs(txtSize - originalSize) < 0.01f)
                    break;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize);
                textView.measure(widthSpec, heightSpec);
                iteration++;
                originalSize = txtSize;
            }
            // Lays the TextView out at its measured size so it can be drawn straight onto a canvas
            // without a parent.
            textView.setLayoutParams(new ViewGroup.LayoutParams(textView.getMeasuredWidth(), textView.getMeasuredHeight()));
            textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
            result.indentWidth = hangingIndentWidth;
            result.hiddenSpans = hiddenSpans;
        }

        result.left = scaledLeft;
        result.top = scaledTop;
        result.right = scaledRight;
        result.bottom = scaledBottom;
        result.textView = textView;
        // Overlap uses the OCR block rectangles as given against the scaled run box.
        if (textBlocks != null) {
            RectF baseRect = new RectF(scaledLeft, scaledTop, scaledRight, scaledBottom);
            for (int index = 0; index < textBlocks.size(); index++) {
                ScreenInfoProto$TextBlock block = textBlocks.get(index);
                ScreenInfoProto$Rect proto = block.getRect();
                if (baseRect.intersects(proto.getLeft(), proto.getTop(), proto.getRight(), proto.getBottom())) {
                    result.intersectingBlocks.add(new Pair<>(index, block));
                }
            }
        }
        return result;
    }

    /**
     * Callback applied to a character range of a run's TextView.
     */
    public abstract class SpanAction {
        public abstract void apply(TextView textView, int start, int end);
    }

    /**
     * Receives the merged block rectangles from paintRects, only when at least one exists.
     */
    public abstract static class RectPainter {
        public abstract void paint(Canvas canvas, List<Rect> unionRects);
    }

    /**
     * Merges the listed OCR blocks that overlap dstRect into line rectangles: the current union
     * grows while block heights are similar, and a new one starts otherwise. All unions then go to
     * painter in one call.
     */
    public final void paintRects(RectF dstRect, Canvas canvas, List<Integer> indices, List<ScreenInfoProto$TextBlock> textBlocks, RectPainter painter) {
        unionRect.setEmpty();
        unionRects.clear();
        for (int index : indices) {
            ScreenInfoProto$Rect rect = textBlocks.get(index).getRect();
            if (!dstRect.intersects(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()))
                continue;
            // An empty union always accepts the next overlapping block; the height test comes from
            // AppUtils.
            if (unionRect.isEmpty() || AppUtils.isRectHeightSimilar(unionRect, rect)) {
                unionRect.union(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
            } else {
                if (!unionRect.isEmpty()) {
                    unionRects.add(new Rect(unionRect));
                    unionRect.setEmpty();
                }
                unionRect.set(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
            }
        }
        if (!unionRect.isEmpty())
            unionRects.add(new Rect(unionRect));
        if (unionRects.size() > 0)
            painter.paint(canvas, unionRects);
    }

    /**
     * Maps a [start, end) range of OCR blocks onto characters of a run's text and applies action
     * there. A range covering every block applies to the whole text; empty ranges or null inputs
     * do nothing.
     */
    public final void applySpanAction(Point range, List<ScreenInfoProto$TextBlock> textBlocks, TextLayoutInfo layoutInfo, SpanAction action) {
        if (range == null || textBlocks == null)
            return;
        if (range.x == range.y)
            return;
        if (range.x == 0 && range.y == textBlocks.size()) {
            action.apply(layoutInfo.textView, 0, layoutInfo.textView.getText().length());
            return;
        }
        // The range's vertical extent is the union of its first and last block rectangles.
        ScreenInfoProto$TextBlock first = textBlocks.get(range.x);
        AppUtils.copyProtoRectInto(first.getRect(), blockRectTmp);
        textViewRect.set(blockRectTmp);
        ScreenInfoProto$TextBlock last = textBlocks.get(range.y - 1);
        AppUtils.copyProtoRectInto(last.getRect(), blockRectTmp2);
        textViewRect.union(blockRectTmp2);
        int fromx = Math.round(layoutInfo.left);
        int fromy = Math.round(layoutInfo.top);
        int tox = fromx + Math.round(layoutInfo.right - layoutInfo.left);
        int toy = fromy + Math.round(layoutInfo.bottom - layoutInfo.top);
        // Vertical overlap test: if the combined extent exceeds the sum of both heights, they are
        // disjoint. Example: run 100–140 and blocks 150–160 span 60, more than 40 + 10, so nothing
        // is applied.
        if (Math.max(toy, textViewRect.bottom) - Math.min(fromy, textViewRect.top) > textViewRect.height() + toy - fromy) {
            return;
        }
        // Blocks reaching above and below the run cover it entirely, so the whole text gets the
        // action.
        boolean fullyEncompasses = textViewRect.bottom > toy && textViewRect.top < fromy;
        String stringBuilder = "Check intersects text = '" +
                layoutInfo.textView.getText().toString() +
                "' left = " +
                layoutInfo.left +
                " top = " +
                layoutInfo.top +
                " getMeasuredWidth = " +
                layoutInfo.textView.getMeasuredWidth() +
                " getMeasuredHeight = " +
                layoutInfo.textView.getMeasuredHeight() +
                " mTextViewRectTmp = " +
                textViewRect +
                " fullyEncompasses = " +
                fullyEncompasses;
        // Otherwise each end is narrowed to a block's character position only if that block lies
        // inside the run's box; a range with neither end inside is skipped.
        if (!fullyEncompasses) {
            textViewRect.set(fromx, fromy, tox, toy);
            int actionStart = 0;
            int actionEnd = layoutInfo.textView.getText().length();
            if (textViewRect.contains(blockRectTmp))
                actionStart = Math.max(actionStart, first.getOffsetStartInTextView());
            if (textViewRect.contains(blockRectTmp2))
                actionEnd = Math.min(layoutInfo.textView.getText().length(), last.getOffsetStartInTextView() + last.getText().length());
            if (!textViewRect.contains(blockRectTmp) && !textViewRect.contains(blockRectTmp2))
                return;
            if (actionStart >= actionEnd)
                return;
            action.apply(layoutInfo.textView, actionStart, actionEnd);
            return;
        }
        action.apply(layoutInfo.textView, 0, layoutInfo.textView.getText().length());
    }

    /**
     * Rebuilds spanCache when it is invalid: consecutive hidden blocks and consecutive marked
     * blocks become [start, end) ranges, and every flagged index is listed. Example: hidden flags
     * F,T,T,F,T give ranges (1,3),(4,5) and indices 1,2,4. A null list clears everything and marks
     * the cache invalid.
     */
    public final void updateHiddenRanges(List<ScreenInfoProto$TextBlock> textBlocks) {
        if (!spanCache.valid && textBlocks != null) {
            int index = 0;
            int markedStart = -1;
            int hiddenStart = -1;
            spanCache.hiddenRanges.clear();
            spanCache.markedRanges.clear();
            spanCache.hiddenIndices.clear();
            spanCache.markedIndices.clear();
            for (ScreenInfoProto$TextBlock tb : textBlocks) {
                if (tb.getHidden()) {
                    spanCache.hiddenIndices.add(index);
                    if (hiddenStart == -1)
                        hiddenStart = index;
                } else if (hiddenStart != -1) {
                    Point hr = new Point(hiddenStart, index);
                    spanCache.hiddenRanges.add(hr);
                    hiddenStart = -1;
                }

                if (tb.getMarked()) {
                    spanCache.markedIndices.add(index);
                    if (markedStart == -1)
                        markedStart = index;
                } else if (markedStart != -1) {
                    Point rr = new Point(markedStart, index);
                    spanCache.markedRanges.add(rr);
                    markedStart = -1;
                }
                index++;
            }
            // Runs still open at the end close at the list size.
            if (hiddenStart != -1) {
                Point hr = new Point(hiddenStart, textBlocks.size());
                spanCache.hiddenRanges.add(hr);
            }
            if (markedStart != -1) {
                Point rr = new Point(markedStart, textBlocks.size());
                spanCache.markedRanges.add(rr);
            }
            // Later calls with a non-null list reuse these results until valid is reset by
            // setTextBlocks or the copy constructor.
            spanCache.valid = true;
        } else if (textBlocks == null) {
            spanCache.hiddenRanges.clear();
            spanCache.markedRanges.clear();
            spanCache.hiddenIndices.clear();
            spanCache.markedIndices.clear();
            spanCache.valid = false;
        }
    }

    public int getWidth() {
        return width;
    }

    /**
     * Draws one text run. Its layout comes from textCache, is built now when there is no view, or
     * is queued for background layout with nothing drawn this time. The drawn layout gets marked
     * and hidden ranges, edit-based hiding and the selection range, and is drawn split around a
     * floating image when indentWidth is set. OCR blocks are recorded when asked, and the text is
     * restored afterwards.
     */
    public final void drawTextBlock(View view, Context context, float contentWidth, float contentHeight, Canvas canvas, float factorToScale, List<Integer> indices, ScreenInfoProto$WebElementPropertiesList properties, List<ScreenInfoProto$WebElementProperties> elements, int[] hiddenCounter, ScreenInfoProto$RecognizedText.Builder tbuilder, List<ScreenInfoProto$TextBlock> blocks, Point blockRange, ScreenInfoProto$WebElementPropertiesList.Builder outProperties, Set<String> textBlocksInOcr) {
        if (indices.size() == 0)
            return;
        TextLayoutInfo layoutInfo = textCache.get(TextRenderTask.firstIndexOf(indices));
        if (layoutInfo == null) {
            // An index past the element count means the run doesn't belong to these properties, so
            // nothing is drawn.
            if (indices.get(0) > properties.getElementCount())
                return;
            // Consecutive numbered-list runs count 1, 2, 3 and so on; any other run resets the
            // counter to 0.
            if (properties.getElement(indices.get(0)).getListStyleType().ordinal() == 3)
                hiddenCounter[0]++;
            else
                hiddenCounter[0] = 0;
            // With a view the layout is queued and drawn on a later frame, after PendingTasksTask
            // invalidates the view.
            if (view != null) {
                TextRenderTask task;
                task = new TextRenderTask(context, factorToScale, indices, properties, elements, hiddenCounter[0], textCache, outProperties != null, blocks);
                try {
                    textLock.lock();
                    // The run's first index is marked before queueing so repeated frames don't add
                    // the same task; the mark goes away when the cache drops the entry.
                    if (!queuedIds.contains(task.getIndex())) {
                        queuedIds.add(task.getIndex());
                        pendingTasks.add(task);
                        // Only one drainer runs at a time; it clears the flag when the list
                        // empties.
                        if (!pendingFlag[0]) {
                            pendingFlag[0] = true;
                            TaskRunner.executeOnHighPriority(new PendingTasksTask(view, textLock, pendingTasks, pendingFlag));
                        }
                    }
                } finally {
                    textLock.unlock();
                }
            } else
                layoutInfo = buildTextLayout(context, properties, indices, elements, factorToScale, hiddenCounter[0], outProperties != null, blocks);
        }
        if (layoutInfo != null) {
            // Span actions replace the TextView's text; saving the cached text lets the end of
            // this method put it back.
            SpannedString oldText = (SpannedString) layoutInfo.textView.getText();
            updateHiddenRanges(blocks);
            for (Point range : spanCache.markedRanges) {
                applySpanAction(range, blocks, layoutInfo, new HighlightSpanStyler(this));
            }
            for (Point range : spanCache.hiddenRanges) {
                applySpanAction(range, blocks, layoutInfo, new TextStyleUpdater(this, outProperties, layoutInfo, indices));
            }
            // Edit-based hiding runs only for runs whose box the edit overlay touches.
            if (editTracker != null &&
                    editTracker.hitTest(layoutInfo.left, layoutInfo.top, layoutInfo.right, layoutInfo.bottom)) {
                // With the same edit time as the last check, the saved ranges are reapplied
                // instead of redrawing edits into the scratch bitmap.
                if (editTracker.lastEditTime == layoutInfo.editTime) {
                    for (TextLayoutInfo.SpanRange r : layoutInfo.spanRanges) {
                        applyHighlight(layoutInfo, r.start, r.end, r.spanIndex, indices, outProperties);
                    }
                } else {
                    layoutInfo.editTime = editTracker.lastEditTime;
                    layoutInfo.spanRanges.clear();
                    String editInfo = "applyHiddingDueToEdits edit intercepts text '" + layoutInfo.textView.getText() + "'";
                    ArrayList<Pair<Integer, ScreenInfoProto$TextBlock>> mHitBlocks = new ArrayList<>();
                    Rect bitmapDst = new Rect();
                    long before = System.currentTimeMillis();
                    for (Pair<Integer, ScreenInfoProto$TextBlock> block : layoutInfo.intersectingBlocks) {
                        ScreenInfoProto$Rect rect = block.second.getRect();
                        if (editTracker.hitTest(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom())) {
                            mHitBlocks.add(block);
                            // The union of (0,0,w,h) boxes grows bitmapDst to the largest block
                            // width and height among the hit blocks, which sizes the scratch
                            // bitmap.
                            bitmapDst.union(0, 0, rect.getRight() - rect.getLeft(), rect.getBottom() - rect.getTop());
                        }
                    }
                    long after = System.currentTimeMillis();
                    if (mHitBlocks.size() != 0 && bitmapDst.width() != 0 && bitmapDst.height() != 0) {
                        // The scratch bitmap is reallocated only when too small on either side,
                        // and the pixel array is resized with it.
                        if (hiddenBitmap == null || hiddenBitmap.getWidth() < bitmapDst.width() || hiddenBitmap.getHeight() < bitmapDst.height()) {
                            hiddenBitmap = Bitmap.createBitmap(bitmapDst.width(), bitmapDst.height(), Bitmap.Config.ARGB_8888);
                            pixelBuffer = new int[hiddenBitmap.getWidth() * hiddenBitmap.getHeight()];
                        }

                        for (Pair<Integer, ScreenInfoProto$TextBlock> block : mHitBlocks) {
                            int blockIndex = block.first;
                            ScreenInfoProto$TextBlock textBlock = block.second;
                            ScreenInfoProto$Rect rect = textBlock.getRect();
                            tmpRectF1.set(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
                            tmpRectF2.set(0, 0, tmpRectF1.width(), tmpRectF1.height());
                            // Maps the block's page rectangle onto the scratch bitmap's origin so
                            // editTracker draws exactly what covers that block.
                            tmpMatrix.setRectToRect(tmpRectF1, tmpRectF2, Matrix.ScaleToFit.CENTER);
                            tmpCanvas.setBitmap(hiddenBitmap);
                            // clear previous.
                            tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
                            tmpCanvas.save();
                            tmpCanvas.concat(tmpMatrix);
                            editTracker.draw(tmpCanvas);
                            tmpCanvas.restore();
                            // do pixel check.
                            hiddenBitmap.getPixels(pixelBuffer, 0, hiddenBitmap.getWidth(), 0, 0, hiddenBitmap.getWidth(), hiddenBitmap.getHeight());
                            // A block whose edit pixels are mostly opaque yields a color, and the
                            // block is then passed to TextStyleUpdater as a one-block range.
                            int color = ourEstimateAverageColor(hiddenBitmap, pixelBuffer, tmpRectF1);
                            if (color != 0) {
                                applySpanAction(new Point(blockIndex, blockIndex + 1), blocks, layoutInfo, new TextStyleUpdater(this, outProperties, layoutInfo, indices));
                            }
                        }
                    }
                }
            }

            // Only display draws get the selection styling and actual drawing; export draws skip
            // both.
            if (outProperties == null) {
                // blockRange, the current selection, is styled by HighlightSpanner after the
                // marked and hidden ranges.
                applySpanAction(blockRange, blocks, layoutInfo, new HighlightSpanner(this, layoutInfo));
                if (layoutInfo.indentWidth > 0) {
                    CharSequence text = layoutInfo.textView.getText();
                    Rect clipRect = new Rect();
                    Rect bounds = new Rect();
                    int lastCandidateIndex = 0;
                    int paragraphIndex = 0;
                    // Scans from the start and collects the boxes of non-whitespace characters
                    // whose measured left is not 0; the first non-whitespace character at left 0
                    // ends the top part.
                    for (; paragraphIndex < text.length(); paragraphIndex++) {
                        if (!Character.isWhitespace(text.charAt(paragraphIndex))) {
                            bounds.set(0, 0, 0, 0);
                            AppUtils.computeTextBounds(layoutInfo.textView, text.subSequence(paragraphIndex, paragraphIndex + 1).toString(), layoutInfo.textView.getMeasuredHeight(), paragraphIndex, paragraphIndex + 1, bounds);
                            if (bounds.left != 0) {
                                clipRect.union(bounds);
                                lastCandidateIndex = paragraphIndex;
                            } else
                                break;
                        }
                    }
                    // If no such character was found, the split falls at the last collected
                    // character.
                    if (paragraphIndex >= text.length())
                        paragraphIndex = lastCandidateIndex;
                    // draw top part.
                    canvas.save();
                    // Top part: clipped to the collected characters' size at the run position and
                    // drawn shifted left by indentWidth.
                    canvas.clipRect(layoutInfo.left, layoutInfo.top, layoutInfo.left + clipRect.width(), layoutInfo.top + clipRect.height());
                    canvas.translate(layoutInfo.left - layoutInfo.indentWidth, layoutInfo.top);
                    if (tbuilder != null) {
                        // OCR words are recorded up to and including the split index here, and
                        // from the next index in the bottom part.
                        addTextBlocks(layoutInfo.textView, layoutInfo.left, layoutInfo.top, 0, paragraphIndex + 1, textBlocksInOcr, tbuilder);
                    }
                    layoutInfo.textView.draw(canvas);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas.clipRect(0, 0, 0, 0);
                        canvas.clipOutRect(0, 0, contentWidth, contentHeight);
                    } else
                        canvas.clipRect(0, 0, contentWidth, contentHeight, Region.Op.UNION);
                    canvas.restore();
                    // draw bottom part.
                    canvas.save();
                    // Bottom part: the remaining height below the top part, drawn without the
                    // shift.
                    canvas.clipRect(layoutInfo.left, layoutInfo.top + clipRect.height(), layoutInfo.left + clipRect.width(), layoutInfo.top + layoutInfo.textView.getMeasuredHeight());
                    canvas.translate(layoutInfo.left, layoutInfo.top);
                    if (tbuilder != null)
                        addTextBlocks(layoutInfo.textView, layoutInfo.left, layoutInfo.top, paragraphIndex + 1, layoutInfo.textView.getText().length(), textBlocksInOcr, tbuilder);
                    layoutInfo.textView.draw(canvas);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas.clipRect(0, 0, 0, 0);
                        canvas.clipOutRect(0, 0, contentWidth, contentHeight);
                    } else
                        canvas.clipRect(0, 0, contentWidth, contentHeight, Region.Op.UNION);
                } else {
                    if (tbuilder != null)
                        addTextBlocks(layoutInfo.textView, layoutInfo.left, layoutInfo.top, 0, layoutInfo.textView.getText().length(), textBlocksInOcr, tbuilder);
                    canvas.save();
                    canvas.translate(layoutInfo.left, layoutInfo.top);
                    layoutInfo.textView.draw(canvas);
                }
                // Matches the save of whichever branch ran.
                canvas.restore();
                // Puts back the cached text saved before the span actions.
                if (oldText != null)
                    layoutInfo.textView.setText(oldText);
            }
            if (outProperties != null) {
                // do not cache hidden text.
                textCache.remove(indices.get(0));
            }
        }
    }

    /**
     * Styles the range with spanIndex as both text and background color, and when exporting also
     * scrambles the matching element text.
     */
    public final void applyHighlight(TextLayoutInfo layoutInfo, int start, int end, int spanIndex, List<Integer> indices, ScreenInfoProto$WebElementPropertiesList.Builder outProperties) {
        highlightRange(layoutInfo.textView, start, end, spanIndex);
        if (outProperties != null)
            hideRange(layoutInfo, start, end, indices, outProperties);
    }

    /**
     * True when the page has screenshot pieces or an element list; a single-bitmap page returns
     * false.
     */
    public boolean hasContent() {
        return pieceOffsets.size() > 0 ||
                propertiesHolder[0] != null;
    }

    /**
     * Counts pixels with alpha of at least 0xd0 (208) in the top-left w x h area, using the
     * bitmap's row width as stride. If more than half qualify it returns the last one found,
     * otherwise 0. Example: a 10x4 block needs at least 21 of 40 such pixels.
     */
    private int ourEstimateAverageColor(Bitmap bitmap, int[] pixels, RectF r) {
        int w = (int) r.width(), h = (int) r.height();
        int pixelwidth = bitmap.getWidth();
        if (w != 0 && h != 0 && pixels.length != 0) {
            int nonTransparent = 0;
            int middlec = Color.TRANSPARENT;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int pixel = pixels[j * pixelwidth + i];
                    // Masking with a long constant keeps only the alpha byte, so the shift yields
                    // 0–255 even for negative ints.
                    if ((pixel & 0xff000000L) >> 24 >= 0xd0) {
                        nonTransparent++;
                        middlec = pixel;
                    }
                }
            }
            // The cast to float avoids integer division in the ratio.
            if ((float) nonTransparent / (w * h) > 0.5f)
                return middlec;
        }
        return 0;
    }

    /**
     * Gives the range the same text and background color, so its text can't be read while keeping
     * its place; the view's text must be a SpannedString for the cast.
     */
    public final void highlightRange(TextView view, int spanStart, int spanEnd, final int color) {
        SpannedString spanned = (SpannedString) view.getText();
        SpannableString span = new SpannableString(spanned);
        span.setSpan(new BackgroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(color), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        view.setText(span);
    }

    /**
     * Converts a [start, end) range in the run's concatenated text into element-local positions,
     * then scrambles each affected element. Example: texts "Hello" and " world!" with range 3–9
     * give offset 3 in the first and end offset 9 - 5 = 4 in the second, so "lo" and " wor" are
     * hidden.
     */
    public final void hideRange(TextLayoutInfo layoutInfo, int start, int end, List<Integer> indices, ScreenInfoProto$WebElementPropertiesList.Builder outProperties) {
        int fieldIndex = 0;
        int offset = 0;
        int start_field = -1;
        int end_field = -1;
        int start_offset = 0;
        int end_offset = 0;
        while (fieldIndex < indices.size()) {
            int field = indices.get(fieldIndex);
            ScreenInfoProto$WebElementProperties inf = outProperties.getElement(field);
            // With a single element the start always falls in it; otherwise it falls in the first
            // element whose end passes start.
            if ((indices.size() == 1 || offset + inf.getText().length() > start) && start_field == -1) {
                start_field = field;
                start_offset = start - offset;
            }
            // The last element always takes the end.
            if (fieldIndex == (indices.size() - 1) || offset + inf.getText().length() >= end) {
                end_field = field;
                end_offset = end - offset;
            }
            if (start_field != -1 && end_field != -1)
                break;
            offset += inf.getText().length();

            fieldIndex++;
        }
        if (start_field != -1 && end_field != -1) {
            if (start_field == end_field) {
                hideTextRange(start_field, start_offset, end_offset, layoutInfo.textView.getPaint(), outProperties);
            } else {
                hideTextRange(start_field, start_offset, outProperties.getElement(start_field).getText().length(), layoutInfo.textView.getPaint(), outProperties);
                // Elements between the two ends are hidden completely; empty ones are skipped.
                for (int n = start_field + 1; n < end_field; n++) {
                    ScreenInfoProto$WebElementProperties currentElement = outProperties.getElement(n);
                    if (currentElement.getText().length() == 0)
                        continue;
                    hideTextRange(n, 0, currentElement.getText().length(), layoutInfo.textView.getPaint(), outProperties);
                }
                hideTextRange(end_field, 0, end_offset, layoutInfo.textView.getPaint(), outProperties);
            }
        }
    }

    /**
     * Replaces element text [start, end) with scrambled text measured with paint and records the
     * range as a HiddenSpan; ranges outside the text are ignored.
     */
    public final void hideTextRange(int elementIndex, int start, int end, Paint paint, ScreenInfoProto$WebElementPropertiesList.Builder outProperties) {
        ScreenInfoProto$WebElementProperties element = outProperties.getElement(elementIndex);
        // Requires start inside the text and 0 < end ≤ length.
        if (start < element.getText().length() && end > 0 && end <= element.getText().length()) {
            String scrambled = TextScrambler.scrambleText(element.getText().substring(start, end), random, paint);
            ScreenInfoProto$WebElementProperties.Builder builder = ScreenInfoProto$WebElementProperties.newBuilder(element);
            String newText = element.getText().substring(0, start) + scrambled
                    + (end == element.getText().length() ? "" : element.getText().substring(end));
            element.getText();
            element.getText().length();
            element.getText().substring(end);
            builder.setText(newText);
            ScreenInfoProto$HiddenSpan.Builder hiddenSpan = ScreenInfoProto$HiddenSpan.newBuilder();
            hiddenSpan.setBegin(start);
            hiddenSpan.setEnd(end);
            builder.addHiddenSpan(hiddenSpan.build());
            outProperties.setElement(elementIndex, builder.build());
        }
    }

    /**
     * Renders a page region to an output stream in the background: as PDF for tall tiled pages,
     * otherwise as one compressed bitmap when memory allows or through TiledCompressor.
     */
    public static final class RenderAndCompressTask extends BackgroundTask<Void, Void, Void> {
        public final Rect clipRect = new Rect();
        public final RecentItem page;
        public final int quality;
        public final OutputStream output;
        public final boolean useTiling;
        public final ScreenLayout pdfListener;
        public final PreviewCallbacks callback;

        public RenderAndCompressTask(RecentItem recentItem, Rect source, float scale, int quality, OutputStream outputStream, boolean useTiling, ScreenLayout pdfListener, PreviewCallbacks progressReporter) {
            this.page = recentItem;
            this.quality = quality;
            this.output = outputStream;
            this.useTiling = useTiling;
            this.pdfListener = pdfListener;
            this.callback = progressReporter;
            // A null source means the whole page.
            if (source == null)
                clipRect.set(0, 0, recentItem.width, recentItem.height);
            else
                clipRect.set(source);
        }

        @Override
        @SuppressLint("ObsoleteSdkInt")
        public Void processInBackground(Void... voids) {
            try {
                // Held for the whole render so no other decode-locked drawing runs at the same
                // time.
                DECODE_LOCK.lock();
                RecentItem page2tiles = page;
                boolean extremeRatio = page2tiles.hasContent();
                // A region taller than 3840 px on a page with content, with tiling requested, goes
                // to PdfPrinter after the region is cropped out.
                if (page2tiles.hasContent() && useTiling && clipRect.height() > 3840) {
                    // render directly to pdf.
                    PdfPrinter.printToPdf(page2tiles.cropTo(clipRect), output, new CallbackAdapter(this), pdfListener, page2tiles.editTracker, this::isStopped);
                } else {
                    if (!isStopped()) {
                        // render to jpeg.
                        long before = SystemClock.elapsedRealtime();
                        long available = AppUtils.getAvailableMemory(Runtime.getRuntime());
                        // Full-size rendering needs page width x height x 4 bytes x 3 to fit in
                        // available memory. Example: 1080x5000 needs 64.8 million bytes.
                        if ((long) page2tiles.width * page2tiles.height * 4L * 3L < available) {
                            before = SystemClock.elapsedRealtime();
                            // we can render full size without tiling.
                            Bitmap result = Bitmap.createBitmap(clipRect.width(), clipRect.height(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(result);
                            Rect dstRect = new Rect(0, 0, result.getWidth(), result.getHeight());
                            Cancellation cancellation = this::isStopped;
                            page2tiles.dstRect.set(dstRect);
                            // A null view makes drawTiles load and draw synchronously;
                            // cancellation is checked between elements.
                            page2tiles.drawTiles(null, canvas, Color.WHITE, IDENTITY_MATRIX, clipRect, page2tiles.dstRect, null, false, page2tiles.textBlocks, null, cancellation);
                            AppUtils.compressBitmap(result, quality, output);
                        } else {
                            // Too large for one bitmap, so the cropped page is compressed tile by
                            // tile.
                            TiledCompressor compressor = new TiledCompressor(page2tiles.cropTo(clipRect), quality, output);
                            compressor.compress(new ListenerDelegate(this));
                        }
                        long after = SystemClock.elapsedRealtime();
                    }
                    // A stopped render reports onStart and a completed one onFinish; exceptions
                    // below also report onStart.
                    if (callback != null) {
                        if (isStopped()) {
                            callback.onStart();
                        } else
                            callback.onFinish();
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, "dv", "RenderAndCompressAsyncTask", null);
                if (callback != null)
                    callback.onStart();
            } finally {
                DECODE_LOCK.unlock();
            }
            return null;
        }

        /**
         * Stops on task cancellation or when the callback reports ready.
         */
        public final boolean isStopped() {
            return isCancelled() || (callback != null && callback.isReady());
        }
    }

    /**
     * Polled between elements in drawElements to abandon a render.
     */
    public interface Cancellation {
        boolean shouldStop();
    }

    /**
     * Parses the compressed element list synchronously the first time it is needed, unless a
     * background parse is running, then returns the holder's content.
     */
    public ScreenInfoProto$WebElementPropertiesList getProperties() {
        if (compressedPayloads != null && compressedPayloads.length > 0 && compressedPayloads[0] != null && compressedPayloads[0].length > 0 && !propertiesLoading) {
            BackgroundTask<Void, Void, ScreenInfoProto$WebElementPropertiesList> task = new WebPropertiesParseTask(null, compressedPayloads, propertiesHolder);
            try {
                // The payload slot is cleared afterwards so the parse is done once.
                propertiesHolder[0] = task.doInBackground();
                compressedPayloads[0] = null;
                return propertiesHolder[0];
            } catch (Exception e) {
                // ignore failures.
            }
        }
        return propertiesHolder[0];
    }

    /**
     * Builds an element page from saved additional info; the stored list may carry its elements
     * only in compressed form, which getProperties or ensureLoaded unpack later.
     */
    public RecentItem(Context context, ScreenInfoProto$FileAdditionalInfo finished) {
        propertiesHolder[0] = finished.getWebPage();
        compressedPayloads[0] = propertiesHolder[0].getCompressed().toByteArray();
        width = propertiesHolder[0].getContentWidth();
        height = propertiesHolder[0].getContentHeight();
        density = propertiesHolder[0].getDensity();
        this.context = context;
        // baseDensity is the display density, which sets the minimum border width.
        baseDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a screenshot page. Without additional info the image bytes are decoded as one bitmap;
     * with it, each piece gets its stream offset, its page rectangle and, when available, its own
     * copy of its bytes.
     */
    public RecentItem(Context context, ScreenInfoProto$FileAdditionalInfo finished, byte[] allBytes, Bitmap.Config cfg) {
        this.context = context;
        if (finished == null) {
            Point screenSize = new Point();
            AppUtils.getRealScreenSize(this.context, screenSize);
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(allBytes, 0, allBytes.length, dimensions);
            int origWidth = dimensions.outWidth;
            int origHeight = dimensions.outHeight;
            // trim the height to 10 times screen sizes maximum to not choke on memory.
            dimensions.inJustDecodeBounds = false;
            dimensions.inPreferredConfig = cfg;
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(allBytes, 0, allBytes.length, false);
                // Example: on a 2400 px tall screen at most 24,000 rows are decoded, even if the
                // image is taller.
                int heightToDecode = Math.min(screenSize.y * 10, origHeight);
                Rect regionToDecode = new Rect(0, 0, origWidth, heightToDecode);
                Bitmap bitmap = decoder.decodeRegion(regionToDecode, dimensions);
                StringBuilder builder = new StringBuilder().append("Adding bitmap as of ").append(bitmap).append(" size in memory = ").append(bitmap == null ? 0 : bitmap.getByteCount()).append((bitmap == null ? "" : ("width = " + bitmap.getWidth() + " height = " + bitmap.getHeight()))).append(" regionToDecode = ").append(regionToDecode);
                String s = builder.toString();
                if (bitmap != null)
                    decodedBitmaps.put(0, bitmap);
                // A failed decode leaves a 1x1 page.
                width = (bitmap == null ? 1 : bitmap.getWidth());
                height = (bitmap == null ? 1 : bitmap.getHeight());
            } catch (IOException e) {
                width = 1;
                height = 1;
            }

        } else {
            int len = finished.getScreenshotsCount();
            height = 0;
            screenshotPayloads = new byte[finished.getScreenshotsCount()][];
            int globalOffset = 0;
            for (int i = 0; i < finished.getScreenshotsCount(); i++) {
                ScreenInfoProto$ScreenshotPiece piece = finished.getScreenshots(i);
                // Offsets are accumulated from the piece lengths, while bytes are copied from each
                // piece's own start offset.
                pieceOffsets.add(new Pair<Integer, Integer>(globalOffset, piece.getLengthInStream()));
                globalOffset += piece.getLengthInStream();
                pieceRects.add(new Rect(piece.getLeft(), piece.getTop(), piece.getLeft() + piece.getWidth(), piece.getTop() + piece.getHeight()));
                // Height is the sum of piece heights and width the last piece's width; e.g. three
                // 1080x1920 pieces give 1080x5760.
                height += piece.getHeight();
                width = piece.getWidth();
                // A piece whose bytes are not in allBytes keeps a null slot, which loadBitmap
                // later tries to fill from the payload file.
                if (allBytes.length >= globalOffset) {
                    byte[] piecePayload = new byte[piece.getLengthInStream()];
                    System.arraycopy(allBytes, piece.getStartOffsetInStream(), piecePayload, 0, piecePayload.length);
                    screenshotPayloads[i] = piecePayload;
                }
            }
        }
        baseDensity = 1;
    }

    /**
     * Same as the additional-info constructor but from an element list directly; an empty
     * compressed field leaves nothing to parse, so the list's own elements are used.
     */
    public RecentItem(Context currentContext, ScreenInfoProto$WebElementPropertiesList parsed) {
        propertiesHolder[0] = parsed;
        compressedPayloads[0] = propertiesHolder[0].getCompressed().toByteArray();
        width = propertiesHolder[0].getContentWidth();
        height = propertiesHolder[0].getContentHeight();
        density = propertiesHolder[0].getDensity();
        this.context = currentContext;
        baseDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Copies a page for reuse. Lists and the decoded map are copied, but payload arrays, the
     * compressed slot array, the edit tracker and the scratch buffers are shared by reference;
     * text blocks get a fresh list with ranges recomputed.
     */
    public RecentItem(RecentItem other) {
        pageId = other.pageId;
        textFilter = other.textFilter;
        fallbackBitmap = other.fallbackBitmap;
        propertiesHolder[0] = other.propertiesHolder[0];
        // Same array object, so a parse through either instance clears the payload for both.
        compressedPayloads = other.compressedPayloads;
        width = other.width;
        height = other.height;
        density = other.density;
        context = other.context;
        baseDensity = other.baseDensity;
        lastModified = other.lastModified;
        indexLoading = false;
        decodedBitmaps.putAll(other.decodedBitmaps);
        pieceOffsets.addAll(other.pieceOffsets);
        pieceRects.addAll(other.pieceRects);
        recognizedPage = other.recognizedPage;
        textBlocks = null;
        if (other.textBlocks != null) {
            textBlocks = new ArrayList<>(other.textBlocks);
            spanCache.valid = false;
            updateHiddenRanges(textBlocks);
        }
        screenshotPayloads = other.screenshotPayloads;
        fileName = other.fileName;
        useExternal = other.useExternal;
        contextRef = other.contextRef;
        editTracker = other.editTracker;
        imageElements = other.imageElements;
        propertiesLoading = other.propertiesLoading;
        hiddenBitmap = other.hiddenBitmap;
        pixelBuffer = other.pixelBuffer;
    }

    /**
     * Lighter copy for OCR: keeps the screenshot data and takes the given recognized page and text
     * blocks, but not the element list, density or edit state.
     */
    public RecentItem(RecentItem other, RecognizedPage recognizedPage, List<ScreenInfoProto$TextBlock> textBlocks) {
        decodedBitmaps.putAll(other.decodedBitmaps);
        pieceOffsets.addAll(other.pieceOffsets);
        pieceRects.addAll(other.pieceRects);
        this.recognizedPage = recognizedPage;
        this.textBlocks = textBlocks;
        width = other.width;
        height = other.height;
        screenshotPayloads = other.screenshotPayloads;
        fileName = other.fileName;
        useExternal = other.useExternal;
        contextRef = other.contextRef;
        baseDensity = other.baseDensity;
    }

    /**
     * Renders the whole page as a JPEG to finalDest and blocks the calling thread until the
     * background task reports back or the wait is interrupted.
     */
    public void renderToStream(OutputStream finalDest) {

        final boolean[] finished = new boolean[1];
        Lock finishedLock = new ReentrantLock();
        final Lock innerLock = finishedLock;
        final Condition finishedCondition = finishedLock.newCondition();
        final Condition doneCondition = finishedCondition;

        // isReady is always false, so only cancelling the task stops the render; success and
        // failure both set finished.
        PreviewCallbacks mProgressReporter = new PreviewCallbacks() {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void onStart() {
                onFinish();
            }

            @Override
            public void onFinish() {
                try {
                    innerLock.lock();
                    doneCondition.signal();
                    finished[0] = true;
                } finally {
                    innerLock.unlock();
                }
            }

            @Override
            public void onProgress(int progress) {

            }
        };

        // No source and scale 0: the whole page at the preferred JPEG quality, not as PDF.
        renderAsync(this, null, 0, Preferences.getJpgQuality(context), finalDest, false, null, mProgressReporter);

        // block until we finish writing.
        try {
            finishedLock.lock();
            // The flag guards against spurious wakeups and against the signal arriving before the
            // wait starts.
            while (!finished[0])
                try {
                    finishedCondition.await();
                } catch (InterruptedException e) {
                    break;
                }
        } finally {
            finishedLock.unlock();
        }
    }

    /**
     * Draws the element list into c for the page area src fitted into dest. Text elements are
     * drawn as grouped runs, other elements as fills and borders, and images from SVG or cached
     * bitmaps. With outWebPage set it draws nothing visible and instead writes hidden text and
     * overlay-baked image payloads into that builder.
     */
    public final void drawElements(View target, Context context, Canvas c, Matrix canvasToViewport, Rect src, RectF dest, float factorToScale, ScreenInfoProto$WebElementPropertiesList webPage, OcrHelper ocrHelper,
                                   ScreenInfoProto$RecognizedText.Builder tbuilder, List<ScreenInfoProto$TextBlock> textBlocksForEdits, Point textBlockRange, ScreenInfoProto$WebElementPropertiesList.Builder outWebPage, Cancellation cancellation) {
        if (webPage == null)
            return;
        long before = SystemClock.elapsedRealtime();
        // Scaled content size, passed on to drawTextBlock's clip handling.
        float cw = webPage.getContentWidth() * factorToScale;
        float ch = webPage.getContentHeight() * factorToScale;
        c.save();
        try {
            // fitMatrix maps page src onto dest; combinedMatrix adds canvasToViewport so images
            // can be measured in view pixels.
            fitMatrix.reset();
            elementRectTmp.set(src);
            fitMatrix.setRectToRect(elementRectTmp, dest, Matrix.ScaleToFit.CENTER);
            combinedMatrix.set(canvasToViewport);
            combinedMatrix.preConcat(fitMatrix);
            c.concat(fitMatrix);
            // Cleared each pass; drawBitmapWithEdits refills it and drawTiles reads it afterwards.
            clippedRects.clear();
            clipBounds.set(src);
            extendedClip.set(clipBounds);
            // extend clip bounds 50% to be used on more precise comparisons.
            extendedClip.left -= clipBounds.width() / 2;
            extendedClip.right += clipBounds.width() / 2;
            extendedClip.top -= clipBounds.height() / 2;
            extendedClip.bottom += clipBounds.height() / 2;
            // If the grown rectangle misses src it becomes empty, and no element passes the
            // overlap test below.
            if (!extendedClip.intersect(src)) {
                extendedClip.set(0, 0, 0, 0);
            }
            String renderInfo = "Number of elements to render: " + webPage.getElementCount() +
                    " clip bounds: " + clipBounds +
                    " mExtendedClipBounds = " + extendedClip +
                    " canvas.width = " + c.getWidth() +
                    " canvas.height = " + c.getHeight() +
                    " src = " + src +
                    " dst = " + dest;
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setTextAlign(Paint.Align.LEFT);
            strokePaint.setStyle(Paint.Style.STROKE);
            // The image element list is built once per instance and reused; a null element ends
            // the whole draw.
            if (imageElements == null) {
                imageElements = new ArrayList<>();
                for (ScreenInfoProto$WebElementProperties properties : webPage.getElementList()) {
                    if (properties == null) {
                        return;
                    }
                    if (properties.getType() == 1) {
                        elementRectTmp.set(properties.getLeft() * factorToScale, properties.getTop() * factorToScale,
                                properties.getRight() * factorToScale, properties.getBottom() * factorToScale);
                        imageElements.add(properties);
                    }
                }
            }
            imageElements.size();
            hidingCounter[0] = 0;
            // Shared by all runs in this pass so each OCR word box is added once.
            ArraySet<String> textBlocksInOcr = new ArraySet<>();

            for (int i = 0; i < webPage.getElementCount(); i++) {
                // Checked before each element so a cancelled render stops promptly.
                if (Thread.interrupted())
                    break;
                if (cancellation != null && cancellation.shouldStop())
                    break;
                ScreenInfoProto$WebElementProperties e = webPage.getElement(i);
                // Elements with a negative left or top are never drawn.
                if (e.getLeft() < 0 || e.getTop() < 0) {
                    // off screen elements.
                    continue;
                }

                // A text element is drawn only at the index that keys its group, its last member;
                // before the index exists, all text is skipped.
                if (!e.getText().isEmpty() && (elementIndexHolder[0] == null || !elementIndexHolder[0].groups.containsKey(i)))
                    continue;
                ElementIndex.ElementGroup group = null;
                if (!e.getText().isEmpty())
                    group = elementIndexHolder[0].groups.get(i);

                if (!e.getText().isEmpty()) {
                    if (group == null)
                        continue;
                    // A text group is placed by its group's combined box.
                    elementRectTmp.set(group.left * factorToScale, group.top * factorToScale,
                            group.right * factorToScale, group.bottom * factorToScale);
                } else
                    elementRectTmp.set(e.getLeft() * factorToScale, e.getTop() * factorToScale,
                            e.getRight() * factorToScale, e.getBottom() * factorToScale);

                if (!elementRectTmp.intersects(extendedClip.left, extendedClip.top, extendedClip.right, extendedClip.bottom))
                    continue;
                if (elementRectTmp.left > elementRectTmp.right || elementRectTmp.top > elementRectTmp.bottom)
                    continue;
                // Only visible text groups are drawn; invisible ones still get borders and images
                // below.
                if (!e.getText().isEmpty()) {
                    // render a text block.
                    if (e.getVisible() && group != null) {
                        drawTextBlock(target, context, cw, ch, c, factorToScale, group.indices, webPage, imageElements, hidingCounter, tbuilder, textBlocksForEdits, textBlockRange, outWebPage, textBlocksInOcr);
                    }
                } else if (outWebPage == null) {
                    // render non-text element.
                    int color = e.getBackgroundColor();
                    // Background fills are drawn only for display and are skipped when an earlier
                    // text element overlaps.
                    if (color != 0 && isUnobstructed(e, webPage)) {
                        fillPaint.setColor(color);
                        c.drawRect(elementRectTmp, fillPaint);
                        String drawInfo = "--- drawRect rect = " + elementRectTmp +
                                " color = " + Integer.toHexString(color) +
                                " c = " + e.getBackgroundColor() +
                                " nodeId = " + e.getNodeId() +
                                " e.left = " + e.getLeft() +
                                " e.top = " + e.getTop() +
                                " e.right = " + e.getRight() +
                                " e.bottom = " + e.getBottom();
                    }
                }
                int borderColor = e.getBorderColor();
                if (borderColor != 0 && outWebPage == null) {
                    // Border widths are divided by the scale and, when positive, raised to at
                    // least baseDensity; e.g. width 1 at factor 2.75 gives about 0.36, which is
                    // raised to the density.
                    float width = e.getBorderWidth() / factorToScale;
                    if (width > 0)
                        width = Math.max(baseDensity, width);
                    strokePaint.setStrokeWidth(width);
                    strokePaint.setColor(borderColor);
                    c.drawRect(elementRectTmp, strokePaint);
                }
                // An svg tag with markup is rendered as SVG; otherwise only type 1 or FIGURETOIMG
                // elements with a src go on to image drawing.
                boolean renderSvg = e.getTagName().toLowerCase().equals("svg") &&
                        !e.getSvgString().isEmpty();
                if (!((e.getType() == 1 || e.getTagName().equals("FIGURETOIMG")) && !e.getSrc().isEmpty()) && !renderSvg)
                    continue;
                imageRect.set(elementRectTmp);
                e.getSrc();
                e.getSrcPayload().size();
                if (renderSvg) {
                    try {
                        SVG svg = SVG.getFromString(e.getSvgString());
                        // SVGs with no size, or with either side of 2000 or more, are skipped;
                        // others are resized to the element box. Parse errors skip the element.
                        if (svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0 && (svg.getDocumentWidth() < 2000 && svg.getDocumentHeight() < 2000)) {
                            svg.setDocumentWidth(imageRect.width());
                            svg.setDocumentHeight(imageRect.height());
                            c.save();
                            c.translate(imageRect.left, imageRect.top);
                            svg.renderToCanvas(c);
                            c.restore();
                        }
                    } catch (Exception e1) {
                        e.getSvgString();
                    }
                    continue;
                }
                // Images with no embedded payload are not drawn.
                if (e.getSrcPayload().isEmpty())
                    continue;
                BitmapDecodeTask task = null;
                try {
                    RectF imagePlaceInView = new RectF();
                    // The decode size follows the image's on-screen size: width capped at the page
                    // width and height at twice the page width, then at the view's measured size,
                    // and at least 1.
                    combinedMatrix.mapRect(imagePlaceInView, new RectF(imageRect));
                    int editorDisplayWidth = Math.round(Math.min(getWidth(), imagePlaceInView.width()));
                    int editorDisplayHeight = Math.round(Math.min(getWidth() * 2, imagePlaceInView.height()));

                    if (target != null) {
                        editorDisplayWidth = Math.max(1, Math.min(target.getMeasuredWidth(), editorDisplayWidth));
                        editorDisplayHeight = Math.max(1, Math.min(target.getMeasuredHeight(), editorDisplayHeight));
                    }

                    // Keyed by this instance, element index and display width, so different zoom
                    // levels cache separately.
                    final String bitmapCacheKey = buildCacheKey(String.valueOf(this), i, editorDisplayWidth);

                    BitmapCacheEntry cachedBitmapEntry = bitmapCache.get(bitmapCacheKey);
                    Bitmap bitmap = cachedBitmapEntry == null ? null : cachedBitmapEntry.bitmap;

                    boolean alreadyLoaded = false;
                    if (bitmap == null) {
                        try {
                            pendingKeysLock.lock();
                            // With a view, one decode per key is started and the frame goes on
                            // without the image; without a view, decoding runs synchronously now.
                            if (target == null || !pendingKeys.contains(bitmapCacheKey)) {
                                pendingKeys.add(bitmapCacheKey);
                                task = new BitmapDecodeTask(target, e.getSrcPayload().toByteArray(), String.valueOf(this), i, editorDisplayWidth, editorDisplayHeight, bitmapCache);
                                // During export the task is only created, for bounds and overlay
                                // decoding; nothing is decoded here.
                                if (outWebPage == null) {
                                    if (target == null)
                                        bitmap = task.doInBackground();
                                    else
                                        TaskRunner.executeOnHighPriority(task);
                                }
                            }
                        } finally {
                            pendingKeysLock.unlock();
                        }
                        long before1 = SystemClock.elapsedRealtime();
                        // another size may already be cached under the -1 key.
                        cachedBitmapEntry = bitmapCache.get(buildCacheKey(String.valueOf(this), i, -1));
                        if (cachedBitmapEntry != null && cachedBitmapEntry.key != null) {
                            cachedBitmapEntry = bitmapCache.get(cachedBitmapEntry.key);
                            if (cachedBitmapEntry != null)
                                bitmap = cachedBitmapEntry.bitmap;
                        }
                        // alreadyLoaded is true whenever this block produced a bitmap, through the
                        // -1 pointer or the synchronous decode.
                        alreadyLoaded = bitmap != null;
                        long after = SystemClock.elapsedRealtime();
                    }
                    // Export needs a task even when a bitmap was cached, for its size and for
                    // overlay decoding.
                    if (task == null && outWebPage != null)
                        task = new BitmapDecodeTask(target, e.getSrcPayload().toByteArray(), String.valueOf(this), i, editorDisplayWidth, editorDisplayHeight, bitmapCache);
                    // Export uses the decoder's capped size, since no bitmap is drawn.
                    if (bitmap != null || outWebPage != null) {
                        int bitmapWidth, bitmapHeight;
                        if (outWebPage == null) {
                            bitmapWidth = bitmap.getWidth();
                            bitmapHeight = bitmap.getHeight();
                        } else if (task != null) {
                            Point targetSize = task.getBounds();
                            bitmapWidth = targetSize.x;
                            bitmapHeight = targetSize.y;
                        } else {
                            bitmapHeight = bitmapWidth = 1;
                        }
                        bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

                        // FIGURETOIMG boxes take the bitmap's aspect ratio around their center.
                        if (e.getTagName().equals("FIGURETOIMG"))
                            fitRectAspect(bitmapRect, imageRect);
                        if (outWebPage == null) {
                            drawBitmapWithEdits(c, bitmap, bitmapRect, imageRect, null);
                        }
                        RectF bitmapDst = imageRect;
                        // Paints marked and hidden OCR blocks over the image; during export it
                        // re-encodes the payload if any overlap.
                        renderWithOverlays(i, bitmapDst, c, task, textBlocksForEdits, outWebPage);
                        if (outWebPage == null)
                            drawDebugText(c, bitmapRect, src, imageRect, textBlockRange, textBlocksForEdits);
                        // With OCR requested, the drawn bitmap is recognized within its placed
                        // box.
                        if (ocrHelper != null && tbuilder != null) {
                            // render to OCR.
                            imageRectInt.set(Math.round(imageRect.left), Math.round(imageRect.top), Math.round(imageRect.right), Math.round(imageRect.bottom));
                            OcrHelper.recognizeText(this.context, bitmap, tbuilder, bitmapRect, imageRectInt, 1080, 1920);
                        }
                        if (!alreadyLoaded && bitmapCache.get(bitmapCacheKey) == null && bitmap != null) {
                            cacheBitmap(String.valueOf(this), bitmap, i, editorDisplayWidth, bitmapCache);
                        }
                    }
                } catch (Exception e1) {
                }
            }

            long after = SystemClock.elapsedRealtime();
        } finally {
            c.restore();
        }
    }

    /**
     * Adds a crop rectangle for each image element with a src that overlaps the page, scaled to
     * pixels by the list's density and clipped to the page.
     */
    public void collectImageCrops(Vector<ThumbnailRequest.CropRect> crops) {
        Rect rect = new Rect();
        float density = propertiesHolder[0].getDensity();
        for (int i = 0; i < propertiesHolder[0].getElementCount(); i++) {
            ScreenInfoProto$WebElementProperties element = propertiesHolder[0].getElement(i);
            rect.set(Math.round(element.getLeft() * density), Math.round(element.getTop() * density),
                    Math.round(element.getRight() * density), Math.round(element.getBottom() * density));
            if ((element.getType() == 1 || element.getTagName().equals("FIGURETOIMG")) && !element.getSrc().isEmpty()) {
                if (rect.intersect(0, 0, width, height)) {
                    crops.add(new ThumbnailRequest.CropRect(rect));
                } else {
                    Math.round(element.getLeft() * density);
                    Math.round(element.getTop() * density);
                    Math.round(element.getRight() * density);
                    Math.round(element.getBottom() * density);
                }
            }
        }
    }

    /**
     * Edited means the page has an id and either text filter ranges or a crop that isn't the full
     * page. Example: a 1080x5000 page with crop (0,0,1080,4000) counts as edited.
     */
    public boolean isEdited(Rect cropRect) {
        if (pageId == null)
            return false;
        if (textFilter != null && textFilter.ranges.size() != 0)
            return true;
        if (cropRect == null)
            return false;
        return cropRect.left != 0 || cropRect.top != 0 || cropRect.right != width || cropRect.bottom != height;
    }

    /**
     * Produces a self-contained element list for saving: thumbnail crop, a small preview for tall
     * pages, hidden text and overlays applied through drawElements, and finally the elements
     * gzip-compressed into the compressed field and cleared from the list.
     */
    public ScreenInfoProto$WebElementPropertiesList exportProperties(List<ScreenInfoProto$TextBlock> blocks) {
        ScreenInfoProto$WebElementPropertiesList exported;
        if (propertiesHolder[0] == null) {
            exported = ScreenInfoProto$WebElementPropertiesList.newBuilder().build();
        } else {
            ScreenInfoProto$WebElementPropertiesList current = getProperties();
            ScreenInfoProto$WebElementPropertiesList.Builder result = current == null
                    ? ScreenInfoProto$WebElementPropertiesList.newBuilder()
                    : ScreenInfoProto$WebElementPropertiesList.newBuilder(current);
            // Version 1 tells getThumbnailCrop to use the stored crop instead of searching for an
            // ARTICLE element.
            result.setVersion(1);
            Rect crop = getThumbnailCrop();
            result.setThumbnailCropLeft(crop.left);
            result.setThumbnailCropTop(crop.top);
            result.setThumbnailCropRight(crop.right);
            result.setThumbnailCropBottom(crop.bottom);
            // Pages taller than 1920 px get a preview 640 px high; e.g. 1080x4000 gives width
            // round(640 / 4000 x 1080) = 173.
            if (height > 1920) {
                ScreenInfoProto$PagePreview.Builder preview = ScreenInfoProto$PagePreview.newBuilder();
                preview.setHeight(640);
                int previewWidth = Math.max(1, Math.round((float) preview.getHeight() / height * width));
                preview.setWidth(previewWidth);
                Bitmap bitmap = Bitmap.createBitmap(previewWidth, preview.getHeight(), Bitmap.Config.ARGB_8888);
                // Drawn synchronously with no text blocks, so no highlight or hiding bars are
                // applied to the preview.
                drawFull(null, new Canvas(bitmap), Color.WHITE, new Rect(0, 0, width, height),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null, null, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                AppUtils.compressBitmap(bitmap, Preferences.getJpgQuality(context), bos);
                preview.setCompressed(ByteString.copyFrom(bos.toByteArray()));
                preview.getWidth();
                preview.getHeight();
                result.setPreview(preview.build());
            }
            // reports the full page as clip bounds so every element gets visited.
            Canvas boundsCanvas = new Canvas() {
                @Override
                public boolean getClipBounds(Rect bounds) {
                    if (bounds != null) {
                        bounds.set(0, 0, RecentItem.this.width, RecentItem.this.height);
                        return true;
                    }
                    return true;
                }

                @Override
                public int getHeight() {
                    return RecentItem.this.height;
                }

                @Override
                public int getWidth() {
                    return RecentItem.this.width;
                }
            };
            Rect fullRect = new Rect(0, 0, width, height);
            RectF fullRectF = new RectF(fullRect);
            try {
                // renderLock keeps display drawing out while the export pass uses the shared
                // render state.
                renderLock.lock();
                // A null view forces the properties and index to load synchronously so every
                // element is visited.
                ensureLoaded(null);
                // The identity matrix and the full page as both source and destination, with
                // result as the output builder.
                drawElements(null, context, boundsCanvas, IDENTITY_MATRIX, fullRect, fullRectF, density, getProperties(), null, null, blocks, null, result, null);
            } finally {
                renderLock.unlock();
            }
            try {
                SystemClock.elapsedRealtime();
                // The finished list is gzipped into compressed and its elements cleared; a
                // compression failure leaves the elements in place, uncompressed.
                byte[] serialized = result.build().toByteArray();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(serialized.length);
                try (GZIPOutputStream zos = new GZIPOutputStream(bos)) {
                    zos.write(serialized);
                }
                result.setCompressed(ByteString.copyFrom(bos.toByteArray()));
                result.clearElement();
                SystemClock.elapsedRealtime();
            } catch (Exception e) {
            }
            exported = result.build();
        }
        return exported;
    }

    /**
     * JPEG bytes of the thumbnail, or an empty array when there is no element list.
     */
    public byte[] renderToBytes(List<ScreenInfoProto$TextBlock> blocks) {
        Bitmap bitmap = this.renderThumbnail(blocks);
        if (bitmap == null) {
            byte[] emptyBytes = new byte[0];
            return emptyBytes;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AppUtils.compressBitmap(bitmap, Preferences.getJpgQuality(context), bos);
        byte[] address = bos.toByteArray();
        return address;
    }

    /**
     * Draws a thumbnail at one third scale of a region up to 1.77 times the width tall. Example:
     * 1080x5000 gives newHeight 1912 and a 360x637 bitmap. Returns null when there is no element
     * list.
     */
    public final Bitmap renderThumbnail(List<ScreenInfoProto$TextBlock> hiddenTextBlocks) {
        int w = width;
        int h = height;
        int newHeight = Math.min(Math.round(w * 1.77f), h);
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(w / 3, newHeight / 3, config);
        Canvas canvas = new Canvas(bitmap);
        Rect libGdxThumbnailSize = getThumbnailCrop();
        Rect destination = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        ScreenInfoProto$WebElementPropertiesList props;
        // Clears this page's text blocks and their cached ranges before drawing.
        setTextBlocks(null);
        if ((props = getProperties()) == null)
            return null;

        // For pages whose URL equals the marker compared here, the top region is drawn faded, the
        // crop is drawn at 90% over it, and crop marks are added when the crop is taller than the
        // thumbnail's shape.
        if (props.getUrl().equals("http://stitcher")) {
            drawFull(null, canvas, Color.WHITE, new Rect(0, 0, w, newHeight), destination, null, hiddenTextBlocks, null);
            // A white layer at alpha 0xAF fades the background copy.
            canvas.drawColor(0xAFFFFFFF);
            canvas.save();
            canvas.scale(0.9f, 0.9f, destination.width() / 2.0f, destination.height() / 2.0f);
            drawFull(null, canvas, Color.TRANSPARENT, libGdxThumbnailSize, destination, null, hiddenTextBlocks, null);
            if (libGdxThumbnailSize.height() > libGdxThumbnailSize.width()
                    && (float) libGdxThumbnailSize.height() /
                    (float) libGdxThumbnailSize.width()
                    > (float) bitmap.getHeight() / (float) bitmap.getWidth()) {
                Paint cropMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                cropMarkPaint.setColor(Color.BLACK);
                cropMarkPaint.setStyle(Paint.Style.STROKE);
                // Width of the crop when scaled to the thumbnail's full height, centered
                // horizontally.
                float showWidth = (float) libGdxThumbnailSize.width() * destination.height() / libGdxThumbnailSize.height();
                RectF boundingRect = new RectF(destination.centerX() - showWidth / 2, destination.top, destination.centerX() + showWidth / 2, destination.bottom);// scale to destination.
                cropMarkPaint.setStrokeWidth(Math.max(1, boundingRect.width() / 200));
                float hPadding = boundingRect.width() / 20f;
                float vPadding = boundingRect.width() / 20f;
                canvas.drawRect(boundingRect, cropMarkPaint);
                cropMarkPaint.setColor(0xAF505050);
                cropMarkPaint.setStyle(Paint.Style.FILL);
                // Two gray bars, offset by a twentieth of the width, form a shadow along the left
                // and bottom edges.
                canvas.drawRect(boundingRect.left - hPadding, boundingRect.top + vPadding, boundingRect.left, boundingRect.bottom, cropMarkPaint);
                canvas.drawRect(boundingRect.left - hPadding, boundingRect.bottom, boundingRect.right - hPadding, boundingRect.bottom + vPadding, cropMarkPaint);
            }
            canvas.restore();
        } else
            drawFull(null, canvas, Color.WHITE, libGdxThumbnailSize, destination, null, hiddenTextBlocks, null);
        if (!props.getUrl().equals("http://stitcher")) {
            // Other pages cut off by the 1.77 ratio get a zigzag edge.
            if (h > w * 1.77f) {
                // not stitcher - draw pinking shears border.
                AppUtils.drawZigzagEdge(canvas, 20, 2);
            }
        }

        return bitmap;
    }

    /**
     * Returns the stored crop for versioned lists; otherwise a full-width window 1.77 times the
     * width tall, starting at the first ARTICLE element's top in pixels or at 0. Example: width
     * 1080, height 5000, ARTICLE top 120 at density 2.75 give (0, 330, 1080, 2242). Without a list
     * the whole page is returned.
     */
    public Rect getThumbnailCrop() {
        int width = this.width;
        int height = this.height;
        int newHeight = Math.min(Math.round(width * 1.77f), height);
        Rect libGdxThumbnailSize;
        ScreenInfoProto$WebElementPropertiesList props = getProperties();
        if (props == null)
            return new Rect(0, 0, this.width, this.height);
        if (props.getVersion() > 0)
            return new Rect(props.getThumbnailCropLeft(), props.getThumbnailCropTop(), props.getThumbnailCropRight(), props.getThumbnailCropBottom());
        int startc = 0;
        for (ScreenInfoProto$WebElementProperties e : props.getElementList()) {
            if (e.getTagName().toUpperCase().equals("ARTICLE")) {
                startc = Math.round(e.getTop() * props.getDensity());
                break;
            }
        }
        libGdxThumbnailSize = new Rect(0, startc, width, startc + newHeight);
        return libGdxThumbnailSize;
    }

    /**
     * Returns this when the size already matches, and null for an empty clip or a missing list.
     * Otherwise it returns a new page holding only the elements that overlap clipRect, moved so
     * the clip's corner is the origin.
     */
    public RecentItem cropTo(Rect clipRect) {
        if (width != clipRect.width() || height != clipRect.height()) {
            if (clipRect.width() == 0 || clipRect.height() == 0)
                return null;
            // create new proto by filtering the bounds.
            ScreenInfoProto$WebElementPropertiesList properties = this.getProperties();
            if (properties == null) {
                return null;
            }
            ScreenInfoProto$WebElementPropertiesList.Builder result = ScreenInfoProto$WebElementPropertiesList.newBuilder(properties);
            // Compressed data is cleared so the new page uses this element list directly.
            result.clearCompressed();
            result.clearElement();
            float density = properties.getDensity();

            RectF src = new RectF();
            RectF dst = new RectF();
            for (ScreenInfoProto$WebElementProperties e : properties.getElementList()) {
                // Boxes are compared in pixels (times density) and written back in element units
                // (divided by density).
                src.set(e.getLeft() * density, e.getTop() * density, e.getRight() * density, e.getBottom() * density);
                if (!src.intersects(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom))
                    continue;
                dst.set(src);
                ScreenInfoProto$WebElementProperties.Builder builder = ScreenInfoProto$WebElementProperties.newBuilder(e);
                boolean hasImage = (e.getType() == 1 || e.getTagName().equals("FIGURETOIMG")) && !e.getSrc().isEmpty();
                dst.intersect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                // Images cut by the clip are re-rendered from this page into a new payload of just
                // the visible part.
                if (!dst.equals(src) && hasImage) {
                    // crop the inner image.
                    Bitmap cropped = Bitmap.createBitmap(Math.max(1, Math.round(dst.width())), Math.max(1, Math.round(dst.height())), Bitmap.Config.ARGB_8888);
                    if (cropped != null) {
                        Canvas canvas = new Canvas(cropped);
                        drawFull(null, canvas, Color.WHITE,
                                new Rect(Math.round(dst.left), Math.round(dst.top), Math.round(dst.right), Math.round(dst.bottom)),
                                new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), null, null, null);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        AppUtils.compressBitmap(cropped, Preferences.getJpgQuality(context), bos);
                        ByteString payload = ByteString.copyFrom(bos.toByteArray());
                        builder.setSrcPayload(payload);
                    }
                }
                // Example: density 2, clip top 1000, element top 600 units (1200 px) becomes (1200
                // - 1000) / 2 = 100.
                dst.offset(-clipRect.left, -clipRect.top);
                builder.setLeft(dst.left / density);
                builder.setTop(dst.top / density);
                builder.setRight(dst.right / density);
                builder.setBottom(dst.bottom / density);

                result.addElement(builder);
            }
            result.setContentWidth(Math.round(clipRect.width()));
            result.setContentHeight(Math.round(clipRect.height()));
            // create new RecentItem.
            RecentItem toReturn = new RecentItem(context, result.build());
            toReturn.pageId = pageId;
            toReturn.textFilter = textFilter;
            // The thumbnail becomes the new page's fallback bitmap.
            toReturn.fallbackBitmap = toReturn.renderThumbnail(null);
            return toReturn;
        } else
            return this;
    }

    /**
     * Invalidates spanCache so the new blocks' ranges are recomputed right away.
     */
    public void setTextBlocks(List<ScreenInfoProto$TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
        spanCache.valid = false;
        updateHiddenRanges(textBlocks);
    }

    /**
     * Paints OCR blocks directly: first marked, non-hidden blocks as translucent yellow (alpha
     * 130), then hidden blocks as opaque black. Neighboring blocks on a similar line are merged
     * into one rectangle.
     */
    public final void drawHighlights(Canvas c, List<ScreenInfoProto$TextBlock> textBlocks) {
        if (textBlocks == null)
            return;
        RectF unionRect = new RectF();
        RectF rect = new RectF();
        RectF tmpRect = new RectF();
        Paint paint = new Paint();
        // A fresh matrix is identity, so rectangles are drawn in the canvas's current coordinates.
        Matrix targetDst = new Matrix();
        for (int round = 0; round < 2; round++) {
            unionRect.setEmpty();
            boolean hidingRun = round == 1;
            for (int i = 0; i < textBlocks.size(); i++) {
                ScreenInfoProto$TextBlock textBlock = textBlocks.get(i);
                if (!hidingRun && textBlock.getHidden())
                    continue;
                ScreenInfoProto$Rect blockRect = textBlock.getRect();

                boolean selected = textBlock.getHidden();
                if (!hidingRun)
                    selected = textBlock.getMarked();
                // A block joins the current union when it is selected and either the union is
                // empty, or it has a similar height and a horizontal gap smaller than their
                // combined widths.
                if (selected && (unionRect.isEmpty() || (AppUtils.isRectFHeightSimilar(unionRect, blockRect) && Math.max(blockRect.getLeft() - unionRect.right, unionRect.left - blockRect.getRight()) < unionRect.width() + blockRect.getRight() - blockRect.getLeft())))
                    unionRect.union(blockRect.getLeft(), blockRect.getTop(), blockRect.getRight(), blockRect.getBottom());
                else {
                    if (!unionRect.isEmpty()) {
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setColor(hidingRun ? Color.BLACK : Color.YELLOW);
                        paint.setAlpha(hidingRun ? 0xFF : 130);
                        tmpRect.set(unionRect);
                        targetDst.mapRect(rect, tmpRect);
                        c.save();
                        c.clipRect(rect);
                        c.drawRect(rect, paint);
                        c.restore();
                        unionRect.setEmpty();
                        // After flushing, the same block is looked at again so it can start a new
                        // union; an unselected block finds the union empty the second time and the
                        // loop moves on.
                        i--;
                    }
                }
            }
            // Flushes the union left open at the end.
            if (!unionRect.isEmpty()) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(hidingRun ? Color.BLACK : Color.YELLOW);
                paint.setAlpha(hidingRun ? 0xFF : 130);
                tmpRect.set(unionRect);
                targetDst.mapRect(rect, tmpRect);
                c.save();
                c.clipRect(rect);
                c.drawRect(rect, paint);
                c.restore();
            }
        }
    }

    /**
     * Main draw entry. Element pages take renderLock, draw the stored preview when no text blocks
     * are given and it is large enough, otherwise draw elements, and finally paint edits.
     * Screenshot pages take DECODE_LOCK and draw the single bitmap or each overlapping piece, plus
     * highlights and edits.
     */
    public final void drawTiles(View view, Canvas canvas, int fillColor, Matrix matrix, Rect src, RectF dst, Paint filterPaint, boolean matrixColorLevel, List<ScreenInfoProto$TextBlock> textBlocks, Point blockRenge, Cancellation cancellation) {
        if (propertiesHolder[0] != null) {
            Lock lock4 = renderLock;
            if (view != null) {
                // With a view the frame never blocks; a busy lock schedules a redraw in 100 ms.
                if (!lock4.tryLock()) {
                    view.postInvalidateDelayed(100);
                    return;
                }
            } else
                lock4.lock();
            try {
                // Preview size is compared with dst in canvas units.
                if (textBlocks == null && propertiesHolder[0].getPreview().getWidth() >= dst.width() && propertiesHolder[0].getPreview().getHeight() >= dst.height()) {
                    // downscaled version renders faster.
                    drawPreview(propertiesHolder[0].getPreview(), canvas, src, dst, null, blockRenge);
                } else {
                    canvas.drawColor(fillColor);
                    // With a view, ensureLoaded returns false until parsing and indexing finish,
                    // leaving just the fill color for this frame.
                    if (context != null && ensureLoaded(view))
                        drawElements(view, context, canvas, matrix, src, dst, density, propertiesHolder[0], null, null, textBlocks, blockRenge, null, cancellation);
                }
            } finally {
                // Edits are painted in finally so they appear even if element drawing throws,
                // except over rectangles where images already carry them.
                if (editTracker != null) {
                    canvas.save();
                    for (RectF rect : clippedRects) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            canvas.clipOutRect(rect);
                        else
                            canvas.clipRect(rect, Region.Op.DIFFERENCE);
                    }
                    editTracker.draw(canvas);
                    canvas.restore();
                }
                renderLock.unlock();
            }
        } else {
            Lock lock = DECODE_LOCK;

            long decodeLockAcquireDuration;
            try {
                // Main-thread draws with a view wait at most 16 ms, about one frame, then retry;
                // other callers wait up to 10 minutes.
                if (AppUtils.isOnMainThread() && view != null) {
                    decodeLockAcquireDuration = 16;
                } else
                    decodeLockAcquireDuration = 600000;
                if (!lock.tryLock(decodeLockAcquireDuration, TimeUnit.MILLISECONDS)) {
                    if (view != null)
                        view.postInvalidateDelayed(16);
                    return;
                }
                try {
                    Paint paint = null;

                    if (matrixColorLevel)
                        paint = invertPaint;
                    else
                        paint = filterPaint;
                    // Without pieces or properties, only a single bitmap at index 0 is drawn.
                    if (!hasContent()) {
                        // a single decoded bitmap without pieces.
                        if (decodedBitmaps.size() == 1 && decodedBitmaps.containsKey(0)) {
                            Bitmap bitmap = decodedBitmaps.get(0);
                            if (bitmap == null) {
                                return;
                            }
                            canvas.drawBitmap(bitmap, src, dst, paint);
                            drawHighlights(canvas, textBlocks);
                        }
                        return;
                    }
                    // Only pieces inside the canvas clip are drawn: the clip is mapped back to
                    // source coordinates and tested against each piece.
                    Rect target = canvas.getClipBounds();
                    sourceRect.set(src);
                    // Both directions of the fit are built; CENTER keeps the aspect ratio.
                    srcToDstMatrix.setRectToRect(sourceRect, dst, Matrix.ScaleToFit.CENTER);
                    dstToSrcMatrix.setRectToRect(dst, sourceRect, Matrix.ScaleToFit.CENTER);
                    mappedClip.set(target);
                    dstToSrcMatrix.mapRect(mappedClip);
                    dst.set(target);
                    for (int i = 0; i < pieceRects.size(); i++) {
                        Rect pieceRect = pieceRects.get(i);
                        elementRect.set(pieceRect);
                        // Example: stacked 1080x1920 pieces and src (0,1000,1080,3000): piece 1 at
                        // (0,1920,1080,3840) is cut to (0,1920,1080,3000) and drawn from its own
                        // rows 0 to 1080.
                        if (elementRect.intersect(sourceRect.left, sourceRect.top, sourceRect.right, sourceRect.bottom) && elementRect.intersects(mappedClip.left, mappedClip.top, mappedClip.right, mappedClip.bottom)) {
                            tileSrcRect.set(elementRect);
                            srcToDstMatrix.mapRect(tileDstRect, tileSrcRect);
                            elementRect.offset(-pieceRect.left, -pieceRect.top);
                            tileRect.set(Math.round(elementRect.left), Math.round(elementRect.top), Math.round(elementRect.right), Math.round(elementRect.bottom));
                            boolean loaded = decodedBitmaps.containsKey(i);

                            // May read and decode the piece now; loadBitmap re-enters the lock
                            // this thread already holds. A piece that can't be loaded ends the
                            // whole draw.
                            Bitmap bitmap = loadBitmap(i);
                            if (bitmap == null)
                                return;
                            canvas.drawBitmap(bitmap, tileRect, tileDstRect, paint);
                            drawHighlights(canvas, textBlocks);
                        }
                    }
                    return;
                } finally {
                    // Edits are drawn over the pieces except in inverted mode.
                    PageSettings editorController = editTracker;
                    if (editorController != null && !matrixColorLevel)
                        editorController.draw(canvas);
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                if (view != null)
                    view.postInvalidateDelayed(16);
                return;
            }
        }
    }

    /**
     * If edits overlap dst, draws a copy of the image with the edits mapped onto it and records
     * dst so drawTiles doesn't paint the edits there again.
     */
    public final void drawBitmapWithEdits(Canvas canvas, Bitmap image, Rect src, RectF dst, Paint filterPaint) {
        if (editTracker != null && editTracker.hitTest(dst.left, dst.top, dst.right, dst.bottom)) {
            // render a substitute bitmap with edits applied.
            Bitmap targetBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888);
            Canvas tmpCanvas2 = new Canvas(targetBitmap);
            tmpCanvas2.drawBitmap(image, 0, 0, null);
            Matrix targetDst = new Matrix();
            // Maps page coordinates in dst onto the copy's pixels, so edits land where they cover
            // the image.
            targetDst.setRectToRect(new RectF(dst.left, dst.top, dst.right, dst.bottom), new RectF(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight()), Matrix.ScaleToFit.CENTER);
            tmpCanvas2.concat(targetDst);
            editTracker.draw(tmpCanvas2);
            clippedRects.add(new RectF(dst));
            image = targetBitmap;
        }
        canvas.drawBitmap(image, src, dst, null);
    }

    /**
     * Draws the stored downscaled preview, decoding it once into the bitmap cache under index -1.
     */
    public final void drawPreview(ScreenInfoProto$PagePreview preview, Canvas canvas, Rect src, RectF dst, List<ScreenInfoProto$TextBlock> textBlocks, Point blockRange) {
        Bitmap previewBitmap;
        BitmapCacheEntry previewBitmapEntry;
        final String bitmapCacheKey = buildCacheKey(String.valueOf(this), -1, 1);
        previewBitmapEntry = bitmapCache.get(bitmapCacheKey);
        if (previewBitmapEntry == null) {
            // construct it.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            previewBitmap = BitmapFactory.decodeByteArray(
                    preview.getCompressed().toByteArray(), 0,
                    preview.getCompressed().size(), options);
            if (previewBitmap != null) {
                previewBitmapEntry = new BitmapCacheEntry();
                previewBitmapEntry.bitmap = previewBitmap;
                bitmapCache.put(bitmapCacheKey, previewBitmapEntry);
            }
        }
        if (previewBitmapEntry != null && previewBitmapEntry.bitmap != null) {
            previewBitmap = previewBitmapEntry.bitmap;
            // Scales the page source rectangle into preview pixels; e.g. page 1080x4000 and
            // preview 173x640 scale by about 0.16 on each axis, so src top 2000 becomes 320.
            float scaleX = (float) previewBitmap.getWidth() / width;
            float scaleY = (float) previewBitmap.getHeight() / height;
            Rect previewSrc = new Rect(Math.round(src.left * scaleX), Math.round(src.top * scaleY), Math.round(src.right * scaleX), Math.round(src.bottom * scaleY));
            // Nothing is drawn if the scaled source lies outside the preview.
            if (previewSrc.intersect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight())) {
                canvas.drawBitmap(previewBitmap, previewSrc, dst, null);
                clipDst.set(dst);
                drawDebugText(canvas, bitmapRect, src, clipDst, blockRange, null);
            }
        }

    }

    /**
     * Draws region dst into libGdxThumbnailSize through drawScaled; filterPaint is not passed on.
     */
    public void drawSimple(View view, Canvas canvas, int i, Rect dst, Rect libGdxThumbnailSize, Paint filterPaint) {
        dstRect.set(libGdxThumbnailSize);
        drawScaled(view, canvas, i, dst, dstRect, null);
    }

    /**
     * view may be null - it means drawing is required immediately.
     */
    public void drawScaled(View view, Canvas canvas, int fillColor, Rect src, RectF dst, Paint filterPaint) {
        // Uses the identity matrix, no inversion and no text blocks.
        drawWithMatrix(view, canvas, fillColor, src, dst, filterPaint, false, null, null, null);
    }

    /**
     * Draws region dst into libGdxThumbnailSize with the given matrix and text blocks; the shared
     * dstRect field holds the destination.
     */
    public void drawInto(View view, Canvas canvas, int i, Matrix matrix, Rect dst, Rect libGdxThumbnailSize, Paint filterPaint, List<ScreenInfoProto$TextBlock> textBlocks, Point blockRenge) {
        dstRect.set(libGdxThumbnailSize);
        drawTiles(view, canvas, i, matrix, dst, dstRect, filterPaint, false, textBlocks, blockRenge, null);
    }

    /**
     * Always synchronous; the view, filter paint and block range are ignored.
     */
    public final void drawFull(View view, Canvas canvas, int i, Rect dst, Rect libGdxThumbnailSize, Paint filterPaint, List<ScreenInfoProto$TextBlock> textBlocks, Point blockRange) {
        drawInto(null, canvas, i, IDENTITY_MATRIX,
                dst, libGdxThumbnailSize, null, textBlocks, null);
    }

    /**
     * blockRange is not forwarded; drawTiles gets null.
     */
    public void drawWithMatrix(View view, Canvas canvas, int fillColor, Rect src, RectF dst, Paint filterPaint, boolean matrixColorLevel, List<ScreenInfoProto$TextBlock> textBlocks, Point blockRange, Cancellation cancellation) {
        drawTiles(view, canvas, fillColor, IDENTITY_MATRIX, src, dst, filterPaint, matrixColorLevel, textBlocks, null, cancellation);
    }

    /**
     * Piece 0, or the fallback when the page has content; for a single-bitmap page, that bitmap
     * itself.
     */
    public Bitmap getBitmap() {
        if (hasContent()) {
            Bitmap bitmap = loadBitmap(0);
            return bitmap == null ? fallbackBitmap : bitmap;
        }
        return loadBitmap(0);
    }

    /**
     * Returns the bitmap for a piece index, reading its bytes from the payload file if needed and
     * decoding them. Once two or more pieces are held, the one farthest from index is evicted
     * first. Example: with pieces 0 and 1 held, asking for 5 drops 0 and keeps 1 and 5.
     */
    public final Bitmap loadBitmap(int index) {
        Pair<Integer, Integer> pair;
        try {
            // Only the map lookup and offset read are locked; reading and decoding run outside the
            // lock.
            DECODE_LOCK.lock();
            if (decodedBitmaps.containsKey(index))
                return decodedBitmaps.get(index);
            if (pieceOffsets.size() == 0)
                return null;
            pair = pieceOffsets.get(index);
        } finally {
            DECODE_LOCK.unlock();
        }
        byte[][] payloads = this.screenshotPayloads;
        if (payloads == null)
            return null;
        // Missing bytes are read from the payload file at the piece's (offset, length).
        if (payloads[index] == null) {
            Context ctx = contextRef.get();
            if (ctx == null)
                return null;
            String name = fileName;
            if (name == null)
                return null;
            File file = FileHelper.findPayloadFile(ctx, name, useExternal);
            if (file == null)
                return null;
            this.screenshotPayloads[index] = AppUtils.readUriBytes(ctx, Uri.fromFile(file), pair.first, pair.second);
        }
        // Only the first length bytes are decoded; a short read returns null.
        if (screenshotPayloads[index] != null && screenshotPayloads[index].length >= pair.second) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(screenshotPayloads[index], 0, pair.second);
            try {
                DECODE_LOCK.lock();
                if (decodedBitmaps.size() >= 2) {
                    // evict the decoded piece farthest from the requested one.
                    int farthest = index;
                    for (int key : decodedBitmaps.keySet()) {
                        if (Math.abs(key - index) > Math.abs(farthest - index))
                            farthest = key;
                    }
                    if (farthest != index)
                        decodedBitmaps.remove(farthest);
                }
                decodedBitmaps.put(index, bitmap);
            } finally {
                DECODE_LOCK.unlock();
            }
            return bitmap;
        }
        String readError = "Could not read image for index " + index + " length = "
                + (screenshotPayloads[index] == null ? "null" : (Object) screenshotPayloads[index].length);
        return null;
    }

    /**
     * Loads what drawing needs in two stages: the compressed element list, then the element index.
     * Without a view each stage runs synchronously and true is returned. With a view each stage
     * runs as a task that invalidates the view when done, and false is returned until both results
     * are present.
     */
    public final boolean ensureLoaded(View view) {
        if (compressedPayloads != null && compressedPayloads.length > 0 && compressedPayloads[0] != null && compressedPayloads[0].length > 0) {
            if (!propertiesLoading) {
                BackgroundTask<Void, Void, ScreenInfoProto$WebElementPropertiesList> task = new WebPropertiesParseTask(view, compressedPayloads, propertiesHolder);
                if (view == null) {
                    try {
                        propertiesHolder[0] = task.doInBackground();
                        compressedPayloads[0] = null;
                    } catch (Exception e) {
                        // ignore failures.
                    }
                } else {
                    TaskRunner.executeOnHighPriority(task);
                    propertiesLoading = true;
                }
            }
            if (view != null)
                return false;
        }
        // The index is built from the current holder, so it must follow the parse.
        if (elementIndexHolder[0] == null) {
            if (!indexLoading) {
                BackgroundTask<Void, Void, ElementIndex> task = new ElementIndexTask(view, propertiesHolder[0], elementIndexHolder);
                if (view == null)
                    elementIndexHolder[0] = task.doInBackground();
                else {
                    TaskRunner.executeOnHighPriority(task);
                    indexLoading = true;
                }
            }
            if (view != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Paints marked (yellow, alpha 130) and hidden (black) OCR blocks that overlap dstRect. For
     * display it paints on canvas. For export it first checks for any overlap, decodes the image,
     * paints onto a copy scaled from dstRect to the bitmap, and stores the JPEG as the element's
     * new payload.
     */
    public final void renderWithOverlays(int webElementIndex, RectF dstRect, Canvas canvas, BitmapDecodeTask bitmapDecodeTask, List<ScreenInfoProto$TextBlock> obstaclesR2, ScreenInfoProto$WebElementPropertiesList.Builder outWebPage) {
        updateHiddenRanges(obstaclesR2);
        Canvas scaledCanvas = canvas;
        Bitmap scaledBitmap = null;
        Matrix scaledMatrix = null;
        if (outWebPage != null) {
            // Detect if anything is overlaid.
            boolean[] overlayDetected = new boolean[1];
            paintRects(dstRect, canvas, spanCache.markedIndices, obstaclesR2, new RectPainter() {
                @Override
                public void paint(Canvas c, List<Rect> rects) {
                    overlayDetected[0] = true;
                }
            });
            paintRects(dstRect, canvas, spanCache.hiddenIndices, obstaclesR2, new RectPainter() {
                @Override
                public void paint(Canvas c, List<Rect> rects) {
                    overlayDetected[0] = true;
                }
            });
            // With no overlaps, the element's payload stays as it is.
            if (!overlayDetected[0])
                return;

            // decode the bitmap synchronously.
            Bitmap mDecodeBitmap = bitmapDecodeTask.doInBackground();
            if (mDecodeBitmap != null) {
                scaledBitmap = Bitmap.createBitmap(mDecodeBitmap.getWidth(), mDecodeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                scaledCanvas = new Canvas(scaledBitmap);
                scaledCanvas.drawBitmap(mDecodeBitmap, 0, 0, null);
                // scale up it to match destination.
                scaledMatrix = new Matrix();
                Matrix codeMatrix = scaledMatrix;
                // Maps dstRect coordinates onto the decoded bitmap so block rectangles given in
                // those coordinates land on the right pixels.
                codeMatrix.setRectToRect(new RectF(dstRect), new RectF(0, 0, mDecodeBitmap.getWidth(), mDecodeBitmap.getHeight()), Matrix.ScaleToFit.CENTER);
                scaledCanvas.concat(scaledMatrix);
            }
        }
        paintRects(dstRect, scaledCanvas, spanCache.markedIndices, obstaclesR2, new RectPainter() {
            @Override
            public void paint(Canvas c, List<Rect> rects) {
                highlightPaint.setColor(Color.YELLOW);
                highlightPaint.setAlpha(130);
                highlightPaint.setStyle(Paint.Style.FILL);
                for (Rect r : rects) {
                    c.drawRect(r, highlightPaint);
                }
            }
        });
        paintRects(dstRect, scaledCanvas, spanCache.hiddenIndices, obstaclesR2, new RectPainter() {
            @Override
            public void paint(Canvas c, List<Rect> rects) {
                // setColor also resets alpha to opaque, so hidden blocks are fully covered even
                // after the yellow pass set alpha 130.
                highlightPaint.setColor(Color.BLACK);
                highlightPaint.setStyle(Paint.Style.FILL);
                for (Rect r : rects)
                    c.drawRect(r, highlightPaint);
            }
        });

        // Only when a bitmap was decoded for export is the element replaced in the builder.
        if (scaledBitmap != null && webElementIndex >= 0) {
            // store the scaled bitmap as the element's payload.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            AppUtils.compressBitmap(scaledBitmap, Preferences.getJpgQuality(context), bos);
            ScreenInfoProto$WebElementProperties.Builder builder = ScreenInfoProto$WebElementProperties.newBuilder(outWebPage.getElement(webElementIndex));
            ByteString payload = ByteString.copyFrom(bos.toByteArray());
            builder.setSrcPayload(payload);
            outWebPage.setElement(webElementIndex, builder.build());
        }
    }
}
