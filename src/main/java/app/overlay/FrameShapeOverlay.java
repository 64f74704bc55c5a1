/*
 * Draws a frame shape from downloaded images described by the stored frame-shape list at a given
 * index, and falls back to a circle shape when that entry or its files are unavailable. The
 * entry's edges are stored on a 640-unit scale and divided into 0 to 1 bounds. renderShape and
 * renderMask decode the cached frame or mask image, rotate and vertically scale it into a w by h
 * bitmap, and delegate to the fallback when that yields null. File lookups go through
 * getCachedFile, which also starts a download for a missing file.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnonia.dalnonia.FrameshapeProto$FrameShape;
import com.dalnonia.dalnonia.FrameshapeProto$FrameShapes;

import java.io.File;

public class FrameShapeOverlay extends FrameShape {

    public final FrameshapeProto$FrameShape frameShape;

    public final FrameShape fallback = new CircleFrameShape();
    /**
     * Normalized bounds; for example, a left edge of 160 becomes 160 / 640 = 0.25.
     */
    public final RectF bounds2;


    public FrameShapeOverlay(Context ctx, int index) {
        FrameshapeProto$FrameShapes shapes = Preferences.getFrameShapes(ctx);
        RectF rect;
        // An index past the end of the list leaves frameShape null and uses the full 0 to 1
        // rectangle.
        if (shapes.getFrameShapeCount() > index) {
            frameShape = shapes.getFrameShape(index);
            rect = new RectF(frameShape.getLeft() / 640f, frameShape.getTop() / 640f,
                    frameShape.getRight() / 640f, frameShape.getBottom() / 640f);
        } else {
            frameShape = null;
            rect = new RectF(0, 0, 1, 1);
        }
        bounds2 = rect;
    }

    @Override
    public RectF getBounds(Context ctx) {
        // The full rectangle is reported until both the frame and mask files are cached.
        return hasFrameFiles(ctx) ? bounds2 : new RectF(0, 0, 1f, 1f);
    }

    @Override
    public Bitmap renderMask(Context ctx, int txtRotation, float blurOffset, int w, int h) {


        // Null when either file is not cached yet or rendering fails; the circle fallback then
        // draws the mask instead.
        Bitmap b = ((hasFrameFiles(ctx))
                ? renderRotatedBitmap(
                    frameShape != null ? FileDownloader.getCachedFile(ctx,
                            frameShape.getMaskFilename()) : null,
                    txtRotation, blurOffset, w, h)
                : null);


        return (b != null) ? b :
                fallback.renderMask(ctx, txtRotation, blurOffset, w, h);
    }

    @Override
    public String getName(Context ctx) {
        return "Old TV";
    }

    @Override
    public Bitmap renderShape(Context ctx, int txtRotation, float blurOffset, int w, int h) {


        Bitmap b = ((hasFrameFiles(ctx))
                ? renderRotatedBitmap(
                    frameShape != null ? FileDownloader.getCachedFile(ctx,
                            frameShape.getFilename()) : null,
                    txtRotation, blurOffset, w, h)
                : null);



        return (b != null) ? b :
                fallback.renderShape(ctx, txtRotation, blurOffset, w, h);
    }

    /**
     * The image is stretched to fill the whole w by h output regardless of its aspect ratio. Any
     * exception, including one caused by an undecodable file, returns null so callers use the
     * fallback.
     */
    public final Bitmap renderRotatedBitmap(File f, int curRotation, float scale, int w, int h) {
        if ((f == null) || !f.exists())
            return null;
        try {
            Bitmap img = BitmapFactory.decodeFile(f.getPath());

            Bitmap outBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(outBmp);

            canvas.save();

            float cx = w / 2.0f;
            float cy = h / 2.0f;

            // Rotation is in degrees about the center; because scale is applied after rotate, the
            // image is squashed vertically in its own frame first and then rotated.
            canvas.rotate(curRotation, cx, cy);
            canvas.scale(1, scale, cx, cy);

            Rect r1 = new Rect(0, 0, img.getWidth(), img.getHeight());
            Rect r2 = new Rect(0, 0, outBmp.getWidth(), outBmp.getHeight());

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setFilterBitmap(true);
            canvas.drawBitmap(img, r1, r2, p);

            canvas.restore();
            return outBmp;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when both files are already cached; each missing file starts a download as a side
     * effect of the lookup.
     */
    public final boolean hasFrameFiles(Context ctx) {

        File overlay = frameShape == null ? null : FileDownloader.getCachedFile(ctx,
                frameShape.getFilename());
        File maskFile = frameShape == null ? null : FileDownloader.getCachedFile(ctx,
                frameShape.getMaskFilename());

        return overlay != null && maskFile != null;
    }
}
