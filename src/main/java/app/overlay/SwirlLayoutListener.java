/*
 * Acts once, on the first layout change of the view it is registered on: it unregisters and starts
 * the layout's swirl from startLocation.
 */
package app.overlay;

import android.graphics.Rect;
import android.view.View;

import com.dalnonia.dalnonia.SwirlConstraintLayout;

/**
 * Starts the swirl-in of the camera options once their layout has been laid out, growing from the
 * rect of the button that opened them. It runs once and then removes itself.
 */
public class SwirlLayoutListener implements View.OnLayoutChangeListener {
    public final FloatingControls controls;
    public final SwirlConstraintLayout layout;
    public final Rect startLocation;

    public SwirlLayoutListener(FloatingControls controls, SwirlConstraintLayout layout, Rect startLocation) {
        this.controls = controls;
        this.layout = layout;
        this.startLocation = startLocation;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first means no later layout pass, including one set off by
        // showWithSwirl, can start the swirl a second time.
        view.removeOnLayoutChangeListener(this);
        layout.showWithSwirl(startLocation);
    }
}
