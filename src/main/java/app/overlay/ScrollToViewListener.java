package app.overlay;

import android.view.View;
import android.widget.ScrollView;

import com.dalnonia.dalnonia.FlyerGeneratorActivity;

/**
 * One-shot listener that scrolls the ScrollView to the view with targetId after the next layout.
 */
public class ScrollToViewListener implements View.OnLayoutChangeListener {
    public final ScrollView scrollView;
    public final int targetId;

    public ScrollToViewListener(FlyerGeneratorActivity activity, ScrollView sv, int id) {
        scrollView = sv;
        targetId = id;
    }

    /**
     * Called when the layout bounds of a view change.
     *
     * @param v             The view whose bounds have changed.
     * @param left          The new value of the view's left property.
     * @param top           The new value of the view's top property.
     * @param right         The new value of the view's right property.
     * @param bottom        The new value of the view's bottom property.
     * @param oldLeft       The previous value of the view's left property.
     * @param oldTop        The previous value of the view's top property.
     * @param oldRight      The previous value of the view's right property.
     * @param oldBottom     The previous value of the view's bottom property.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed first so the scroll runs once per registration, even if the target view is not
        // found.
        scrollView.removeOnLayoutChangeListener(this);

        // The lookup starts at the scroll view, so the target must be one of its descendants.
        View respective = scrollView.findViewById(targetId);

        // The debug message is built but not written anywhere.
        String tag = FlyerGeneratorActivity.TAG;
        String message = "Respective edit item: id = " + Integer.toHexString(targetId) + " top = " + (respective == null ? "null" : respective.getTop());

        if (respective != null) {
            // getTop is relative to the direct parent, so this lands on the target only when it is
            // a direct child of the scrolled content.
            scrollView.smoothScrollTo(0, respective.getTop());
        }
    }
}
