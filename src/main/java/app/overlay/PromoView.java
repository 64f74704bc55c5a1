/*
 * A ViewPager adapter whose pages are the primary views followed by the secondary views, both
 * reached through getViewAt. The constructor keeps only a weak reference to the pager and calls
 * DeviceCheck.prefetchAd with this adapter. instantiateItem moves a page's view into the container
 * and runs pendingRunnable when the first primary page is created. recycleAll detaches everything.
 */
package app.overlay;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PromoView extends PagerAdapter {
    public final List<View> primaryViews = new ArrayList<>();
    public final List<View> secondaryViews = new ArrayList<>();
    public final WeakReference<ViewPager> pagerRef;

    public Runnable pendingRunnable;

    public PromoView(ViewPager pager) {
        pagerRef = new WeakReference<>(pager);
        DeviceCheck.prefetchAd(pager.getContext(), this);
    }

    /**
     * A no-op that accepts a view and leaves it unchanged.
     */
    public static void ignoreView(View view) {}

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return primaryViews.size() + secondaryViews.size();
    }

    @Override
    public int getItemPosition(Object o) {
        View v;
        // A linear scan over both lists; a view no longer present yields POSITION_NONE, which
        // tells ViewPager to drop that page.
        for(int i = 0 ; i < getCount() ; ++i) {
            v = getViewAt(i);
            if(v.equals(o))
                return i;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getViewAt(position);
        ViewGroup oldParent = (ViewGroup) view.getParent();
        // A view can have only one parent, so it is detached from any earlier container before
        // addView, which would otherwise throw.
        if(oldParent != null) {
            oldParent.removeView(getViewAt(position));
        }
        container.addView(view);
        // Runs only when page 0 is a primary view, that is, when the primary list is not empty.
        if(position == 0 && primaryViews.size() > 0) {
            AppUtils.runIfNotNull(pendingRunnable);
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    public final View getViewAt(int position) {
        // For example, with 2 primary views, position 3 maps to secondary index 1.
        return position < primaryViews.size() ? primaryViews.get(position) : secondaryViews.get(position - primaryViews.size());
    }

    /**
     * Detaches every view from its parent; primary views of type AdView also get destroy() called.
     */
    public void recycleAll() {
        for(View view : primaryViews) {
            if(view instanceof AdView) {
                ((AdView) view).destroy();
            }
            if(view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        for(View view : secondaryViews) {
            if(view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
