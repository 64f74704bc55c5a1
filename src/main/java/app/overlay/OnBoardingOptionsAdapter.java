/*
 * Builds the list of onboarding option pages once per class load, leaving out the home-button page
 * below API 22, and keeps a title for each page. Pages map to capture modes by the offset 3 minus
 * the page count, so the last page is mode 2 at any API level. setSelectedPage and setModeActive
 * convert between pages and modes.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.dalnonia.dalnonia.R;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingOptionsAdapter extends OnboardingPagerAdapter {
    public static final int[] LAYOUT_IDS;
    public static final int[] TITLE_IDS;

    static {
        List<Integer> layouts = new ArrayList<>();
        List<Integer> titles = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            layouts.add(R.layout.on_boarding_option_home_button);
            titles.add(R.string.on_boarding_option_home_button);
        }
        layouts.add(R.layout.on_boarding_option_floating_button);
        layouts.add(R.layout.on_boarding_option_notification);
        titles.add(R.string.on_boarding_option_floating_button);
        titles.add(R.string.on_boarding_option_notification);
        LAYOUT_IDS = new int[layouts.size()];
        TITLE_IDS = new int[titles.size()];
        // Both lists get one entry per page in the same order, so one index fills both arrays.
        for(int i = 0 ; i < layouts.size() ; ++i) {
            LAYOUT_IDS[i] = layouts.get(i);
            TITLE_IDS[i] = titles.get(i);
        }
    }

    public final CharSequence[] titles;

    @SuppressLint("InflateParams")
    public OnBoardingOptionsAdapter(Context context) {
        super(context, LAYOUT_IDS);
        titles = new CharSequence[TITLE_IDS.length];
        for(int i = 0 ; i < TITLE_IDS.length ; ++i) {
            titles[i] = context.getString(TITLE_IDS[i]);
        }
    }

    /**
     * Capture mode of the selected page: 0 assistant, 1 floating button, 2 notification. Below API
     * 22 there is no assistant page, so the pages start at mode 1.
     */
    public int selectedMode = 3 - LAYOUT_IDS.length;

    @Override
    public void setSelectedPage(int index) {
        super.setSelectedPage(index);
        // For example, with 3 pages, page 0 gives mode 0; with 2 pages (below API 22), page 0
        // gives mode 1.
        selectedMode = index + 3 - LAYOUT_IDS.length;
    }

    /**
     * Shows or hides the already-configured badge on the page of the given capture mode.
     */
    public void setModeActive(int mode, boolean active) {
        // This is the inverse of the mapping in setSelectedPage: mode 2 is page 2 with 3 pages and
        // page 1 with 2 pages.
        setConfigured(mode - 3 + LAYOUT_IDS.length, active);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are padded with one space on each side.
        return " " + titles[position] + " ";
    }

    public static int computeIndex(OnBoardingOptionsAdapter adapter) {
        int index = adapter.currentPage;
        int size = adapter.pages.length;
        // Offsets the current page by page count: with 1 page, page 0 yields 3; with 3 pages, page
        // 0 yields 1; any other count returns the page unchanged.
        if(size == 1) {
            index += 3;
        } else if(size == 3) {
            index += 1;
        }
        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }
}
