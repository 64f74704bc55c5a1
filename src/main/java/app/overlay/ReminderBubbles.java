/*
 * Paints a background of 40 filled circles at random places, with random sizes and colours taken
 * from the backgroundColors resource array.
 */
package app.overlay;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dalnonia.dalnonia.R;

import java.util.Random;

public class ReminderBubbles {

    public final TypedArray colors;
    public final int minBubbleSize;

    public ReminderBubbles(Resources res) {
        this.colors = res.obtainTypedArray(R.array.backgroundColors);
        this.minBubbleSize = res.getDimensionPixelSize(R.dimen.reminder_min_bkg_bubble_size);
    }

    public void drawBubbles(Canvas canvas, long seed) {
        Random rnd = new Random();
        // A non-negative seed makes the pattern repeat for the same seed and canvas size; a
        // negative seed keeps Random's default seed, so each call differs.
        if (seed >= 0) {
            rnd.setSeed(seed);
        }

        Paint p = new Paint();
        int bubbleCount = 40;
        for (int i = 0; i < bubbleCount; i++) {
            final float x = 0 + rnd.nextFloat() * canvas.getWidth();
            final float y = 0 + rnd.nextFloat() * canvas.getHeight();
            // The radius lies in [minBubbleSize, 2*minBubbleSize).
            final float size = rnd.nextFloat() * minBubbleSize + minBubbleSize;
            // The index is clamped into the array: with 5 colours, a draw of 0.97 gives 4.85,
            // which is capped to 4.
            final int cIndex = (int) Math.max(0f, Math.min(rnd.nextFloat() * colors.length(), colors.length() - 1));
            final int color = colors.getColor(cIndex, Color.WHITE) & ~0x70307;

            p.setStyle(Paint.Style.FILL);
            p.setColor(color);

            canvas.drawCircle(x, y, size, p);
        }
    }

}
