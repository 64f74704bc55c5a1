package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;


/**
 * Custom view implementation displaying a dot indicator
 */
public class OnBoardingFragmentDots extends View {

    public final Paint dotPaint;
    public final int inactiveColor;
    public final int activeColor;
    public int dotCount;
    public int currentPosition;
    public float pageOffset;

    public OnBoardingFragmentDots(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.currentPosition = 0;
        this.pageOffset = 0.0f;
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final Resources.Theme theme = context.getTheme();
        final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.OnBoardingFragmentDots, 0, 0);

        try {
            // Without the attribute, dotCount defaults to 3 and inactiveColor to opaque black.
            this.dotCount = array.getInt(R.styleable.OnBoardingFragmentDots_obDotsCount, 3);
            this.inactiveColor = array.getInt(R.styleable.OnBoardingFragmentDots_obDotsInactiveColor, 0xFF000000);
        } finally {
            array.recycle();
        }
        this.activeColor = getResources().getColor(R.color.ob_dots_color);
    }

    @Override
    public void onDraw(@NonNull final Canvas canvas) {
        super.onDraw(canvas);
        // With one dot or fewer nothing is drawn, which also avoids dividing by 2*1-1 for the
        // radius.
        if (this.dotCount <= 1) {
            return;
        }

        // Calculate radius based on 2 * dotCount - 1 elements
        final float dotRadius = getWidth() / (float) (2 * this.dotCount - 1) / 2.f;

        // Render inactive circles
        for (int i = 0; i < this.dotCount; ++i) {
            this.dotPaint.setColor(this.inactiveColor);
            this.dotPaint.setStyle(Paint.Style.FILL);

            // Dot i is centred at (4*i+1)*r, so dots and gaps of one diameter fill the width.
            canvas.drawCircle((4 * i + 1) * dotRadius,
                    getHeight() / 2.f, dotRadius, this.dotPaint);
        }

        // Render active circle
        this.dotPaint.setColor(this.activeColor);

        // The active dot is drawn at 80% radius. It is shifted left by pageOffset times 4*r, so it
        // follows a partial swipe.
        canvas.drawCircle((this.currentPosition * 4 + 1) * dotRadius -
                        this.pageOffset * 4 * dotRadius,
                getHeight() / 2.f, dotRadius * 0.8f, this.dotPaint);
    }

    public void setNumDots(final int numDots) {
        this.dotCount = numDots;
        invalidate();
    }
}
