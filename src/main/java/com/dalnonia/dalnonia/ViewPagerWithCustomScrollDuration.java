/*
 * Makes a ViewPager's page-change animation run for a fixed, settable duration instead of the one
 * the pager would choose. The constructor uses reflection to replace the pager's private scroller
 * field with a CustomScroller, whose duration starts at the remote config value. setScrollDuration
 * later changes that value.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.overlay.RemoteConfigManager;

import java.lang.reflect.Field;

public class ViewPagerWithCustomScrollDuration extends ViewPager
{
    public CustomScroller scroller = null;

    public ViewPagerWithCustomScrollDuration(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            Field mScroller;

            // Any reflection failure is swallowed, which leaves the pager's own scroller in use.
            mScroller = ViewPager.class.getDeclaredField("m");
            mScroller.setAccessible(true);

            mScroller.set(this, scroller = new CustomScroller(getContext(), new DecelerateInterpolator()));
        }
        catch (Exception ignored) {}
    }

    public void setScrollDuration(int duration)
    {
        scroller.duration = duration;
    }

    public class CustomScroller extends Scroller
    {
        public int duration = RemoteConfigManager.dssfvp.get();

        public CustomScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * The four-argument form also uses the configured duration, so both entry points animate
         * for the same time.
         */
        @Override public void startScroll(int startX, int startY, int dx, int dy)
        {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        // The requested duration is ignored in favour of the configured one
        @Override public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
