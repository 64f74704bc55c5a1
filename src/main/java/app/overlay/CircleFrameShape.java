/*
 * Frame shape whose path is a circle of diameter min(width, height) centred in the given size,
 * with a localized name.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Path;

import com.dalnonia.dalnonia.R;

public class CircleFrameShape extends FrameShape {
    

    @Override
    public String getName(Context context) {
        return context.getString(R.string.frame_shape_circle);
    }

    @Override
    public Path getPath(int width, int height) {
        Path path = new Path();
        float radius = Math.min(width, height) / 2F;
        // Integer division: width 101 centres at 50, not 50.5.
        path.addCircle(width / 2, height / 2, radius, Path.Direction.CCW);
        return path;
    }
}
