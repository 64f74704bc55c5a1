/*
 * Builds a heart outline scaled to a w-by-h box from four mirrored cubic curves: from the top
 * notch down the left lobe to the bottom tip, then up the right lobe and back.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Path;

import com.dalnonia.dalnonia.R;

public class HeartFrameShape extends FrameShape {

    @Override
    public String getName(Context context) {
        return context.getString(R.string.frame_shape_heart);
    }

    @Override
    public Path getPath(int w, int h) {
        Path p = new Path();

        // Coordinates use int division and truncate before cubicTo receives them; for example,
        // w=100 gives 5*w/14 = 35.
        p.moveTo(w/2, h/5);
        p.cubicTo(5*w/14,        0,      0,     h/15, 1*w/28, 2*h/5);
        p.cubicTo(1*w/14, 2*h/3, 3*w/ 7, 5*h/6,  w/2,     h);
        p.cubicTo(4*w/ 7, 5*h/6, 13*w/14, 2*h/3, 27*w/28, 2*h/5);
        p.cubicTo(w,   h/15, 9*w/14,        0,  w/2,    h/5);

        p.close();
        return p;
    }

}
