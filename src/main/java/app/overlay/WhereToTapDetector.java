/*
 * Finds tap targets in screen captures: a text line that matches word templates, and a cluster of
 * three dots near a top corner. Callers hand each frame to processFrame, which rechecks regions
 * cached from earlier results by pixel correlation, posts the newest frame as pendingRequest, and
 * starts a single background instance if none is running. The instance loop waits on the shared
 * condition, builds templates from string resources and the current assistant label, and runs
 * detectPositions (thresholding, blob labelling, line grouping, template matching, dot search). It
 * then schedules a PositionTimerTask that hands the result to the callback, and cacheRects stores
 * the found rects and their pixels for tracking later frames. The static lock guards the request,
 * the instance, the timer, the cached rects, the streak and the correlation log map.
 */
package app.overlay;

import com.dalnonia.dalnonia.LoggingProto$Bitmap;
import com.dalnonia.dalnonia.LoggingProto$BitmapInfo;
import com.dalnonia.dalnonia.LoggingProto$DebugInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Pair;

import androidx.core.text.TextUtilsCompat;

import com.google.protobuf.ByteString;
import com.dalnonia.dalnonia.CoverExplainHowToConfigAssistantConstraintLayout;
import com.dalnonia.dalnonia.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Pixel layout used by the detection passes: the low byte holds the luminance,
 * bits 8-23 hold a blob label and the alpha byte marks background (non-zero) or
 * foreground/visited pixels.
 */
