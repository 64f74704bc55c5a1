/*
 * Stitches a series of screen captures of a scrolling view into one tall image, and gathers the
 * text recognized in each part. The first capture becomes the current segment, and it is
 * downscaled and filtered into seamState. findStitchPoint matches a later capture against that
 * state, using RenderScript or CPU worker tasks, and returns a cut row and a top offset.
 * stitchBitmap takes that pair, cuts the finished rows into a page that is saved to disk, and
 * makes the new capture current. Recognition tiles run one at a time under tileLock and are
 * counted in tileCounter, and startSave waits for them and for page writes before packing all
 * pages into a proto; tasks passed to enqueueTask are listed in taskQueue, and each task class
 * removes itself from that list when it ends or is cancelled.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.renderscript.RenderScript;
import android.util.LruCache;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.google.protobuf.ByteString;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementProperties;
import com.dalnonia.dalnonia.ScreenInfoProto$WebElementPropertiesList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenStitcher {

  /**
   * Number of SeamSearchTask workers the CPU path of findStitchPoint starts at once; they all pull
   * candidate rows from one shared counter.
   */
  public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

  /**
   * DownscaleTask divides both dimensions by this. findStitchPoint recovers the same factor from
   * the widths (for example 1080 / 540 = 2) and multiplies its result rows by it.
   */
  private static final int DOWNSCALE_FACTOR = 2;

  /**
   * One-element slot handed to RenderScriptInitTask together with renderScriptLock; the
   * constructor and initRenderScript read it only under that lock.
   */
  public static final RenderScript[] renderScripts = new RenderScript[1];
  /**
   * Set under renderScriptLock as soon as an init task is scheduled, so initRenderScript schedules
   * another only while this is false and the slot is still empty.
   */
  public static boolean renderScriptReady = false;
  public static Lock renderScriptLock = new ReentrantLock();

  /**
   * Pages already written to disk, keyed by page index and charged by byte count. Adding a page
   * may evict older ones, which LoadPageTask can read back from disk by the same index.
   */
  public final LruCache<Integer, Bitmap> bitmapCache;

  public final Rect tmpRect = new Rect();
  public final RectF tmpRectF = new RectF();
  public final RectF tmpRectF2 = new RectF();
  public final Paint fillPaint = new Paint();
  public final Paint borderPaint = new Paint();

  /**
   * Names this stitch's page files in DataContentProvider; SavePageTask, LoadPageTask and
   * SaveStitchedTask all pass it along with the page index.
   */
  public final String sessionId;

  /**
   * A capture and the band of its rows not yet cut into a page, rows startY up to startY + height.
   * For a 1920-row capture stitched with top offset 300, this is startY 300 and height 1620.
   */
  public static class Segment {
    public final Bitmap bitmap;
    public final int startY;
    public final int height;

    public Segment(Bitmap bitmap, int startY, int height) {
      this.bitmap = bitmap;
      this.startY = startY;
      this.height = height;
    }
  }

  /**
   * Width and height of one cut page. The running sum of the heights is the y at which the next
   * piece lands in the stitched image.
   */
  public static class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Capture whose rows from startY on are still uncut; its rows up to the next cut row become the
   * next page.
   */
  public Segment currentSegment;
  /**
   * Segment built for the incoming capture before it replaces currentSegment, and reported by
   * getSegmentHeight once set. After each successful stitch it is the same object as
   * currentSegment.
   */
  public Segment pendingSegment = null;
  /**
   * Rows skipped at the top of the newest capture, as given by the last stitch pair.
   */
  public final int[] stitchOffset = new int[1];

  /**
   * Sizes of the cut pages in order. A page's position here is its key for the files, the cache
   * and pageBitmaps.
   */
  public final List<Size> pageSizes = new ArrayList<Size>();
  /**
   * Pages whose disk write hasn't succeeded yet. SavePageTask adds a page on construction and
   * removes it after a successful write.
   */
  public final Map<Integer, Bitmap> pageBitmaps = new ArrayMap<>();

  /**
   * A key is removed here whenever bitmapCache drops or replaces that entry.
   */
  public final Set<Integer> cachedPages = new ArraySet<>(0);

  /**
   * Created lazily by drawPiece with the application context, even when image processing is turned
   * off.
   */
  public OcrHelper capturer = null;
  /**
   * True while one DrawTileTask is running recognition. It is guarded by tileLock, and tasks wait
   * on tileCondition to claim it.
   */
  public final boolean[] tileBusy = new boolean[1];
  public final Lock tileLock = new ReentrantLock();
  public final Condition tileCondition = ((ReentrantLock) tileLock).newCondition();
  /**
   * Number of DrawTileTasks created but not yet through their background work; SaveStitchedTask
   * waits on tileCondition until it falls to 0.
   */
  public final int[] tileCounter = new int[1];

  /**
   * Tracks tasks with its own lock and condition. enqueueTask and removeTask signal it, and
   * SaveStitchedTask waits on it for page writes to finish.
   */
  public final TaskQueue taskQueue = new TaskQueue();
  /**
   * Shared with DownscaleTask and findStitchPoint. It holds the filtered, downscaled pixels of the
   * last capture, their row mask, and a ready flag that the first findStitchPoint call waits for.
   */
  public final SyncBuffer seamState = new SyncBuffer();

  /**
   * One builder receives the recognized text of every tile and is handed to the final save, so all
   * tiles write into the same message.
   */
  public final ScreenInfoProto$RecognizedText.Builder protoBuilder;

  /**
   * With a null bitmap the segment has height 0, the cache gets a 1-byte budget, and neither
   * recognition nor downscaling starts. stitchBitmap then returns at once because the segment has
   * no bitmap.
   */
  public ScreenStitcher(Context context, Bitmap bitmap, String sessionId) {
    new Paint();
    this.sessionId = sessionId;
    protoBuilder = ScreenInfoProto$RecognizedText.newBuilder();
    currentSegment = new Segment(bitmap, 0, bitmap == null ? 0 : bitmap.getHeight());
    stitchOffset[0] = 0;

    // The budget holds about three captures. A 1080×1920 bitmap at 4 bytes per pixel is 8,294,400
    // bytes, so the budget is 24,883,200, and sizeOf charges each page its own byte count.
    int bmpMem = 1;
    if (bitmap != null) {
      bmpMem = bitmap.getByteCount() * 3;
    }
    bitmapCache = new TrackedLruCache<Integer, Bitmap>(bmpMem) {
      @Override
      public int sizeOf(Integer key, Bitmap value) {
        return value.getByteCount();
      }

      @Override
      public void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // Called on eviction and on replacement alike, so cachedPages loses the key in both cases.
        cachedPages.remove(key);
      }
    };

    if (bitmap != null) {
      // The whole first capture is recognized and its text placed at y 0 of the stitched image.
      drawPiece(context, bitmap, 0, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    // The downscale task reads renderScripts[0] under the same lock that initRenderScript uses, so
    // the init state it sees is consistent; it may be null, and the StitchScript passes then run
    // without a context (StitchScript.canRun).
    try {
      renderScriptLock.lock();
      if (bitmap != null) {
        TaskRunner.executeOnLowPriority(new DownscaleTask(bitmap, renderScripts[0], seamState, taskQueue));
      }
    } finally {
      renderScriptLock.unlock();
    }
  }

  /**
   * Stitches the new capture straight under the current one: the cut row is the current capture's
   * full height and nothing is skipped, so a 1920-row capture gives the pair (1920, 0). With no
   * current bitmap the pair is (-1, 0), and stitchBitmap returns before using it.
   */
  public void updateStitch(Context context, Bitmap newBitmap) {
    int previousHeight = -1;
    if (currentSegment != null && currentSegment.bitmap != null) {
      previousHeight = currentSegment.bitmap.getHeight();
    }
    stitchBitmap(context, new IntPair(previousHeight, 0), newBitmap);
  }

  /**
   * pair.x is the row where the current capture ends, and pair.y is the number of rows to skip at
   * the top of the new capture. The call is rejected when x is 0 or less (as for the (-1, y) and
   * (0, y) results of findStitchPoint), when y leaves no rows of the new capture, or when x lies
   * past the current capture. A rejection logs a "badStitching" event, vibrates for 300 ms, and
   * leaves the segments and pages as they were.
   */
  public void stitchBitmap(Context context, IntPair pair, Bitmap newBitmap) {
    if (currentSegment == null || currentSegment.bitmap == null) {
      return;
    }

    int prevStitchY = pair.x;
    stitchOffset[0] = pair.y;

    if (prevStitchY <= 0 || newBitmap.getHeight() - stitchOffset[0] <= 0 || prevStitchY > currentSegment.bitmap.getHeight()) {
      Analytics.logAnalyticsClick(context, "badStitching");
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
        try {
          // VibrationEffect exists from API 26; older devices take the duration directly. Any
          // exception from the vibrator is swallowed, so the rejection still just returns.
          if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
          } else {
            vibrator.vibrate(300);
          }
        } catch (Exception e) {
        }
      }
      return;
    }

    // The new capture keeps its rows from the offset down; a 1920-row capture with offset 1120
    // keeps 800 rows.
    pendingSegment = new Segment(newBitmap, stitchOffset[0], newBitmap.getHeight() - stitchOffset[0]);

    // The page is the current segment's band from startY up to the cut row; startY 300 and cut row
    // 1500 give a 1200-row page. When the cut row is at or above startY, no page is made.
    if (prevStitchY - currentSegment.startY > 0) {
      Bitmap stitchedPage = Bitmap.createBitmap(currentSegment.bitmap, 0,
        currentSegment.startY,
        currentSegment.bitmap.getWidth(),
        prevStitchY - currentSegment.startY);

      pageSizes.add(new Size(stitchedPage.getWidth(), stitchedPage.getHeight()));

      // The page's index is its position in pageSizes, taken right after its size is added. The
      // task's constructor puts the bitmap in pageBitmaps before the write starts.
      final SavePageTask saveTask = new SavePageTask(context, stitchedPage, pageBitmaps, pageSizes.size() - 1,
        bitmapCache, taskQueue, sessionId);
      TaskRunner.executeOnLowPriority(saveTask);
      enqueueTask(saveTask);
    }

    // The new capture's kept rows land right below all cut pages; pages of 1200 and 900 rows put
    // them at y 2100.
    int offsetY = 0;
    for (Size size : pageSizes) {
      offsetY += size.height;
    }

    // Only the kept rows of the new capture are recognized, and their text is moved to offsetY.
    drawPiece(context, newBitmap, offsetY, new Rect(0, stitchOffset[0], newBitmap.getWidth(), newBitmap.getHeight()));
    currentSegment = pendingSegment;
  }

  /**
   * Height of the uncut rows: the pending segment's band once a stitch has succeeded, otherwise
   * the whole first capture, otherwise 0.
   */
  public int getSegmentHeight() {
    Segment pending = this.pendingSegment;
    if (pending != null) {
      return pending.height;
    }
    if (currentSegment != null && currentSegment.bitmap != null) {
      return currentSegment.bitmap.getHeight();
    }
    return 0;
  }

  /**
   * Returns right after creating the helper when image processing is off in the preferences.
   * Otherwise readiness is checked asynchronously, and the callback starts a DrawTileTask for the
   * given rows.
   */
  public final void drawPiece(Context context, Bitmap bitmap, int offsetY, Rect rect) {
    if (capturer == null) {
      capturer = new OcrHelper(context.getApplicationContext());
    }
    if (!Preferences.isRunImgProc(context)) {
      return;
    }
    CaptureCallback callback = new CaptureCallback(context, this, bitmap, offsetY);
    // The part of the bitmap kept in the stitch; its text is moved to offsetY in the stitched image.
    callback.rect.set(rect);
    OcrHelper.checkReadyAsync(context, callback);
  }

  /**
   * Holds the stitcher and context weakly, so a readiness check that is still pending doesn't keep
   * them alive. When either is gone, or the helper reports it is not initialized, no tile is
   * started.
   */
  public static final class CaptureCallback implements OcrHelper.ReadyCallback {

    public final WeakReference<Context> contextRef;
    public final WeakReference<ScreenStitcher> stitcherRef;

    public final Bitmap bitmap;
    public final int offsetY;

    public final Rect rect = new Rect();

    public CaptureCallback(Context context, ScreenStitcher stitcher, Bitmap bitmap, int offsetY) {
      this.contextRef = new WeakReference<>(context.getApplicationContext());
      this.stitcherRef = new WeakReference<>(stitcher);
      this.bitmap = bitmap;
      this.offsetY = offsetY;
    }

    @Override
    public void onResult(boolean initialized) {
      ScreenStitcher stitcher = stitcherRef.get();
      Context context = contextRef.get();
      if (context != null && stitcher != null) {
        Bitmap bmp = bitmap;
        int offset = offsetY;
        Rect bounds = rect;

        if (initialized) {
          // The tile shares the stitcher's lock, condition, busy flag and counter, so tiles from
          // every piece run one at a time and are all counted. Its constructor counts it before it
          // is executed, so a save started after this point waits for it.
          DrawTileTask task = new DrawTileTask(context, bmp, offset, bounds, stitcher.capturer, stitcher.protoBuilder,
            stitcher.tileLock, stitcher.tileCondition, stitcher.tileBusy, stitcher.tileCounter, stitcher.taskQueue);
          TaskRunner.executeOnLowPriority(task);
          stitcher.enqueueTask(task);
        }
      }
    }
  }

  /**
   * Recognizes the text of one piece of a capture into the shared builder, one tile at a time, and
   * keeps tileCounter in step so SaveStitchedTask knows when recognition is done.
   */
  public static class DrawTileTask extends BackgroundTask<Void, Void, Void> {

    public final WeakReference<Context> contextRef;
    public final Bitmap bitmap;
    public final int offsetY;
    public final Rect rect;
    public final Lock lock;
    public final Condition condition;
    public final boolean[] busy;
    public final int[] counter;
    public final ScreenInfoProto$RecognizedText.Builder builder;
    public final TaskQueue queue;

    public DrawTileTask(Context context, Bitmap bitmap, int offsetY, Rect rect,
                        OcrHelper capturer, ScreenInfoProto$RecognizedText.Builder builder,
                        Lock lock, Condition condition, boolean[] busy, int[] counter,
                        TaskQueue queue) {
      this.contextRef = new WeakReference<>(context);
      this.bitmap = bitmap;
      this.offsetY = offsetY;
      this.rect = rect;
      this.builder = builder;
      this.lock = lock;
      this.condition = condition;
      this.busy = busy;
      this.counter = counter;
      this.queue = queue;

      try {
        lock.lock();
        // Counted on the creating thread before execution, so the counter can't read 0 while this
        // tile is queued but not yet started.
        this.counter[0]++;
      } finally {
        this.lock.unlock();
      }
    }

    @Override
    public Void processInBackground(Void... voids) {
      try {
        Context context = contextRef.get();
        if (context == null) {
          return null;
        }

        // Only one tile is recognized at a time.
        try {
          lock.lock();
          // await releases tileLock while waiting. The loop rechecks the flag after each wake-up
          // because another tile may claim it first.
          while (true) {
            if (!busy[0]) {
              busy[0] = true;
              break;
            }
            try {
              condition.await();
            } catch (InterruptedException e) {
              // An interrupt, as from cancel(true), skips recognition. This tile never took the
              // busy flag, so only the count is lowered.
              return null;
            }
          }
        } finally {
          lock.unlock();
        }

        // rect is the part of the bitmap kept in the stitch; it lands at row offsetY of the
        // stitched image, so the recognized text is moved by offsetY - rect.top.
        Rect srcRect = new Rect(0, offsetY, bitmap.getWidth(), offsetY + rect.height());

        SystemClock.elapsedRealtime();
        try {
          // For offsetY 2100 and rect rows 1120 to 1920, srcRect spans rows 2100 to 2900 of the
          // stitched image across the bitmap's full width.
          OcrHelper.recognizeText(context, bitmap, builder, rect, srcRect, 1080, 1920);
          SystemClock.elapsedRealtime();
        } finally {
          try {
            lock.lock();
            busy[0] = false;
            condition.signal();
          } finally {
            lock.unlock();
          }
        }
      } finally {
        try {
          lock.lock();
          counter[0]--;
          condition.signal();
        } finally {
          lock.unlock();
        }
      }
      return null;
    }

    @Override
    public void onCancelled(Void result) {
      // Both end paths remove the task from taskQueue, and removeTask also signals the queue
      // condition.
      super.onCancelled(result);
      removeTask(this, queue);
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      removeTask(this, queue);
    }
  }

  /**
   * Writes one cut page to disk for the session. On success the bitmap moves from pageBitmaps into
   * bitmapCache; on failure a toast is shown and the bitmap stays in pageBitmaps.
   */
  public static class SavePageTask extends BackgroundTask<Void, Void, Boolean> {
    public final WeakReference<Context> contextRef;
    public final Bitmap pageBitmap;
    public final int pageIndex;
    public final Map<Integer, Bitmap> pageMap;
    public final LruCache<Integer, Bitmap> cache;
    public final TaskQueue queue;
    public final String sessionId;

    public SavePageTask(Context context, Bitmap bitmap,
                        Map<Integer, Bitmap> pageMap, int pageIndex, LruCache<Integer, Bitmap> cache,
                        TaskQueue queue, String sessionId) {
      this.contextRef = new WeakReference<>(context);
      this.pageMap = pageMap;
      pageBitmap = bitmap;
      this.pageIndex = pageIndex;
      // Put in the map on the constructing thread, so the page can be reached before the
      // background write begins.
      pageMap.put(pageIndex, bitmap);
      this.cache = cache;
      this.queue = queue;
      this.sessionId = sessionId;
    }

    @Override
    public Boolean processInBackground(Void... params) {
      Context context = contextRef.get();
      if (context != null) {
        try {
          SystemClock.elapsedRealtime();
          DataContentProvider.temporarilySaveStitchedBitmap(context, pageBitmap, sessionId, pageIndex);
          SystemClock.elapsedRealtime();
        } catch (Exception e) {
          CrashLogger.logException(e, "gw", "stitcher", null);
          return Boolean.FALSE;
        }
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }

    @Override
    public void onCancelled(Boolean result) {
      super.onCancelled(result);
      removeTask(this, queue);
    }

    @Override
    public void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // Removing the task first wakes a SaveStitchedTask waiting for page writes, which then reads
      // the pages back from disk rather than from the cache.
      removeTask(this, queue);
      if (result) {
        pageMap.remove(pageIndex);
        // Adding to the cache may evict older pages, which removes their keys from cachedPages
        // through entryRemoved.
        cache.put(pageIndex, pageBitmap);
      } else {
        Context context = contextRef.get();
        if (context != null) {
          AppUtils.showToast(context, R.string.stitcher_error_could_not_save_image_file, Toast.LENGTH_LONG);
        }
      }
    }
  }

  /**
   * The task gets the live pageSizes list and the segment that is current at this call. It waits
   * for pending tiles and page writes before reading any page, and the wrapper callback just
   * forwards both outcomes to the caller's callback.
   */
  public void startSave(final Context context, ProgressBar bar, final UriCallback callback, AtomicBoolean cancelled) {
    SaveStitchedTask task = new SaveStitchedTask(context, bar, cancelled, new UriCallback() {
      @Override
      public void onSaved(Uri saveResult) {
        callback.onSaved(saveResult);
      }

      @Override
      public void onCancelled() {
        callback.onCancelled();
      }
    }, pageSizes, currentSegment, protoBuilder, tileLock, tileCondition,
      tileCounter, taskQueue, sessionId);
    TaskRunner.executeOnHighPriority(task);
    enqueueTask(task);
  }

  /**
   * onSaved receives null when the context was gone, the cancelled flag was set, or the final save
   * threw. onCancelled follows cancellation of the save task.
   */
  public interface UriCallback {
    void onSaved(Uri uri);

    void onCancelled();
  }

  /**
   * Adds the task under the queue lock and signals, so a thread waiting on the queue condition
   * rechecks the list.
   */
  public final void enqueueTask(AsyncTask task) {
    try {
      taskQueue.lock.lock();
      taskQueue.pendingTasks.add(task);
      taskQueue.condition.signal();
    } finally {
      taskQueue.lock.unlock();
    }
  }

  /**
   * Deletes stored page files through DataContentProvider first, then calls cancel(true) on every
   * listed task that hasn't finished. The tasks stay listed until their own onCancelled removes
   * them.
   */
  public void cancelAllTasks(Context context) {
    DataContentProvider.clearStitchedBitmaps(context);
    try {
      taskQueue.lock.lock();
      taskQueue.pendingTasks.size();
      Iterator<AsyncTask> iterator = taskQueue.pendingTasks.iterator();
      while (iterator.hasNext()) {
        AsyncTask task = iterator.next();
        if (task.getStatus() != AsyncTask.Status.FINISHED) {
          task.getClass().getName();
          task.cancel(true);
        }
      }
      // Lets a thread waiting on the queue condition recheck the list.
      taskQueue.condition.signal();
    } finally {
      taskQueue.lock.unlock();
    }
  }

  /**
   * Prepares the first capture for matching: it halves the capture, filters it with applyRsFilter,
   * and builds its row mask. It then publishes all of this to seamState with ready set, waking a
   * findStitchPoint call that is waiting for it.
   */
  public static class DownscaleTask extends BackgroundTask<Void, Void, Void> {

    public final Bitmap bitmap;
    public final RenderScript rs;
    public final SyncBuffer buffer;
    public final TaskQueue queue;

    public DownscaleTask(Bitmap bitmap, RenderScript rs, SyncBuffer buffer2, TaskQueue queue) {
      this.bitmap = bitmap;
      this.rs = rs;
      buffer = buffer2;
      this.queue = queue;
    }

    @Override
    public Void processInBackground(Void... voids) {
      SystemClock.elapsedRealtime();

      // Integer division drops an odd row or column; a 1080×1921 capture becomes 540×960.
      int newWidth = bitmap.getWidth() / DOWNSCALE_FACTOR;
      int newHeight = bitmap.getHeight() / DOWNSCALE_FACTOR;
      Bitmap downscaled = scaleBitmap(bitmap, newWidth, newHeight);

      int[] pixels = new int[newWidth * newHeight];
      downscaled.getPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);

      applyRsFilter(rs, newWidth, newHeight, pixels);

      // The mask has one bit per row, so 960 rows need 30 ints and 961 need 31. A new array starts
      // at zero, which buildRowMask relies on because it only sets bits.
      int maskSize = (int) Math.ceil(newHeight / 32.0f);
      int[] rowMask = new int[maskSize];
      buildRowMask(pixels, newWidth, newHeight, rowMask);
      try {
        // All fields are written and ready is set under the buffer lock before signaling, so a
        // waiter sees the whole set together.
        buffer.lock.lock();
        buffer.width = newWidth;
        buffer.height = newHeight;
        buffer.buffer = pixels;
        buffer.spare = rowMask;
        buffer.ready = true;
        buffer.notEmpty.signal();
      } finally {
        buffer.lock.unlock();
      }

      SystemClock.elapsedRealtime();
      return null;
    }

    @Override
    public void onCancelled(Void result) {
      super.onCancelled(result);
      removeTask(this, queue);
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      removeTask(this, queue);
    }
  }

  /**
   * Reads a saved page back from disk into bitmapCache and invalidates the view so it redraws with
   * the page. A collected view or an IOException yields null, and then nothing is cached.
   */
  public static class LoadPageTask extends BackgroundTask<Void, Void, Bitmap> {
    public final WeakReference<View> viewRef;
    public final int pageIndex;
    public final LruCache<Integer, Bitmap> cache;
    public final TaskQueue queue;
    public final String sessionId;

    public LoadPageTask(View view, int pageIndex, LruCache<Integer, Bitmap> cache,
                        TaskQueue queue, String sessionId) {
      viewRef = new WeakReference<>(view);
      this.pageIndex = pageIndex;
      this.cache = cache;
      this.queue = queue;
      this.sessionId = sessionId;
    }

    @Override
    public Bitmap processInBackground(Void... params) {
      Context context;
      Bitmap bitmap = null;
      View view = viewRef.get();
      if (view != null && (context = view.getContext()) != null) {
        try {
          SystemClock.elapsedRealtime();
          bitmap = DataContentProvider.loadStitchedBitmap(context, sessionId, pageIndex);
          SystemClock.elapsedRealtime();
        } catch (IOException e) {
          CrashLogger.logException(e, "gw", "stitcher", null);
          e.printStackTrace();
        }
      }
      return bitmap;
    }

    @Override
    public void onCancelled(Bitmap result) {
      super.onCancelled(result);
      removeTask(this, queue);
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      removeTask(this, queue);
      if (bitmap != null) {
        cache.put(pageIndex, bitmap);
        View view = viewRef.get();
        if (view != null) {
          view.invalidate();
        }
      }
    }
  }

  /**
   * Tests candidate rows of the previous capture against the new capture's first content row,
   * walking down both images together and counting edge pixels that agree. CPU_COUNT of these
   * share nextRow, bestScore and the best pair under rowLock. bestX gets the row in the previous
   * capture and bestY the matching row in the new one, both taken at the end of the best-scoring
   * run of matching rows.
   */
  public static class SeamSearchTask extends BackgroundTask<Void, Void, Void> {

    public final int[] nextRow;
    public final int rowCount;
    public final int workerIndex;
    public final int[] bestX;
    public final int[] bestY;
    public final long[] bestScore;
    public final Lock rowLock;
    public final int[] pixels;
    public final int[] otherPixels;
    public final int width;
    public final int height;
    public final int offset;
    public final int[] mask;
    public final int[] otherMask;
    public final Condition rowCondition;
    public final TaskQueue queue;

    public SeamSearchTask(int[] nextRow, int rowCount, int workerIndex,
                          int[] bestX, int[] bestY, long[] bestScore,
                          Lock rowLock, Condition rowCondition,
                          int[] pixels, int[] otherPixels,
                          int width, int height, int offset,
                          int[] mask, int[] otherMask, TaskQueue queue) {
      this.nextRow = nextRow;
      this.rowCount = rowCount;
      this.workerIndex = workerIndex;
      this.bestX = bestX;
      this.bestY = bestY;
      this.bestScore = bestScore;
      this.rowLock = rowLock;
      this.pixels = pixels;
      this.otherPixels = otherPixels;
      this.width = width;
      this.height = height;
      this.offset = offset;
      this.mask = mask;
      this.otherMask = otherMask;
      this.rowCondition = rowCondition;
      this.queue = queue;
    }

    @Override
    public Void processInBackground(Void... voids) {
      // Highest score this worker has published; a new score must beat it before the shared best
      // is checked under the lock.
      long maxScore = 0;

      while (!isCancelled()) {
        int row;
        int[] bestRowHolder = new int[1];
        int[] bestColHolder = new int[1];

        try {
          rowLock.lock();
          row = nextRow[0];
          // Once all rows are claimed, the worker wakes findStitchPoint, which waits for nextRow
          // to reach the limit, and stops.
          if (row >= rowCount) {
            rowCondition.signal();
            break;
          }
          nextRow[0]++;
        } finally {
          rowLock.unlock();
        }

        int[] px1 = pixels;
        int[] px2 = otherPixels;
        int w = width;
        int h = height;
        int otherRow = offset;
        int[] m1 = mask;
        int[] m2 = otherMask;
        int threshold = 5;

        long score;
        // Alignments less than 20 rows apart score 0, so they are never published.
        if (Math.abs(row - otherRow) >= 20) {
          bestRowHolder[0] = -1;
          float widthF = w;
          int startX = Math.round(0.1f * widthF);
          int endX = Math.round(widthF * 0.9f);
          score = 0;
          long rowRunScore = 0;
          int lastRow = 0;
          int lastOtherRow = 0;
          long bestRunScore = 0;

          // Walk both images downwards together and sum up matching edge pixels row by row.
          while (true) {
            // The walk stops 32 rows above the bottom in either image. For 960 rows, with previous
            // row 400 aligned to new row 40, the pairs from 400/40 through 927/567 are compared.
            int lastStartRow = h - 32;
            if (row >= lastStartRow || otherRow >= lastStartRow) {
              break;
            }
            // A row pair is compared only when a run is already going or when both rows carry
            // content bits in their masks. Inside a run, rows without content are still compared.
            if (rowRunScore != 0 || (m1[row / 32] & 1 << row % 32) != 0 && (m2[otherRow / 32] & 1 << otherRow % 32) != 0) {
              int rowStart = row * w;
              int otherStart = otherRow * w;

              // Middle part of the row, stopping at the first edge that differs.
              int prevPixel = startX > 0 ? px1[rowStart + startX - 1] : 0;
              // An edge pixel is non-zero in both images and differs from its left neighbor in the
              // previous image. The scan covers the middle of the row left to right and stops at
              // the first edge that differs between the images; for width 540 that is columns 54
              // to 485.
              int x = startX;
              int matchCount = 0;
              int missCount;
              while (true) {
                if (x >= endX) {
                  missCount = 0;
                  break;
                }
                int pixelA = px1[rowStart + x];
                int pixelB = px2[otherStart + x];
                if (pixelA != 0 && pixelB != 0 && colorDistanceExceeds(prevPixel, pixelA)) {
                  if (colorDistanceExceeds(pixelA, pixelB)) {
                    missCount = 1;
                    break;
                  }
                  matchCount++;
                }
                x++;
                prevPixel = pixelA;
              }

              // When the middle scan found matches, the scan extends leftwards from column startX
              // - 1 and stops at its first differing edge.
              if (matchCount > 0) {
                int leftPrev = px1[rowStart + startX];
                for (int leftX = startX - 1; leftX >= 0; leftX--) {
                  int pixelA = px1[rowStart + leftX];
                  int pixelB = px2[otherStart + leftX];
                  if (pixelA != 0 && pixelB != 0 && colorDistanceExceeds(leftPrev, pixelA)) {
                    if (colorDistanceExceeds(pixelA, pixelB)) {
                      if (++missCount < threshold) {
                        break;
                      }
                    } else {
                      matchCount++;
                    }
                  }
                  leftPrev = pixelA;
                }
              }

              // After a differing edge, scan from the right end back towards it.
              int rightMatchCount;
              // This runs only when the middle scan stopped early. It scans from endX - 1 back to
              // just past the stop column and, if that matched, extends right from endX + 1 to the
              // last column; each scan stops at its first differing edge.
              if (x < endX) {
                int rightPrev = endX < w ? px1[rowStart + endX] : 0;
                int rightX = endX - 1;
                rightMatchCount = 0;
                int rightMissCount;
                while (true) {
                  if (rightX <= x) {
                    rightMissCount = 0;
                    break;
                  }
                  int pixelA = px1[rowStart + rightX];
                  int pixelB = px2[otherStart + rightX];
                  if (pixelA != 0 && pixelB != 0 && colorDistanceExceeds(rightPrev, pixelA)) {
                    if (colorDistanceExceeds(pixelA, pixelB)) {
                      rightMissCount = 1;
                      break;
                    }
                    rightMatchCount++;
                  }
                  rightX--;
                  rightPrev = pixelA;
                }

                if (rightMatchCount > 0) {
                  int farPrev = px1[rowStart + endX - 1];
                  for (int farX = endX + 1; farX < w; farX++) {
                    int pixelA = px1[rowStart + farX];
                    int pixelB = px2[otherStart + farX];
                    if (pixelA != 0 && pixelB != 0 && colorDistanceExceeds(farPrev, pixelA)) {
                      if (colorDistanceExceeds(pixelA, pixelB)) {
                        if (++rightMissCount < threshold) {
                          break;
                        }
                      } else {
                        rightMatchCount++;
                      }
                    }
                    farPrev = pixelA;
                  }
                }
              } else {
                rightMatchCount = 0;
              }

              // Matching rows add to both the total score and the current run, and the row pair is
              // remembered. The total over all rows is what competes across candidates.
              int rowMatches = matchCount + rightMatchCount;
              if (rowMatches > 0) {
                score += rowMatches;
                rowRunScore += rowMatches;
                lastRow = row;
                lastOtherRow = otherRow;
              }

              // A run ends at a row with no matches or at the last row before the limit. Only the
              // highest-scoring run's last matching pair is kept.
              if (rowMatches == 0 || row >= lastStartRow - 1 || otherRow >= lastStartRow - 1) {
                if (rowRunScore > bestRunScore) {
                  bestRowHolder[0] = lastOtherRow;
                  bestColHolder[0] = lastRow;
                  bestRunScore = rowRunScore;
                }
                rowRunScore = 0;
              }
            }
            row++;
            otherRow++;
          }
        } else {
          score = 0;
        }

        long thresholdVal = 32;
        // Only totals of at least 32 matches count. bestScore is rechecked under the lock because
        // other workers may have raised it.
        if (score >= thresholdVal && score > maxScore) {
          try {
            rowLock.lock();
            if (bestScore[0] < score) {
              bestScore[0] = score;
              bestX[0] = bestColHolder[0];
              bestY[0] = bestRowHolder[0];
            }
          } finally {
            rowLock.unlock();
          }
          maxScore = score;
        }
      }

      return null;
    }

    @Override
    public void onCancelled(Void result) {
      super.onCancelled(result);
      removeTask(this, queue);
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      removeTask(this, queue);
    }
  }

  /**
   * Builds the final result: it waits for recognition tiles and page writes, then reads each page
   * back and stacks the pages plus the uncut segment as IMG elements in one proto.
   * ThumbnailRequest saves that proto together with the recognized text.
   */
  public static class SaveStitchedTask extends BackgroundTask<Void, Integer, Uri> {
    public final WeakReference<Context> contextRef;
    public final WeakReference<ProgressBar> barRef;
    public final AtomicBoolean cancelled;
    public final List<Size> sizes;
    public final Segment segment;
    public final ScreenInfoProto$RecognizedText.Builder builder;
    public final Lock lock;
    public final Condition condition;
    public final int[] counter;
    public final TaskQueue queue;
    public final UriCallback callback;
    public final String sessionId;

    public SaveStitchedTask(Context context, ProgressBar bar,
                            AtomicBoolean cancelled, UriCallback callback,
                            List<Size> sizes, Segment segment,
                            ScreenInfoProto$RecognizedText.Builder builder, Lock lock,
                            Condition condition, int[] counter, TaskQueue queue,
                            String sessionId) {
      // The progress bar is shown on the constructing thread and later hidden through a weak
      // reference.
      contextRef = new WeakReference<>(context);
      if (bar != null) {
        bar.setVisibility(View.VISIBLE);
      }
      barRef = new WeakReference<>(bar);
      this.cancelled = cancelled;
      this.callback = callback;
      this.sizes = sizes;
      this.builder = builder;
      this.segment = segment;
      this.lock = lock;
      this.condition = condition;
      this.counter = counter;
      this.queue = queue;
      this.sessionId = sessionId;
    }

    @Override
    public Uri processInBackground(Void... voids) {
      Context context = contextRef.get();
      Uri uri = null;
      if (context != null) {
        // Wait until all pending text recognition tiles are done.
        try {
          lock.lock();
          while (counter[0] > 0) {
            try {
              condition.await();
            } catch (InterruptedException e) {
              // An interrupted wait clears the stored pages and returns null.
              DataContentProvider.clearStitchedBitmaps(context);
              return uri;
            }
          }
        } finally {
          lock.unlock();
        }

        // Wait until every page still being written to disk is done, so it can be read back.
        try {
          queue.lock.lock();
          // This thread holds queue.lock here, as hasPendingPageSave requires. await releases the
          // lock so that finishing tasks can remove themselves.
          while (hasPendingPageSave(queue)) {
            try {
              queue.condition.await();
            } catch (InterruptedException e) {
              DataContentProvider.clearStitchedBitmaps(context);
              return uri;
            }
          }
        } finally {
          queue.lock.unlock();
        }

        // If the cancelled flag is already set, no proto is built and null is returned.
        if (!cancelled.get()) {
          ScreenInfoProto$WebElementPropertiesList.Builder protoBuilder = ScreenInfoProto$WebElementPropertiesList.newBuilder();
          protoBuilder.setUrl("http://stitcher");
          protoBuilder.setVersion(1);

          int i;
          int elementTop = 0;
          int contentWidth = 0;
          // Index sizes.size() stands for the uncut segment, which is cut from its bitmap here
          // instead of being read from disk. Pages of 1200 and 900 rows with a 1620-row segment
          // get tops 0, 1200 and 2100, and a content height of 3720.
          for (i = 0; i < sizes.size() + 1; ++i) {
            if (cancelled.get()) {
              return uri;
            }

            publishProgress((int) ((float) i / (sizes.size() + 1)));
            try {
              Bitmap pageBitmap = null;
              Size size = null;
              if (i < sizes.size()) {
                size = sizes.get(i);
                // Uses the same session and index keys that SavePageTask wrote under.
                pageBitmap = DataContentProvider.loadStitchedBitmap(context, sessionId, i);
              } else if (segment.bitmap != null) {
                size = new Size(segment.bitmap.getWidth(), segment.height);
                pageBitmap = Bitmap.createBitmap(segment.bitmap, 0,
                  segment.startY,
                  segment.bitmap.getWidth(), segment.height);
              }

              if (pageBitmap != null && size != null) {
                pageBitmap.getWidth();
                pageBitmap.getHeight();
                ScreenInfoProto$WebElementProperties.Builder elementBuilder = ScreenInfoProto$WebElementProperties.newBuilder();
                elementBuilder.setVisible(true);
                elementBuilder.setTagName("IMG");
                elementBuilder.setType(1);
                elementBuilder.setNodeId(i + 1);
                elementBuilder.setLeft(0.0f);
                elementBuilder.setTop(elementTop);
                // The content width ends up as the width of the last element added.
                contentWidth = size.width;
                elementTop += size.height;
                elementBuilder.setRight(contentWidth);
                elementBuilder.setBottom(elementTop);
                // Element i carries page i's compressed bytes inline, with a src naming its index;
                // node ids start at 1.
                String src = "stitcher://" + i;
                elementBuilder.setSrc(src);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                AppUtils.compressBitmap(pageBitmap, Preferences.getJpgQuality(context), outputStream);

                ByteString byteString = ByteString.copyFrom(outputStream.toByteArray());
                elementBuilder.setSrcPayload(byteString);

                protoBuilder.addElement(elementBuilder);
              }
            } catch (IOException e) {
              CrashLogger.logException(e, "gw", "stitcher", null);
            }
          }

          // The thumbnail crop covers the whole stacked content.
          protoBuilder.setContentWidth(contentWidth);
          protoBuilder.setContentHeight(elementTop);
          protoBuilder.setThumbnailCropLeft(0);
          protoBuilder.setThumbnailCropTop(0);
          protoBuilder.setThumbnailCropRight(contentWidth);
          protoBuilder.setThumbnailCropBottom(elementTop);
          protoBuilder.setDensity(1.0f);
          protoBuilder.setTimestamp(System.currentTimeMillis());
          try {
            // Any exception from the save is logged and leaves uri null. The stored pages are
            // cleared in either case.
            uri = ThumbnailRequest.saveStitchedPage(context, protoBuilder.build(), builder, new ProgressForwarder(this), cancelled);
          } catch (Exception e) {
            CrashLogger.logException(e, "gw", "stitcher", null);
          }
          DataContentProvider.clearStitchedBitmaps(context);
          return uri;
        }
      }
      return uri;
    }

    @Override
    public void onCancelled(Uri uri) {
      // Hides the bar and reports the cancellation; removing the task from the queue wakes any
      // waiter.
      super.onCancelled();
      removeTask(this, queue);
      ProgressBar bar = barRef.get();
      if (bar != null) {
        bar.setVisibility(View.INVISIBLE);
      }
      callback.onCancelled();
    }

    @Override
    public void onPostExecute(Uri uri) {
      super.onPostExecute(uri);
      removeTask(this, queue);
      ProgressBar bar = barRef.get();
      if (bar != null) {
        bar.setVisibility(View.INVISIBLE);
      }
      callback.onSaved(uri);
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
      super.onProgressUpdate(values);
      ProgressBar bar = barRef.get();
      if (bar != null && values != null && values.length > 0) {
        bar.setProgress(values[0]);
      }
    }

    /**
     * Lets code that holds the task push a progress value through it.
     */
    public static void publishProgressStatic(SaveStitchedTask task, Integer value) {
      task.publishProgress(value);
    }

    /**
     * Caller must hold queue.lock. Returns true while any SavePageTask is still listed.
     */
    private static boolean hasPendingPageSave(TaskQueue queue) {
      for (AsyncTask task : queue.pendingTasks) {
        if (task instanceof SavePageTask) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Removes the first entry equal to the task. The queue condition is signaled even when nothing
   * matched, so waiters recheck.
   */
  public static void removeTask(AsyncTask task, TaskQueue queue) {
    try {
      queue.lock.lock();
      int taskIndex = -1;
      for (int i = 0; i < queue.pendingTasks.size(); i++) {
        AsyncTask candidate = queue.pendingTasks.get(i);
        if (task.equals(candidate)) {
          taskIndex = i;
          break;
        }
      }
      if (taskIndex >= 0) {
        queue.pendingTasks.remove(taskIndex);
        queue.pendingTasks.size();
      }
      queue.condition.signal();
    } finally {
      queue.lock.unlock();
    }
  }

  /**
   * Finds where a new capture continues the previous one and returns the cut row in the previous
   * capture plus the rows to skip at the top of the new one, in full-size pixels; the two rows
   * show the same content. (-1, 0) means the sizes differ or the wait was interrupted, and (0, 0)
   * means the frames are nearly the same. Matching runs on the downscaled state in seamState, and
   * the new capture's pixels are stored there after matching for the next call.
   */
  public static IntPair findStitchPoint(StitchArgs args) {
    int[] offset = new int[1];
    Bitmap bitmapA = args.previousBitmap;
    int previousHeight = args.previousHeight;
    Bitmap bitmapB = args.newBitmap;
    RenderScript rs = args.renderScript;
    SyncBuffer seamState = args.seamState;
    TaskQueue queue = args.taskQueue;

    SystemClock.elapsedRealtime();

    int width = bitmapA.getWidth();
    int widthB = bitmapB.getWidth();
    // Captures of different sizes can't share the downscaled state, so they are refused with -1.
    if (width != widthB || bitmapA.getHeight() != bitmapB.getHeight()) {
      return new IntPair(-1, offset[0]);
    }

    int smallWidth;
    int smallHeight;
    int[] lastSyncBuffer;

    try {
      seamState.lock.lock();
      // Blocks until the first capture's DownscaleTask has published. ready stays true afterwards,
      // so later calls don't wait.
      while (!seamState.ready) {
        seamState.notEmpty.await();
      }
      lastSyncBuffer = seamState.buffer;
      smallWidth = seamState.width;
      smallHeight = seamState.height;
    } catch (InterruptedException e) {
      return new IntPair(-1, offset[0]);
    } finally {
      seamState.lock.unlock();
    }

    // The new capture is scaled to exactly the stored size so its pixel indexes line up with the
    // stored buffer.
    int factor = bitmapB.getWidth() / smallWidth;
    Bitmap smallBitmap = scaleBitmap(bitmapB, smallWidth, smallHeight);

    int pixelCount = smallWidth * smallHeight;
    int[] smallPixels = new int[pixelCount];
    smallBitmap.getPixels(smallPixels, 0, smallWidth, 0, 0, smallWidth, smallHeight);

    float heightF = smallHeight;
    // Only the middle 80% in each direction is compared; for 540×960 that is rows 96 to 863 and
    // columns 54 to 485.
    int marginTop = Math.round(heightF * 0.1f);
    int marginBottom = smallHeight - marginTop;
    int marginLeft = Math.round(smallWidth * 0.1f);
    int marginRight = smallWidth - marginLeft;

    int differingCount = 0;
    int contentPixelCount = 0;

    int y = marginTop;
    while (y < marginBottom) {
      for (int x = marginLeft; x < marginRight; ++x) {
        int idx = y * smallWidth + x;
        int colorA = lastSyncBuffer[idx];
        int colorB = smallPixels[idx];
        // Pixels that are 0 in either image are not counted.
        if (colorA == 0 || colorB == 0) {
          continue;
        }
        if (colorDistanceExceeds(colorA, colorB)) {
          ++differingCount;
        }
        ++contentPixelCount;
      }
      y = y + 1;
    }

    // For example, 100,000 counted pixels with 3,000 differing give 0.97, so the frame counts as
    // not scrolled. With no counted pixels the division gives NaN, the comparison fails, and
    // matching goes on.
    double similarity = 1.0f - (float) differingCount / (float) contentPixelCount;

    // The new frame is almost the same as the previous one: nothing was scrolled.
    boolean nearlyIdentical = similarity >= 0.95;
    if (nearlyIdentical) {
      return new IntPair(0, offset[0]);
    }

    // The seam is the previous capture's height in downscaled rows, for example 1920 / 2 = 960.
    // Results are pushed to this row or below it.
    int seamY = previousHeight / factor;

    // The buffer is read again under the lock to get the mask together with it.
    int[] syncBuffer;
    int[] previousMask;
    try {
      seamState.lock.lock();
      syncBuffer = seamState.buffer;
      previousMask = seamState.spare;
    } finally {
      seamState.lock.unlock();
    }

    // The new pixels get the same filtering that DownscaleTask gave the stored ones.
    applyRsFilter(rs, smallWidth, smallHeight, smallPixels);

    // Runs a block comparison pass over both pixel sets. Both allocations are copied back, so
    // whatever the kernel leaves in them is what the matching step sees.
    if (StitchScript.canRun(rs)) {
      StitchAllocation prevAllocation = null;
      StitchAllocation nextAllocation = null;
      StitchAllocation resultAllocation = null;
      StitchScript script = null;

      try {
        SystemClock.elapsedRealtime();
        prevAllocation = StitchAllocation.createU32(pixelCount);
        prevAllocation.copy1DRangeFrom(0, pixelCount, syncBuffer);
        nextAllocation = StitchAllocation.createU32(pixelCount);
        nextAllocation.copy1DRangeFrom(0, pixelCount, smallPixels);
        resultAllocation = StitchAllocation.createU8(smallWidth / 8 * (smallHeight / 8));

        script = new StitchScript(rs);
        script.setBlockSize(8);
        synchronized (script) {
          script.setVar(3, prevAllocation);
        }
        synchronized (script) {
          script.setVar(4, nextAllocation);
        }
        script.setWidth(smallWidth);
        script.setHeight(smallHeight);
        script.setTolerance(20);
        script.forEachCompareBlocks(resultAllocation);
        StitchScript.finish(rs);

        prevAllocation.copyTo(syncBuffer);
        nextAllocation.copyTo(smallPixels);
        SystemClock.elapsedRealtime();
      } finally {
        if (prevAllocation != null) {
          prevAllocation.destroy();
        }
        if (nextAllocation != null) {
          nextAllocation.destroy();
        }
        if (resultAllocation != null) {
          resultAllocation.destroy();
        }
        if (script != null) {
          script.destroy();
        }
      }
    }

    int[] bestPreviousRow = new int[1];
    int resultRow = -1;
    if (StitchScript.canRun(rs)) {
      try {
        // bestPreviousRow is not written on this path, so the check below passes and the new
        // pixels are stored with no mask.
        resultRow = rsSeamMatch(rs, smallWidth, smallHeight, seamY, syncBuffer, smallPixels, offset);
      } finally {
        try {
          seamState.lock.lock();
          if (bestPreviousRow[0] >= 0) {
            seamState.buffer = smallPixels;
            seamState.spare = null;
          }
        } finally {
          seamState.lock.unlock();
        }
      }
    } else {
      // CPU path: it blanks the new capture's most common color, then has CPU_COUNT workers try
      // every candidate row of the previous capture.
      int[] rowMask = null;
      try {
        rowMask = new int[(int) Math.ceil(heightF / 32.0F)];
        buildRowMask(smallPixels, smallWidth, smallHeight, rowMask);

        // Find the most common (background) color in a 16-bit histogram and blank it out.
        int[] histogram = new int[65536];
        for (int row = 0; row < smallHeight; row++) {
          for (int col = 0; col < smallWidth; col++) {
            int pixel = smallPixels[row * smallWidth + col];
            // The key always stays within 0 to 65535, so it is a valid histogram index.
            histogram[pixel >> 4 & 0xf800 | (pixel >> 5 & 0x7e0) + (pixel >> 3 & 0x1f)]++;
          }
        }
        int maxCount = 0;
        int background = 0;
        for (int i = 0; i < 65536; i++) {
          if (histogram[i] > maxCount) {
            maxCount = histogram[i];
            background = i;
          }
        }
        Integer.toHexString(background);
        // Pixels whose key is within 2 of the most common key are set to 0; for key 1000 that is
        // keys 998 to 1002.
        for (int row = 0; row < smallHeight; row++) {
          for (int col = 0; col < smallWidth; col++) {
            int idx = row * smallWidth + col;
            int pixel = smallPixels[idx];
            if (Math.abs((pixel >> 4 & 0xf800 | (pixel >> 5 & 0x7e0) + (pixel >> 3 & 0x1f)) - background) < 3) {
              smallPixels[idx] = 0;
            }
          }
        }

        // Both searches start from row 1. firstNewRow is the row of the new capture that every
        // candidate is aligned against.
        int firstPreviousRow = firstSetBit(smallHeight, previousMask);
        int firstNewRow = firstSetBit(smallHeight, rowMask);
        ReentrantLock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        long[] bestScore = new long[1];
        // Workers claim rows from firstPreviousRow up to, but not including, smallHeight - 32,
        // which is 928 for 960 rows.
        int[] nextRow = new int[]{firstPreviousRow};
        int rowLimit = smallHeight - 32;
        SeamSearchTask[] tasks = new SeamSearchTask[CPU_COUNT];
        for (int i = 0; i < CPU_COUNT; i++) {
          tasks[i] = new SeamSearchTask(nextRow, rowLimit, i, bestPreviousRow, offset, bestScore, lock, condition,
            syncBuffer, smallPixels, smallWidth, smallHeight, firstNewRow, previousMask, rowMask, queue);
          TaskRunner.executeOnLowPriority(tasks[i]);
        }

        // Waits until the shared counter reaches the limit. On an interrupt the workers are
        // cancelled.
        try {
          lock.lock();
          while (nextRow[0] < rowLimit) {
            condition.await();
          }
        } catch (InterruptedException e) {
          for (int i = 0; i < CPU_COUNT; i++) {
            tasks[i].cancel(true);
          }
        } finally {
          lock.unlock();
        }

        // A best row at or below the seam is used as it is. A higher one is slid down to the seam,
        // and the offset moves by the same amount: best row 700 matched with new row 300 and seam
        // 960 give offset 560, since row 960 of the previous capture shows what row 560 of the new
        // one shows. A negative offset leaves the result at -1.
        if (bestPreviousRow[0] < 0 || bestPreviousRow[0] >= seamY) {
          resultRow = bestPreviousRow[0];
        } else {
          offset[0] = seamY - bestPreviousRow[0] + offset[0];
          bestPreviousRow[0] = seamY;
          if (offset[0] >= 0) {
            resultRow = bestPreviousRow[0];
          }
        }
      } finally {
        // After a match, the new pixels and their mask become the state that the next call
        // compares against.
        try {
          seamState.lock.lock();
          if (bestPreviousRow[0] >= 0) {
            seamState.buffer = smallPixels;
            seamState.spare = rowMask;
          }
        } finally {
          seamState.lock.unlock();
        }
      }
    }

    // Converts back to full size: cut row 960 and offset 560 with factor 2 give (1920, 1120). A
    // result of -1 becomes -2, which stitchBitmap still rejects.
    offset[0] *= factor;
    int finalStitchY = resultRow * factor;

    int point1X = finalStitchY / 2;
    int point2X = offset[0] / 2;
    int point2Y = (finalStitchY - offset[0]) / 2;
    SystemClock.elapsedRealtime();

    return new IntPair(finalStitchY, offset[0]);
  }

  /**
   * Marks rows with visible content. The middle 80% of each row is reduced to gray levels by
   * averaging the channels, and the row's bit is set when enough distinct levels occur. Row y is
   * bit y % 32 of mask[y / 32], so row 70 is bit 6 of mask[2]. Bits are only set, never cleared,
   * so the mask must start at zero.
   */
  public static void buildRowMask(int[] pixels, int width, int height, int[] mask) {
    int startX = Math.round(width * 0.1f);
    int endX = width - startX;
    int[] histogram = new int[256];

    for (int y = 0; y < height; y++) {
      for (int i = 0; i < 256; i++) {
        histogram[i] = 0;
      }
      for (int x = startX; x < endX; x++) {
        int pixel = pixels[y * width + x];
        // The average of three 8-bit channels is at most 255, so the min only guards the index.
        int gray = (((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) / 3;
        histogram[Math.min(255, gray)]++;
      }
      int distinctBins = 0;
      for (int i = 0; i < 256; i++) {
        if (histogram[i] > 0) {
          distinctBins++;
        }
      }
      // Rows with at least four gray levels carry enough content to match.
      if (distinctBins >= 4) {
        int idx = y / 32;
        mask[idx] = mask[idx] | (1 << (y % 32));
      }
    }
  }

  /**
   * The pixels are filtered by two RenderScript passes and combined with AND, then cleared slice
   * by slice; when StitchScript cannot run, the ANDed copy is unchanged, so the pixels stay as
   * they are.
   */
  public static void applyRsFilter(RenderScript script, int width, int height, int[] pixels) {
    int[] filtered = new int[pixels.length];
    System.arraycopy(pixels, 0, filtered, 0, pixels.length);

    if (StitchScript.canRun(script)) {
      StitchAllocation inAllocation = null;
      StitchAllocation outAllocation = null;
      StitchAllocation blockAllocation = null;
      StitchScript stitchScript = null;
      try {
        SystemClock.elapsedRealtime();
        int pixelCount = width * height;
        inAllocation = StitchAllocation.createU32(pixelCount);
        inAllocation.copy1DRangeFrom(0, pixelCount, filtered);
        outAllocation = StitchAllocation.createU32(pixelCount);
        outAllocation.copy1DRangeFrom(0, pixelCount, filtered);
        // One byte per 8×8 block; 540×960 gives 67 × 120 = 8,040.
        blockAllocation = StitchAllocation.createU8(width / 8 * (height / 8));
        stitchScript = new StitchScript(script);
        stitchScript.setBlockSize(8);
        synchronized (stitchScript) {
          stitchScript.setVar(0, inAllocation);
        }
        synchronized (stitchScript) {
          stitchScript.setVar(1, outAllocation);
        }
        stitchScript.setWidth(width);
        stitchScript.setHeight(height);
        stitchScript.setTolerance(20);
        synchronized (stitchScript) {
          stitchScript.setVar(18, 20);
        }
        // Runs twenty block passes, setting the pass index in script variable 17 before each and
        // the pass count of 20 in variable 18.
        for (int pass = 0; pass < 20; pass++) {
          synchronized (stitchScript) {
            stitchScript.setVar(17, pass);
          }
          stitchScript.forEachFilterBlocks(blockAllocation);
          StitchScript.finish(script);
        }
        outAllocation.copyTo(filtered);
        SystemClock.elapsedRealtime();
      } finally {
        if (inAllocation != null) {
          inAllocation.destroy();
        }
        if (outAllocation != null) {
          outAllocation.destroy();
        }
        if (blockAllocation != null) {
          blockAllocation.destroy();
        }
        if (stitchScript != null) {
          stitchScript.destroy();
        }
      }
    }

    if (StitchScript.canRun(script)) {
      StitchAllocation inAllocation = null;
      StitchAllocation outAllocation = null;
      StitchScript stitchScript = null;
      try {
        SystemClock.elapsedRealtime();
        int pixelCount = width * height;
        inAllocation = StitchAllocation.createU32(pixelCount);
        // This pass starts from the input pixels, not from the first pass's output.
        inAllocation.copy1DRangeFrom(0, pixelCount, pixels);
        outAllocation = StitchAllocation.createU32(pixelCount);
        outAllocation.copy1DRangeFrom(0, pixelCount, pixels);
        stitchScript = new StitchScript(script);
        stitchScript.setBlockSize(8);
        stitchScript.setWidth(width);
        stitchScript.setHeight(height);
        stitchScript.setTolerance(20);
        stitchScript.forEachFilter(inAllocation, outAllocation);
        StitchScript.finish(script);
        outAllocation.copyTo(pixels);
        SystemClock.elapsedRealtime();
      } finally {
        if (inAllocation != null) {
          inAllocation.destroy();
        }
        if (outAllocation != null) {
          outAllocation.destroy();
        }
        if (stitchScript != null) {
          stitchScript.destroy();
        }
      }
    }

    // A bit survives only where both filtered results keep it.
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] &= filtered[i];
    }

    if (StitchScript.canRun(script)) {
      StitchAllocation inAllocation = null;
      StitchAllocation outAllocation = null;
      StitchAllocation sliceAllocation = null;
      StitchScript stitchScript = null;
      try {
        SystemClock.elapsedRealtime();
        int pixelCount = width * height;
        inAllocation = StitchAllocation.createU32(pixelCount);
        inAllocation.copy1DRangeFrom(0, pixelCount, pixels);
        outAllocation = StitchAllocation.createU32(pixelCount);
        outAllocation.copy1DRangeFrom(0, pixelCount, pixels);
        sliceAllocation = StitchAllocation.createU8(20);
        stitchScript = new StitchScript(script);
        stitchScript.setBlockSize(16);
        stitchScript.setWidth(width);
        stitchScript.setHeight(height);
        synchronized (stitchScript) {
          stitchScript.setVar(15, 400);
        }
        stitchScript.setTolerance(20);
        synchronized (stitchScript) {
          stitchScript.setVar(0, inAllocation);
        }
        synchronized (stitchScript) {
          stitchScript.setVar(1, outAllocation);
        }
        // The image is processed in 20 slices.
        int sliceSize = pixelCount / 20;
        for (int slice = 0; slice < 20; slice++) {
          int sliceStart = slice * sliceSize;
          synchronized (stitchScript) {
            stitchScript.setVar(19, sliceStart);
          }
          stitchScript.forEachClearSlices(sliceAllocation);
          StitchScript.finish(script);
        }
        outAllocation.copyTo(pixels);
        SystemClock.elapsedRealtime();
      } finally {
        if (inAllocation != null) {
          inAllocation.destroy();
        }
        if (outAllocation != null) {
          outAllocation.destroy();
        }
        if (stitchScript != null) {
          stitchScript.destroy();
        }
        if (sliceAllocation != null) {
          sliceAllocation.destroy();
        }
      }
    }
  }

  /**
   * Scores every downscaled row with the block kernel in 20 passes of height / 20 rows each, and
   * gets a shift for each row. It returns the best-scoring row + shift that lies at or below seamY
   * and writes that shift to offsetOut, or returns -1 when no row scores above 0. Rows beyond 20 ×
   * (height / 20) keep score 0 and can't be chosen.
   */
  public static int rsSeamMatch(RenderScript script, int width, int height, int seamY, int[] previousPixels,
                                int[] newPixels, int[] offsetOut) {
    StitchAllocation previousAllocation = null;
    StitchAllocation newAllocation = null;
    StitchAllocation scoreAllocation = null;
    StitchAllocation shiftAllocation = null;
    StitchScript stitchScript = null;
    try {
      SystemClock.elapsedRealtime();
      int pixelCount = width * height;
      previousAllocation = StitchAllocation.createU32(pixelCount);
      previousAllocation.copy1DRangeFrom(0, pixelCount, previousPixels);
      newAllocation = StitchAllocation.createU32(pixelCount);
      newAllocation.copy1DRangeFrom(0, pixelCount, newPixels);
      int sliceRows = height / 20;
      scoreAllocation = StitchAllocation.createU32(sliceRows);
      shiftAllocation = StitchAllocation.createI16(sliceRows);
      stitchScript = new StitchScript(script);
      synchronized (stitchScript) {
        stitchScript.setVar(3, previousAllocation);
      }
      synchronized (stitchScript) {
        stitchScript.setVar(4, newAllocation);
      }
      synchronized (stitchScript) {
        stitchScript.setVar(5, shiftAllocation);
      }
      stitchScript.setWidth(width);
      stitchScript.setHeight(height);
      stitchScript.setBlockSize(8);
      synchronized (stitchScript) {
        stitchScript.setVar(14, seamY);
      }
      synchronized (stitchScript) {
        stitchScript.setVar(11, 20);
      }
      // 5% of the 8-pixel blocks across a row; width 540 gives 67 blocks and a value of 3.
      int minBlockCount = (int) (width / 8 * 0.05F);
      synchronized (stitchScript) {
        stitchScript.setVar(13, minBlockCount);
      }
      stitchScript.setTolerance(20);

      int[] rowScores = new int[height];
      short[] rowShifts = new short[height];
      int[] sliceScores = new int[sliceRows];
      short[] sliceShifts = new short[sliceRows];
      synchronized (stitchScript) {
        stitchScript.setVar(18, 20);
      }
      for (int pass = 0; pass < 20; pass++) {
        // For height 960, each pass covers 48 rows, starting at 0, 48, and so on up to 912, and
        // its results are copied into the full-height arrays.
        int firstRow = pass * sliceRows;
        synchronized (stitchScript) {
          stitchScript.setVar(19, firstRow);
        }
        stitchScript.forEachScoreRows(scoreAllocation);
        StitchScript.finish(script);
        scoreAllocation.copyTo(sliceScores);
        shiftAllocation.copyTo(sliceShifts);
        System.arraycopy(sliceScores, 0, rowScores, firstRow, sliceRows);
        System.arraycopy(sliceShifts, 0, rowShifts, firstRow, sliceRows);
      }
      SystemClock.elapsedRealtime();

      // Pick the best scoring row whose shifted position is at or below the seam.
      int bestRow = -1;
      int bestScore = 0;
      for (int row = 0; row < height; row++) {
        int score = rowScores[row];
        short shift = rowShifts[row];
        // For example, row 500 with shift 470 and seam 960 gives target 970, which qualifies, and
        // offsetOut becomes 470.
        int target = row + shift;
        if (target >= seamY && score > bestScore) {
          offsetOut[0] = shift;
          bestScore = score;
          bestRow = target;
        }
      }
      return bestRow;
    } finally {
      if (previousAllocation != null) {
        previousAllocation.destroy();
      }
      if (newAllocation != null) {
        newAllocation.destroy();
      }
      if (scoreAllocation != null) {
        scoreAllocation.destroy();
      }
      if (shiftAllocation != null) {
        shiftAllocation.destroy();
      }
      if (stitchScript != null) {
        stitchScript.destroy();
      }
    }
  }

  /**
   * Returns the same bitmap when the size already matches, so the result may be the input itself.
   * Otherwise it draws the whole source into a new bitmap of the given size, using ARGB_8888 when
   * the source has no config.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
    if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
      return bitmap;
    }
    Bitmap scaled = Bitmap.createBitmap(width, height, bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
    Canvas canvas = new Canvas(scaled);
    Paint paint = new Paint();
    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
      new Rect(0, 0, scaled.getWidth(), scaled.getHeight()), paint);
    return scaled;
  }

  /**
   * Scans from row 1, so row 0 is never returned, and a result of 1 also means no row has its bit
   * set. The mask must hold at least ceil(height / 32) ints.
   */
  public static int firstSetBit(int height, int[] mask) {
    for (int y = 1; y < height; y++) {
      if ((mask[y / 32] & (1 << (y % 32))) != 0) {
        return y;
      }
    }
    return 1;
  }

  /**
   * The flag is set before the task is scheduled, both under the lock, so concurrent calls
   * schedule only one task.
   */
  public static void initRenderScript(Context context) {
    try {
      renderScriptLock.lock();
      if (renderScripts[0] == null && !renderScriptReady) {
        renderScriptReady = true;
        TaskRunner.executeOnLowPriority(new RenderScriptInitTask(context, "gw", renderScriptLock, renderScripts));
      }
    } finally {
      renderScriptLock.unlock();
    }
  }

  // True when the summed per-channel difference of two colors is above 10.
  public static boolean colorDistanceExceeds(int color1, int color2) {
    // For example, (100,100,100) against (104,103,104) sums to 11 and exceeds the limit, while
    // against (103,103,104) it sums to 10 and doesn't.
    int redDiff = Math.abs((color1 >> 16 & 0xff) - (color2 >> 16 & 0xff));
    int redGreenDiff = Math.abs((color1 >> 8 & 0xff) - (color2 >> 8 & 0xff)) + redDiff;
    return Math.abs((color1 & 0xff) - (color2 & 0xff)) + redGreenDiff > 10;
  }
}
