/*
 * Draws the card bitmap center-cropped, then a play sign when isVideo is set, then the alarm
 * drawable in the top-right padding corner when alarmIndicator is set and a drawable was given.
 * The flag setters invalidate only when a value changes, so rebinding a card with the same values
 * causes no redraw.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image of a card in the library grid. Besides the bitmap it draws the reminder indicator in
 * the top-right corner and a play sign over video captures.
 */
public class ThumbnailView extends AppCompatImageView {

    /**
     * Null until setDrawables runs; while it is null, no indicator is drawn even with
     * alarmIndicator set.
     */
    public Drawable alarmDrawable = null;
    public boolean alarmIndicator = false;
    public boolean thumbnailSelected = false;
    public boolean isVideo = false;
    public final Paint playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint playBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path playPath = new Path();

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        playPaint.setColor(Color.WHITE);
        playPaint.setStyle(Paint.Style.FILL);
        playBackgroundPaint.setColor(0x7f000000);
        playBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The drawable is shared by every card, so its bounds are set again on each draw.
     */
    public void setDrawables(Drawable alarm) {
        // Unlike the flag setters, this always invalidates, even when the same drawable is passed
        // again.
        alarmDrawable = alarm;
        invalidate();
    }

    public void setAlarmIndicator(boolean alarm) {
        if (alarmIndicator != alarm) {
            alarmIndicator = alarm;
            invalidate();
        }
    }

    public void setThumbnailSelected(boolean selected) {
        if (thumbnailSelected != selected) {
            thumbnailSelected = selected;
            invalidate();
        }
    }

    public boolean getIsThumbnailSelected() {
        return thumbnailSelected;
    }

    public void setIsVideo(boolean video) {
        if (isVideo != video) {
            isVideo = video;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isVideo) {
            // A play triangle in a translucent circle, a quarter of the shorter side wide.
            final float radius = Math.min(getWidth(), getHeight()) / 8f;
            final float cx = getWidth() / 2f;
            final float cy = getHeight() / 2f;
            canvas.drawCircle(cx, cy, radius, playBackgroundPaint);
            // The path and paints are fields reset on each draw, so onDraw allocates nothing.
            playPath.reset();
            playPath.moveTo(cx - radius * 0.4f, cy - radius * 0.5f);
            playPath.lineTo(cx + radius * 0.55f, cy);
            playPath.lineTo(cx - radius * 0.4f, cy + radius * 0.5f);
            playPath.close();
            canvas.drawPath(playPath, playPaint);
        }
        // Drawn last, so it lies over the play sign; it keeps its intrinsic size, right-aligned to
        // the inner padding edge.
        if (alarmIndicator && alarmDrawable != null) {
            final int width = alarmDrawable.getIntrinsicWidth();
            final int height = alarmDrawable.getIntrinsicHeight();
            final int right = getWidth() - getPaddingRight();
            final int top = getPaddingTop();
            alarmDrawable.setBounds(right - width, top, right, top + height);
            alarmDrawable.draw(canvas);
        }
    }
}
