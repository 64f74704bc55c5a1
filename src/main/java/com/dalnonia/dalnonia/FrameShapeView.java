/*
 * Displays a bitmap built off the main thread by blending a source image with a shape's rendered
 * image, weighted pixel by pixel by the shape's mask. setShapeSource stores the shape, source
 * bitmap and progress bar; a new shape clears the current result and, once the view has a size,
 * schedules a render, and every layout pass with a non-zero size schedules one as well.
 * scheduleRender cancels any pending ShapeRenderTask and starts a fresh one at the measured size;
 * the task's result comes back through applyBitmap to setBitmap, which hides the progress bar,
 * stores the bitmap and invalidates so onDraw paints it. A non-null result needs setShapeSource to
 * have run first, since setBitmap then reads progressBarRef.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import app.overlay.CircleFrameShape;
import app.overlay.BackgroundTask;
import app.overlay.FrameShape;
import app.overlay.TaskRunner;

import java.lang.ref.WeakReference;

/**
 * Renders a mask on a bitmap based on the current shape and the initial image bitmap passed via {@link #setShapeSource}.
 */
public class FrameShapeView extends View
{
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public WeakReference<ProgressBar> progressBarRef;
    public FrameShape shape = new CircleFrameShape(); /* initially */
    /**
     * The render in flight, if any; scheduleRender and reset cancel it before dropping it.
     */
    public ShapeRenderTask renderTask;
    public Bitmap sourceBitmap;
    /**
     * The last rendered result; onDraw paints nothing while it is null.
     */
    public Bitmap bitmap;

    /**
     * Clears the shown result without re-showing the progress bar.
     */
    public void reset()
    {
        if (renderTask != null)
        {
            renderTask.cancel(true);
            renderTask = null;
        }
        setBitmap(null);
    }

    /**
     * Does nothing until both a shape and a source bitmap are present.
     */
    public final void scheduleRender()
    {
        if (shape != null && sourceBitmap != null)
        {
            if (renderTask != null)
            {
                renderTask.cancel(true);
                renderTask = null;
            }
            // The new task is stored in renderTask before it runs, so a later call can cancel it.
            TaskRunner.executeOnHighPriority(
            renderTask = new ShapeRenderTask(this, sourceBitmap, shape, getMeasuredWidth(), getMeasuredHeight()));
        }
    }

    /**
     * Holds the view, source bitmap and shape only weakly, so a pending render does not keep them
     * alive; the output size is fixed when the task is created.
     */
    public static final class ShapeRenderTask extends BackgroundTask
    {
        public final int width, height;
        public final WeakReference<Bitmap> bitmapRef;
        public final WeakReference<FrameShape> shapeRef;
        public final WeakReference<FrameShapeView> viewRef; /* used to apply the result */

        public ShapeRenderTask(FrameShapeView view, Bitmap bitmap, FrameShape shape, int width, int height)
        {
            this.viewRef = new WeakReference<>(view);
            this.bitmapRef = new WeakReference<>(bitmap);
            this.shapeRef = new WeakReference<>(shape);
            this.width = width;
            this.height = height;
        }

