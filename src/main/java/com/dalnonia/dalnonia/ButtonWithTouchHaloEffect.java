package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.overlay.TouchRipple;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button which draws a touch ripple / halo effect over the whole button
 * while it is enabled.
 */
public class ButtonWithTouchHaloEffect extends AppCompatButton {
  /** Used for rendering the ripple effect. */
  public final TouchRipple haloEffect = new TouchRipple(this);
  public ButtonWithTouchHaloEffect(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onDraw(Canvas canvas) {
    int bgColor = getCurrentTextColor();
    // Enabled text is forced opaque, while disabled text loses the alpha's top bit, so 0xFF336699
    // becomes 0x7F336699.
    if (isEnabled()) {
      bgColor |= 0xFF000000;
    } else {
      bgColor &= 0x7FFFFFFF;
    }
    setTextColor(bgColor);
    super.onDraw(canvas);
    // The halo is drawn after the text so it lies on top of it.
    if (isEnabled()) {
      haloEffect.draw(canvas);
    }
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent evt) {
    if (isEnabled()) {
      haloEffect.onTouch(evt);
    }
    return super.onTouchEvent(evt);
  }
}
