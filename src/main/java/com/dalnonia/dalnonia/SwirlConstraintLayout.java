/*
 * Plays a swirl animation when this layout appears or disappears, by drawing its children once
 * into a BitmapWarper's bitmap and then drawing that bitmap warped as a mesh for 200 ms. animState
 * chooses the mode: 0 draws the children normally, 1 shows, 2 hides, and 3 hides at once and runs
 * pendingAction. Over the 200 ms, hiding ramps the swirl in during the first 100 ms and then
 * slides the image away, while showing slides it back in and then ramps the swirl out. invalidate
 * is called on every frame while animState is not 0.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.BitmapWarper;

public class SwirlConstraintLayout extends ConstraintLayout
{
  public long animStart = 0;
  public int animState = 0;
  public BitmapWarper swirlMesh;
  public final Handler mainHandler = new Handler (Looper.getMainLooper ());

  /**
   * Run once and cleared when state 3 is drawn.
   */
  public Runnable pendingAction;
  /**
   * Run once and cleared when a hide swirl finishes.
   */
  public Runnable endAction;

  public SwirlConstraintLayout (Context context, AttributeSet attrs)
  {
    super (context, attrs);
  }

  @Override
  public void dispatchDraw (Canvas canvas)
  {
    // setAnimState resets animStart to 0, so the first frame of a new state stamps the start time.
    if (animStart == 0)
    {
      animStart = SystemClock.elapsedRealtime ();
    }

    long dt = SystemClock.elapsedRealtime () - animStart;

    boolean hiding = false, doSwirl = false;

    if (animState == 2)
    {
      doSwirl = true;
      hiding = true;
    }
    else if (animState == 1)
    {
      doSwirl = true;
    }
    else if (animState == 3)
    {
      canvas.drawColor (0);
      setVisibility (GONE);
      if (pendingAction != null)
      {
        pendingAction.run ();
        pendingAction = null;
      }
      return;
    }

    if (doSwirl && swirlMesh != null)
    {
      // After 200 ms the mesh is dropped and the state goes back to 0; a hide also sets the view
      // GONE and runs endAction.
      if (dt >= 200)
      {
        if (hiding)
        {
          setVisibility (View.GONE);

          if (endAction != null)
          {
            endAction.run ();
            endAction = null;
          }
        }

        setAnimState (0);
        swirlMesh = null;
        doSwirl = false;
      }
      else
      {
        final long delay = 100;
        final float percent;
        final float swirl;
        float swirlX = 0, swirlY = 0;

        if (hiding)
        {
          if (dt < delay)
          {
            swirl = Math.min (1, dt / (float)delay);
            percent = 0;
          }
          else
          {
            // For example, while hiding at dt = 150 the percent is 0.5 and the swirl is at full
            // strength.
            percent = Math.min (1, (dt - delay) / (float)delay);
            swirl = 1;
          }
        }
        else
        {
          if (dt < delay)
          {
            percent = 1 - Math.min (1, dt / (float)delay);
            swirl = 1;
          }
          else
          {
            swirl = 1 - Math.min (1, (dt - delay) / (float)delay);
            percent = 0;
          }
        }

        // The slide goes sideways when the bounds are taller than wide, and otherwise vertically;
        // at percent 0.5 with an 800 px bitmap it moves 400 px.
        if (swirlMesh.bounds.height () > swirlMesh.bounds.width ())
        {
          swirlX = swirlMesh.bitmap.getWidth () * percent;
        }
        else
        {
          swirlY = swirlMesh.bitmap.getHeight () * percent;
        }

        swirlMesh.warpMesh (swirlMesh.width,
                swirlMesh.height,
                swirlMesh.bounds, swirl, swirlX, swirlY);

        canvas.save ();
        canvas.translate (swirlX, swirlY);
        canvas.drawBitmapMesh (swirlMesh.bitmap, swirlMesh.gridCols, swirlMesh.gridRows, swirlMesh.mesh, 0, null, 0, null);
        canvas.restore ();

        doSwirl = true;
      }
    }

    // Children are drawn directly only when no swirl frame was drawn and the layout is not hiding,
    // so a finished hide leaves the view empty.
    if (!doSwirl && !hiding)
    {
      super.dispatchDraw (canvas);
    }

    if (animState != 0)
    {
      invalidate ();
    }
  }

  public final void setAnimState (int animState)
  {
    this.animState = animState;
    animStart = 0;
  }

  public Rect clipRect;

  public void hideWithSwirl (final Runnable runnable)
  {
    if (clipRect == null)
    {
      clipRect = new Rect ();
    }

    this.endAction = runnable;
    swirlMesh = new BitmapWarper (getWidth (), getHeight (), clipRect);
    // The children are drawn into the warp bitmap before removeAllViews, so the swirl animates
    // that snapshot.
    super.dispatchDraw (new Canvas (swirlMesh.getBitmap ()));
    setAnimState (2);
    invalidate ();
    removeAllViews ();
  }

  public void showWithSwirl (Rect clipRect)
  {
    setVisibility (VISIBLE);

    Rect actualClip = new Rect (clipRect);
    // The clip is moved into this layout's coordinates by removing its top offset and a further 24
    // dp.
    actualClip.offset (0, -getTop ());
    actualClip.offset (0, (int)(-24 * getResources ().getDisplayMetrics ().density));
    this.clipRect = actualClip;
    swirlMesh = new BitmapWarper (getWidth (), getHeight (), actualClip);

    // Draws the children into the warp bitmap, whose mesh is drawn in place of the children until
    // the show finishes.
    super.dispatchDraw (new Canvas (swirlMesh.getBitmap ()));
    setAnimState (1);
    invalidate ();
  }
}
