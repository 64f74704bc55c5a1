/*
 * ViewPager whose paging can be switched off. While enabled it behaves normally. While disabled it
 * consumes no touches and watches intercepted events for two quick leftward horizontal swipes, and
 * on the second one runs the listener set by setUserAttemptedToPageWhileDisabledListener.
 * IllegalArgumentException from the pager's touch handling is caught, and
 * IndexOutOfBoundsException is caught and logged.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.overlay.CrashLogger;

public class CustomViewPager extends ViewPager {

    public Runnable listener = null;
    public static final String TAG = CustomViewPager.class.getSimpleName();
    public final PointF lastTouch = new PointF();
    public long lastSwipeTime = 0;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (pagingEnabled){

                return super.onInterceptTouchEvent(ev);

            } else {

                if (ev.getAction() == MotionEvent.ACTION_DOWN){

                    lastTouch.set(ev.getX(), ev.getY());

                } else {

                    // Only a lift to the left of the down point counts; for example, down at (300,
                    // 100) and up at (100, 130) give dx 200 and dy 30, and 200 > 90, so the swipe
                    // is horizontal enough.
                    if (ev.getAction() == ev.ACTION_UP && ev.getX() < lastTouch.x){

                        float dx = Math.abs(ev.getX() - lastTouch.x);
                        float dy = Math.abs(ev.getY() - lastTouch.y);

                        // The first qualifying swipe only records its time; the listener runs when
                        // another one comes within 1000 ms.
                        if (lastSwipeTime > 0
                                && System.currentTimeMillis() - lastSwipeTime < 1000
                        && dx > dy * 3){

                            // Second quick horizontal swipe to the left while paging is disabled
                            Runnable lst = listener;

                            if (lst != null){
                                lst.run();
                            }
                        }

                        // Updated on every leftward lift, including ones too vertical to count.
                        lastSwipeTime = System.currentTimeMillis();
                    }
                }
            }

        } catch (IllegalArgumentException e) {
        }

        // Returning false leaves the events with the children while paging is disabled and after a
        // caught exception.
        return false;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {

        // With paging disabled, no touch is consumed and nothing reaches ViewPager.
        if (!pagingEnabled){ return false; }
        boolean result = false;

        try {

            result = super.onTouchEvent(ev);

        } catch (IllegalArgumentException e) {
        } catch (IndexOutOfBoundsException e) {

            CrashLogger.logException(e, TAG, "CustomViewPager.onTouchEvent", null);
        }

        // A handled touch is also reported as a click.
        if (result){
            this.performClick();
        }

        return result;
    }
    public boolean pagingEnabled = true;

    public void setPagingEnabled(boolean enabled){
        this.pagingEnabled = enabled;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * super receives null instead of the given parcel, so the saved pager state is not applied.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcel){
        super.onRestoreInstanceState(null);
    }

    @Override
    public Parcelable onSaveInstanceState(){
        return super.onSaveInstanceState();
    }

    public void setUserAttemptedToPageWhileDisabledListener(Runnable listener){
        this.listener = listener;
    }

    public Runnable getListener() { return this.listener; }
}
