/*
 * Draws an animated guide overlay that points at one spot on screen. The overlay dims everything
 * outside a circular hole and adds a glow, a pulsing ring, rotating arcs and a hand icon that
 * slides in and repeatedly presses. A tap inside the hole, or inside a horizontal band when
 * click-anywhere is on, logs a click and finishes the host activity. The spot and radius come from
 * touchXPos/touchYPos or from screen proportions; refreshGeometry rebuilds the hole after layout
 * and after each position setter, and onDraw re-posts itself about every 16 ms. A static enabled
 * flag, guarded by a lock and a sequence number, is shared by every instance.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.overlay.GuideHelperActivity;
import app.overlay.Analytics;
import app.overlay.AppUtils;
import app.overlay.TimedHelperListener;
import app.overlay.TimerService;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.text.TextUtilsCompat;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 画面上の対象位置を手のアイコンと円で指し示し、タップを促すヘルパーレイヤーです。
 */
public class CoverExplainHowToConfigAssistantConstraintLayout extends ConstraintLayout {
    /**
     * Declares nothing, but onDraw and onTouchEvent cast the listener to TimedHelperListener, so
     * any other implementation throws ClassCastException.
     */
    public interface HelperLayerListener {
    }

    /**
     * Anchor inside the hand drawable, as a fraction of its size: x 0.5 and y 0 is the top centre,
     * which is placed on the touch point and used as the pivot for scaling and rotation.
     */
    public static final PointF pivotTopCenter = new PointF(0.5f, 0.0f);
    /**
     * Static, so one call to setEnabledIfNewer shows or hides every instance; onDraw reads it
     * under lock.
     */
    public static boolean enabled = true;
    public static long lastSequence = 0L;
    public static final Lock lock = new ReentrantLock();
    public HelperLayerListener helperLayerListener;
    public final Path holePath = new Path();
    public final Path touchPath = new Path();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint roundRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint markerPaint = new Paint();
    public float rotationAngle = 0.0f;
    public final RectF arcBounds = new RectF();
    public final RectF roundRectBounds = new RectF();
    public float ringRadius = 0.0f;
    public boolean hidden = false;
    public long animDuration = 1000L;
    public long startTime = -1L;
    public boolean mirrorX = true;
    public boolean dismissed = false;
    public final float density;
    public final boolean rightToLeft;
    public final Drawable handDrawable;
    public View translatedView = null;
    /**
     * -1 means unset: the Y position then comes from the screen height, and getMaxTouchRadius
     * switches from a fixed dp size to a screen fraction.
     */
    public int touchYPos = -1;
    /**
     * Any negative value means unset, and the X position then falls back to a fraction of the
     * width.
     */
    public int touchXPos = -1;
    public boolean showTarget = true;
    public boolean discreteMode = false;
    public boolean narrowPointing = false;
    public String loggingText = "bullseye";
    public boolean acceptClickAnywhere = false;
    public boolean listenerNotified = false;

