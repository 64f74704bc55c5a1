/*
 * Keeps a check box's selection in protectedChecked instead of the widget's own state while
 * protectedMode is set. In that mode, performClick flips protectedChecked and then forces the
 * widget itself back to checked. onDraw shows the unselected protected state in gray by drawing
 * the normal look into an off-screen bitmap and copying it through a zero-saturation color filter.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Check box that, in protected mode, keeps its own checked state and is drawn in grayscale while
 * that state is unchecked.
 */
public class LabelCheckBox extends AppCompatCheckBox {

  public boolean protectedMode = false;

  public LabelCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Callers should read the selection here rather than from isChecked. In protected mode the
   * widget is held checked, so only protectedChecked tells whether the user selected it.
   */
  public boolean getProtectedCheckedState() {
    return protectedMode ? protectedChecked : super.isChecked();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (protectedMode && !protectedChecked) {
      // The bitmap, its canvas and the gray filter are rebuilt only when the view size changes,
      // for example from 100x40 to 120x40. Otherwise the same buffer is reused for every frame.
      if (cachedBitmap == null || cachedBitmap.getWidth() != getWidth()
          || cachedBitmap.getHeight() != getHeight()) {
        cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(cachedBitmap);
        grayscaleMatrix.setSaturation(0);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
      }
      // The reused bitmap still holds the previous frame's pixels, so it is cleared before
      // drawing.
      cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
      super.onDraw(cacheCanvas);
      canvas.drawBitmap(cachedBitmap, 0, 0, grayPaint);
    } else {
      super.onDraw(canvas);
    }
  }

  @Override
  public boolean performClick() {
    // protectedChecked flips on every click, including outside protected mode.
    protectedChecked = !protectedChecked;
    if (protectedChecked && protectedMode) {
      // Unchecking and then checking again forces a state change to be reported, even if the
      // widget already showed checked.
      setChecked(false);
      setChecked(true);
    }
    // The parent's click toggles the widget's own state. In protected mode the next step turns it
    // back on, so the widget ends checked whatever protectedChecked holds.
    super.performClick();
    if (protectedMode && !isChecked()) {
      setChecked(true);
    }
    // Redrawing lets onDraw switch between gray and normal rendering to match the new
    // protectedChecked.
    invalidate();
    return true;
  }

  public final Paint grayPaint = new Paint();
  public Bitmap cachedBitmap = null;
  public final Canvas cacheCanvas = new Canvas();
  public final ColorMatrix grayscaleMatrix = new ColorMatrix();

  public boolean protectedChecked = false;
}
