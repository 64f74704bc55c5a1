package app.overlay;

import android.view.View;

import b.f.b.c.a.h_2;

import com.dalnonia.dalnonia.BigBannerAdContainerView;

/**
 * On detach from its window, the view's a() method is called when the view is an h_2.
 */
public class BannerAttachListener implements View.OnAttachStateChangeListener {

    public BannerAttachListener(BigBannerAdContainerView bigBannerAdContainerView) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view instanceof h_2) {
            ((h_2) view).a();
        }
    }
}
