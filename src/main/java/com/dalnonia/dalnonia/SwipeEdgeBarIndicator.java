/*
 * Plays a hint animation that dims the screen and shows a hand dragging a white line in from the
 * right edge, passing the growing length to Preferences.setEdgeDeformation on every frame. Each
 * cycle waits 500 ms, grows the line to full width over 1500 ms and ends at 2500 ms. Cycles repeat
 * until setNumHintRepetitions' count is reached, or without end for -1, and then the parent view
 * is hidden and the deformation is set back to 0.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.overlay.Preferences;

import androidx.appcompat.content.res.AppCompatResources;

public class SwipeEdgeBarIndicator extends View
{
  public SwipeEdgeBarIndicator (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    handDrawable = AppCompatResources.getDrawable (context, R.drawable.hand);
    strokePaint.setColor (0xffffffff);
    strokePaint.setStrokeWidth (10 * getResources ().getDisplayMetrics ().density);
  }

  /**
   * Fingertip position as fractions of the hand drawable's width and height, used to put the tip
   * at the line's moving left end.
   */
  public static final PointF handTip = new PointF (0.44531f, 0.034146f);
  public long startTime = 0;
  public int repeatCount = 0;
  public int repetitionsDone = 0;
  public final Paint strokePaint = new Paint (Paint.ANTI_ALIAS_FLAG);
  public final Drawable handDrawable;

  @Override
  public void onDraw (Canvas canvas)
  {
    super.onDraw (canvas);

    // Dim the background.
    canvas.drawColor (0xe0000000);

    // A startTime of 0 marks a new cycle, so the first frame after a reset stamps the start.
    if (startTime == 0)
    {
      startTime = SystemClock.elapsedRealtime ();
    }

    long dt = SystemClock.elapsedRealtime () - startTime;

    int handWidth = handDrawable.getIntrinsicWidth () * 5;
    int handHeight = handDrawable.getIntrinsicHeight () * 5;
    handDrawable.setBounds (0, 0, handWidth, handHeight);

    long delay = 500;
    // For example, at dt = 1250 ms the percent is 750 / 1500 = 0.5, so the line covers the right
    // half of the view.
    float percent = dt < delay ? 0.0f : Math.min (1f, (dt - delay) / 1500f);
    float ucCenter = getHeight () / 2.0f;

    float edgeLeft = getWidth () * (1 - percent);
    float edgeRight = getWidth ();
    canvas.drawLine (edgeLeft, ucCenter, edgeRight, ucCenter, strokePaint);
    Preferences.setEdgeDeformation (getContext (), getWidth () * percent, 0);

    canvas.save ();
    // The hand is drawn at five times its intrinsic size and shifted so that its tip sits at the
    // view's right edge and top.
    canvas.translate (
            getWidth () - (handTip.x * handWidth),
            -(handTip.y * handHeight));
    float animationPercent = percent;
    canvas.translate (-(getWidth () * animationPercent), 0);
    handDrawable.draw (canvas);
    canvas.restore ();

    if (dt >= 500 + 2000)
    {
      repetitionsDone += 1;
      // Restart the hint for the next repetition.
      startTime = 0;

      // With the default repeatCount of 0, the hint stops after the first cycle.
      if (repeatCount != -1 && repetitionsDone >= repeatCount)
      {
        ((View)getParent ()).setVisibility (GONE);
        Preferences.setEdgeDeformation (getContext (), 0, 0);
        return;
      }
    }

    postInvalidateDelayed (16);
  }

  public void setNumHintRepetitions (int count)
  {
    repeatCount = count;
  }
}