        @Override
        public Object processInBackground(Object[] args)
        {
            // If the view, source bitmap or shape has been collected, or the task is cancelled at
            // any check, the result is null and nothing is applied.
            final View view = viewRef.get();
            final Context context = view != null ? view.getContext().getApplicationContext() : null;
            if (context != null)
            {
                final Bitmap originalBitmap = bitmapRef.get();
                if (originalBitmap != null)
                {
                    // The output matches the view's measured size at scheduling time.
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    if (!isCancelled())
                    {
                        final FrameShape shape = shapeRef.get();
                        if (shape != null)
                        {
                            final Canvas canvas = new Canvas(bitmap);
                            // Fills the new bitmap with fully transparent pixels.
                            canvas.drawColor(0x00000000);
                            /* scale the original bitmap into the shape bounds at the destination resolution and
                              then blend it with the shape bitmap, weighted by the mask rendered at the destination
                              resolution too */
                            final RectF bounds = shape.getBounds(context);
                            // Shape bounds are fractions; every edge, top and bottom included, is
                            // multiplied by width, so bounds 0.1, 0.1, 0.9, 0.9 at width 400 give
                            // 40, 40, 360, 360.
                            final Rect destination = new Rect((int) (bounds.left * width),
                                                              (int) (bounds.top * width),
                                                              (int) (bounds.right * width),
                                                              (int) (bounds.bottom * width));
                            // The whole source image is scaled into destination with filtering.
                            final Rect source = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
                            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setFilterBitmap(true);
                            canvas.drawBitmap(originalBitmap, source, destination, paint);
                            // Cancellation is checked between each costly step so a superseded
                            // render stops early.
                            if (!isCancelled())
                            {
                                final int[] pixels = toPixelArray(bitmap);
                                if (!isCancelled())
                                {
                                    final Bitmap mask = shape.renderMask(context, 0, 1, width, height);
                                    if (mask != null)
                                    {
                                        final int[] maskPixels = toPixelArray(mask);
                                        final Bitmap shapeBitmap = shape.renderShape(context, 0, 1, width, height);
                                        if (shapeBitmap != null)
                                        {
                                            final int[] shapePixels = toPixelArray(shapeBitmap);
                                            // The three pixel arrays are blended index by index,
                                            // so any size mismatch yields a null result.
                                            if (!isCancelled() && shapePixels.length == pixels.length &&
                                                    maskPixels.length == pixels.length)
                                            {
                                                /* the mask's red channel weights the image against the shape;
                                                  the alpha comes from the shape */
                                                for (int i = 0; i < shapePixels.length; i++)
                                                {
                                                    // sR is the mask's red channel in 0..1; 1 keeps the
                                                    // image pixel and 0 the shape pixel. With mask red
                                                    // 128, image red 200 and shape red 100, the output
                                                    // red is about 255 * (0.784 * 0.502 + 0.392 *
                                                    // 0.498), or 150.
                                                    final float sR = ((maskPixels[i] >> 16) & 0xFF) / 255f;
                                                    final float backdropR = (((pixels[i] >> 16) & 0xFF) / 255f) * sR;
                                                    final float backdropG = (((pixels[i] >> 8) & 0xFF) / 255f) * sR;
                                                    final float backdropB = ((pixels[i] & 0xFF) / 255f) * sR;
                                                    final float sourceR = ((shapePixels[i] >> 16) & 0xFF) / 255f;
                                                    final float sourceG = (((shapePixels[i] >> 8) & 0xFF) / 255f) * (
                                                            1 - sR);
                                                    final float sourceB = ((shapePixels[i] & 0xFF) / 255f) * (1 - sR);
                                                    // sourceR is weighted by (1 - sR) here, where green
                                                    // and blue were weighted when read, so all three
                                                    // channels blend alike.
                                                    final float destinationR = sourceR * (1 - sR) + backdropR;
                                                    // Each channel is clamped to 0..255 and truncated
                                                    // before packing into its byte.
                                                    pixels[i] = (int) (Math.max(0, Math.min(255 * destinationR,
                                                                                            255))) << 16;
                                                    pixels[i] |= (int) (Math.max(0,
                                                                                 Math.min(255 * (sourceG + backdropG),
                                                                                          255))) << 8;
                                                    pixels[i] |= (int) (Math.max(0,
                                                                                 Math.min(255 * (sourceB + backdropB),
                                                                                          255)));
                                                    // Alpha comes only from the shape pixel; the image's
                                                    // alpha is dropped.
                                                    pixels[i] |= shapePixels[i] & 0xFF000000;
                                                }
                                                if (!isCancelled())
                                                {
                                                    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                                                                     bitmap.getWidth(),
                                                                     bitmap.getHeight());
                                                    return bitmap;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A null result, from cancellation or a failed step, leaves the view unchanged.
         */
        @Override
        public void onPostExecute(Object result)
        {
            final Bitmap bitmap = (Bitmap) result;
            super.onPostExecute(bitmap);
            if (bitmap != null)
            {
                final FrameShapeView view = viewRef.get();
                if (view != null)
                {
                    applyBitmap(view, bitmap);
                }
            }
        }

        /**
         * Returns packed ARGB ints in row-major order with the bitmap width as stride.
         */
        public final int[] toPixelArray(Bitmap bitmap)
        {
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return pixels;
        }
    }

    public FrameShapeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A transparent background lets the view show only the rendered bitmap.
        setBackgroundColor(Color.TRANSPARENT);
        paint.setFilterBitmap(true);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass with a non-zero measured size, cancelling any render still
        // pending and starting one at that size.
        if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0)
        {
            scheduleRender();
        }
    }

    /**
     * Hands a finished render from ShapeRenderTask to the view.
     */
    public static void applyBitmap(final FrameShapeView view, final Bitmap bitmap)
    {
        view.setBitmap(bitmap);
    }

    private void setBitmap(final Bitmap bitmap)
    {
        // Only a real result hides the progress bar; clearing to null leaves it as it is.
        if (bitmap != null)
        {
            final ProgressBar progressBarView = progressBarRef.get();
            if (progressBarView != null)
            {
                progressBarView.setVisibility(GONE);
            }
        }
        this.bitmap = bitmap;
        invalidate();
    }

    public void setShapeSource(final FrameShape shape,
                               final Bitmap sourceBitmap,
                               final ProgressBar progressBarView)
    {
        // The progress bar and source bitmap are replaced on every call, even when the shape is
        // unchanged.
        progressBarRef = new WeakReference<>(progressBarView);
        this.sourceBitmap = sourceBitmap;
        final FrameShape existingShape = this.shape;
        this.shape = shape;
        // Shapes are compared by reference, so passing the same shape object with a new source
        // bitmap does not start a render.
        if (existingShape != shape)
        {
            setBitmap(null);
            // Before the first measure the render is left to onLayout.
            if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0)
            {
                scheduleRender();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (bitmap != null)
        {
            // The bitmap was rendered at the measured size, so drawing it unscaled at the origin
            // fills the view.
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }
}
