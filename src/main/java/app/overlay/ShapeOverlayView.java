/*
 * Draws each PathItem on the canvas in list order on every onDraw. The list is held by reference,
 * so later edits show on the next redraw; a null list draws nothing.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;

public class ShapeOverlayView extends View {
    public final List<PathItem> shapes;

    public ShapeOverlayView(Context sc, final List<PathItem> items) {
        super(sc, null);

        shapes = items;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (shapes != null) {
            for (PathItem item : shapes) {
                item.draw(canvas);
            }
        }
    }

}
