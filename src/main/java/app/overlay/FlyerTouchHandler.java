package app.overlay;

import com.dalnonia.dalnonia.FlyerGeneratorActivity;
import com.dalnonia.dalnonia.DalnoniaRenderer;

/**
 * Forwards taps on the renderer to the flyer generator activity.
 */
public final class FlyerTouchHandler implements DalnoniaRenderer.TapListener {
    public final FlyerGeneratorActivity activity;

    public FlyerTouchHandler(FlyerGeneratorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTap(final float x, final float y) {
        // Copies the field into a final local so the lambda below captures that reference.
        final FlyerGeneratorActivity activity = this.activity;
        FlyerPreview preview = activity.previewControl;
        if (preview != null) {
            // Does nothing while the preview is null. The tap coordinates are captured and passed
            // on together with the preview that consume hands over.
            preview.consume((fp, view, bitmap) -> activity.selectTouchedTarget(x, y, fp, view, bitmap));
        }
    }
}
