package app.overlay;

import android.view.View;

public final class ScaleOnLayoutListener implements View.OnLayoutChangeListener {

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
        // The banner size is subtracted once from each side, hence twice per axis.
        float m2p = 2 * RemoteConfigManager.getBadsBannerSize();

        float newWidth = right - left;
        float newHeight = bottom - top;

        // A zero size would divide by zero; the listener stays registered and retries on the next
        // layout.
        if (newWidth == 0 || newHeight == 0) {
            return;
        }

        // Both X and Y are scaled, by the tighter of the two ratios. Example: width 1000, height 500, m2p
        // 100 gives min(0.9, 0.8) = 0.8.
        float scale = Math.min((newWidth - m2p) / newWidth, (newHeight - m2p) / newHeight);
        v.setScaleX(scale);
        v.setScaleY(scale);

        // Removed only after a non-empty layout, so the scale is applied once.
        v.removeOnLayoutChangeListener(this);
    }
}
