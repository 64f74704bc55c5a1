package app.overlay;

import android.view.View;

import com.google.android.gms.ads.AdView;

import com.dalnonia.dalnonia.BigBannerAdContainerView;

/**
 * On detach from its window, the view's destroy() method is called when the view is an AdView.
 */
public class BannerAttachListener implements View.OnAttachStateChangeListener {

    public BannerAttachListener(BigBannerAdContainerView bigBannerAdContainerView) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view instanceof AdView) {
            ((AdView) view).destroy();
        }
    }
}
