/*
 * Draws up to seven menu buttons, each an icon with an optional label, and routes taps to
 * per-button listeners. The constructor reads ids, icon and text resources and visibility from
 * attributes named bt plus a digit and a suffix, plus width, text size, layout mode and colors. On
 * the first draw after creation or a resource change, onDraw loads icons, labels and sizes and
 * passes them to applyResources, which fills bounds through layoutButtons. Touches feed a
 * GestureDetector whose listener hit-tests bounds in dispatchClick and dispatchLongClick. onDraw
 * also steps per-button scale animations and a ripple.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.AppUtils;
import app.overlay.CrashLogger;
import app.overlay.TouchRipple;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

/**
 * A view that draws a row of menu buttons described by its XML attributes.
 */
public class DalnoniaMenuButtonsView extends View {

  public static final String TAG = DalnoniaMenuButtonsView.class.getSimpleName();

  /**
   * Capacity of the arrays sized before any attribute is read, so slots 0 to 6 are the only ones
   * available.
   */
  private static final int MAX_BUTTONS_COUNT = 7;

  private static final int CHAIN_STYLE_START_ALIGNED = 1;

  private static final int ANIMATION_STEPS = 10;

  /**
   * Raw configuration from the attributes: per-button resource ids, where -1 means none, and the
   * buttonWidth and textSize strings as written, which onDraw resolves later.
   */
  public static final class ButtonState {
    public int buttonCount = 0;
    public int[] iconResIds = null;
    public int[] textResIds = null;
    public String buttonWidth = null;
    public String textSize = null;

    public ButtonState(int buttonCount, int[] iconResIds, int[] textResIds,
      String buttonWidth, String textSize) {
      this.buttonCount = buttonCount;
      this.iconResIds = iconResIds;
      this.textResIds = textResIds;
      this.buttonWidth = buttonWidth;
      this.textSize = textSize;
    }
  }

  public final ButtonState state;

  /**
   * Base icon tint. A value of 0 turns tinting off entirely in onDraw, including any tintColors
   * entry.
   */
  public final int defaultTint;

  /**
   * Number of btNid attributes seen. The listener, scale, enabled, ripple and bounds arrays are
   * sized to it, so button indexes used with them must stay below it.
   */
  public final int buttonCount;
  public final int[] buttonIds = new int[MAX_BUTTONS_COUNT];
  /**
   * Keyed by button id, not index; applyResources places these drawables over the loaded icons.
   */
  public final Map<Integer, Drawable> iconCache = new ArrayMap<>();
  /**
   * Keyed by button index, and read only when defaultTint is nonzero.
   */
  public final Map<Integer, Integer> tintColors = new ArrayMap<>();

  /**
   * Per-button animation state: 0 means idle and 1 means stepping. animStep is the scale change
   * per frame and animFrame counts the frames taken.
   */
  public final int[] animStates = new int[MAX_BUTTONS_COUNT];
  public final float[] animStep = new float[MAX_BUTTONS_COUNT];
  public final int[] animFrame = new int[MAX_BUTTONS_COUNT];

  public int layoutMode = 0;

  public GestureDetector gestureDetector;
  public TouchRipple touchHalo;
  public boolean haloActive = false;
  public final Paint haloPaint = new Paint();
  public final Paint ringPaint = new Paint();
  /**
   * A single radius shared by every button with ripple enabled; each such button adds 8 to it per
   * drawn frame.
   */
  public float rippleRadius = 0;

  public final View.OnClickListener[] clickListeners;
  public final View.OnLongClickListener[] longClickListeners;

  public final float[] targetScale;
  public final float[] currentScale;

  // A button is enabled by default.
  public final boolean[] enabled;

  public final boolean[] rippleEnabled;

  public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Hit and draw rectangle of each button, filled by layoutButtons. An empty rect means the button
   * is neither drawn nor clickable.
   */
  public final Rect[] bounds;

  /**
   * Specs from the last onMeasure that called super.onMeasure, kept to skip a repeat measurement.
   */
  public int lastWidthSpec = 0;
  public int lastHeightSpec = 0;

  public Drawable[] icons;
  public String[] labels;
  public float buttonSpacing;

  /**
   * False until onDraw has tried to load resources; setIconRes and setTextRes clear it to force a
   * reload.
   */
  public boolean iconsLoaded = false;