    public CoverExplainHowToConfigAssistantConstraintLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Style.FILL);
        this.density = context.getResources().getDisplayMetrics().density;

        // Starts green, but setDiscreteMode replaces the colour with gray or white, so green only
        // shows if that setter is never called.
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(this.density * 3);

        roundRectPaint.setColor(0x7fffffff);
        roundRectPaint.setStyle(Style.FILL);

        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setStrokeWidth(this.density * 3);

        textPaint.setTextSize(this.density * 26);

        gradientPaint.setColor(0x7f909090);
        gradientPaint.setStyle(Style.FILL);

        glowPaint.setStyle(Style.FILL);
        glowPaint.setColor(0x7fe4ffff);

        handDrawable = AppCompatResources.getDrawable(context, R.drawable.hand);

        // rightToLeft becomes true when the default locale's direction is 0, which is
        // left-to-right; onDraw combines it with mirrorX through XOR.
        int direction = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
        if (direction == 0 /* LAYOUT_DIRECTION_LTR */) {
            rightToLeft = true;
        } else {
            rightToLeft = false;
        }
    }

    /**
     * With a fixed Y it returns 24 dp, for example 48 px at density 2. Without one it returns 0.2
     * of the shorter side, for example 216 px on a 1080x1920 view.
     */
    private float getMaxTouchRadius() {
        // ボタンのサイズを固定値かどうかに振り分けます。
        return (touchYPos != -1 ? 24 : 0.2f) *
                (touchYPos != -1 ? density :
                        Math.min(this.getWidth(), this.getHeight()));
    }

    /**
     * The fallback is 15% of the width in portrait and 25% when the view is wider than tall, for
     * example 162 px on a 1080-wide portrait view.
     */
    private float getXPosTouch() {
        if (touchXPos >= 0) {
            return touchXPos;
        }
        // 画面の縦横か
        final float yRate = this.getHeight() > this.getWidth() ? 0.15f : 0.25f;
        return this.getWidth() * yRate;
    }

    /**
     * The fallback grows with the user's font scale: at scale 1.0 and height 1920 it gives 288 px,
     * or 614.4 px when AppUtils reports a Samsung device.
     */
    private float getYPosTouch() {
        if (touchYPos != -1) {
            return touchYPos;
        }
        return this.getResources().getConfiguration().fontScale * (AppUtils.isSamsungDevice() ? 0.32f : 0.15f) * getHeight();
    }

    public void setHelperLayerListener(final HelperLayerListener helperLayerListener) {
        this.helperLayerListener = helperLayerListener;
    }

    /**
     * Applies the value only if the sequence is strictly greater than the last applied one. An
     * equal or older sequence is ignored, so late callers cannot overwrite a newer state.
     */
    public static void setEnabledIfNewer(final boolean enabled_, final long sequence) {
        boolean enabled__ = enabled_;
        try {
            lock.lock();
            if (sequence > lastSequence) {
                enabled = enabled__;
                lastSequence = sequence;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true if the row `below` pixels above the bottom edge shows the test below when
     * scanned from either side.
     */
    public static boolean hasEdgePixel(final Bitmap bitmap, final int below) {
        return
                checkEdgePixel(bitmap, true, below)
                        || checkEdgePixel(bitmap, false, below);
    }

    /**
     * Finds the first pixel, counted from the chosen edge, whose ARGB value is not exactly 0. If
     * the whole row is 0 it returns false; otherwise it samples 2 pixels further inward (5 / 2 is
     * integer division).
     */
    public static boolean checkEdgePixel(final Bitmap bitmap, final boolean fromLeft, final int below) {
        final int maxX = bitmap.getWidth();
        final int startY = bitmap.getHeight() - below - 1;
        int opaqueAt;
        // 端から見て最初の透明でないピクセルを探す
        if (fromLeft) {
            for (opaqueAt = 0; opaqueAt < maxX && bitmap.getPixel(opaqueAt, startY) == 0; ++opaqueAt) {
            }
        } else {
            for (opaqueAt = maxX - 1; opaqueAt >= 0 && bitmap.getPixel(opaqueAt, startY) == 0; --opaqueAt) {
            }
        }

        if (opaqueAt < 0 || opaqueAt == maxX) {
            return false;
        }

        final int pixel = bitmap.getPixel(opaqueAt + (fromLeft ? 5 / 2 : -5 / 2), startY);
        final int red = (pixel >> 16) & 255;
        final int green = (pixel >> 8) & 255;
        final int blue = (pixel >> 0) & 255;

        // Passes only for strongly red pixels: red 255 with green + blue of 10 gives 255 > 200.
        // Pure red, as in the marker onDraw draws, passes for any red above 0.
        return red > (green + blue) * 20;
    }

    public final void refreshGeometry() {
        // Before the first layout the size is 0 and the fallback positions would be 0, so nothing
        // is built; onLayout calls this again once the size is known.
        if (this.getWidth() == 0 || this.getHeight() == 0) {
            return;
        }
        holePath.reset();
        // In narrow mode the hole path stays empty, so the dimming covers the whole view and no
        // hole outline is stroked. setNarrowPointing does not rebuild the path, so the change
        // takes effect at the next layout or position setter.
        if (!narrowPointing) {
            // くぼみ穴の部分
            holePath.addCircle(getXPosTouch(), getYPosTouch(), getMaxTouchRadius(), Path.Direction.CCW);
        }

        // 半透明に着色する真ん中
        gradientPaint.setShader(
                new RadialGradient(getXPosTouch(), getYPosTouch(), getMaxTouchRadius(), new int[]{0xaf505050, 0}, null, Shader.TileMode.MIRROR)
        );

        // Moves the attached view down to the touch point's Y position.
        if (translatedView != null) {
            // 対象のビューを指す位置の高さに合わせる
            translatedView.setTranslationY(getYPosTouch());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds the hole and gradient for the new size, because the fallback position and
        // radius depend on the width and height.
        refreshGeometry();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Runs only on the first draw with a listener set, so the pending task is scheduled once
        // the layer is actually visible. The listener must be an TimedHelperListener or the cast throws.
        if (!listenerNotified && helperLayerListener != null) {
            listenerNotified = true;
            final TimedHelperListener host = (TimedHelperListener) helperLayerListener;
            final GuideHelperActivity.FinishTask task = host.host.autoFinishTask;
            if (task != null) {
                try {
                    TimerService.timer.schedule(task, host.durationMillis);
                } catch (IllegalStateException e) {
                    // スケジュール済み、またはタイマー停止済みの場合は無視
                }
            }
        }

        // Returning here or at hidden skips postInvalidateDelayed at the end, so the animation
        // loop stops until something else invalidates the view.
        try {
            lock.lock();
            if (!enabled) {
                return;
            }
        } finally {
            lock.unlock();
        }
        if (hidden) {
            return;
        }

        // オーバーレイ位置
        if (mirrorX ^ rightToLeft) {
            // Mirrors the whole drawing around the vertical centre when exactly one of mirrorX and
            // rightToLeft is true. With the default mirrorX true, that happens only in a
            // right-to-left locale.
            canvas.scale(-1, 1, getWidth() / 2.0f, 0);
        }
        // All animation timing counts from the first drawn frame, not from construction.
        if (startTime == -1) {
            startTime = SystemClock.elapsedRealtime();
        }

        final long elapsedStartTime = SystemClock.elapsedRealtime() - startTime;

        // Clips out the hole, then fills a circle of three times the radius, so the glow forms a
        // ring around the hole and never covers it.
        if (showTarget && !narrowPointing) {
            // 指がある付近に現れる光
            canvas.save();
            touchPath.reset();
            touchPath.addCircle(getXPosTouch(), getYPosTouch(), getMaxTouchRadius(), Path.Direction.CW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(touchPath);
            } else {
                canvas.clipPath(touchPath, Region.Op.DIFFERENCE);
            }
            canvas.drawCircle(getXPosTouch(), getYPosTouch(), getMaxTouchRadius() * 3, glowPaint);
            canvas.restore();
        }

        gradientPaint.setAlpha(255);
        strokePaint.setAlpha(255);
        textPaint.setAlpha(255);

        final float discreteInterval = (long) (0.5f * animDuration);
        // The ring grows from 0 to half the radius once per half animDuration. With animDuration
        // 1000 and 1250 ms elapsed, the remainder is 250 of 500, so r = 0.5 * 48 / 2 = 12 px.
        ringRadius = elapsedStartTime % discreteInterval / discreteInterval * getMaxTouchRadius() / 2;

        if (showTarget) {
            // The rounded band spans 5% to 95% of the width and ±radius around Y, the same strip
            // onTouchEvent accepts as a hit.
            if (acceptClickAnywhere) {
                // 指のある付近に出す放射光
                roundRectBounds.set(
                        getWidth() * 0.05f,
                        getYPosTouch() - getMaxTouchRadius(),
                        getWidth() * 0.95f,
                        getYPosTouch() + getMaxTouchRadius()
                );
                canvas.drawRoundRect(roundRectBounds, density * 5, density * 5, roundRectPaint);
                canvas.drawRoundRect(roundRectBounds, density * 5, density * 5, strokePaint);
            } else {
                canvas.drawCircle(getXPosTouch(), getYPosTouch(), ringRadius, strokePaint);
            }
        }

        // ヒットする場所
        canvas.save();
        // API 26 and up use clipOutPath; older versions get the same effect with a DIFFERENCE
        // clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(holePath);
        } else {
            canvas.clipPath(holePath, Region.Op.DIFFERENCE);
        }
        // Discrete mode skips the 50% black dimming, so only the outlines and the hand show over
        // the content.
        if (!discreteMode) {
            canvas.drawColor(0x7f000000);
        }
        canvas.restore();

        // Three arcs on a circle of twice the radius: 0–30°, 60–120° and 150–270° (drawArc takes a
        // start angle and a sweep). They are turned by rotationAngle around the touch point.
        if (!narrowPointing) {
            // 狙っている場所を示す大きな円
            arcBounds.set(
                    getXPosTouch() - getMaxTouchRadius() * 2,
                    getYPosTouch() - getMaxTouchRadius() * 2,
                    getXPosTouch() + getMaxTouchRadius() * 2,
                    getYPosTouch() + getMaxTouchRadius() * 2
            );

            canvas.save();
            canvas.rotate(rotationAngle, arcBounds.centerX(), arcBounds.centerY());
            canvas.drawArc(arcBounds, 0, 0 + 30, false, arcPaint);
            canvas.drawArc(arcBounds, 60, 0 + 60, false, arcPaint);
            canvas.drawArc(arcBounds, 0 + 150, 60 + 60, false, arcPaint);
            canvas.restore();
            // The step is per frame, not per unit of time, so at about 60 fps the arcs turn about
            // 18° per second, one full turn in roughly 20 s.
            rotationAngle += 0.3f;
            if (rotationAngle >= 360) {
                rotationAngle = 0;
            }
        }

        canvas.drawPath(holePath, strokePaint);

        final Drawable d = handDrawable;
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        canvas.save();
        final long curTime = SystemClock.elapsedRealtime();

        // 押す動作の繰り返し周期
        final long max = (long) (animDuration * 2.0f);

        // アニメーション時間の0.4倍で画面端からスライドイン
        final long u = (long) (animDuration * 0.4f);
        // ssx falls from the full width to 0 over u ms and then stays 0. With animDuration 1000 at
        // 200 ms it is half the width, so the hand enters from the right (X + ssx) and from below
        // (Y + ssx / 2).
        float sx = curTime - startTime;
        float ssx = getWidth() * (1 - sx / u);
        if (ssx < 0) {
            ssx = 0;
        }
        // Puts the hand's top-centre anchor on the touch point before scaling and rotating around
        // it.
        canvas.translate(
                getXPosTouch() + ssx - d.getIntrinsicWidth() * pivotTopCenter.x,
                getYPosTouch() + ssx / 2 - d.getIntrinsicHeight() * pivotTopCenter.y
        );
        // 手のアイコンを4.5倍に拡大
        canvas.scale(4.5f, 4.5f, d.getIntrinsicWidth() * pivotTopCenter.x, -d.getIntrinsicHeight() * pivotTopCenter.y);

        if (curTime - startTime > u) {
            // アニメーション時間の0.2倍ごとに押し込んだように縮小
            final long s = (curTime - u - startTime) % max;
            final long expand = (long) (animDuration * 0.2f);
            // && binds before ||. With animDuration 1000 the cycle is 2000 ms and expand is 200:
            // the hand shrinks for s in 0–200 and 400–600, two presses per cycle. Discrete mode
            // shrinks it for the whole span 0–400 instead.
            if (discreteMode && s < (long) (animDuration * 0.4f) || s <= expand || s >= 2 * expand && s < 3 * expand) {
                canvas.scale(0.8f, 0.8f, d.getIntrinsicWidth() * pivotTopCenter.x, -d.getIntrinsicHeight() * pivotTopCenter.y);
            }
        }
        // 手のアイコンを斜めに傾ける
        canvas.rotate(-45, d.getIntrinsicWidth() * pivotTopCenter.x, d.getIntrinsicHeight() * pivotTopCenter.y);

        d.draw(canvas);
        canvas.restore();

        // 1000 / 60 is integer division and gives 16 ms; this re-post is what keeps the animation
        // running.
        postInvalidateDelayed(1000 / 60);

        // 左下隅に描く小さな赤いマーカー
        final Paint paint = markerPaint;
        // The marker is measured in raw pixels, not dp: it is 5 px wide and 6 px tall (from height
        // - 6 to height). Anti-aliasing is off so its edge pixels stay pure red.
        final int MARKER_HEIGHT_PX = 5;
        final int height = this.getHeight();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawRect(0, height - MARKER_HEIGHT_PX - 1, MARKER_HEIGHT_PX, height, paint);
    }

    /**
     * Scales every timing: the ring period, the slide-in, the press cycle and the press length.
     * startTime is not reset, so a running animation jumps to the phase that matches the new
     * duration.
     */
    public void setTimeAnimation(final long animDuration) {
        this.animDuration = animDuration;
    }

    /**
     * 画面の左右どちら側にアイコンを描くか
     *
     * @param xBackRight 言語の表示方向と組み合わせて左右反転するかを決める値
     */
    public void setXDrawSide(final boolean xBackRight) {
        this.mirrorX = xBackRight;
    }

    /**
     * A value of -1 also switches the radius back to the screen-fraction mode.
     */
    public void setTouchingYPos(final int touchYPos) {
        this.touchYPos = touchYPos;
        refreshGeometry();
    }

    public void setTouchingXPos(final int touchXPos) {
        this.touchXPos = touchXPos;
        refreshGeometry();
    }

    public void setShowTarget(final boolean showTarget) {
        this.showTarget = showTarget;
    }

    public void setNarrowPointing(final boolean narrowPointing) {
        this.narrowPointing = narrowPointing;
    }

    public void setLoggingText(final String loggingText) {
        this.loggingText = loggingText;
    }

    public void setAcceptClickAnywhereOnLine(final boolean acceptClickAnywhere) {
        this.acceptClickAnywhere = acceptClickAnywhere;
    }

    /**
     * 背景を暗くせず、控えめな色で表示するモードを設定します。
     *
     * @param discreteMode true: 控えめな表示にする
     */
    public void setDiscreteMode(final boolean discreteMode) {
        // Sets all three outline colours together, since the constructor's green stroke does not
        // match either mode.
        this.discreteMode = discreteMode;
        if (discreteMode) {
            textPaint.setColor(Color.GRAY);
            strokePaint.setColor(Color.GRAY);
            arcPaint.setColor(0xff009688);
        } else {
            textPaint.setColor(Color.WHITE);
            strokePaint.setColor(Color.WHITE);
            arcPaint.setColor(Color.WHITE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reacts only to ACTION_DOWN, and only until the first successful hit sets dismissed;
        // later touches go to the default handling.
        if (!dismissed && event.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX() - getXPosTouch();
            final float y = event.getY() - getYPosTouch();
            if (acceptClickAnywhere) {
                // In click-anywhere mode only the vertical distance counts. Otherwise the touch
                // must fall inside the circle: with r 48 around (162, 288), a touch at (190, 300)
                // is about 30.5 px away and hits.
                if (Math.abs(y) < getMaxTouchRadius()) {
                    if (helperLayerListener != null) {
                        Analytics.logAnalyticsClick(this.getContext().getApplicationContext(), loggingText);
                        TimedHelperListener host = (TimedHelperListener) helperLayerListener;
                        host.host.finish();
                        dismissed = true;
                    }
                    // A hit is consumed even without a listener, but dismissed then stays false,
                    // so later touches can hit again.
                    return true;
                }
            } else if ((float) Math.sqrt(x * x + y * y) < getMaxTouchRadius()) {
                if (helperLayerListener != null) {
                    Analytics.logAnalyticsClick(this.getContext().getApplicationContext(), loggingText);
                    TimedHelperListener host = (TimedHelperListener) helperLayerListener;
                    host.host.finish();
                    dismissed = true;
                }
                return true;
            }
        }
        // Touches outside the target fall through to the ConstraintLayout handling.
        return super.onTouchEvent(event);
    }
}
