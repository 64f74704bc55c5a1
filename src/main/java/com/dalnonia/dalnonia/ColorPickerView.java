package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
  
  public static final int[] PALETTE = { 0xFFFFFFFF, 0xFFFF0000, 0xFFFF00FF,
    0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00 };
  
  public static class ColorCell {
    public final RectF bounds = new RectF();
    public int color = 0;
  }
  
  /**
   * One cell per shade of the 4x4 grid drawn for the selected base color.
   */
  public final ColorCell[] cells = new ColorCell[16];
  
  /**
   * One bounds rectangle per palette entry, refreshed on every draw and used for touch hit tests.
   */
  public final RectF[] cellBounds = new RectF[PALETTE.length];
  
  public int selectedColor = PALETTE[0];
  public int selectedShade = 0;
  
  public final float density;
  
  public ColorPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = getResources().getDisplayMetrics().density;
    for (int i = 0; i < cells.length; ++i) {
      cells[i] = new ColorCell();
    }
    for (int i = 0; i < cellBounds.length; ++i) {
      cellBounds[i] = new RectF();
    }
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int maxSize = Math.min(widthSize, heightSize);
    // Palette strips take 1/7 of the short side each, minus a 5dp gap, and the length is extended
    // by two strip widths.
    float cellSize = maxSize / (float) PALETTE.length - density * 5;
    float desiredSize = maxSize + cellSize * 2;
    int vertSize = (int) Math.ceil(desiredSize);
    // The longer axis gets the grid plus palette; the shorter axis keeps its spec size.
    int finalWidth = (heightSize > widthSize) ? widthSize : vertSize;
    int finalHeight = (heightSize > widthSize) ? vertSize : heightSize;
    setMeasuredDimension(finalWidth, finalHeight);
  }
  
  // Darkens each non-zero channel by 15 per step in the 4x4 grid; the last
  // shade of white is black.
  public static int computeShade(int color, int shadeI, int shadeJ) {
    // White is special-cased: its shade index 15 would be 255 - 225 = 30, a dark gray rather than
    // black.
    if (color == 0xFFFFFFFF && shadeI == 3 && shadeJ == 3) {
      return 0xFF000000;
    }
    // Index runs 0..15 row by row, so a channel drops by up to 225; e.g. red 0xFF at index 5
    // becomes 0xB4. Zero channels stay zero, so no channel goes negative for this palette.
    int shadeIndex = shadeJ * 4 + shadeI;
    final short shadeFactor = 15;
    int shadeR = (color >> 16) & 0xFF;
    if (shadeR > 0) {
      shadeR -= shadeIndex * shadeFactor;
    }
    int shadeG = (color >> 8) & 0xFF;
    if (shadeG > 0) {
      shadeG -= shadeIndex * shadeFactor;
    }
    int shadeB = (color & 0xFF);
    if (shadeB > 0) {
      shadeB -= shadeIndex * shadeFactor;
    }
    return 0xFF000000 | (shadeR << 16) | (shadeG << 8) | shadeB;
  }
  
  public final Paint fillPaint = new Paint();
  public final Paint strokePaint = new Paint();
  
  public final void drawSwatches(Canvas canvas, int color, int maxSize,
      ColorCell[] outShades, boolean checkSelected, int selectedShadeIndex) {
    int subIntValues = 4;
    int subIntervalSize = maxSize / subIntValues;
    int subIntervalMargin = subIntervalSize / 2;
    float cellRadius = (subIntervalSize - density * 5) / 2f;
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);
    for (int shadeJ = 0; shadeJ < subIntValues; ++shadeJ) {
      for (int shadeI = 0; shadeI < subIntValues; ++shadeI) {
        int shadeColor = computeShade(color, shadeI, shadeJ);
        fillPaint.setColor(shadeColor);
        float shadeCenterX = shadeI * maxSize / subIntValues + subIntervalMargin;
        float shadeCenterY = shadeJ * maxSize / subIntValues + subIntervalMargin;
        canvas.drawCircle(shadeCenterX, shadeCenterY, cellRadius, fillPaint);
        // selectedShadeIndex holds a color, not an index; the matching swatch gets a thick ring,
        // blue on pure red and red otherwise. Others get a thin ring in the inverted RGB.
        strokePaint.setColor(
          (checkSelected && selectedShadeIndex == shadeColor) ?
            (color == 0xFFFF0000 ? 0xFF0000FF : 0xFFFF0000) : shadeColor ^ 0xFFFFFF);
        strokePaint.setStrokeWidth((checkSelected && selectedShadeIndex == shadeColor) ?
          10 : 1);
        canvas.drawCircle(shadeCenterX, shadeCenterY, cellRadius, strokePaint);
        // Null when drawing palette previews, which need no hit regions.
        if (outShades != null) {
          int shadeIndex = shadeJ * subIntValues + shadeI;
          outShades[shadeIndex].bounds.set(
            shadeCenterX - cellRadius,
            shadeCenterY - cellRadius,
            shadeCenterX + cellRadius,
            shadeCenterY + cellRadius
          );
          outShades[shadeIndex].color = shadeColor;
        }
      }
    }
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int maxSize = Math.min(getWidth(), getHeight());
    drawSwatches(canvas, selectedColor, maxSize, cells, true, selectedShade);
    
    float cellAvailableSize = maxSize;
    float cellSize = cellAvailableSize / PALETTE.length - density * 5;
    float cellSpace = 5 * density;
    float cellShift = cellSpace + cellSize;
    float extraSpace = 5 * density;
    // Palette previews are the full grid drawing scaled down to one strip cell.
    float scale = cellSize / cellAvailableSize;
    
    canvas.save();
    transformMatrix.reset();
    // Palette goes to the right in landscape, below in portrait, with a 30dp gap from the grid.
    if (getWidth() > getHeight()) {
      transformMatrix.preTranslate(maxSize + 30 * density, 0);
      transformMatrix.preTranslate(0,  extraSpace / 2);
    } else {
      transformMatrix.preTranslate(0, maxSize + 30 * density);
      transformMatrix.preTranslate(extraSpace / 2,  0);
    }
    for (int i = 0; i < PALETTE.length; ++i) {
      canvas.save();
      scaleMatrix.set(transformMatrix);
      scaleMatrix.preScale(scale, scale);
      canvas.concat(scaleMatrix);
      drawSwatches(canvas, PALETTE[i], maxSize, null, false, 0);
      canvas.restore();
      cellBounds[i].set(0, 0, cellAvailableSize, cellAvailableSize);
      // Maps the unscaled grid square through the same matrix so the touch bounds match the drawn
      // preview.
      scaleMatrix.mapRect(cellBounds[i]);
      if (getWidth() > getHeight()) {
        transformMatrix.preTranslate(0, cellShift);
      } else {
        transformMatrix.preTranslate(cellShift, 0);
      }
    }
    canvas.restore();
  }
  
  public void setInitialColor(int initialColor) {
    int bestColor = 0;
    int bestShade = 0;
    // Sum of absolute RGB channel differences; the first exact match wins and returns early.
    double bestDiff = Float.MAX_VALUE;
    for (int color : PALETTE) {
      for (int K = 0; K < 4; ++K) {
        for (int I = 0; I < 4; ++I) {
          int shade = computeShade(color, I, K);
          if (shade == initialColor) {
            selectedColor = color;
            selectedShade = shade;
            // The early return skips invalidate().
            return;
          } else {
            double rdiff = Math.abs(((shade >> 16) & 0xFF) - ((initialColor >> 16) & 0xFF));
            double gdiff = Math.abs(((shade >> 8) & 0xFF) - ((initialColor >> 8) & 0xFF));
            double bdiff = Math.abs((shade & 0xFF) - (initialColor & 0xFF));
            double diff = rdiff + gdiff + bdiff;
            if (diff < bestDiff) {
              bestColor = color;
              bestShade = shade;
              bestDiff = diff;
            }
          }
        }
      }
    }
    // Ties go to the earliest palette color and shade checked.
    selectedColor = bestColor;
    selectedShade = bestShade;
    invalidate();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      float x = event.getX();
      float y = event.getY();
      // Shade cells are checked first; a touch there reports the color but does not change
      // selectedShade.
      for (ColorCell cell : cells) {
        if (cell.bounds.contains(x, y)) {
          if (colorListener != null) {
            colorListener.onColorSelected(cell.color);
          }
          return true;
        }
      }
      // Touching a palette preview only switches the base color; the selected shade is left as is.
      for (int i = 0; i < cellBounds.length; ++i) {
        if (cellBounds[i].contains(x, y)) {
          selectedColor = PALETTE[i];
          invalidate();
          return true;
        }
      }
    }
    return super.onTouchEvent(event);
  }
  
  public interface OnColorSelectedListener {
    void onColorSelected(int color);
  }
  
  public OnColorSelectedListener colorListener = null;
  
  public void setColorListener(OnColorSelectedListener colorListener) {
    this.colorListener = colorListener;
  }
  
  public final Matrix transformMatrix = new Matrix();
  public final Matrix scaleMatrix = new Matrix();
}