  /**
   * Holds View.VISIBLE, INVISIBLE or GONE per slot. Only VISIBLE buttons are drawn or respond to
   * touches, while the layout mode decides whether INVISIBLE ones keep their space.
   */
  public final int[] visibility = new int[MAX_BUTTONS_COUNT];

  public DalnoniaMenuButtonsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    String buttonWidth = null;
    String textSize = null;
    int buttonCountTemp = 0;
    int[] buttonIconResIdTemp = new int[MAX_BUTTONS_COUNT];
    int[] buttonTextResIdTemp = new int[MAX_BUTTONS_COUNT];
    // Unset resource ids are -1 so onDraw can tell them apart from a real id, and every slot
    // starts VISIBLE.
    for (int button_i = 0; button_i < MAX_BUTTONS_COUNT; button_i++) {
      visibility[button_i] = View.VISIBLE; // button is visible by default
      buttonTextResIdTemp[button_i] = -1;
      buttonIconResIdTemp[button_i] = -1;
    }
    textPaint.setColor(Color.BLACK);
    int tmpColor = 0;

    if (attrs != null) {
      for (int attr_i = 0; attr_i < attrs.getAttributeCount(); attr_i++) {
        final String name = attrs.getAttributeName(attr_i);
        final String value = attrs.getAttributeValue(attr_i);
        int valueInt;
        try {
          // Resource references come through as "@" followed by a number, so the number after "@"
          // is read as the resource id; unparsable values become 0. A layout that keeps the raw
          // "@type/name" text still carries the resolved id.
          if (value.startsWith("@") && attrs.getAttributeResourceValue(attr_i, 0) != 0) {
            valueInt = attrs.getAttributeResourceValue(attr_i, 0);
          } else if (value.startsWith("@")) {
            valueInt = Integer.parseInt(value.substring(1));
          } else {
            valueInt = Integer.parseInt(value);
          }
        } catch (NumberFormatException e) {
          valueInt = 0;
        }
        if (name.startsWith("bt")) {
          // The third character of the name is the one-based button number, so bt3src sets slot 2;
          // the suffix then picks the field.
          final int button_i = Integer.parseInt(name.substring(2, 3)) - 1;
          if (name.endsWith("id")) {
            buttonIds[button_i] = valueInt;
            // Each id attribute counts one button, so buttonCount is the number of btNid
            // attributes rather than the highest button number.
            ++buttonCountTemp;
          } else if (name.endsWith("text")) {
            buttonTextResIdTemp[button_i] = valueInt;
          } else if (name.endsWith("src")) {
            buttonIconResIdTemp[button_i] = valueInt;
          } else if (name.endsWith("vis")) {
            visibility[button_i] = valueInt;
          }

        } else if (name.equals("buttonWidth")) {
          buttonWidth = new String(attrs.getAttributeValue(attr_i).getBytes());
        } else if (name.equals("textSize")) {
          textSize = new String(attrs.getAttributeValue(attr_i).getBytes());
        } else if (name.equals("chainStyle")) {
          // chainStyle is parsed with Integer.parseInt, so it must be a plain decimal number: 0
          // packs buttons to the right and 1 spreads them across the width.
          layoutMode = Integer.parseInt(attrs.getAttributeValue(attr_i));
        } else if (name.equals("menuTextColor")) {
          // For a reference, the parsed value is a resource id looked up as a color; otherwise the
          // parsed integer itself is used as the ARGB color.
          if (value.startsWith("@")) {
            textPaint.setColor(getResources().getColor(valueInt));
          } else {
            textPaint.setColor(valueInt);
          }
        } else if (name.equals("menuButtonColor")) {
          if (value.startsWith("@")) { // color from resources
            tmpColor = getResources().getColor(valueInt);
          } else {
            tmpColor = valueInt;
          }
        }
      }

      // ButtonState keeps the full MAX_BUTTONS_COUNT-long resource arrays, while the arrays
      // allocated below are sized to buttonCount.
      state = new ButtonState(buttonCountTemp, buttonIconResIdTemp, buttonTextResIdTemp, buttonWidth, textSize);
      defaultTint = tmpColor;

    } else {
      state = null; // icons and text not created.
      defaultTint = 0;
    }

    this.buttonCount = buttonCountTemp;
    this.clickListeners = new View.OnClickListener[this.buttonCount];
    this.longClickListeners = new View.OnLongClickListener[this.buttonCount];
    this.targetScale = new float[this.buttonCount];
    this.currentScale = new float[this.buttonCount];
    this.enabled = new boolean[this.buttonCount];
    this.rippleEnabled = new boolean[this.buttonCount];

