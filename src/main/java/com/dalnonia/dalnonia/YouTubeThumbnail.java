/*
 * Draws a play triangle centred over whatever image the view shows, on top of a slightly larger
 * shaded copy of the same triangle. The constructor builds the triangle path once from two
 * dimension resources and measures its bounds. onDraw uses those bounds to centre the triangle on
 * each draw.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class YouTubeThumbnail extends AppCompatImageView
{
    public final Paint playPaint;
    public final Paint shadePaint;
    public final Path trianglePath;
    public final RectF triangleBounds;

    public YouTubeThumbnail(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        playPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePath = new Path();
        triangleBounds = new RectF();

        int triangleSideHorizontal = context.getResources().getDimensionPixelSize(R.dimen.youtube_thumbnail_play_side_h);
        int triangleSideVertical = context.getResources().getDimensionPixelSize(R.dimen.youtube_thumbnail_play_side_v);
        // The path points right. It goes from the origin down-right by both sides, then down-left,
        // so its bounds are one horizontal side wide and two vertical sides tall.
        trianglePath.moveTo(0.0f, 0.0f);
        trianglePath.rLineTo((float)triangleSideHorizontal, (float)triangleSideVertical);
        trianglePath.rLineTo(-(float)triangleSideHorizontal, (float)triangleSideVertical);
        trianglePath.close();
        trianglePath.computeBounds(triangleBounds, true);

        playPaint.setColor(0xcfffffff);
        playPaint.setStyle(Paint.Style.FILL);

        shadePaint.setStyle(Paint.Style.FILL);
        // The gradient runs down from the path's top over the shade elevation height. It is nearly
        // transparent up to 60%, darker by 80%, and clamped beyond that.
        shadePaint.setShader(new LinearGradient(
                0.0f, 0.0f, 0.0f, (float)context.getResources().getDimensionPixelSize(R.dimen.youtube_thumbnail_shade_elevation),
                new int[] { 0x03000000, 0x03000000, 0x30000000 },
                new float[] { 0.0f, 0.6f, 0.8f },
                Shader.TileMode.CLAMP));
    }

    @Override public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.save();

        canvas.translate(((float)getWidth() - triangleBounds.width()) / 2.0f, ((float)getHeight() - triangleBounds.height()) / 2.0f);

        canvas.save();
        // The shade is scaled to 110% around the triangle's own centre, so it shows as a slightly
        // larger outline behind the white fill. For example, the shade of a 20 px wide triangle
        // spans 22 px.
        canvas.scale(1.1f, 1.1f, triangleBounds.width() / 2.0f, triangleBounds.height() / 2.0f);
        canvas.drawPath(trianglePath, shadePaint);
        canvas.restore();

        canvas.drawPath(trianglePath, playPaint);

        canvas.restore();
    }
}
