/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false it neither
 * intercepts nor consumes touch events. When paging is enabled it delegates to ViewPager, but it
 * logs and swallows IllegalArgumentException from touch handling and reports the event as
 * unhandled.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.overlay.CrashLogger;

public class ViewPagerWithPagingControl extends ViewPager
{
    public static final String TAG = ViewPagerWithPagingControl.class.getSimpleName();

    public boolean pagingEnabled = true;

    public ViewPagerWithPagingControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled)
    {
        this.pagingEnabled = pagingEnabled;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false lets child views keep receiving the gesture instead of the pager taking
        // it as a page swipe.
        if (!pagingEnabled)
        {
            return false;
        }

        boolean ret = false;
        try
        {
            ret = super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException err)
        {
            CrashLogger.logException(err, TAG, "CVP caught", null);
        }

        return ret;
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent (MotionEvent event)
    {
        if (!pagingEnabled)
        {
            return false;
        }

        boolean ret = false;
        try
        {
            ret = super.onTouchEvent(event);
        }
        catch (IllegalArgumentException err)
        {
            CrashLogger.logException(err, TAG, "CVP caught", null);
        }

        // performClick is called whenever the pager consumed the event, which keeps click handling
        // for accessibility in step with onTouchEvent.
        if (ret)
        {
            performClick();
        }

        return ret;
    }
}
