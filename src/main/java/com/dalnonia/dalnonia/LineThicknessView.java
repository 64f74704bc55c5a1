/*
 * Draws a preview for the pencil width: a filled rectangle in the menu color inside the padding,
 * crossed by a white horizontal line through its middle. The line's stroke width comes from the
 * vidRecPencilThickness preference. showBriefly makes the view visible and hides it again one
 * second after the last call.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import app.overlay.Preferences;

/** Shows a preview line drawn at the current pencil thickness. */
public class LineThicknessView extends View {

  public LineThicknessView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Preferences.getVidMenuColor(getContext()));
    canvas.drawRect(getPaddingStart(), getPaddingTop(), getWidth() - getPaddingEnd(),
        getHeight() - getPaddingBottom(), paint);

    paint.setColor(Color.WHITE);
    paint.setStyle(Paint.Style.STROKE);
    String thickness = Preferences.getPref(getContext(), "vidRecPencilThickness");
    // A missing preference falls back to a width of 10. A stored string such as "6" is parsed to a
    // 6-pixel stroke.
    paint.setStrokeWidth(thickness == null ? 10 : Integer.parseInt(thickness));
    canvas.drawLine(getPaddingStart(),
        getHeight() / 2,
        getWidth() - getPaddingEnd(),
        getHeight() / 2,
        paint);
  }

  public final Handler handler = new Handler(Looper.getMainLooper());

  public void showBriefly() {
    // Make it visible for a moment.
    setVisibility(View.VISIBLE);
    invalidate();
    // Dropping pending callbacks restarts the timer, so repeated calls keep the view shown until
    // 1000 ms after the last one.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(() -> setVisibility(View.INVISIBLE), 1000);
  }

  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
