/*
 * Supplies a frame shape named as square, whose outline is a rectangle over the given bounds.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Path;

import com.dalnonia.dalnonia.R;

public class SquareFrameShape extends FrameShape
{
    @Override
    public String getName(Context context) {
        return context.getString(R.string.frame_shape_square);
    }

    @Override
    public Path getPath(int width, int height) {
        Path path = new Path();
        // Covers the full width and height from the origin, so unequal sizes give a non-square
        // rectangle.
        path.addRect(0, 0, width, height, Path.Direction.CCW);

        return path;
    }
}