    textPaint.setTextSize(16.0f);
    this.bounds = new Rect[this.buttonCount];
    for (int button_i = 0; button_i < this.buttonCount; button_i++) {
      this.bounds[button_i] = new Rect();
      this.targetScale[button_i] = 1.0f;
      this.currentScale[button_i] = 1.0f;
      this.enabled[button_i] = true;
      this.rippleEnabled[button_i] = false;
    }

    haloPaint.setColor(0x7fffffff);
    ringPaint.setColor(0x7fffffff);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(10.0f);
  }

  /**
   * Holds the view only weakly, so each callback first checks that the view is still there and
   * otherwise does nothing or returns false.
   */
  public static final class WeakGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final WeakReference<DalnoniaMenuButtonsView> viewRef;

    public WeakGestureListener(DalnoniaMenuButtonsView view) {
      viewRef = new WeakReference<>(view);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      final DalnoniaMenuButtonsView view = viewRef.get();
      return view != null && canDoubleTap(view, e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      // Returning true consumes every event inside a double tap.
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      final DalnoniaMenuButtonsView view = viewRef.get();
      if (view != null) {
        dispatchLongClick(view, e);
      }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      final DalnoniaMenuButtonsView view = viewRef.get();
      // Fires on the up event of each tap; a button listener runs only if dispatchClick finds one
      // under the touch.
      return view != null && dispatchClick(view, e);
    }

  }

  public final boolean isDoubleTapAllowed() {
    return true;
  }

  /**
   * Created on the first touch with the application context, then reused for the life of the view.
   */
  private GestureDetector getGestureDetector() {
    if (gestureDetector != null) {
      return gestureDetector;
    }
    return gestureDetector = new GestureDetector(getContext().getApplicationContext(),
        new WeakGestureListener(this));
  }

  private TouchRipple getTouchHaloEffect() {
    if (touchHalo != null) {
      return touchHalo;
    }
    return touchHalo = new TouchRipple(this);
  }

  /**
   * Linear search over the first buttonCount ids. An id that is not present gives index 0, so a
   * call with an unknown id acts on the first button.
   */
  public final int indexOfId(int buttonId) {
    int index = 0;
    for (int button_i = 0; button_i < buttonCount; button_i++) {
      if (buttonIds[button_i] == buttonId) {
        index = button_i;
        break;
      }
    }
    return index;
  }

  public void setIconRes(int buttonId, int drawableResId) {
    int index = indexOfId(buttonId);
    state.iconResIds[index] = drawableResId;
    postInvalidate();
    // Clearing iconsLoaded makes the next onDraw reload every icon and label, not just the one
    // changed.
    iconsLoaded = false;
  }

  public void setTextRes(int buttonId, int stringResId) {
    int index = indexOfId(buttonId);
    state.textResIds[index] = stringResId;
    postInvalidate();
    iconsLoaded = false;
  }

  public void setButtonClickListener(int buttonId, View.OnClickListener listener) {
    final int index = indexOfId(buttonId);
    clickListeners[index] = listener;
  }

  /**
   * Bounds are recomputed at once, because visibility decides which buttons get space.
   */
  public void setButtonVisibility(int buttonId, int visibility) {
    final int index = indexOfId(buttonId);
    this.visibility[index] = visibility;
    layoutButtons();
    invalidate();
  }

  public final void layoutButtons() {
    if (this.layoutMode == 0) { // default: visible buttons packed against the right edge
      int rightEdge = getMeasuredWidth();
      // Walks back from the last button, giving each VISIBLE one a buttonSpacing-wide slot to the
      // left of the previous one. Width 300, spacing 60 and three visible buttons give slots
      // 240-300, 180-240 and 120-180. INVISIBLE and GONE buttons get empty bounds.
      for (int button_i = this.buttonCount - 1; button_i >= 0; --button_i) {
        if (visibility[button_i] == View.VISIBLE) {
          bounds[button_i].set(rightEdge - (int) buttonSpacing, 0, rightEdge, getMeasuredHeight());
          rightEdge -= buttonSpacing;
        } else {
          bounds[button_i].setEmpty();
        }
      }
    } else if (layoutMode == CHAIN_STYLE_START_ALIGNED) { // buttons spread across the full width
      // With width 300, spacing 60 and three non-GONE buttons, the gap is (300 - 180) / 2 = 60.
      // Slots then start at 0, 120 and 240, and the last ends at the right edge. INVISIBLE buttons
      // keep a slot but are not drawn, and any other layoutMode leaves bounds unchanged.
      int count = 0; // buttons that are not GONE
      for (int button_i = 0; button_i < this.buttonCount; button_i++) {
        if (visibility[button_i] != View.GONE) {
          ++count;
        }
      }
      // Note: may be negative
      final int chainSpace = count > 1 ? (int) (getMeasuredWidth() - count * buttonSpacing) / (count - 1) : 0;
      int leftEdge = 0;
      for (int button_i = 0; button_i < this.buttonCount; button_i++) {
        if (visibility[button_i] == View.VISIBLE || visibility[button_i] == View.INVISIBLE) {
          bounds[button_i]
              .set(leftEdge, 0, (int) (leftEdge + buttonSpacing), getMeasuredHeight());
          leftEdge += chainSpace + buttonSpacing;
        } else {
          bounds[button_i].setEmpty();
        }
      }
    }
  }

  public void setButtonEnabled(int buttonId, boolean value) {
    int index = indexOfId(buttonId);
    enabled[index] = value;
    postInvalidate();
  }


  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Listeners are dropped on detach, so they must be set again if the view is attached again.
    Arrays.fill(clickListeners, null);
    Arrays.fill(longClickListeners, null);
  }

  /**
   * Removes one trailing unit, so "48dp" becomes "48" for parsing.
   */
  public static String stripUnit(String s) {
    return s.replaceAll("(sp|dp|px)$", "");
  }

  @Override
  public void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // Load icons and labels once, after creation or after a resource change.
    if (!iconsLoaded) {
      // Resources are resolved here rather than in the constructor, and buttonWidth and textSize
      // are resolved again on every reload.
      if (state.buttonCount != 0) {
        final Drawable[] loadedIcons = new Drawable[state.buttonCount];
        final String[] loadedLabels = new String[state.buttonCount];
        Context actualContext = getContext();
        if (actualContext != null) {
          try {
            for (int button_i = 0; button_i < state.buttonCount; button_i++) {
              // Slots left at -1 keep a null icon or label; onDraw skips buttons without an icon
              // and draws no text for a missing label.
              if (state.iconResIds[button_i] != -1) {
                loadedIcons[button_i] = androidx.appcompat.content.res.AppCompatResources.getDrawable(actualContext, state.iconResIds[button_i]);
              }
              if (state.textResIds[button_i] != -1) {
                loadedLabels[button_i] =
                    actualContext.getResources().getString(state.textResIds[button_i]);
              }
            }

            float buttonSpacingFloat = 0, textSizeFloat = 0;

            final float density = AppUtils.getDisplayDensity(actualContext);
            if (state.buttonWidth != null) {
              if (state.buttonWidth.startsWith("@")) {
                // A reference is read as a pixel dimension and scaled by the ratio of
                // AppUtils.getDisplayDensity to the system density. A literal such as "48dp" is
                // multiplied by density, giving 96 pixels at density 2.
                buttonSpacingFloat = AppUtils.getDisplayDensity(actualContext)
                    / actualContext.getResources().getDisplayMetrics().density *
                    actualContext.getResources().getDimensionPixelSize(
                        Integer.parseInt(state.buttonWidth.substring(1)));
              } else {
                buttonSpacingFloat = density * Float.parseFloat(stripUnit(state.buttonWidth));
              }
            }
            if (state.textSize != null) {
              if (state.textSize.startsWith("@")) {
                textSizeFloat = actualContext.getResources().getDimensionPixelSize(
                    Integer.parseInt(state.textSize.substring(1)));
              } else if (state.textSize.endsWith("sp")) {
                final float scaledDensity = actualContext.getResources().getDisplayMetrics().scaledDensity;
                textSizeFloat = scaledDensity * Float.parseFloat(stripUnit(state.textSize));
              } else {
                textSizeFloat = density * Float.parseFloat(stripUnit(state.textSize));
              }
            }

            // Reached only if every lookup succeeds. After an exception nothing is applied, icons
            // stays null and nothing is drawn.
            applyResources(loadedIcons, loadedLabels, buttonSpacingFloat, textSizeFloat);
          } catch (Exception e) {
            CrashLogger.logException(e, TAG, "Loading resources", null);
          }
        }
      }
      // Set even after a failure, so loading is not retried until a setter clears the flag.
      iconsLoaded = true;
    }

    if (icons == null) {
      return;
    }

    int button_i;
    for (button_i = 0; button_i < buttonCount; button_i++) {
      if (bounds[button_i].isEmpty() || visibility[button_i] != View.VISIBLE
          || icons[button_i] == null) {
        continue; // skip empty, hidden or icon-less buttons
      }

      // A scale change animates over ANIMATION_STEPS frames. From 1.0 to 1.2 the step is 0.02 per
      // frame, and on the tenth frame the scale is set to exactly 1.2, dropping any accumulated
      // rounding.
      if (targetScale[button_i] != currentScale[button_i]) {
        switch (animStates[button_i]) {
          case 0:
            animStep[button_i] =
                (targetScale[button_i] - currentScale[button_i]) / ANIMATION_STEPS;
            animStates[button_i] = 1;
            animFrame[button_i] = 0;
            //$FALL-THROUGH
          case 1:
            currentScale[button_i] += animStep[button_i];
            ++animFrame[button_i];
            if (animFrame[button_i] == ANIMATION_STEPS) {
              animStates[button_i] = 0;
              currentScale[button_i] = targetScale[button_i];
            }
            break;
        }
        // Requests another frame while the scale still differs from its target.
        invalidate();
      }

      // Intrinsic icon size is scaled by the ratio of AppUtils density to system density, then by
      // the animated scale, and centered in the button's bounds.
      float drawableNaturalScale = AppUtils.getDisplayDensity(getContext())
          / getResources().getDisplayMetrics().density;
      float drawableWidth = drawableNaturalScale * icons[button_i].getIntrinsicWidth()
          * currentScale[button_i];
      float drawableHeight = drawableNaturalScale * icons[button_i].getIntrinsicHeight()
          * currentScale[button_i];
      float drawableX = bounds[button_i].left + (bounds[button_i].width() - drawableWidth) / 2f;
      float drawableY = bounds[button_i].top + (bounds[button_i].height() - drawableHeight) / 2f;

      icons[button_i].setBounds(Math.round(drawableX), Math.round(drawableY),
          Math.round(drawableX + drawableWidth), Math.round(drawableY + drawableHeight));
      // With defaultTint at 0 no tint is set; otherwise a tintColors entry for this index replaces
      // it.
      int baseTint = defaultTint;
      if (baseTint != 0) {
        Integer overrideTint = tintColors.get(button_i);
        if (overrideTint != null) {
          baseTint = overrideTint;
        }
        int finalTint = baseTint;
        if (finalTint != 0) {
          // Buttons not enabled are drawn with reduced alpha.
          if (!enabled[button_i]) {
            // Clearing the top bit of the alpha byte turns an opaque 0xff alpha into 0x7f, about
            // half.
            finalTint &= 0x7fffffff;
          }
          icons[button_i].setTint(finalTint);
        }
      }

      icons[button_i].draw(canvas);

      if (labels != null) {
        if (labels[button_i] != null && !labels[button_i].isEmpty()) {
          float x = bounds[button_i].left
              + (bounds[button_i].width() - textPaint.measureText(labels[button_i]))
              / 2f;
          // The baseline sits halfway between the icon's bottom and the bounds height, so height
          // 100 with icon bottom 70 gives y 85. This treats the bounds height as the bottom edge,
          // which holds while bounds top is 0.
          float y = icons[button_i].getBounds().bottom
              + (float) (bounds[button_i].height() - icons[button_i].getBounds().bottom)
              / 2f;
          canvas.drawText(labels[button_i], x, y, textPaint);
        }
      }

      // ripple around the center of the button icon
      if (rippleEnabled[button_i]) {
        float cx = drawableX + drawableWidth / 2;
        float cy = drawableY + drawableHeight / 2;
        float maxRadius = Math.max(200,
            Math.max(this.getWidth(), this.getHeight()) / 3);
        // Alpha falls linearly with radius, from 255 at 0 to 0 at maxRadius, where the radius
        // wraps back to 0; maxRadius is at least 200.
        haloPaint.setAlpha(255 - (int) (rippleRadius * 255 / maxRadius));
        canvas.drawCircle(cx, cy, rippleRadius, haloPaint);
        ringPaint.setAlpha(255 - (int) (rippleRadius * 255 / maxRadius));
        canvas.drawCircle(cx, cy, rippleRadius, ringPaint);
        rippleRadius += 8;
        if (rippleRadius >= maxRadius) {
          rippleRadius = 0;
        }

        postInvalidateDelayed(16); // 60 fps
      }

    } // end of icons draw loop

    if (haloActive) {
      getTouchHaloEffect().draw(canvas);
    }

  }

  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (changed) {
      layoutButtons();
    }

    // The gradient is built once from the size at the first layout and is not rebuilt if the size
    // changes later.
    if (haloPaint.getShader() == null) {
      float radius = Math.max(200, Math.max(this.getWidth(), this.getHeight()));
      haloPaint.setShader(
          new RadialGradient(this.getWidth() / 2f, this.getHeight() / 2f, radius,
              new int[] { 0xffe0e0e0, 0 }, null, Shader.TileMode.REPEAT));
    }
  }

  public static boolean canDoubleTap(DalnoniaMenuButtonsView self, MotionEvent e) {
    return self.isDoubleTapAllowed(); // always true
  }

  /**
   * Calls the listener of the first button under the touch that is VISIBLE, enabled and has a
   * click listener, then returns true; buttons without a listener are passed over. The listener
   * receives this whole view, so each button needs its own listener to know which one was pressed.
   */
  public static boolean dispatchClick(DalnoniaMenuButtonsView self, MotionEvent e) {
    if (e != null) {
      for (int button_i = 0; button_i < self.buttonCount; button_i++) {
        if (self.bounds[button_i].contains((int) e.getX(), (int) e.getY())) {
          if (self.visibility[button_i] == View.VISIBLE && self.enabled[button_i]) {
            if (self.clickListeners[button_i] != null) {
              self.clickListeners[button_i].onClick(self);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public static void dispatchLongClick(DalnoniaMenuButtonsView self, MotionEvent e) {
    if (e != null) {
      for (int button_i = 0; button_i < self.buttonCount; button_i++) {
        // Same hit rules as dispatchClick, but for long-click listeners and with no result.
        if (!(self.visibility[button_i] != View.VISIBLE || !self.enabled[button_i])) {
          if (self.bounds[button_i].contains((int) e.getX(), (int) e.getY())) {
            if (self.longClickListeners[button_i] != null) {
              self.longClickListeners[button_i].onLongClick(self);
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Both helpers see every event before the action switch, so gestures are still recognized for
    // the events handled below.
    getTouchHaloEffect().onTouch(event);
    getGestureDetector().onTouchEvent(event);
    switch (event.getAction()) {
      // On a press, the halo is shown only when the press lands on a VISIBLE, enabled button that
      // has a click listener.
      case MotionEvent.ACTION_DOWN: {
        haloActive = false;
        for (int button_i = 0; button_i < buttonCount; button_i++) {
          boolean contained = false;
          if (bounds[button_i].contains((int) event.getX(), (int) event.getY())) {
            contained = true;
          }
          if (!contained ||
              visibility[button_i] != View.VISIBLE || !enabled[button_i]) {
            continue;
          }
          if (clickListeners[button_i] != null) {
            haloActive = true;
            break;
          }
        }
        invalidate();
        // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture, which
        // the GestureDetector needs in order to detect taps and long presses.
        return true;
      }

      case MotionEvent.ACTION_UP:
        invalidate();
        haloActive = false;
        break;
    }

    return super.onTouchEvent(event);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Identical specs reuse the previous measured size without calling super.onMeasure.
    if (lastWidthSpec == widthMeasureSpec && lastHeightSpec == heightMeasureSpec) {
      setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    } else {
      lastWidthSpec = widthMeasureSpec;
      lastHeightSpec = heightMeasureSpec;
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public final void applyResources(Drawable[] icons, String[] texts, float startWidth, float textSize) {

    this.icons = icons;

    // Apply all the cached drawables to their buttons.
    for (Map.Entry<Integer, Drawable> e : iconCache.entrySet()) {
      // Cached drawables are keyed by button id, so each one goes to that id's index.
      int index = indexOfId(e.getKey());
      this.icons[index] = e.getValue();
    }

    this.labels = texts;
    if (textSize > 0) {
      textPaint.setTextSize(textSize);
    }

    // Spacing is stored before layoutButtons runs, because it reads spacing together with the
    // measured width to fill bounds.
    this.buttonSpacing = startWidth;
    layoutButtons(); // bounds.setEmpty, or layout based on visibility and height + count

    invalidate();
  }

}
