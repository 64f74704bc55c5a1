/*
 * Fills the text's glyphs with a patterned bitmap instead of a flat color. At construction it
 * measures the current text and paints a bitmap of that size with staggered, brick-like rows of
 * rectangles. Each rectangle gets a light horizontal gradient taken in turn from a fixed palette,
 * plus a black outline. The bitmap is then wrapped in a repeating BitmapShader. The shader is kept
 * in a field and set on the text paint before every draw, so later text is covered by the same
 * tiled pattern.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AppLetteringTextView extends androidx.appcompat.widget.AppCompatTextView {
    private Shader shader=null;

    public AppLetteringTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // first lod a bitmap of squares of different gradients and then use it to substitute for the text color
        String text = getText().toString();
        Rect bounds = new Rect();
        Paint textPaint = getPaint();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The bitmap is sized to the text bounds measured at construction, so it reflects the
        // initial text only; an empty extent is raised to one pixel, as Bitmap.createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, bounds.width()), // Width
                Math.max(1, bounds.height()), // Height
                Bitmap.Config.ARGB_8888 // Config
        );
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        // Each cell is len pixels tall and 2*len wide; the first flag makes every other row shift
        // by len so the cells stagger like bricks.
        int len=10;
        int colorCount=0;
        boolean first = true;
        for(int y=0; y<canvas.getHeight();
            y += len) {
            int diff = 0;
            if(!first){
                diff=len;
            }
            first = !first;
            // x starts at -len and runs past width+len so the shifted rows still reach both edges;
            // e.g. width 35 gives x = -10, 10, 30, and with diff 10 the cells start at 0, 20 and
            // 40.
            for(int x=-len; x<canvas.getWidth()+len;
                x += 2*len) {
                Rect rect=new Rect();
                rect.set(x+diff, y, x+diff+2*len, y+len);
                // The second stop adds 16 to each RGB channel, e.g. 0xFFA2A2A2 becomes 0xFFB2B2B2;
                // no palette channel exceeds 0xD6, so nothing carries into a neighbouring channel.
                int[] colors0={gradientColors[colorCount], gradientColors[colorCount]+0x101010};
                // The gradient spans the whole bitmap width, so each cell shows only its own slice
                // of it.
                shader = new LinearGradient(0, 0, canvas.getWidth(), 0, colors0, null, Shader.TileMode.REPEAT); ;
                paint.setShader(shader);
                colorCount++;
                // The counter wraps after the eighth palette entry, so the colors cycle across
                // cells and rows.
                if(colorCount == gradientColors.length){
                    colorCount=0;
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
                // The shader must be cleared before the outline pass, or the 1-pixel stroke would
                // be drawn with the gradient instead of black.
                paint.setColor(Color.BLACK);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rect, paint);
            }
        }

        // Replaces the last per-cell gradient left in the field with the finished pattern, which
        // onDraw installs.
        shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);
    }

    private final static int[] gradientColors= {0xFFA2A2A2, 0xFFB6B6B6, 0xFFAE86C4, 0xFFD0499D, 0xFFC4C4C4, 0xFFD6D6D6, 0xFF563299, 0xFF5990C8};

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on the view's own text paint just before the superclass draws, so the glyphs are
        // filled from the tiled bitmap.
        getPaint().setShader(shader);
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        return result;
    }
}
