package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;


public class ConstraintLayoutWithShadowBorder extends ConstraintLayout {
  
  public final float shadowSize;
  
  public ConstraintLayoutWithShadowBorder(Context context,
      AttributeSet attrs) {
    super(context, attrs);
    TypedArray attributes = context.getTheme()
        .obtainStyledAttributes(attrs,
            R.styleable.ConstraintLayoutWithShadowBorder, 0, 0);
    try {
      // Index 0 is the first attribute of the styleable array; 0 disables the border.
      shadowSize = attributes.getDimensionPixelSize(R.styleable.ConstraintLayoutWithShadowBorder_shadowBorderSize, 0);
    } finally {
      attributes.recycle();
    }
    setShadowColor(0x7fffffff);
    // A layout group skips onDraw unless told otherwise; the border is drawn there.
    setWillNotDraw(false);
  }
  
  public Shader shader = null;
  public final Paint shadowPaint = new Paint();
  public final Rect visibleRect = new Rect();
  
  public void setShadowColor(int shadowColor) {
    float[] shadowColorComponents = new float[3];
    Color.colorToHSV(shadowColor, shadowColorComponents);
    // Value is scaled by 0.7 twice, so the gradient darkens along the shadow. The alpha masks
    // lower transparency: 0x3f at the start, 0x7f after.
    shadowColorComponents[2] = shadowColorComponents[2] * .7f;
    int middleShadowColor = Color.HSVToColor(shadowColorComponents);
    shadowColorComponents[2] = shadowColorComponents[2] * .7f;
    int endShadowColor = Color.HSVToColor(shadowColorComponents);
    // Gradient runs from y 0 to shadowSize; sides are drawn rotated so this same shader serves
    // every edge.
    shader = new LinearGradient(0, 0, 0, shadowSize,
        new int[]{
            shadowColor & 0x3fffffff,
            middleShadowColor & 0x7fffffff,
            endShadowColor & 0x7fffffff,
        },
        new float[]{0, .6f, .8f},
        Shader.TileMode.CLAMP);
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    getLocalVisibleRect(visibleRect);
    if (shadowSize != 0) {
      shadowPaint.setShader(shader);
      for (int i = 0; i < 2; ++i) {
        canvas.save();
        canvas.rotate(
            i * 2 * 90,
            visibleRect.width() / 2f,
            visibleRect.height() / 2f
        );
        canvas.translate(0, -shadowSize);
        canvas.drawRect(
            visibleRect.left,
            visibleRect.top,
            visibleRect.width(),
            visibleRect.top + shadowSize,
            shadowPaint
        );
        canvas.restore();
      }
      // Half the width-height difference; after a 90 degree turn about the center it lines the
      // strip up with the side edges.
      int offsetSize = (visibleRect.width() - visibleRect.height()) / 2;
      for (int i = 0; i < 2; ++i) {
        canvas.save();
        canvas.rotate(
            (i * 2 + 1) * 90,
            visibleRect.width() / 2f,
            visibleRect.height() / 2f
        );
        canvas.translate(
            visibleRect.left + offsetSize - shadowSize,
            visibleRect.top - shadowSize - offsetSize
        );
        canvas.drawRect(
            0f,
            0f,
            visibleRect.height() + shadowSize * 2,
            shadowSize,
            shadowPaint
        );
        canvas.restore();
      }
    }
  }
}
