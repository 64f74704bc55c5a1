/*
 * Draws an animated preview of a screen stitch in progress, read from the ScreenStitcher passed to
 * setStitcher. Each onDraw rebuilds a fit matrix that scales the current segment to 80% of the
 * view width, advances one step of the scanState animation, then draws the stitched strips stacked
 * upward from the origin and queues background loads for strips not yet in memory. The animation
 * either shows a scan line, or zooms and bounces the pending page and then scrolls the image up to
 * leave room for the "+" sign. Once it rests in state 7, vertical drags move scrollMatrix within
 * the range measured on earlier frames, and setStitcher or setScanningMode restart it from state
 * 0.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.AppUtils;
import app.overlay.ScreenStitcher;
import app.overlay.TaskRunner;

public class StitchingPreviewView extends View
{
  /**
   * Receives the scanning flag each time setScanningMode is called.
   */
  public interface BusyListener
  {
    void onBusyChanged (boolean busy);
  }

  public BusyListener busyListener;

  /**
   * Animation step run by onDraw: 0 starts, 1 starts the scan line, 2 to 5 zoom and bounce the
   * pending page, 6 scrolls up, and 7 is the resting state in which dragging is allowed.
   */
  public int scanState = 0;
  public Bitmap bitmap = null;
  /**
   * Refreshed on every frame from the stitcher's pending segment, so it can be null even after
   * setStitcher.
   */
  public Bitmap lastBitmap = null;

  public final RectF sourceRect = new RectF ();
  public final RectF destRect = new RectF ();
  /**
   * Rebuilt from sourceRect and destRect on every frame, so the preTranslate calls in states 6 and
   * 7 do not add up across frames.
   */
  public final Matrix fitMatrix = new Matrix ();
  public final Matrix zoomMatrix = new Matrix ();
  /**
   * Combined scroll and fit transform of the current frame, used to map the stitch bounds back
   * into view coordinates when computing maxScroll.
   */
  public final Matrix transformMatrix = new Matrix ();
  public long animStartTime = 0;

  /**
   * Height the image is shifted up by; captured once when state 0 runs, and 0 when the add-more
   * sign is turned off.
   */
  public int plusSignSize = 0;

  public ScreenStitcher stitcher = null;

  public float lastTouchY = 0;
  public final PointF touchDownPoint = new PointF ();
  public final Matrix scrollMatrix = new Matrix ();
  /**
   * Current drag offset in pixels, held between 0 and maxScroll by onTouchEvent.
   */
  public float scrollOffset = 0;
  public float maxScroll = 0;
  public final RectF touchArea = new RectF ();

  public final int plusColor, backgroundColor;

  public boolean scanning = false;

  public int lineX = 0;
  /**
   * Either 1 or -1; flipped when the scan line reaches either edge of the bitmap.
   */
  public int lineDirection = 1;

  public final Paint linePaint = new Paint ();
  public final int scrollPaddingTop;

  @Override
  public void onDraw (Canvas canvas)
  {
    // Make sure the view is refreshed at least every 200ms.
    postInvalidateDelayed (200);

    super.onDraw (canvas);

    if (stitcher == null) return;

    ScreenStitcher.Segment lastPage = stitcher.pendingSegment;
    lastBitmap = lastPage == null ? null : lastPage.bitmap;

    final long dt = SystemClock.elapsedRealtime () - animStartTime;

    if (bitmap == null)
    {
      postInvalidateDelayed (50);
      return;
    }

    canvas.save ();
    // The source spans one segment height rather than the whole bitmap, so a bitmap taller than
    // one segment is drawn taller than the destination's base height.
    sourceRect.set (0, 0, bitmap.getWidth (), stitcher.getSegmentHeight ());

    // Need scale vertically and horizontally to preserve stitch aspect ratio.
    float percent = 0.8f;
    float actualWidth = getWidth () * percent;
    // For example, a view 1000 px wide gives an actualWidth of 800, and a 2000 px bitmap with a
    // 1000 px segment height gives an actualHeight of 1600, centered in the view.
    float actualHeight = actualWidth * bitmap.getHeight () / stitcher.getSegmentHeight ();
    destRect.set (
            (getWidth () - actualWidth) / 2,
            (getHeight () - actualHeight) / 2,
            (getWidth () + actualWidth) / 2,
            (getHeight () + actualHeight) / 2);
    fitMatrix.setRectToRect (
            sourceRect, destRect, Matrix.ScaleToFit.CENTER);

    // Draw background color
    canvas.drawColor (backgroundColor);

    // Offset of the shadow under the zoomed last page.
    float shadowOffset = 0;

    switch (scanState)
    {
      // Start the animation for a new image.
      case 0:
      {
        scrollMatrix.reset ();
        // With scanning on, state 1 goes straight to 7 with no zoom; otherwise state 2 plays the
        // page animation.
        scanState = scanning ? 1 : 2;
        plusSignSize = getHeightAddMoreSign ();
        animStartTime = SystemClock.elapsedRealtime ();
        break;
      }

      // Scanning
      case 1:
      {
        // The scan line starts again from the left edge, moving right.
        scanState = 7;
        lineX = 0;
        lineDirection = 1;
        break;
      }


      // Zoom in on the last page
      case 2:
        {
          // Without a pending page there is nothing to zoom, so the image goes straight to the
          // scroll-up step.
          if (lastBitmap != null)
          {
            scanState = 3;
            zoomMatrix.setScale (1.2f, 1.2f, getWidth () / 2.0f, getHeight () / 2.0f);
          }
          else
          {
            scanState = 6;
          }
          break;
        }

      // Shrink the last page back to its normal size
      case 3:
        {
          final int duration = 300;
          // The shadow fades from 1 to 0 while the scale falls from 1.2 to 1.0 over 300 ms; at dt
          // = 150 the scale is 1.1 and the shadow 0.5.
          shadowOffset = 1f - dt / (float)duration;
          zoomMatrix.setScale (1.2f - 0.2f * dt / duration, 1.2f - 0.2f * dt / duration, getWidth () / 2.0f, getHeight () / 2.0f);
          if (dt >= duration)
          {
            scanState = 4;
            animStartTime = SystemClock.elapsedRealtime ();
          }
          break;
        }

      // Bounce last page
      case 4:
        {
          final int duration = 150;
          // The scale grows from 1.0 to 1.05 and the shadow from 0 to 0.3 over 150 ms; state 5
          // plays the same curve backwards.
          shadowOffset = 0.3f * dt / duration;
          zoomMatrix.setScale (1f + 0.05f * dt / duration, 1f + 0.05f * dt / duration, getWidth () / 2.0f, getHeight () / 2.0f);
          if (dt >= duration)
          {
            scanState = 5;
            animStartTime = SystemClock.elapsedRealtime ();
          }
          break;
        }

      // Bounce last page
      case 5:
        {
          final int duration = 150;
          shadowOffset = (1f - dt / (float)duration) * 0.3f;
          zoomMatrix.setScale (1.05f - 0.05f * dt / duration, 1.05f - 0.05f * dt / duration, getWidth () / 2.0f, getHeight () / 2.0f);
          if (dt >= duration)
          {
            scanState = 6;
            zoomMatrix.reset ();
            animStartTime = SystemClock.elapsedRealtime ();
          }
          break;
        }

      // Scroll full image up
      case 6:
        {
          final int duration = 500;
          // The shift grows in step with time; with plusSignSize 540, at dt = 250 the image is
          // moved up by 270 px, before the fit scaling.
          float dy = -plusSignSize * dt / (float)duration;
          fitMatrix.preTranslate (0, dy);
          if (dt >= duration)
          {
            scanState = 7;
            animStartTime = SystemClock.elapsedRealtime ();
            zoomMatrix.reset ();
          }
          break;
        }

      // Keep the image shifted up to leave room for the "+" sign.
      case 7:
        {
          // Holds the full shift reached at the end of state 6.
          fitMatrix.preTranslate (0, -plusSignSize);
          break;
        }
    }

    transformMatrix.reset ();

    if (scanState != 7)
    {
      // Keep animating until the final state is reached.
      postInvalidateDelayed (16);
    }
    else
    {
      // Drag scrolling is applied only in the resting state, before the fit transform, so scroll
      // offsets stay in screen pixels.
      canvas.concat (scrollMatrix);
      transformMatrix.preConcat (scrollMatrix);
    }

    canvas.concat (fitMatrix);
    transformMatrix.preConcat (fitMatrix);

    // Clears any zoom left over, so the pending page is drawn at its plain position and the border
    // is drawn.
    if (scanState == 7) zoomMatrix.reset ();

    // Draw the stitched pages and collect their bounds.
    stitcher.tmpRectF2.setEmpty ();
    if (stitcher.currentSegment != null)
    {
      Rect clipBounds = canvas.getClipBounds ();
      Bitmap firstBitmap = stitcher.currentSegment.bitmap;
      if (firstBitmap != null)
      {
        // The first segment is drawn alone only while no stitched strips exist, with its top
        // stitchOffset[0] rows cropped off so it sits at the origin.
        if (stitcher.pageSizes.size () == 0 && clipBounds.intersects (0, 0, firstBitmap.getWidth (), firstBitmap.getHeight ()))
        {
          stitcher.tmpRect.set (0, stitcher.stitchOffset[0], firstBitmap.getWidth (), firstBitmap.getHeight ());
          stitcher.tmpRectF.set (0, 0, firstBitmap.getWidth (), firstBitmap.getHeight () - stitcher.stitchOffset[0]);
          canvas.drawBitmap (firstBitmap, stitcher.tmpRect, stitcher.tmpRectF, null);
          stitcher.tmpRectF2.union (stitcher.tmpRectF);
        }

        ScreenStitcher.Segment page = stitcher.pendingSegment;
        if (page != null && page.bitmap != null)
        {
          int pageWidth = page.bitmap.getWidth ();
          // Only the rows from startY to startY plus height of the pending page are drawn, placed
          // at the origin on top of the first segment.
          stitcher.tmpRect.set (0, page.startY, page.bitmap.getWidth (), page.startY + page.height);
          stitcher.tmpRectF.set (0, 0, page.bitmap.getWidth (), page.height);
          canvas.save ();
          canvas.concat (zoomMatrix);
          if (!zoomMatrix.isIdentity ())
          {
            // Shadow under the zoomed page.
            canvas.save ();
            // The shadow is shifted left and down by a tenth of the page width times shadowOffset;
            // a 1000 px page at shadowOffset 1 gives 100 px.
            float offset = pageWidth * shadowOffset / 10;
            canvas.translate (-offset, offset);
            stitcher.fillPaint.setColor (0x1f000000);
            stitcher.fillPaint.setStyle (Paint.Style.FILL);
            canvas.drawRect (stitcher.tmpRectF, stitcher.fillPaint);
            canvas.restore ();
          }
          canvas.drawBitmap (page.bitmap, stitcher.tmpRect, stitcher.tmpRectF, null);
          if (!zoomMatrix.isIdentity ())
          {
            stitcher.fillPaint.setColor (0xff000000);
            stitcher.fillPaint.setStyle (Paint.Style.STROKE);
            stitcher.fillPaint.setStrokeWidth (3);
            canvas.drawRect (stitcher.tmpRectF, stitcher.fillPaint);
          }
          canvas.restore ();
          stitcher.tmpRectF2.union (stitcher.tmpRectF);
        }
      }

      // Strips are stacked upwards from the origin, loading missing ones in the background.
      int stackHeight = 0;
      // Walking from the last strip to the first, each strip is placed directly above the one
      // after it.
      for (int index = stitcher.pageSizes.size () - 1; index >= 0; index--)
      {
        ScreenStitcher.Size strip = stitcher.pageSizes.get (index);
        stackHeight += strip.height;
        // With strips 300 and 200 px high, strip 1 spans -200 to 0 and strip 0 spans -500 to -200.
        int stripTop = -stackHeight;
        if (clipBounds.intersects (0, stripTop, strip.width, strip.height + stripTop))
        {
          Bitmap stripBitmap = stitcher.bitmapCache.get (index);
          // The in-memory cache is checked first, then pageBitmaps.
          if (stripBitmap == null && stitcher.pageBitmaps.containsKey (index))
          {
            stripBitmap = stitcher.pageBitmaps.get (index);
          }
          if (stripBitmap != null)
          {
            canvas.drawBitmap (stripBitmap, 0, stripTop, null);
          }
          else if (!stitcher.cachedPages.contains (index))
          {
            // Marking the index before starting the task keeps later frames from queueing a second
            // load for the same strip.
            stitcher.cachedPages.add (index);
            ScreenStitcher.LoadPageTask loader = new ScreenStitcher.LoadPageTask (this, index, stitcher.bitmapCache, stitcher.taskQueue, stitcher.sessionId);
            TaskRunner.executeOnHighPriority (loader);
            stitcher.enqueueTask (loader);
          }
        }
        stitcher.tmpRectF2.union (0, stripTop, strip.width, stripTop + strip.height);
      }

      // The outline around all drawn content is skipped while the pending page is zoomed.
      if (zoomMatrix.isIdentity ())
      {
        stitcher.borderPaint.setAntiAlias (true);
        stitcher.borderPaint.setColor (0xff000000);
        stitcher.borderPaint.setStrokeWidth (1);
        stitcher.borderPaint.setStyle (Paint.Style.STROKE);
        canvas.drawRect (stitcher.tmpRectF2, stitcher.borderPaint);
      }
    }
    RectF stitchRect = stitcher.tmpRectF2;

    if (scanning)
    {
      // The line runs the full height of the stitched content in fit coordinates and moves 10 px
      // per frame.
      canvas.drawLine (lineX, stitchRect.top, lineX, stitchRect.bottom, linePaint);
      lineX += 10 * lineDirection;
      // Bounces between 0 and the bitmap width; with a width of 1080 the direction flips once
      // lineX reaches 1080 or drops to 0.
      if (lineX <= 0 || lineX >= bitmap.getWidth ())
        lineDirection *= -1;

      postInvalidateDelayed (16);
    }

    if (scanState != 7)
    {
      // mapRect overwrites the stitcher's shared tmpRectF2 with view coordinates, and it is
      // recomputed on the next frame.
      transformMatrix.mapRect (stitchRect);
      // Computed only while animating, so in state 7 the drag limit keeps the value from the last
      // animated frame.
      maxScroll = stitchRect.height () - stitchRect.bottom + scrollPaddingTop;
    }

    canvas.restore ();
  }

  public void setStitcher (ScreenStitcher stitcher)
  {
    this.stitcher = stitcher;
    ScreenStitcher.Segment firstPage = stitcher.currentSegment;
    bitmap = firstPage == null ? null : firstPage.bitmap;
    lastBitmap = null;
    // Restarts the preview animation for the new stitch.
    scanState = 0;
    invalidate ();
  }

  public StitchingPreviewView (Context context, AttributeSet attrs)
  {
    super (context, attrs);

    new Paint ();
    new Path ();
    plusSignSize = 0;

    scrollPaddingTop = context.getResources ().getDimensionPixelSize (R.dimen.stitcher_scroll_padding_top);

    plusColor = context.getResources ().getColor (R.color.stitcher_plus_color_enabled);
    final int plusColorDisabled = context.getResources ().getColor (R.color.stitcher_plus_color_disabled);

    linePaint.setStyle (Paint.Style.STROKE);
    linePaint.setStrokeWidth (30);
    // Masking with 0x3fffffff keeps the RGB but caps alpha at 0x3f, so the scan line is drawn
    // mostly transparent.
    linePaint.setColor (plusColor & 0x3fffffff);

    backgroundColor = context.getResources ().getColor (R.color.ft_background_color);
  }

  private int getPlusSignSize ()
  {
    Bitmap lastBitmap = this.lastBitmap;
    if (lastBitmap == null) lastBitmap = bitmap;
    if (lastBitmap == null) return 0;
    // Half of the smaller side, for example 540 for a 1080 by 2000 page; it falls back to the
    // first segment's bitmap and then to 0.
    return Math.min (lastBitmap.getWidth (), lastBitmap.getHeight ()) / 2;
  }

  private int getHeightAddMoreSign ()
  {
    // Returns 0 when the setting is off, so states 6 and 7 shift nothing.
    return AppUtils.isAddMoreSignEnabled (getContext ()) ? getPlusSignSize () : 0;
  }

  @Override
  public boolean onTouchEvent (MotionEvent event)
  {
    // Drags only scroll once the animation has finished; lastTouchY is tracked only in that state,
    // so a drag begun during the animation starts from a stale value.
    if (scanState == 7)
    {
      if (event.getAction () == MotionEvent.ACTION_MOVE)
      {
        float dy = event.getY () - lastTouchY;
        // Clamped to the range 0 to maxScroll; with maxScroll 400, an offset of 380 and dy 50 give
        // 400.
        scrollOffset = Math.min (maxScroll, Math.max (0, scrollOffset + dy));
        scrollMatrix.setTranslate (0, scrollOffset);
        invalidate ();
      }

      lastTouchY = event.getY ();
    }

    switch (event.getAction ())
    {
      case MotionEvent.ACTION_DOWN:
      {
        touchDownPoint.set (event.getX (), event.getY ());
        break;
      }

      case MotionEvent.ACTION_MOVE:
      {
        final int maxDelta = 40;
        // A touch counts as a tap only while it stays within 40 px of where it went down and
        // inside touchArea.
        float dist = (float)Math.sqrt (Math.pow (event.getX () - touchDownPoint.x, 2) + Math.pow (event.getY () - touchDownPoint.y, 2));
        if (dist > maxDelta || !touchArea.contains (event.getX (), event.getY ()))
        {
          // Move the touch-down point out of reach so the touch is ignored.
          touchDownPoint.set (Float.MAX_VALUE, Float.MAX_VALUE);
        }
        break;
      }

      case MotionEvent.ACTION_UP:
      {
        break;
      }
    }

    // Claiming every event keeps the view receiving the rest of the gesture after ACTION_DOWN.
    return true;
  }

  public void setBusyListener (BusyListener listener)
  {
    busyListener = listener;
  }

  public void setScanningMode (boolean scanning)
  {
    this.scanning = scanning;
    scanState = 0;
    invalidate ();
    // The listener is told the new scanning flag after the animation has been restarted.
    if (busyListener != null) busyListener.onBusyChanged (scanning);
  }
}