public final class WhereToTapDetector
  extends BackgroundTask
{
  /**
   * Task that will hand the latest result to the callback; it is replaced only under lock, and
   * cancelTimer cancels it and sets it to null.
   */
  public static PositionTimerTask positionTimer;
  /**
   * The single running worker; processFrame creates it under lock when it is null, and finish
   * clears it only if it still points to the finishing worker.
   */
  public static WhereToTapDetector instance;
  /**
   * Newest frame to analyse; each processFrame call replaces it, so frames that arrive while a
   * pass runs are skipped and only the last one is analysed.
   */
  public static DetectionRequest pendingRequest;
  public static final String TAG4 = WhereToTapDetector.class.getSimpleName();
  /**
   * Last logged correlation per template type, as a truncated percent, so a debug line is written
   * only when that percent changes.
   */
  public static Map<Integer, Integer> correlationPercents = new ArrayMap<>();
  public static final Lock lock = new ReentrantLock();
  /**
   * Signalled by processFrame after posting a request; the worker awaits it while the posted
   * request is already consumed.
   */
  public static Condition condition = lock.newCondition();
  /**
   * Elapsed time of the last mismatch of a cached region; cacheRects ignores results whose frame
   * timestamp is older than this.
   */
  public static long lastFailTime = 0L;
  /**
   * Bounds of the matched word from the last cached result (rectAppName), compared against each
   * new frame by isSameImage.
   */
  public static final Rect trackedRect = new Rect();
  /**
   * Expanded line bounds (gearsRect) that go with trackedRect; cleared together with it and handed
   * back by the cached path of detectPositions.
   */
  public static final Rect trackedRectCopy = new Rect();
  /**
   * Counts how many frames in a row trackedRect stayed the same, capped at 5; adjustFromHistory
   * relies on a full streak.
   */
  public static final RectStreak rectStreak = new RectStreak();
  public static int[] trackedPixels = null;
  /**
   * Holds the nameRect of the last cached result, despite the field name; dotsPixels holds its
   * pixels for the same correlation check.
   */
  public static final Rect dotsRect = new Rect();
  public static int[] dotsPixels = null;
  /**
   * Progress marker: detectPositions and detectBlobs add power-of-two values as stages run, and
   * the worker logs the value in hex when an exception ends a pass.
   */
  public static final AtomicLong timingFlags = new AtomicLong(0L);
  /**
   * Request being processed; the worker sets its endTime to mark it consumed and drops its bitmap
   * after each pass.
   */
  public DetectionRequest lastRequest;
  /**
   * Scheduled CallbackTimerTask that reports the screen as cleared; cancelPendingTimer cancels it
   * before a new one is set.
   */
  public CallbackTimerTask pendingTimer;
  /**
   * Shared stack of packed coordinates for flood fills, sized to the bitmap pixel count and reused
   * across passes unless the size changes.
   */
  public int[] pixelBuffer;
  /**
   * Collects the bitmap snapshots of one pass; cleared at the start of each non-cached
   * detectPositions call and built into each PositionTimerTask.
   */
  public LoggingProto$DebugInfo.Builder debugBuilder = LoggingProto$DebugInfo.newBuilder();
  /**
   * Time of the last pass that found a gears or name rect, used by the two-second check on the
   * expected sheet area.
   */
  public long lastDetectionTime = 0L;
  /**
   * Milliseconds to sleep before the next pass: 800 when the worker starts and 500 when tracked
   * regions are lost. A nonzero value seen after waking makes the loop sleep again.
   */
  public final AtomicLong pendingDelay = new AtomicLong(0L);
  /**
   * Last rect written to the debug log; one field is shared by the gears, name and dots logs, so a
   * log line is skipped only when it repeats the very last one.
   */
  public final Rect lastDetected = new Rect();
  /**
   * Weak reference so the worker does not keep the context alive; each use checks for null and
   * ends the worker if it is gone.
   */
  public final WeakReference<Context> contextRef;

  /**
   * Returns true when, to the left of the line's first block and vertically overlapping it, there
   * is a near-square single-block line that lines up (within 5 px on left, right, width and
   * height) with at least two other near-square single-block lines, i.e. a column of three or more
   * similar squares.
   */
  public static boolean isProbableChooser(List<Rect> line, List<List<Rect>> lines)
  {
    // An empty line has no first block to compare, so it can never be a chooser.
    if (line.size() == 0) {
      return false;
    }
    for (List<Rect> other : lines)
    {
      // Only lines made of a single block are taken as possible squares.
      if (other.size() > 1) {
        continue;
      }
      Rect rect = other.get(0);
      // Squareness is the short side over the long side; a 20x18 block gives 0.9 and passes, a
      // 20x16 block gives 0.8 and is skipped.
      if (rect.equals(line.get(0))
          || (float) Math.min(rect.width(), rect.height()) / Math.max(rect.width(), rect.height()) < 0.85
          || rect.left >= line.get(0).left || !overlapsVertically(rect, line.get(0))) {
        continue;
      }
      // count square blocks stacked in the same column as this one
      int similarCount = 1;
      for (List<Rect> candidateLine : lines)
      {
        if (candidateLine.size() > 1) {
          continue;
        }
        Rect candidate = candidateLine.get(0);
        if (candidate.equals(rect) || (float) Math.min(candidate.width(), candidate.height())
            / Math.max(candidate.width(), candidate.height()) < 0.85 || Math.abs(candidate.left - rect.left) > 5
            || Math.abs(candidate.right - rect.right) > 5 || Math.abs(candidate.width() - rect.width()) > 5
            || Math.abs(candidate.height() - rect.height()) > 5) {
          continue;
        }
        similarCount++;
      }
      // Three stacked squares (rect plus two aligned ones) are enough to call the line a chooser.
      if (similarCount >= 3)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Decides whether two equal-sized luma crops show the same content: the mean lumas must be
   * within 1% of each other, then the absolute normalized cross-correlation must exceed 0.95.
   */
  public static boolean isSameImage(int[] pixels, int[] reference, int width)
  {
    // Null, mismatched or empty arrays count as different, so a failed crop from cropPixels always
    // reads as a change.
    if (pixels != null && reference != null && pixels.length == reference.length && pixels.length != 0)
    {
      // The rect covers the whole crop; the row count comes from length / width, so width must be
      // the crop width used when the pixels were read.
      Rect rect = new Rect(0, 0, width, pixels.length / width);
      SystemClock.elapsedRealtime();
      double mean = BitmapMath.meanLuma(pixels, width, rect);
      double referenceMean = BitmapMath.meanLuma(reference, width, rect);
      SystemClock.elapsedRealtime();
      // Cheap early reject: means of 100 and 98 give 0.98, below 0.99, so the frames count as
      // different before any correlation is computed.
      if (Math.min(mean, referenceMean) / Math.max(mean, referenceMean) < 0.99) {
        return false;
      }
      // normalized cross-correlation of the luminance values
      double correlation;
      if (rect.width() == rect.width() && rect.height() == rect.height())
      {
        double sumSquares = 0.0;
        double referenceSumSquares = 0.0;
        for (int y = 0; y < rect.height(); y++)
        {
          for (int x = 0; x < rect.width(); x++)
          {
            int rowOffset = (rect.top + y) * width;
            int luma = BitmapMath.luma(pixels[rect.left + x + rowOffset]);
            int referenceRowOffset = (rect.top + y) * width;
            referenceSumSquares += Math.pow(BitmapMath.luma(reference[rect.left + x + referenceRowOffset]) - referenceMean, 2.0);
            sumSquares += Math.pow(luma - mean, 2.0);
          }
        }
        double covariance = 0.0;
        // A flat crop has zero spread; the correlation is then set to 0 rather than dividing by
        // zero, so flat crops never count as the same.
        if (sumSquares != 0.0 && referenceSumSquares != 0.0)
        {
          double referenceDeviation = Math.sqrt(referenceSumSquares);
          double deviation = Math.sqrt(sumSquares);
          for (int y = 0; y < rect.height(); y++)
          {
            for (int x = 0; x < rect.width(); x++)
            {
              int rowOffset = (rect.top + y) * width;
              int luma = BitmapMath.luma(pixels[rect.left + x + rowOffset]);
              int referenceRowOffset = (rect.top + y) * width;
              covariance += (luma - mean) * (BitmapMath.luma(reference[rect.left + x + referenceRowOffset]) - referenceMean);
            }
          }
          correlation = Math.abs(covariance / (referenceDeviation * deviation));
        }
        else
        {
          correlation = 0.0;
        }
      }
      else
      {
        correlation = 0.0;
      }
      SystemClock.elapsedRealtime();
      boolean same;
      // Above 0.95 the crops count as the same image.
      if (correlation > 0.95) {
        same = true;
      } else {
        same = false;
      }
      if (!same && !CrashLogger.loggingEnabled)
      {
        int rows = pixels.length / width;
        int referenceRows = reference.length / width;
      }
      return same;
    }
    return false;
  }

  /**
   * Entry point for each captured frame: drops frames that match a fixed colour block or that the
   * layout helper flags, rechecks cached regions, reports at once when they change, then posts the
   * frame for the worker and starts it if needed.
   */
  public static void processFrame(Context context, Bitmap bitmap, Point point, float scale, int options, boolean fullScreen,
      DetectionCallback callback, long timestamp, long requestTime)
  {
    SystemClock.elapsedRealtime();
    int sdkInt = Build.VERSION.SDK_INT;
    // On API 23 and above, samples a 10x10 grid from (100,100) to (190,190); if every sample is
    // within 10 of a fixed RGB colour on each channel, a null result is sent at once and nothing
    // is queued.
    if (sdkInt >= 23)
    {
      // a uniform block of this colour means there is nothing to analyse yet
      boolean placeholderScreen = false;
      scan:
      {
        // Bitmaps smaller than 200 px in either direction skip the grid check and fall through.
        if (bitmap.getWidth() >= 200 && bitmap.getHeight() >= 200)
        {
          for (int y = 100; y < 200; y += 10)
          {
            for (int x = 100; x < 200; x += 10)
            {
              int pixel = bitmap.getPixel(x, y);
              int redDiff = Math.abs((pixel >> 16 & 0xff) - 78);
              int greenDiff = Math.abs((pixel >> 8 & 0xff) - 100);
              int blueDiff = Math.abs((pixel & 0xff) - 141);
              if (!(redDiff < 10 && greenDiff < 10 && blueDiff < 10)) {
                // The first sample off the colour ends the scan with placeholderScreen still
                // false.
                break scan;
              }
            }
          }
          placeholderScreen = true;
        }
      }
      if (placeholderScreen)
      {
        // The reported timestamp is one past the frame timestamp, the same as in the
        // changed-region path below.
        long nextTimestamp = timestamp + 1L;
        GuideHelperActivity.scheduleHelperAnimation(false, nextTimestamp);
        callback.onDetected(bitmap, null, nextTimestamp, null);
        return;
      }
    }
    int edgeOffset;
    // Outside full screen, the second edge check uses 48 dp scaled by density; a scale of 2.75
    // gives an offset of 132 px.
    if (fullScreen) {
      edgeOffset = 0;
    } else {
      edgeOffset = (int) (48.0F * scale);
    }
    // When the layout helper's hasEdgePixel reports true at row offset 0 (API 23+) or at the edge
    // offset, the frame is dropped and no request is posted.
    if (Build.VERSION.SDK_INT >= 23 && CoverExplainHowToConfigAssistantConstraintLayout.hasEdgePixel(bitmap, 0)
        || edgeOffset > 0 && CoverExplainHowToConfigAssistantConstraintLayout.hasEdgePixel(bitmap, edgeOffset)) {
      return;
    }
    // Records whether any region was being tracked before this frame, so loss of tracking can be
    // detected further down.
    boolean hadTrackedRects;
    try
    {
      lock.lock();
      hadTrackedRects = !(trackedRect.isEmpty() && dotsRect.isEmpty());
    }
    finally
    {
      lock.unlock();
    }
    // Copies are taken under the lock so the slow correlation runs unlocked while cacheRects may
    // replace the shared rects.
    Rect tracked;
    int[] trackedReference;
    Rect dots;
    int[] dotsReference;
    try
    {
      lock.lock();
      tracked = new Rect(trackedRect);
      trackedReference = trackedPixels;
      dots = new Rect(dotsRect);
      dotsReference = dotsPixels;
    }
    finally
    {
      lock.unlock();
    }
    boolean stillTracked = !(tracked.isEmpty() && dots.isEmpty());
    boolean trackedChanged;
    // A tracked region whose current pixels no longer match the cached crop is cleared along with
    // its companion rect, and the failure time blocks caching of older results.
    if (!tracked.isEmpty())
    {
      if (!isSameImage(cropPixels(bitmap, tracked), trackedReference, tracked.width()))
      {
        try
        {
          lock.lock();
          trackedRect.setEmpty();
          trackedRectCopy.setEmpty();
        }
        finally
        {
          lock.unlock();
        }
        lastFailTime = SystemClock.elapsedRealtime();
        trackedChanged = true;
        stillTracked = false;
      }
      else
      {
        try
        {
          lock.lock();
          // Counts identical tracked rects across frames up to 5; a different rect restarts the
          // count at 1.
          if (rectStreak.count < 5)
          {
            if (!rectStreak.rect.isEmpty() && rectStreak.rect.equals(tracked)) {
              rectStreak.count++;
            } else {
              rectStreak.rect.set(tracked);
              rectStreak.count = 1;
            }
          }
        }
        finally
        {
          lock.unlock();
        }
        trackedChanged = false;
      }
    }
    else
    {
      trackedChanged = false;
    }
    boolean changed;
    // The name region is checked the same way; a mismatch clears only dotsRect.
    if (!dots.isEmpty() && !isSameImage(cropPixels(bitmap, dots), dotsReference, dots.width()))
    {
      try
      {
        lock.lock();
        dotsRect.setEmpty();
      }
      finally
      {
        lock.unlock();
      }
      lastFailTime = SystemClock.elapsedRealtime();
      stillTracked = false;
      changed = true;
    }
    else
    {
      changed = trackedChanged;
    }
    // When a cached region changed, pending delivery is cancelled and the remaining regions are
    // reported at once; the result refers to the shared static rects themselves, not copies.
    if (changed)
    {
      cancelTimer();
      DetectionResult result = new DetectionResult();
      try
      {
        lock.lock();
        result.gearsRect = trackedRect.isEmpty() ? null : trackedRect;
        result.nameRect = !dotsRect.isEmpty() ? dotsRect : null;
      }
      finally
      {
        lock.unlock();
      }
      long nextTimestamp = timestamp + 1L;
      GuideHelperActivity.scheduleHelperAnimation(false, nextTimestamp);
      callback.onDetected(bitmap, result, nextTimestamp, null);
    }
    // Losing all tracking asks the running worker to wait 500 ms before its next pass.
    if (hadTrackedRects && !stillTracked)
    {
      WhereToTapDetector current = instance;
      if (current != null) {
        current.pendingDelay.set(500L);
      }
    }
    // The request is posted and the worker started under the same lock, so the worker never sees a
    // null pendingRequest; a new worker first sleeps 800 ms.
    try
    {
      lock.lock();
      // stillTracked becomes flagB, which makes detectPositions return the cached rects instead of
      // scanning; fullScreen becomes flagA, which keeps the navigation bar rows in the scan.
      pendingRequest = new DetectionRequest(bitmap, point, scale, options, fullScreen, stillTracked, callback, timestamp,
          requestTime);
      if (instance == null)
      {
        instance = new WhereToTapDetector(context);
        instance.pendingDelay.set(800L);
        TaskRunner.executeOnHighPriority(instance);
      }
      condition.signal();
    }
    finally
    {
      lock.unlock();
    }
    SystemClock.elapsedRealtime();
  }

  /**
   * Runs every template against every line, then checks the template types 0 to 4 in order. A type
   * passes when its best correlation reaches the threshold; type 0 is the hint, and below API 23
   * no hint is needed. Once the hint has passed, a passing type 1 returns its line as nameRect,
   * and a passing type 2 to 4 is checked against the lines above and returns an enlarged area as
   * gearsRect.
   */
  public static Rect checkLinesForWord(List<List<Rect>> lines, int[] pixels, int width, List<TextTemplate> words,
      int sdkInt, DetectionResult result)
  {
    if (lines.size() != 0 && words.size() != 0)
    {
      SystemClock.elapsedRealtime();
      try
      {
        // One bucket per template mode; WordMatchTask indexes the array with TextTemplate.mode, so
        // modes must lie in 0..4.
        CorrelationResult[] results = new CorrelationResult[5];
        for (int i = 0; i < 5; i++) {
          results[i] = new CorrelationResult();
        }
        WordMatchTask.runWordMatches(words, pixels, width, results, lines);
        // The label of the first template is looked up in SupportedLanguages.supportedLanguages; a
        // hit raises the threshold from 0.6 to 0.7.
        String language = words.get(0).label;
        double threshold = SupportedLanguages.supportedLanguages.contains(language) ? 0.7f : 0.6f;
        // Types are checked in ascending order, so type 0 decides hintFound before types 1 to 4
        // are looked at.
        boolean hintFound = sdkInt < 23;
        for (int type = 0; type < 5; type++)
        {
          double best = 0.0;
          Rect bestBounds = new Rect();
          int bestLine = -1;
          // Strictly greater keeps the earliest of equal matches; with no matches best stays 0,
          // which is below either threshold.
          for (CorrelationResult.Match match : results[type].matches)
          {
            if (match.correlation > best)
            {
              best = match.correlation;
              bestLine = match.lineIndex;
              bestBounds.set(match.bounds);
            }
          }
          try
          {
            lock.lock();
            // The percent is truncated, so 0.737 is stored as 73; a new message is logged only
            // when this value changes.
            int percent = (int) (100.0 * best);
            Integer previous = correlationPercents.get(type);
            if (previous == null || previous.intValue() != percent)
            {
              correlationPercents.put(type, percent);
              String message = "wpm" + type + ":" + String.format(Locale.US, "%.2f", Double.valueOf(best));
              Analytics.logDebug(Analytics.appContext, message);
            }
          }
          finally
          {
            lock.unlock();
          }
          // lineFlags records every type that passed, even ones that return nothing because the
          // hint is missing or a check fails.
          if (best >= threshold)
          {
            result.lineFlags[type] = true;
            if (type == 0)
            {
              hintFound = true;
            }
            else if (hintFound)
            {
              List<Rect> line = lines.get(bestLine);
              Rect lineBounds = new Rect();
              for (Rect rect : line) {
                lineBounds.union(rect);
              }
              if (type != 1)
              {
                // A match on the top line cannot have a hint line above it, so types 2 to 4 skip
                // it.
                if (bestLine < 1) {
                  continue;
                }
                if (!matchesPreviousLine(lines, lineBounds, bestLine, threshold, results[0].matches))
                {
                  String noMatchMessage = "Previous line for (" + bestLine + " : " + lineBounds
                      + ") does not have match for word hint " + describeMatches(results[0].matches);
                  continue;
                }
                if (isProbableChooser(line, lines)) {
                  continue;
                }
                // The line height is taken before the bounds grow, so the limits below scale with
                // the matched line alone.
                int height = lineBounds.height();
                Rect previousBounds = new Rect();
                int index = bestLine - 1;
                List<Rect> previousLine;
                // Walks upwards to the nearest line that does not overlap the matched line
                // vertically.
                while (true)
                {
                  if (index < 0)
                  {
                    previousLine = null;
                    break;
                  }
                  previousBounds.setEmpty();
                  for (Rect rect : lines.get(index)) {
                    previousBounds.union(rect);
                  }
                  if (!overlapsVertically(lineBounds, previousBounds))
                  {
                    previousLine = lines.get(index);
                    break;
                  }
                  index--;
                }
                if (previousLine != null)
                {
                  int top = lineBounds.top;
                  for (Rect rect : previousLine) {
                    lineBounds.union(rect);
                  }
                  // If taking in the line above would raise the top by more than four line
                  // heights, the whole search returns null; with a height of 20, a rise of 81 px
                  // or more ends it.
                  if (top - lineBounds.top > height * 4) {
                    return null;
                  }
                }
                // The area is made at least two line heights tall by moving its top up; a 20 px
                // tall area becomes 40 px.
                int minHeight = height * 2;
                if (lineBounds.height() < minHeight) {
                  lineBounds.top = lineBounds.bottom - minHeight;
                }
              }
              // The app-name type returns the plain line bounds without the checks applied to the
              // other types.
              if (type == 1)
              {
                result.nameRect = lineBounds;
                return lineBounds;
              }
              // rectAppName keeps the matched word bounds, which cacheRects tracks, while
              // gearsRect gets the enlarged line area.
              result.rectAppName.set(bestBounds);
              result.gearsRect = lineBounds;
              return lineBounds;
            }
          }
        }
        return null;
      }
      finally
      {
        SystemClock.elapsedRealtime();
      }
    }
    return null;
  }

  /**
   * Finds foreground blobs in two levels. It first labels connected 8x8 blocks that hold any
   * foreground, writes those labels into the pixels, then flood-fills each labelled chunk at pixel
   * level in parallel. The pixel blobs are merged vertically and blobs under 7 px tall are
   * dropped. More than 200 chunks returns true with nothing added; any task failure returns false.
   */
  public static boolean detectBlobs(int[] pixels, int offset, int scanWidth, int stride, int height, boolean removeTooBig,
      List<Rect> rects, List<Rect> allRects, int[] slots)
  {
    ArrayList<Rect> candidates = new ArrayList<>();
    SystemClock.elapsedRealtime();
    ArrayList<Chunk> chunks = new ArrayList<>();
    // downsample into 8x8 blocks: 0 when the block holds any foreground pixel
    int columns = scanWidth / 8;
    int rows = height / 8;
    int[] blocks = new int[columns * rows];
    for (int row = 0; row < rows; row++)
    {
      for (int column = 0; column < columns; column++)
      {
        boolean hasForeground = false;
        for (int dy = 0; dy < 8 && !hasForeground; dy++)
        {
          for (int dx = 0; dx < 8; dx++)
          {
            // A zero alpha byte marks foreground, as set by ThresholdTask.
            if ((pixels[column * 8 + dx + (row * 8 + dy) * stride] & ~0xffffff) == 0)
            {
              hasForeground = true;
              break;
            }
          }
        }
        // Foreground blocks start as 0 (alpha 0, label 0); background blocks get a nonzero alpha
        // so floodBlob never enters them.
        blocks[row * columns + column] = hasForeground ? 0 : 0xff0000ff;
      }
    }
    if (CrashLogger.loggingEnabled) {
      dumpAscii(blocks, columns, new Rect(0, 0, columns, rows), 1);
    }
    Rect rect = new Rect();
    // Labels start at 1, so label 0 in a pixel means it belongs to no kept chunk.
    int label = 1;
    for (int row = 0; row < rows; row++)
    {
      for (int column = 0; column < columns; column++)
      {
        // matchLabel -1 accepts any foreground block; each visited block gets alpha 0x01, so later
        // calls on it return 0.
        int count = floodBlob(blocks, columns, rows, column, row, slots, 0, label, -1, rect);
        if (count != 0)
        {
          // Blobs spanning more than 95% of the grid are dropped; with 135 columns that is 129 or
          // more.
          if (!(rect.width() > columns * 0.95) && !(rect.height() > rows * 0.95))
          {
            Chunk chunk = new Chunk();
            // Each block holds 64 pixels, so a chunk can push at most count * 64 coordinates onto
            // its part of the slot stack.
            chunk.slotCount = count * 8 * 8;
            chunk.left = Math.max(0, rect.left * 8);
            chunk.right = Math.min(scanWidth, rect.right * 8);
            chunk.top = Math.max(0, rect.top * 8);
            chunk.bottom = Math.min(height, rect.bottom * 8);
            chunk.label = label;
            // The label advances only for a kept chunk; a dropped blob has its label cleared and
            // the next blob reuses it.
            if (chunk.right - chunk.left > 0 && chunk.bottom - chunk.top > 0)
            {
              chunks.add(chunk);
              label++;
              continue;
            }
          }
          else
          {
            rect.width();
            rect.height();
          }
          clearBlobId(label, blocks, columns, rect);
        }
      }
    }
    // copy the block labels back to the full resolution pixels
    for (int row = 0; row < rows; row++)
    {
      for (int column = 0; column < columns; column++)
      {
        int blockLabel = (blocks[row * columns + column] & 0xffff00) >> 8;
        for (int dy = 0; dy < 8; dy++)
        {
          for (int dx = 0; dx < 8; dx++)
          {
            int index = column * 8 + dx + (row * 8 + dy) * stride;
            pixels[index] = pixels[index] & ~0xffff00 | blockLabel << 8;
          }
        }
      }
    }
    chunks.size();
    if (CrashLogger.loggingEnabled)
    {
      for (Chunk chunk : chunks) {
        int left = chunk.left;
      }
    }
    // Too many chunks returns true before any pixel-level work, leaving rects and allRects as they
    // were.
    if (chunks.size() > 200) {
      return true;
    }
    int[] doneCounter = new int[1];
    int[] failureCounter = new int[1];
    ReentrantLock taskLock = new ReentrantLock();
    Condition taskCondition = taskLock.newCondition();
    ArrayList<List<Rect>> chunkResults = new ArrayList<>(chunks.size());
    // Offsets add up each chunk's budget, so tasks write to disjoint ranges of the shared slot
    // array.
    int slotOffset = 0;
    for (int i = 0; i < chunks.size(); i++)
    {
      Chunk chunk = chunks.get(i);
      ArrayList<Rect> chunkRects = new ArrayList<>();
      ChunkTask task = new ChunkTask(pixels, stride, height, slots, slotOffset, chunk, chunkRects, doneCounter,
          failureCounter, taskLock, taskCondition);
      chunkResults.add(chunkRects);
      TaskRunner.executeOnHighPriority(task);
      slotOffset += chunk.slotCount;
    }
    int failures;
    try
    {
      taskLock.lock();
      // Waits until every chunk task has counted itself; an interrupt is ignored and the wait goes
      // on.
      while (doneCounter[0] != chunks.size())
      {
        try
        {
          taskCondition.await();
        }
        catch (InterruptedException exception) {}
      }
      failures = failureCounter[0];
    }
    finally
    {
      taskLock.unlock();
    }
    if (failures > 0) {
      return false;
    }
    for (List<Rect> chunkRects : chunkResults) {
      candidates.addAll(chunkRects);
    }
    timingFlags.getAndAdd(128L);
    if (removeTooBig)
    {
      Iterator<Rect> iterator = candidates.iterator();
      while (iterator.hasNext())
      {
        Rect candidate = iterator.next();
        if (isTooBig(candidate, stride, height))
        {
          iterator.remove();
        }
      }
    }
    int totalHeight = 0;
    for (Rect candidate : candidates) {
      totalHeight += candidate.height();
    }
    // allRects keeps unmerged copies, which the dot search uses; the candidates themselves are
    // then merged in place.
    for (Rect candidate : candidates) {
      allRects.add(new Rect(candidate));
    }
    int verticalThreshold;
    if (candidates.size() > 0) {
      // The average height is computed with integer division, then divided by 2.5 and rounded;
      // heights 20, 30 and 40 give 30, then 12.
      verticalThreshold = Math.round(totalHeight / candidates.size() / 2.5F);
    } else {
      verticalThreshold = 0;
    }
    timingFlags.getAndAdd(256L);
    // merge candidates that are stacked within the vertical threshold
    boolean[] merged = new boolean[candidates.size()];
    boolean[] removed = new boolean[candidates.size()];
    Rect bounds = new Rect();
    ArrayList<Rect> group = new ArrayList<>(candidates.size());
    int index = 0;
    while (index < candidates.size())
    {
      Rect current = candidates.get(index);
      bounds.set(current);
      group.clear();
      group.add(current);
      index++;
      nextCandidate:
      for (int other = index; other < candidates.size(); other++)
      {
        if (!merged[other])
        {
          Rect candidate = candidates.get(other);
          if (bounds.intersects(candidate.left - 0, candidate.top - verticalThreshold, candidate.right + 0,
              candidate.bottom + verticalThreshold))
          {
            Iterator<Rect> iterator = group.iterator();
            Rect member;
            do
            {
              if (!iterator.hasNext()) {
                continue nextCandidate;
              }
              member = iterator.next();
            } while (!member.intersects(candidate.left - 0, candidate.top - verticalThreshold, candidate.right + 0,
                candidate.bottom + verticalThreshold));
            merged[other] = true;
            bounds.union(candidate);
            group.add(candidate);
            removed[other] = true;
          }
        }
      }
      // The first rect of the group is grown to the union of the whole group.
      current.set(bounds);
    }
    // Removal runs backwards so the indices of the rects still to check stay valid.
    for (int i = candidates.size() - 1; i >= 0; i--)
    {
      if (removed[i]) {
        candidates.remove(i);
      }
    }
    if (CrashLogger.loggingEnabled)
    {
      for (Rect candidate : candidates) {
      }
    }
    rects.addAll(candidates);
    SystemClock.elapsedRealtime();
    rects.size();
    // Blobs shorter than 7 px are removed from the output list, including any already in rects
    // from an earlier call.
    Iterator<Rect> iterator = rects.iterator();
    while (iterator.hasNext())
    {
      if (iterator.next().height() < 7) {
        iterator.remove();
      }
    }
    return true;
  }

  /**
   * Packs a one-bit foreground mask of rect into a debug bitmap, eight pixels per byte with the
   * leftmost pixel in the high bit and each row padded to whole bytes.
   */
  public static LoggingProto$BitmapInfo createBitmapInfo(LoggingProto$BitmapInfo.DebugInfoType type, int background,
      int[] pixels, int stride, Rect rect, boolean busyBackground)
  {
    Rect clipped = new Rect(rect);
    clipped.right = Math.min(clipped.right, clipped.left + 240);
    int bottom = clipped.bottom;
    clipped.bottom = Math.min(bottom, bottom + 100);
    LoggingProto$BitmapInfo.Builder infoBuilder = LoggingProto$BitmapInfo.newBuilder();
    infoBuilder.setDebugInfoType(type);
    LoggingProto$Bitmap.Builder bitmapBuilder = LoggingProto$Bitmap.newBuilder();
    int width = rect.width();
    bitmapBuilder.setWidth(width);
    int height = rect.height();
    bitmapBuilder.setHeight(height);
    // Only the low byte of the background colour is used, since pixels hold luma there after
    // thresholding.
    int backgroundLuma = background & 0xff;
    int columns;
    // Rows round up to whole bytes: a width of 21 needs 3 bytes per row.
    if (rect.width() % 8 == 0) {
      columns = rect.width() / 8;
    } else {
      columns = rect.width() / 8 + 1;
    }
    bitmapBuilder.setNumColumns(columns);
    // one bit per pixel, set for foreground pixels
    byte[] bits = new byte[rect.height() * columns];
    for (int y = rect.top; y < rect.bottom; y++)
    {
      for (int x = rect.left; x < rect.right; x++)
      {
        // A pixel gets bit 1 when alterColorIfNeeded does not class it as background.
        byte bit = (byte) (!alterColorIfNeeded(pixels[y * stride + x], backgroundLuma, busyBackground) ? 1 : 0);
        int rowOffset = (y - rect.top) * columns;
        int dx = x - rect.left;
        int index = dx / 8 + rowOffset;
        byte previous = bits[index];
        // Pixel offset 10 lands in byte 1 at bit 7 - 2 = 5; OR-ing keeps the bits already set in
        // that byte.
        bits[index] = (byte) (bit << 7 - dx % 8 | previous);
      }
    }
    ByteString data = ByteString.copyFrom(bits);
    bitmapBuilder.setBitmap(data);
    LoggingProto$Bitmap bitmap = bitmapBuilder.build();
    infoBuilder.setBitmap(bitmap);
    return infoBuilder.build();
  }

  /**
   * Worker loop: waits for a new request, refreshes the templates when the assistant label
   * changes, runs detectPositions, and schedules delivery when the outcome differs. It repeats
   * until cancelled or until the context is gone.
   */
  @Override
  public Object processInBackground(Object[] params)
  {
    boolean leftToRight;
    // Layout direction 0 is left-to-right; it chooses the corner searched for the dots.
    if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0) {
      leftToRight = true;
    } else {
      leftToRight = false;
    }
    ArrayList<TextTemplate> words = new ArrayList<>();
    try
    {
      // A new worker starts with an empty streak, so adjustFromHistory waits for five fresh
      // matching frames.
      lock.lock();
      rectStreak.rect.setEmpty();
      rectStreak.count = 0;
    }
    finally
    {
      lock.unlock();
    }
    Context context = contextRef.get();
    if (context == null) {
      return finish();
    }
    int navBarHeight = AppUtils.getNavigationBarHeight(context);
    // Logs the style of the default typeface with the analytics events.
    Analytics.logDebug(contextRef.get(), "typeface=s:" + Typeface.DEFAULT.getStyle() + "" + ":b:"
        + (Typeface.DEFAULT.isBold() ? 1 : 0) + ":i:" + (Typeface.DEFAULT.isItalic() ? 1 : 0));
    boolean assistantWasNull = false;
    String lastAssistant = null;
    long lastTimeLogged = 0L;
    DetectionResult result = null;
    while (!isCancelled())
    {
      // Takes the pending delay and resets it to zero, so each requested pause is slept only once.
      long delay = pendingDelay.getAndSet(0L);
      cancelPendingTimer();
      SystemClock.sleep(delay);
      try
      {
        lock.lock();
        // A request is consumed once endTime equals startTime, so the loop blocks until
        // processFrame posts a newer one.
        while (pendingRequest.startTime == pendingRequest.endTime) {
          condition.await();
        }
        // A delay set while sleeping or waiting restarts the loop so it is slept before the
        // request is taken.
        if (pendingDelay.get() != 0L) {
          continue;
        }
        (lastRequest = pendingRequest).endTime = pendingRequest.startTime;
      }
      catch (InterruptedException exception)
      {
        return finish();
      }
      finally
      {
        lock.unlock();
      }
      if (delay != 0L) {
        Bitmap bitmap = lastRequest.bitmap;
      }
      Context current = contextRef.get();
      if (current == null) {
        return finish();
      }
      String appName = current.getString(R.string.app_name);
      boolean assistantNull;
      // On API 23 and above, templates are rebuilt only when the assistant label differs from the
      // last one seen.
      if (Build.VERSION.SDK_INT >= 23)
      {
        String assistant = AppUtils.getAssistantAppLabel(current);
        assistantNull = assistant == null;
        if (assistantNull && !assistantWasNull) {
          Analytics.logDebug(current, "assistWasNull");
        }
        // A null label, or one containing a fixed substring, is replaced by that fixed label so a
        // single template set serves both.
        if (assistantNull || assistant.contains("Google")) {
          assistant = "Google";
        }
        if (!assistant.equals(lastAssistant))
        {
          float scale = lastRequest.scale;
          Analytics.logDebug(current, "catt:" + assistant + ":" + Locale.getDefault().getLanguage());
          // When the assistant is this app itself, the worker stops and returns null.
          if (appName.equals(assistant))
          {
            Analytics.logDebug(current, "stopPrcIsDalnonia");
            return null;
          }
          words.clear();
          // Mode 0 holds the hint words, split on "/" from a string resource.
          for (String hint : current.getString(R.string.assistant_config_mandatory_word_hint_somewhere).split("/")) {
            words.add(new TextTemplate(hint, SupportedLanguages.currentLanguageIso3(), 0));
          }
          String noneText = current.getString(R.string.current_assistant_none);
          boolean isNone = noneText.equals(assistant);
          String[] noneWords = noneText.split("/");
          // Mode 1 is the app name and mode 2 the parts of the "none" text, also split on "/".
          words.add(new TextTemplate(appName, SupportedLanguages.currentLanguageIso3(), 1));
          for (int i = 0; i < noneWords.length; i++) {
            words.add(new TextTemplate(noneWords[i], SupportedLanguages.currentLanguageIso3(), 2));
          }
          // Mode 4 is the assistant label unless it equals the "none" text; when the label was
          // null, mode 3 adds fixed alternative names.
          if (!isNone)
          {
            words.add(new TextTemplate(assistant, SupportedLanguages.currentLanguageIso3(), 4));
            if (assistantNull && assistant.equals("Google"))
            {
              // Entries that depend on the manufacturer or language are empty when they do not
              // apply and are skipped below.
              String[] alternatives = {"Android", AppUtils.manufacturer.toLowerCase().equals("huawei") ? "Huawei" : "",
                  "Launcher", current.getString(R.string.some_phones_current_assistant_name),
                  Locale.getDefault().getLanguage().equals("vi") ? "Tr\u1ee3 L\u00fd" : ""};
              for (int i = 0; i < 5; i++)
              {
                String name = alternatives[i];
                if (!name.isEmpty()) {
                  words.add(new TextTemplate(name, SupportedLanguages.currentLanguageIso3(), 3));
                }
              }
            }
          }
          lastAssistant = assistant;
        }
      }
      else
      {
        // Below API 23 only the app name is searched for.
        words.clear();
        words.add(new TextTemplate(appName, SupportedLanguages.currentLanguageIso3(), 1));
        assistantNull = assistantWasNull;
      }
      try
      {
        int pixelCount = lastRequest.bitmap.getWidth() * lastRequest.bitmap.getHeight();
        // The slot buffer is reallocated only when the pixel count changes.
        if (pixelBuffer == null || pixelBuffer.length != pixelCount) {
          pixelBuffer = new int[pixelCount];
        }
        DetectionResult previous = result;
        try
        {
          long start = SystemClock.elapsedRealtime();
          timingFlags.set(0L);
          // flagB (still tracked) makes detectPositions return the cached rects without scanning;
          // the age passed is requestTime minus the frame timestamp.
          result = detectPositions(lastRequest.bitmap, lastRequest.point, leftToRight, lastRequest.flagB,
              lastRequest.callback, Build.VERSION.SDK_INT, lastRequest.requestTime - lastRequest.startTime, navBarHeight,
              words);
          // May drop gearsRect when the word has moved away from a long-stable position.
          adjustFromHistory(result);
          timingFlags.getAndAdd(131072L);
          long elapsed = SystemClock.elapsedRealtime() - start;
          // Logs the pass duration at most once every 5 seconds.
          if (elapsed > 1L && SystemClock.elapsedRealtime() - lastTimeLogged > 5000L)
          {
            lastTimeLogged = SystemClock.elapsedRealtime();
            Analytics.logDebug(contextRef.get(), "CompTouchTime:" + elapsed);
          }
        }
        catch (Exception exception)
        {
          // Any exception is logged with the stage marker and the pass counts as finding nothing.
          CrashLogger.logException(exception, TAG4, "findWhereToTapPosition 0x" + Long.toHexString(timingFlags.get()),
              null);
          result = null;
        }
        if (isCancelled()) {
          return finish();
        }
        DetectionCallback callback = lastRequest.callback;
        if (callback == null) {
          return finish();
        }
        Context analyticsContext = contextRef.get();
        if (analyticsContext == null) {
          return finish();
        }
        AchievementUnlocker.unlockAchievement(analyticsContext, "compATouch");
        if (result != null)
        {
          if (result.gearsRect != null)
          {
            AchievementUnlocker.unlockAchievement(analyticsContext, "compGearsPos");
            // A rect is logged only when it differs from the last logged rect.
            if (!lastDetected.equals(result.gearsRect) && !result.gearsRect.isEmpty())
            {
              lastDetected.set(result.gearsRect);
              Analytics.logDebug(analyticsContext, "fgears:" + result.gearsRect);
            }
          }
          if (result.nameRect != null)
          {
            AchievementUnlocker.unlockAchievement(analyticsContext, "compNamePos");
            if (!lastDetected.equals(result.nameRect) && !result.nameRect.isEmpty())
            {
              lastDetected.set(result.nameRect);
              Analytics.logDebug(analyticsContext, "fname:" + result.nameRect);
            }
          }
          if (result.dotsRect != null)
          {
            AchievementUnlocker.unlockAchievement(analyticsContext, "compDots");
            if (!lastDetected.equals(result.dotsRect) && !result.dotsRect.isEmpty())
            {
              lastDetected.set(result.dotsRect);
              Analytics.logDebug(analyticsContext, "fdots:" + result.dotsRect);
            }
          }
        }
        // Two null results keep the old state and schedule nothing; equals here is the identity
        // comparison inherited from Object, as DetectionResult does not override it.
        if (previous == null && result == null || result != null && result.equals(previous))
        {
          result = previous;
        }
        else
        {
          // A null result is delivered after 2000 ms and a found one at once, so a quick later
          // success can cancel a null delivery in time.
          cancelTimer();
          try
          {
            lock.lock();
            positionTimer = new PositionTimerTask(callback, lastRequest.bitmap, result, lastRequest.endTime,
                debugBuilder.build());
            TimerService.timer.schedule(positionTimer, result == null ? 2000L : 0L);
          }
          finally
          {
            lock.unlock();
          }
          // Caches with the frame timestamp, so a region mismatch found after this frame was taken
          // prevents caching.
          cacheRects(lastRequest.bitmap, lastRequest.startTime, result);
        }
      }
      finally
      {
        // Runs even when the pass ends early, so the bitmap is not held between passes.
        lastRequest.bitmap = null;
      }
      assistantWasNull = assistantNull;
    }
    return finish();
  }

  /**
   * Clears instance only when it still refers to this worker, so a newer worker stays registered.
   */
  private Object finish()
  {
    try
    {
      lock.lock();
      if (instance == this) {
        instance = null;
      }
    }
    finally
    {
      lock.unlock();
    }
    return null;
  }

  @Override
  public void onCancelled(Object result)
  {
    super.onCancelled((Void) result);
    // Also cancels any pending delivery, so a cancelled worker does not report afterwards.
    cancelTimer();
  }

  /**
   * Analyses one frame. With useCached it returns copies of the cached rects. Otherwise it first
   * runs the two-second sheet check, then picks a light or dark background from mean luma. Unless
   * the centre is all background, it thresholds, labels blobs, groups them into lines and looks
   * for the dots, then searches the lines for a template match.
   */
  public final DetectionResult detectPositions(Bitmap bitmap, Point point, boolean leftToRight, boolean useCached,
      DetectionCallback callback, int sdkInt, long requestAge, int navBarHeight, List<TextTemplate> words)
  {
    // Cached path: rectAppName comes from trackedRect, gearsRect from trackedRectCopy and nameRect
    // from dotsRect, all copied under the lock.
    if (useCached)
    {
      DetectionResult cached = new DetectionResult();
      try
      {
        lock.lock();
        if (trackedRect != null)
        {
          cached.rectAppName.set(new Rect(trackedRect));
          cached.gearsRect = new Rect(trackedRectCopy);
        }
        if (dotsRect != null) {
          cached.nameRect = new Rect(dotsRect);
        }
      }
      finally
      {
        lock.unlock();
      }
      return cached;
    }
    // Outside full screen the navigation bar rows are cut off; a 2400 px tall bitmap with a 132 px
    // bar leaves 2268 rows.
    int bottomInset = lastRequest.flagA ? 0 : navBarHeight;
    int width = bitmap.getWidth();
    int height = bitmap.getHeight() - bottomInset;
    int pixelCount = width * height;
    int[] pixels = new int[pixelCount];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    // On API 23 and above, once 2 seconds pass with no gears or name rect, checks whether the area
    // where a sheet is expected is mostly white or mostly black.
    if (Build.VERSION.SDK_INT >= 23)
    {
      // The first call starts the two-second window.
      if (lastDetectionTime == 0L) {
        lastDetectionTime = SystemClock.elapsedRealtime();
      }
      if (SystemClock.elapsedRealtime() - lastDetectionTime > 2000L)
      {
        // area where the assistant sheet is expected to appear
        int top;
        int bottom;
        int left;
        int right;
        // The sampled box depends on API level and on orientation; height <= width is treated as
        // landscape.
        if (Build.VERSION.SDK_INT >= 28)
        {
          if (height <= width)
          {
            top = (int) (0.45 * height);
            bottom = (int) (height * 0.95);
            left = (int) (width * 0.2);
            right = (int) (width * 0.8);
          }
          else
          {
            top = (int) (height * 0.7);
            bottom = (int) (height * 0.975);
            left = (int) (0.07 * width);
            right = (int) (width * 0.93);
          }
        }
        else
        {
          if (height <= width)
          {
            top = (int) (height * 0.2);
            bottom = (int) (height * 0.93);
            left = (int) (0.25 * width);
            right = (int) (width * 0.75);
          }
          else
          {
            top = (int) (0.25 * height);
            bottom = (int) (height * 0.75);
            left = (int) (0.07 * width);
            right = (int) (width * 0.93);
          }
        }
        // White means every channel is at least 224 and black means every channel is at most 32;
        // other pixels count as neither.
        int whiteCount = 0;
        int blackCount = 0;
        for (int y = top; y < bottom; y++)
        {
          for (int x = left; x < right; x++)
          {
            int pixel = pixels[y * width + x];
            int red = pixel >> 16 & 0xff;
            if (red >= 224 && (pixel >> 8 & 0xff) >= 224 && (pixel & 0xff) >= 224) {
              whiteCount++;
            } else if (red <= 32 && (pixel >> 8 & 0xff) <= 32 && (pixel & 0xff) <= 32) {
              blackCount++;
            }
          }
        }
        float area = (bottom - top) * (right - left);
        // If neither share reaches 20%, onDetectionCleared is scheduled in 2 s; on a 100000 px
        // box, 15000 white and 3000 black (0.15 and 0.03) schedule it.
        if (!(Math.max(whiteCount / area, blackCount / area) >= 0.2F))
        {
          cancelPendingTimer();
          CallbackTimerTask task = pendingTimer = new CallbackTimerTask(callback);
          TimerService.timer.schedule(task, 2000L);
        }
        else
        {
          cancelPendingTimer();
        }
      }
      else
      {
        cancelPendingTimer();
      }
    }
    // Clears the debug info of the previous pass before any new snapshots are added.
    LoggingProto$DebugInfo.Builder resetBuilder = debugBuilder;
    resetBuilder.clear();
    timingFlags.getAndAdd(1L);
    LoggingProto$DebugInfo.Builder infoBuilder = debugBuilder;
    int[] slots = this.pixelBuffer;
    float density = lastRequest.scale;
    SystemClock.elapsedRealtime();
    timingFlags.getAndAdd(2L);
    // The scan uses point.x as its width, while the row stride stays the bitmap width.
    int scanWidth = point.x;
    int startRow;
    // Below API 23 only the bottom 30% of rows is averaged to choose the background.
    if (sdkInt >= 23) {
      startRow = 0;
    } else {
      startRow = (int) (height * 0.7F);
    }
    long lumaSum = 0L;
    for (int y = startRow; y < height; y++)
    {
      for (int x = 0; x < scanWidth; x++) {
        lumaSum += (long) BitmapMath.luma(pixels[y * width + x]);
      }
    }
    int background;
    // A mean luma above 140 chooses the light background and anything else the dark one; both are
    // opaque.
    if ((int) (lumaSum / ((height - startRow) * scanWidth)) > 140) {
      background = 0xfffafafa;
    } else {
      background = 0xff050505;
    }
    Integer.toHexString(background);
    // a screen that is uniformly background coloured has nothing to detect
    float heightF = height;
    boolean uniform;
    scan:
    for (int y = (int) (heightF * 0.15F); ; y++)
    {
      if (y >= (int) (heightF * 0.85F))
      {
        uniform = true;
        break;
      }
      float widthF = width;
      for (int x = (int) (widthF * 0.15F); x < (int) (widthF * 0.85F); x++)
      {
        if (pixels[y * width + x] != background)
        {
          uniform = false;
          break scan;
        }
      }
    }
    DetectionResult result;
    if (uniform)
    {
      result = null;
    }
    else
    {
      result = new DetectionResult();
      timingFlags.getAndAdd(4L);
      SystemClock.elapsedRealtime();
      timingFlags.getAndAdd(8L);
      ArrayList<Rect> rects = new ArrayList<>();
      ArrayList<Rect> allRects = new ArrayList<>();
      // Replaces each pixel with its luma in the low byte and keeps its alpha, which clears the
      // label bits before labelling.
      for (int i = 0; i < pixelCount; i++) {
        pixels[i] = BitmapMath.luma(pixels[i]) | pixels[i] & ~0xffffff;
      }
      // Many neighbour changes mean a textured background, which alterColorIfNeeded treats with
      // fixed luma cut-offs.
      boolean busy = isBusyImage(pixels, sdkInt);
      // The pixels are split into 16 slices that four tasks compete for; doneCounter counts
      // slices, so the wait ends at 16.
      ChunkSlot[] chunkSlots = new ChunkSlot[16];
      for (int i = 0; i < 16; i++) {
        chunkSlots[i] = new ChunkSlot();
      }
      int[] doneCounter = new int[1];
      ReentrantLock taskLock = new ReentrantLock();
      Condition taskCondition = taskLock.newCondition();
      for (int i = 0; i < 4; i++) {
        TaskRunner.executeOnHighPriority(new ThresholdTask(pixels, background, chunkSlots, doneCounter, taskLock,
            taskCondition, busy));
      }
      timingFlags.getAndAdd(16L);
      try
      {
        taskLock.lock();
        while (doneCounter[0] != 16) {
          taskCondition.await();
        }
      }
      catch (InterruptedException exception) {}
      finally
      {
        taskLock.unlock();
      }
      timingFlags.getAndAdd(32L);
      SystemClock.elapsedRealtime();
      timingFlags.getAndAdd(64L);
      // The first pass finds dark-on-light or light-on-dark shapes, depending on which pixels
      // differ from the background.
      detectBlobs(pixels, 0, point.x, width, height, false, rects, allRects, slots);
      // On a busy image, foreground and background are swapped and blobs are found again into the
      // same lists; swapping back restores the first-pass polarity for later steps.
      if (busy)
      {
        invertPixels(pixels);
        dumpAscii(pixels, width, new Rect(40, 518, 92, 565), 1);
        dumpAscii(pixels, width, new Rect(40, 576, 60, 603), 1);
        detectBlobs(pixels, 0, point.x, width, height, false, rects, allRects, slots);
        invertPixels(pixels);
      }
      timingFlags.getAndAdd(1024L);
      SystemClock.elapsedRealtime();
      // group the blobs into text lines
      ArrayList<List<Rect>> groups = new ArrayList<>();
      List<List<Rect>> lines;
      if (rects.size() == 0)
      {
        lines = groups;
      }
      else
      {
        // Sorting by left edge makes each line grow from its leftmost unused blob.
        Collections.sort(rects, (first, second) -> first.left - second.left);
        ArrayList<Integer> heights = new ArrayList<>(rects.size());
        for (Rect rect : rects) {
          heights.add(Integer.valueOf(rect.height()));
        }
        Collections.sort(heights, (first, second) -> first.intValue() - second.intValue());
        // Blobs outside one third to six times the median height are left out; a median of 30
        // keeps heights 10 to 180.
        int medianHeight = heights.get(heights.size() / 2);
        int maxHeight = medianHeight * 6;
        int minHeight = medianHeight / 3;
        boolean[] used = new boolean[rects.size()];
        int droppedCount = 0;
        for (int i = 0; i < rects.size(); i++)
        {
          if (!used[i])
          {
            used[i] = true;
            Rect rect = rects.get(i);
            if (rect.height() >= minHeight && rect.height() <= maxHeight)
            {
              ArrayList<Rect> line = new ArrayList<>();
              line.add(rect);
              Rect lineBounds = new Rect();
              lineBounds.set(rect);
              for (int j = 0; j < rects.size(); j++)
              {
                if (!used[j])
                {
                  Rect other = rects.get(j);
                  if (other.height() >= minHeight && other.height() <= maxHeight)
                  {
                    // When the heights differ by a factor of 2 or more, the horizontal gap to the
                    // line must also be below half the wider of the two widths.
                    float ratio = (float) rect.height() / other.height();
                    if (ratio < 1.0F) {
                      ratio = 1.0F / ratio;
                    }
                    if (!(ratio < 2.0F))
                    {
                      int maxGap = Math.max(lineBounds.width(), other.width()) / 2;
                      if (Math.max(lineBounds.left, other.left) - Math.min(lineBounds.right, other.right) >= maxGap) {
                        continue;
                      }
                    }
                    // A blob joins when it overlaps the seed blob vertically and lies within 25 dp
                    // horizontally of the line bounds.
                    if (overlapsVertically(rect, other)
                        && Math.max(lineBounds.left, other.left) - Math.min(lineBounds.right, other.right) < 25.0F * density)
                    {
                      // Below API 23 a blob also needs some line member with which its combined
                      // span is under four times their summed widths.
                      boolean accept = sdkInt >= 23;
                      if (sdkInt < 23)
                      {
                        for (Rect member : line)
                        {
                          int span = Math.max(member.right, other.right) - Math.min(member.left, other.left);
                          if (span < (other.width() + member.width()) * 4)
                          {
                            accept = true;
                            break;
                          }
                        }
                      }
                      if (accept)
                      {
                        used[j] = true;
                        line.add(other);
                        lineBounds.union(other);
                      }
                    }
                    continue;
                  }
                  if (droppedCount < 50)
                  {
                    droppedCount++;
                  }
                }
              }
              groups.add(line);
            }
            else if (CrashLogger.loggingEnabled && droppedCount < 50)
            {
              droppedCount++;
            }
          }
        }
        if (CrashLogger.loggingEnabled)
        {
          Rect bounds = new Rect();
          for (List<Rect> line : groups)
          {
            bounds.setEmpty();
            for (Rect rect : line) {
              bounds.union(rect);
            }
          }
        }
        // merge horizontally overlapping blobs of each line into blocks
        ArrayList<List<Rect>> mergedLines = new ArrayList<>(groups.size());
        // Lines whose tallest blob is under 3 px are dropped.
        for (List<Rect> line : groups)
        {
          int tallest = 0;
          for (Rect rect : line) {
            tallest = Math.max(tallest, rect.height());
          }
          if (tallest < 3) {
            continue;
          }
          Collections.sort(line, (first, second) -> first.left - second.left);
          ArrayList<Rect> blocks = new ArrayList<>(line.size());
          // A blob is merged into the first block it overlaps horizontally (span less than the
          // summed widths); otherwise it starts a new block.
          for (int i = 0; i < line.size(); i++)
          {
            Rect rect = line.get(i);
            boolean mergedInto = false;
            for (int j = 0; j < blocks.size(); j++)
            {
              Rect block = blocks.get(j);
              int span = Math.max(rect.right, block.right) - Math.min(rect.left, block.left);
              if (span < block.width() + rect.width())
              {
                block.union(rect);
                mergedInto = true;
                break;
              }
            }
            if (!mergedInto) {
              blocks.add(rect);
            }
          }
          mergedLines.add(blocks);
        }
        ArrayList<Pair<Rect, List<Rect>>> boundedLines = new ArrayList<>(mergedLines.size());
        for (List<Rect> line : mergedLines)
        {
          Rect bounds = new Rect();
          for (Rect rect : line) {
            bounds.union(rect);
          }
          boundedLines.add(new Pair<>(bounds, line));
        }
        // Lines are ordered by their top edge, so a lower index means higher on screen, which
        // checkLinesForWord relies on when looking upwards.
        Collections.sort(boundedLines, (first, second) -> first.first.top - second.first.top);
        ArrayList<List<Rect>> sortedLines = new ArrayList<>(mergedLines.size());
        for (Pair<Rect, List<Rect>> pair : boundedLines) {
          sortedLines.add(pair.second);
        }
        lines = sortedLines;
      }
      SystemClock.elapsedRealtime();
      timingFlags.getAndAdd(2048L);
      if (CrashLogger.loggingEnabled)
      {
        lines.size();
        for (List<Rect> line : lines)
        {
          Rect bounds = new Rect();
          for (Rect rect : line) {
            bounds.union(rect);
          }
        }
      }
      SystemClock.elapsedRealtime();
      // look for the three-dot menu button near the top corner
      ArrayList<Rect> dots = new ArrayList<>();
      // On API 23 and above, looks for exactly three small near-square blobs in the top corner on
      // the reading side, each with no blob beside it but with one just above or below.
      if (Build.VERSION.SDK_INT >= 23)
      {
        timingFlags.getAndAdd(4096L);
        int screenWidth = point.x;
        int minLeft;
        if (leftToRight) {
          minLeft = (int) (screenWidth * 0.85F);
        } else {
          minLeft = 0;
        }
        int maxRight;
        if (leftToRight) {
          maxRight = screenWidth;
        } else {
          maxRight = (int) (screenWidth * 0.15F);
        }
        // The corner reaches 140 dp down; blobs must be 2 to 8 dp on each side.
        int maxBottom = (int) (140.0F * density);
        float minSize = density * 2.0F;
        float maxSize = density * 8.0F;
        ArrayList<Rect> dotCandidates = new ArrayList<>();
        allRects.size();
        for (int i = 0; i < allRects.size(); i++)
        {
          Rect rect = allRects.get(i);
          if (rect.bottom <= maxBottom && rect.left >= minLeft && rect.right <= maxRight
              && !(Math.min((float) rect.width() / rect.height(), (float) rect.height() / rect.width()) < 0.85F)
              && !(rect.width() < minSize) && !(rect.height() < minSize) && !(rect.width() > maxSize)
              && !(rect.height() > maxSize))
          {
            // Neighbours within five widths to either side rule a blob out; a 6 px blob has a 30
            // px margin.
            int margin = rect.width() * 5;
            boolean hasHorizontalNeighbour = false;
            for (int j = 0; j < allRects.size(); j++)
            {
              if (i == j) {
                continue;
              }
              Rect other = allRects.get(j);
              if (rect.intersects(other.left - margin, other.top, other.right + margin, other.bottom))
              {
                hasHorizontalNeighbour = true;
                break;
              }
            }
            if (hasHorizontalNeighbour) {
              continue;
            }
            boolean hasVerticalNeighbour = false;
            for (int j = 0; j < allRects.size(); j++)
            {
              if (i != j)
              {
                Rect other = allRects.get(j);
                // The other blob is stretched up and down by this blob's height, so dots in a
                // column find each other.
                if (rect.intersects(other.left, other.top - rect.height(), other.right, rect.height() + other.bottom))
                {
                  hasVerticalNeighbour = true;
                  break;
                }
              }
            }
            if (hasVerticalNeighbour) {
              dotCandidates.add(rect);
            }
          }
        }
        dotCandidates.size();
        // Exactly three candidates are needed; their union becomes the possible dots rect.
        if (dotCandidates.size() == 3)
        {
          Rect bounds = new Rect();
          for (Rect candidate : dotCandidates)
          {
            bounds.union(candidate);
          }
          int middle = screenWidth / 2;
          // Rects count as level with the dots when both top and bottom are within a fifth of the
          // dots height.
          int tolerance = bounds.height() / 5;
          int squareCount = 0;
          boolean foundSquare = false;
          boolean tooMany = false;
          for (int i = 0; i < allRects.size(); i++)
          {
            Rect other = allRects.get(i);
            // Level rects on the same half are counted; the first near-square one sets
            // foundSquare, and any level rect seen after it rejects the dots.
            if (!bounds.contains(other) && Math.abs(bounds.bottom - other.bottom) <= tolerance
                && Math.abs(bounds.top - other.top) <= tolerance && (!leftToRight || other.right >= middle)
                && (leftToRight || other.left <= middle))
            {
              if (foundSquare)
              {
                tooMany = true;
                break;
              }
              if (!(Math.min((float) other.width() / other.height(), (float) other.height() / other.width()) < 0.85F))
              {
                squareCount++;
                foundSquare = true;
              }
            }
          }
          if (!tooMany && squareCount <= 1 && foundSquare)
          {
            // On the far side, at most one level rect may sit near the opposite 15% edge, and it
            // must be near-square.
            int edge = (int) (screenWidth * 0.15);
            int sideCount = 0;
            boolean sideSquare = false;
            for (int i = 0; i < allRects.size(); i++)
            {
              Rect other = allRects.get(i);
              if (!bounds.contains(other) && Math.abs(bounds.bottom - other.bottom) <= tolerance
                  && Math.abs(bounds.top - other.top) <= tolerance && (!leftToRight || other.right <= edge)
                  && (leftToRight || other.left >= edge))
              {
                sideCount++;
                if (Math.min((float) other.width() / other.height(), (float) other.height() / other.width()) >= 0.85F) {
                  sideSquare = true;
                }
              }
            }
            if (sideCount <= 1 && sideSquare) {
              dots.add(bounds);
            }
          }
        }
      }
      boolean singleDots;
      if (dots.size() == 1) {
        singleDots = true;
      } else {
        singleDots = false;
      }
      // Recomputed on the thresholded pixels, since createBitmapInfo classes pixels the same way.
      boolean busyAfter = isBusyImage(pixels, sdkInt);
      // Finding the dots skips the template search, leaving gearsRect and nameRect null for this
      // pass.
      if (!singleDots)
      {
        timingFlags.getAndAdd(8192L);
        Rect wordRect = checkLinesForWord(lines, pixels, width, words, sdkInt, result);
        if (wordRect != null) {
          timingFlags.getAndAdd(16384L);
        }
        if (wordRect != null)
        {
          LoggingProto$BitmapInfo info = createBitmapInfo(
              LoggingProto$BitmapInfo.DebugInfoType.BITMAP_TOUCH_TO_CHOOSE_ASSISTANT, background, pixels, width, wordRect,
              busyAfter);
          infoBuilder.addBitmapInfo(info);
        }
      }
      SystemClock.elapsedRealtime();
      Rect dotsBounds;
      if (dots.size() == 1) {
        dotsBounds = dots.get(0);
      } else {
        dotsBounds = null;
      }
      if (dotsBounds != null)
      {
        LoggingProto$BitmapInfo info = createBitmapInfo(LoggingProto$BitmapInfo.DebugInfoType.BITMAP_DOTS, background,
            pixels, width, dotsBounds, busyAfter);
        infoBuilder.addBitmapInfo(info);
      }
      SystemClock.elapsedRealtime();
      // dotsRect is null unless exactly one dots rect was accepted.
      result.dotsRect = dotsBounds;
    }
    timingFlags.getAndAdd(1073741824L);
    // A gears or name rect restarts the two-second window of the sheet check.
    if (result != null && (result.gearsRect != null || result.nameRect != null)) {
      lastDetectionTime = SystemClock.elapsedRealtime();
    }
    // Finding the dots cancels any scheduled cleared report.
    if (result != null && result.dotsRect != null) {
      cancelPendingTimer();
    }
    if (result != null) {
      Rect gears = result.gearsRect;
    }
    int sdk = Build.VERSION.SDK_INT;
    return result;
  }

  public WhereToTapDetector(Context context)
  {
    // Keeps only a weak reference to the context.
    contextRef = new WeakReference<>(context);
    boolean leftToRight = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 0;
  }

  /**
   * Returns true when a pixel counts as background. On a busy image a light background (luma above
   * 127) classes luma above 117 as background and a dark one classes luma below 137. Otherwise the
   * pixel is background within 60 of the background luma; with 250, luma 200 is background and
   * luma 180 is not.
   */
  public static boolean alterColorIfNeeded(int pixel, int background, boolean busyBackground)
  {
    int luma = pixel & 0xff;
    if (busyBackground)
    {
      if (background > 127) {
        return luma > 117;
      }
      return luma < 137;
    }
    return Math.abs(luma - background) < 60;
  }

  public static boolean isTooBig(Rect rect, int width, int height)
  {
    // A 1080 px wide area rejects blobs wider than 432 px or taller than 20% of the height.
    return rect.width() > width * 0.4 || rect.height() > height * 0.2;
  }

  public static boolean overlapsVertically(Rect first, Rect second)
  {
    // Overlap is strict: rects spanning 0-10 and 10-20 give a span of 20, not under 20, so they do
    // not overlap.
    int span = Math.max(first.bottom, second.bottom) - Math.min(first.top, second.top);
    int height = first.height();
    return span < second.height() + height;
  }

  public static void clearBlobId(int label, int[] blocks, int width, Rect rect)
  {
    // Only label bits matching label are cleared; the visited alpha stays, so those blocks are not
    // flooded again.
    for (int y = rect.top; y < rect.bottom; y++)
    {
      for (int x = rect.left; x < rect.right; x++)
      {
        int index = y * width + x;
        int value = blocks[index];
        if ((0xffff00 & value) >> 8 == label) {
          blocks[index] = value & ~0xffff00;
        }
      }
    }
  }

  // marks the unvisited 4-neighbours of (x, y), pushing them as (y << 16 | x) onto the slot stack
  public static int floodFill(int[] blocks, int slotOffset, int x, int y, int width, int height, int label,
      int matchLabel, int[] slots)
  {
    // count is also the next free stack position; neighbours are pushed left, up, right, down and
    // marked as soon as they are pushed, so none is pushed twice. Coordinates are packed 16 bits
    // each, so x and y must stay below 65536.
    int count;
    if (x > 0)
    {
      int nx = x - 1;
      int index = y * width + nx;
      int value = blocks[index];
      if ((value & ~0xffffff) == 0 && (matchLabel < 0 || (value & 0xffff00) >> 8 == matchLabel))
      {
        slots[slotOffset + 0] = nx | y << 16;
        // Marking keeps the luma, sets alpha 0x01 as the visited flag and writes the new label.
        blocks[index] = value & 0xff | 0x1000000 | (label & 0xffff) << 8;
        count = 1;
      }
      else
      {
        count = 0;
      }
    }
    else
    {
      count = 0;
    }
    if (y > 0)
    {
      int ny = y - 1;
      int index = ny * width + x;
      int value = blocks[index];
      if ((value & ~0xffffff) == 0 && (matchLabel < 0 || (value & 0xffff00) >> 8 == matchLabel))
      {
        slots[count + slotOffset] = ny << 16 | x;
        blocks[index] = value & 0xff | 0x1000000 | (label & 0xffff) << 8;
        count++;
      }
    }
    if (x < width - 1)
    {
      int nx = x + 1;
      int index = y * width + nx;
      int value = blocks[index];
      if ((value & ~0xffffff) == 0 && (matchLabel < 0 || (value & 0xffff00) >> 8 == matchLabel))
      {
        slots[count + slotOffset] = nx | y << 16;
        blocks[index] = value & 0xff | 0x1000000 | (label & 0xffff) << 8;
        count++;
      }
    }
    if (y < height - 1)
    {
      int ny = y + 1;
      int index = ny * width + x;
      int value = blocks[index];
      if ((~0xffffff & value) == 0 && (matchLabel < 0 || (0xffff00 & value) >> 8 == matchLabel))
      {
        slots[slotOffset + count] = x | ny << 16;
        blocks[index] = value & 0xff | 0x1000000 | (label & 0xffff) << 8;
        count++;
      }
    }
    return count;
  }

  /**
   * Stores the found rects and their pixels for frame-to-frame tracking, unless a region mismatch
   * was recorded after this frame was taken.
   */
  public static void cacheRects(Bitmap bitmap, long timestamp, DetectionResult result)
  {
    try
    {
      lock.lock();
      if (timestamp < lastFailTime) {
        return;
      }
      if (result != null && result.gearsRect != null)
      {
        trackedRectCopy.set(result.gearsRect);
        trackedRect.set(result.rectAppName);
        // cropPixels returns null for a rect past the bitmap, and isSameImage then reports a
        // change on the next frame.
        trackedPixels = cropPixels(bitmap, trackedRect);
      }
      if (result != null && result.nameRect != null)
      {
        dotsRect.set(result.nameRect);
        dotsPixels = cropPixels(bitmap, dotsRect);
      }
    }
    finally
    {
      lock.unlock();
    }
  }

  /**
   * Returns whether a pending delivery existed and was cancelled.
   */
  public static boolean cancelTimer()
  {
    boolean cancelled;
    try
    {
      lock.lock();
      if (positionTimer == null)
      {
        cancelled = false;
      }
      else
      {
        positionTimer.cancel();
        positionTimer = null;
        cancelled = true;
      }
    }
    finally
    {
      lock.unlock();
    }
    return cancelled;
  }

  /**
   * Counts changes between consecutive pixels over the last 75% of the array, including across row
   * ends; with 1000000 pixels, more than 78750 changes make the image busy. Below API 23 it is
   * never busy.
   */
  public static boolean isBusyImage(int[] pixels, int sdkInt)
  {
    if (sdkInt < 23) {
      return false;
    }
    int changes = 0;
    for (int i = Math.max(1, (int) (pixels.length * 0.25F)); i < pixels.length; i++)
    {
      if (pixels[i] != pixels[i - 1]) {
        changes++;
      }
    }
    return changes / (pixels.length * 0.75F) > 0.105F;
  }

  /**
   * Formats every match as correlation, line index and bounds for a log message.
   */
  public static String describeMatches(List<CorrelationResult.Match> matches)
  {
    StringBuilder builder = new StringBuilder();
    for (CorrelationResult.Match match : matches)
    {
      builder.append("inspection: ");
      builder.append("correlation = ");
      builder.append(match.correlation);
      builder.append(" line = ");
      builder.append(match.lineIndex);
      builder.append(" rect = ");
      builder.append(match.bounds);
    }
    return builder.toString();
  }

  /**
   * Draws alpha as text: '.' for opaque background, 'O' for foreground, 'X' for any other alpha
   * such as the visited flag.
   */
  public static String dumpAscii(int[] pixels, int width, Rect rect, int step)
  {
    StringBuilder builder = new StringBuilder();
    for (int y = rect.top; y < rect.bottom; y += step)
    {
      for (int x = rect.left; x < rect.right; x += step)
      {
        int alpha = pixels[y * width + x] & ~0xffffff;
        builder.append(alpha == 0xff000000 ? "." : alpha == 0 ? "O" : "X");
      }
      builder.append("\n");
    }
    return builder.toString();
  }

  /**
   * Iterative flood fill from (x, y) that uses slots as a stack starting at slotOffset. It labels
   * every reachable matching pixel, grows bounds to cover them and returns their count. It returns
   * 0 when the start pixel is not foreground or carries another label.
   */
  public static int floodBlob(int[] blocks, int width, int height, int x, int y, int[] slots, int slotOffset, int label,
      int matchLabel, Rect bounds)
  {
    int index = y * width + x;
    int value = blocks[index];
    if ((~0xffffff & value) != 0) {
      return 0;
    }
    if (matchLabel >= 0 && (value & 0xffff00) >> 8 != matchLabel) {
      return 0;
    }
    // Bounds start as the seed pixel and grow as pixels are popped.
    bounds.set(x, y, x + 1, y + 1);
    blocks[index] = blocks[index] & 0xff | 0x1000000 | (label & 0xffff) << 8;
    int pending = floodFill(blocks, slotOffset, x, y, width, height, label, matchLabel, slots);
    int total = pending + 1;
    while (pending > 0)
    {
      // Pops the top entry; its neighbours are pushed from that same position, overwriting it.
      int slot = slotOffset + pending - 1;
      int slotY = slots[slot] >> 16;
      int slotX = slots[slot] & 0xffff;
      int remaining = pending - 1;
      bounds.left = Math.min(bounds.left, slotX);
      bounds.top = Math.min(bounds.top, slotY);
      bounds.right = Math.max(bounds.right, slotX + 1);
      bounds.bottom = Math.max(bounds.bottom, slotY + 1);
      int added = floodFill(blocks, slotOffset + remaining, slotX, slotY, width, height, label, matchLabel, slots);
      total += added;
      pending = added + remaining;
    }
    return total;
  }

  public static int[] cropPixels(Bitmap bitmap, Rect rect)
  {
    // Checks only the right and bottom edges; any rect outside those gives null.
    if (rect.left + rect.width() <= bitmap.getWidth() && rect.top + rect.height() <= bitmap.getHeight())
    {
      int[] pixels = new int[rect.width() * rect.height()];
      bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
      return pixels;
    }
    return null;
  }

  /**
   * Tells whether a hint match lies in the block of lines just above the matched line. Earlier
   * lines that overlap it horizontally are collected nearest first, and the run is cut at the
   * first gap above 1.2 line heights (24 px for a 20 px line). Any hint match above the threshold
   * on a line in that run gives true.
   */
  public static boolean matchesPreviousLine(List<List<Rect>> lines, Rect lineBounds, int lineIndex, double threshold,
      List<CorrelationResult.Match> hintMatches)
  {
    ArrayList<Pair<Integer, Rect>> overlapping = new ArrayList<>();
    Rect bounds = new Rect();
    for (int i = lineIndex - 1; i >= 0; i--)
    {
      List<Rect> line = lines.get(i);
      bounds.setEmpty();
      for (Rect rect : line) {
        bounds.union(rect);
      }
      int span = Math.max(bounds.right, lineBounds.right) - Math.min(bounds.left, lineBounds.left);
      if (span < bounds.width() + lineBounds.width()) {
        overlapping.add(new Pair<>(Integer.valueOf(i), new Rect(bounds)));
      }
    }
    // No horizontally overlapping line above means there is no hint to find.
    if (overlapping.size() == 0) {
      return false;
    }
    int maxGap = (int) (lineBounds.height() * 1.2);
    ArrayList<Pair<Integer, Rect>> adjacent = new ArrayList<>();
    adjacent.add(overlapping.get(0));
    for (int i = 1; i < overlapping.size(); i++)
    {
      Pair<Integer, Rect> pair = overlapping.get(i);
      if (adjacent.get(adjacent.size() - 1).second.top - pair.second.bottom > maxGap) {
        break;
      }
      adjacent.add(pair);
    }
    for (CorrelationResult.Match match : hintMatches)
    {
      if (match.correlation > threshold)
      {
        for (Pair<Integer, Rect> pair : adjacent)
        {
          if (match.lineIndex == pair.first.intValue()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public static void invertPixels(int[] pixels)
  {
    // Swaps background and foreground: opaque pixels become foreground and all others become
    // opaque. The luma stays while label bits and the visited flag are cleared, so a new labelling
    // pass can start.
    for (int i = 0; i < pixels.length; i++)
    {
      if ((pixels[i] & ~0xffffff) == 0xff000000) {
        pixels[i] &= 0xff;
      } else {
        pixels[i] = pixels[i] & 0xff | 0xff000000;
      }
    }
  }

  public final void cancelPendingTimer()
  {
    // Cancels and forgets any scheduled cleared report.
    TimerTask task = pendingTimer;
    if (task != null)
    {
      task.cancel();
      pendingTimer = null;
    }
  }

  /**
   * Once the tracked rect has held for five frames, drops gearsRect when the new word bounds moved
   * right and down by more than 30 px each; a shift of 40 and 35 drops it, while 40 and 5 keeps
   * it.
   */
  public final void adjustFromHistory(DetectionResult result)
  {
    if (result != null)
    {
      Rect gears = result.gearsRect;
      if (gears != null && !gears.isEmpty())
      {
        try
        {
          lock.lock();
          if (rectStreak.count < 5) {
            return;
          }
          if (Math.min(result.rectAppName.left - rectStreak.rect.left, result.rectAppName.top - rectStreak.rect.top) > 30.0) {
            result.gearsRect = null;
          }
        }
        finally
        {
          lock.unlock();
        }
      }
    }
  }

  /**
   * Delivers a result on the timer thread; the callback is held weakly, so a callback that is gone
   * receives nothing.
   */
  public static final class PositionTimerTask
    extends TimerTask
  {
    public final WeakReference<DetectionCallback> callbackRef;
    public final DetectionResult detection;
    public final LoggingProto$DebugInfo debugInfo;
    public final Bitmap bitmap;
    public final long timestamp;

    @Override
    public void run()
    {
      DetectionCallback callback = callbackRef.get();
      String tag = WhereToTapDetector.TAG4;
      if (callback != null)
      {
        DetectionResult result = detection;
        // The helper animation is told whether a gears or name rect was found.
        GuideHelperActivity.scheduleHelperAnimation(result != null && (result.gearsRect != null || result.nameRect != null),
            timestamp);
        callback.onDetected(bitmap, detection, timestamp, debugInfo);
      }
    }

    public PositionTimerTask(DetectionCallback callback, Bitmap bitmap, DetectionResult detection, long timestamp,
        LoggingProto$DebugInfo debugInfo)
    {
      callbackRef = new WeakReference<>(callback);
      this.detection = detection;
      this.debugInfo = debugInfo;
      this.bitmap = bitmap;
      this.timestamp = timestamp;
    }
  }

  /**
   * Tells the callback, on the timer thread, that nothing is shown where the sheet was expected.
   */
  public static final class CallbackTimerTask
    extends TimerTask
  {
    public final DetectionCallback callback;

    @Override
    public void run()
    {
      DetectionCallback current = callback;
      if (current != null)
      {
        String tag = WhereToTapDetector.TAG4;
        current.onDetectionCleared();
      }
    }

    public CallbackTimerTask(DetectionCallback callback)
    {
      this.callback = callback;
    }
  }

  /**
   * Matches one template against every text line and appends each positive correlation to the
   * bucket for that template's mode under the shared lock.
   */
  public static final class WordMatchTask
    extends BackgroundTask
  {
    public final Rect matchBounds = new Rect();
    public final TextTemplate word;
    public final int[] sourcePixels;
    public final int sourceWidth;
    public final CorrelationResult results;
    public final List<List<Rect>> textLines;
    public final int[] resultCounter;
    public final Lock resultsLock;
    public final Condition resultCondition;

    /**
     * Starts one task per template and blocks until all have counted themselves; interrupts are
     * ignored.
     */
    public static void runWordMatches(List<TextTemplate> words, int[] pixels, int width, CorrelationResult[] results,
        List<List<Rect>> lines)
    {
      ReentrantLock taskLock = new ReentrantLock();
      Condition taskCondition = taskLock.newCondition();
      int[] doneCounter = new int[1];
      if (CrashLogger.loggingEnabled)
      {
        Rect bounds = new Rect();
        for (List<Rect> line : lines)
        {
          bounds.setEmpty();
          for (Rect rect : line) {
            bounds.union(rect);
          }
          String tag = WhereToTapDetector.TAG4;
        }
      }
      for (TextTemplate word : words)
      {
        int mode = word.mode;
        TaskRunner.executeOnHighPriority(new WordMatchTask(word, pixels, width, results[mode], lines, doneCounter,
            taskLock, taskCondition));
      }
      try
      {
        taskLock.lock();
        while (doneCounter[0] != words.size()) {
          taskCondition.await();
        }
      }
      catch (InterruptedException exception) {}
      finally
      {
        taskLock.unlock();
      }
    }

    @Override
    public Object processInBackground(Object[] params)
    {
      try
      {
        if (CrashLogger.loggingEnabled)
        {
          Rect bounds = new Rect();
          for (List<Rect> line : textLines)
          {
            bounds.setEmpty();
            for (Rect rect : line) {
              bounds.union(rect);
            }
            String tag = WhereToTapDetector.TAG4;
          }
        }
        for (int i = 0; i < textLines.size(); i++)
        {
          List<Rect> line = textLines.get(i);
          // matchBounds is filled for each line and its coordinates are copied into the match, so
          // the task reuses a single Rect.
          double correlation = word.getCorrelation(sourcePixels, sourceWidth, line, matchBounds);
          if (CrashLogger.loggingEnabled)
          {
            Rect bounds = new Rect();
            for (Rect rect : line) {
              bounds.union(rect);
            }
            String tag = WhereToTapDetector.TAG4;
          }
          // Only positive correlations are kept, so a bucket can stay empty.
          if (correlation > 0.0)
          {
            try
            {
              resultsLock.lock();
              CorrelationResult.Match match = new CorrelationResult.Match();
              match.correlation = correlation;
              match.lineIndex = i;
              match.bounds.set(matchBounds);
              results.matches.add(match);
            }
            finally
            {
              resultsLock.unlock();
            }
          }
        }
      }
      catch (Exception exception)
      {
        String tag = WhereToTapDetector.TAG4;
        Arrays.toString(exception.getStackTrace());
      }
      finally
      {
        // Counting happens in finally, so the waiter wakes up even when a template throws.
        try
        {
          resultsLock.lock();
          resultCounter[0]++;
          resultCondition.signal();
        }
        finally
        {
          resultsLock.unlock();
        }
      }
      return null;
    }

    public WordMatchTask(TextTemplate word, int[] sourcePixels, int sourceWidth, CorrelationResult results,
        List<List<Rect>> textLines, int[] resultCounter, Lock resultsLock, Condition resultCondition)
    {
      this.word = word;
      this.sourcePixels = sourcePixels;
      this.sourceWidth = sourceWidth;
      this.results = results;
      this.textLines = textLines;
      this.resultCounter = resultCounter;
      this.resultsLock = resultsLock;
      this.resultCondition = resultCondition;
    }
  }

  /**
   * Collects the matches of every template of one mode; WordMatchTask threads add to it under
   * their shared lock.
   */
  public static final class CorrelationResult
  {
    public final List<Match> matches = new ArrayList<>();

    public static final class Match
    {
      public double correlation = 0.0;
      public int lineIndex = -1;
      public final Rect bounds = new Rect();

      public Match() {}
    }
  }

  /**
   * Flood-fills the pixels of one chunk label inside the chunk bounds, keeping each blob that is
   * not too big.
   */
  public static final class ChunkTask
    extends BackgroundTask
  {
    public final int[] pixels;
    public final int width;
    public final int height;
    public final Chunk chunk;
    public final List<Rect> candidates;
    public final int[] slots;
    public final int slotOffset;
    public final int[] doneCounter;
    public final int[] failureCounter;
    public final Lock lock;
    public final Condition condition;

    @Override
    public Object processInBackground(Object[] params)
    {
      Chunk chunk = this.chunk;
      int[] pixels = this.pixels;
      int width = this.width;
      int height = this.height;
      int[] slots = this.slots;
      int slotOffset = this.slotOffset;
      List<Rect> candidates = this.candidates;
      Rect rect = new Rect();
      scan:
      for (int y = chunk.top; y < chunk.bottom; y++)
      {
        for (int x = chunk.left; x < chunk.right; x++)
        {
          int chunkLabel = chunk.label;
          // Passing the chunk label as matchLabel keeps the fill inside this chunk, and the pixels
          // use only this task's slot range.
          int count = WhereToTapDetector.floodBlob(pixels, width, height, x, y, slots, slotOffset, chunkLabel, chunkLabel,
              rect);
          if (count != 0)
          {
            // A blob using more than the chunk's slot budget stops the scan; blobs found before it
            // stay in the list.
            if (count > chunk.slotCount)
            {
              String message = "Throwing exception - Chunk(" + chunk.label + ":" + chunk.left + ", " + chunk.top + ", "
                  + chunk.right + ", " + chunk.bottom + " bounds = " + rect + ") took more slots (" + count
                  + ") than max (" + chunk.slotCount + ") x = " + x + " y = " + y + " pixel = "
                  + Integer.toHexString(pixels[y * width + x]);
              break scan;
            }
            if (WhereToTapDetector.isTooBig(rect, width, height))
            {
            }
            else
            {
              // The shared rect is reused, so each kept blob is stored as a new Rect.
              candidates.add(new Rect(rect));
            }
          }
        }
      }
      try
      {
        lock.lock();
        doneCounter[0]++;
        condition.signal();
      }
      finally
      {
        lock.unlock();
      }
      return null;
    }

    public ChunkTask(int[] pixels, int width, int height, int[] slots, int slotOffset, Chunk chunk,
        List<Rect> candidates, int[] doneCounter, int[] failureCounter, Lock lock, Condition condition)
    {
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      this.chunk = chunk;
      this.candidates = candidates;
      this.slots = slots;
      this.slotOffset = slotOffset;
      this.doneCounter = doneCounter;
      this.failureCounter = failureCounter;
      this.lock = lock;
      this.condition = condition;
    }
  }

  /**
   * Pixel bounds of one coarse block component, its label in bits 8-23 and its slot budget.
   */
  public static final class Chunk
  {
    public int left;
    public int right;
    public int top;
    public int bottom;
    public int slotCount;
    public int label;
  }

  /**
   * Thresholding task: the tasks compete for slices of the pixel array, and pixels judged
   * foreground get their alpha cleared.
   */
  public static final class ThresholdTask
    extends BackgroundTask
  {
    public final int[] pixels;
    public final ChunkSlot[] slots;
    public final int mask;
    public final int[] doneCounter;
    public final Lock lock;
    public final Condition condition;
    public final boolean darkBackground;

    @Override
    public Object processInBackground(Object[] params)
    {
      int sliceLength = pixels.length / slots.length;
      for (int slot = 0; slot < slots.length; slot++)
      {
        // claim the slice so that each one is handled by a single task
        try
        {
          // A slice is claimed under its own lock, so each slice is processed by exactly one task.
          slots[slot].lock.lock();
          if (slots[slot].busy) {
            continue;
          }
          slots[slot].busy = true;
        }
        finally
        {
          slots[slot].lock.unlock();
        }
        int end = Math.min(pixels.length, sliceLength * slot + sliceLength);
        for (int i = sliceLength * slot; i < end; i++)
        {
          // Clearing alpha marks the pixel as foreground and keeps its luma.
          if (!WhereToTapDetector.alterColorIfNeeded(pixels[i], mask, darkBackground)) {
            pixels[i] &= 0xffffff;
          }
        }
        try
        {
          lock.lock();
          doneCounter[0]++;
          condition.signal();
        }
        finally
        {
          lock.unlock();
        }
      }
      return null;
    }

    public ThresholdTask(int[] pixels, int background, ChunkSlot[] slots, int[] doneCounter, Lock lock,
        Condition condition, boolean darkBackground)
    {
      this.pixels = pixels;
      this.slots = slots;
      // The stored value is the background luma, the low byte of the chosen background colour.
      mask = background & 0xff;
      this.doneCounter = doneCounter;
      this.lock = lock;
      this.condition = condition;
      this.darkBackground = darkBackground;
    }
  }

  /**
   * Per-slice claim flag guarded by its own lock.
   */
  public static final class ChunkSlot
  {
    public final Lock lock = new ReentrantLock();
    public boolean busy = false;

    private ChunkSlot() {}
  }

  /**
   * One posted frame; endTime starts at 0 and is set to startTime when the worker takes the
   * request, marking it consumed.
   */
  public static final class DetectionRequest
  {
    public Bitmap bitmap;
    public Point point;
    public float scale;
    public boolean flagA;
    public boolean flagB;
    public DetectionCallback callback;
    public long startTime;
    public long endTime;
    public long requestTime;

    public DetectionRequest(Bitmap bitmap, Point point, float scale, int options, boolean flagA, boolean flagB,
        DetectionCallback callback, long startTime, long requestTime)
    {
      this.bitmap = bitmap;
      this.point = point;
      this.scale = scale;
      this.flagA = flagA;
      this.flagB = flagB;
      this.callback = callback;
      this.startTime = startTime;
      this.endTime = 0L;
      this.requestTime = requestTime;
    }
  }

  /**
   * Receives results: onDetected with rects, or onDetectionCleared when the expected area stays
   * unlike a sheet.
   */
  public interface DetectionCallback
  {
    void onDetectionCleared();

    void onDetected(Bitmap bitmap, DetectionResult result, long timestamp, LoggingProto$DebugInfo debugInfo);
  }

  /**
   * gearsRect is the enlarged area for template types 2 to 4, nameRect the type 1 line, dotsRect
   * the dot cluster, rectAppName the matched word bounds, and lineFlags the types that passed the
   * threshold.
   */
  public static final class DetectionResult
  {
    public Rect gearsRect;
    public Rect nameRect;
    public Rect dotsRect;
    public final Rect rectAppName = new Rect();
    public final boolean[] lineFlags = new boolean[5];
  }

  /**
   * Rect seen in consecutive frames and how many times in a row, capped at 5 by processFrame.
   */
  public static final class RectStreak
  {
    public final Rect rect = new Rect();
    public int count = 0;

    private RectStreak() {}
  }
}
