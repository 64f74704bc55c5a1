/*
 * Custom view that darkens everything outside a circle around a target rectangle and draws a hand
 * drawable beside it. Nothing is drawn until setDalnoniaPosition supplies a non-empty rectangle.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalnonia.dalnonia.CoverExplainHowToConfigAssistantConstraintLayout;
import com.dalnonia.dalnonia.R;

import androidx.appcompat.content.res.AppCompatResources;

public class SpotlightView extends View {

        public final Paint paint;
        public final Rect bounds;
        public final Path path;
        public final Drawable handDrawable;

        public SpotlightView(final Context context,
                             final AttributeSet attributeSet) {
            super(context, null);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.bounds = new Rect();
            this.path = new Path();
            this.paint.setColor(0XFFFF0000);
            this.paint.setStyle(Paint.Style.FILL);
            this.handDrawable = AppCompatResources.getDrawable(context, R.drawable.hand);
        }

        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            if (bounds.isEmpty()) {
                return;
            }

            canvas.save();

            path.reset();
            // The cut-out radius is 1.5 times the larger side: a 200x100 target gets radius 300
            // around its centre.
            final float radius = Math.max(bounds.width(), bounds.height()) * 1.5f;
            path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
            // The clip excludes the circle, so only the area outside it is filled; API 26 and
            // later use clipOutPath, older versions the DIFFERENCE region op.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas.clipOutPath(path);
            } else {
                canvas.clipPath(path, Region.Op.DIFFERENCE);
            }
            canvas.drawColor(0XCF000000);

            // Restoring before the hand is drawn drops the clip, so the hand can overlap the
            // circle.
            canvas.restore();

            handDrawable.setBounds(0, 0, handDrawable.getIntrinsicWidth(), handDrawable.getIntrinsicHeight());
            canvas.save();
            // Places the hand's pivot, pivotTopCenter scaled by its intrinsic size, at the
            // circle's right edge and a third of the way down the target: bounds 100,400 to
            // 300,500 give x 500 and y about 433. The hand is then turned 60 degrees
            // counter-clockwise about that pivot.
            canvas.translate(
                    bounds.centerX() + radius - CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.x * handDrawable.getIntrinsicWidth(),
                    bounds.top + bounds.height() / 3f - CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.y * handDrawable.getIntrinsicHeight());
            canvas.rotate(-60, CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.x * handDrawable.getIntrinsicWidth(),
                    CoverExplainHowToConfigAssistantConstraintLayout.pivotTopCenter.y * handDrawable.getIntrinsicHeight());
            handDrawable.draw(canvas);
            canvas.restore();
        }

        /**
         * Copies the rectangle but requests no redraw, so the change shows only on the next draw.
         */
        public void setDalnoniaPosition(final Rect bounds) {
            this.bounds.set(bounds);
        }
    }
