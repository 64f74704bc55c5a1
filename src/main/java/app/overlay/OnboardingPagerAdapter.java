/*
 * Backs a ViewPager with onboarding pages inflated once from the layout ids in options and reused
 * for the adapter's life. Each page shows an already-configured badge when its mode is set up, and
 * holds a demo video view whose playback starts disabled and is later enabled by setSelectedPage
 * on the chosen page only.
 */
package app.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonia.dalnonia.MyExoPlayerView;
import com.dalnonia.dalnonia.R;

import androidx.viewpager.widget.PagerAdapter;

public class OnboardingPagerAdapter extends PagerAdapter {

    public final ViewGroup[] pages;
    public int[] options;
    public int currentPage = 0;

    public OnboardingPagerAdapter(Context context, int[] options) {
        // One page per layout id, so options and pages share indexes.
        pages = new ViewGroup[options.length];
        this.options = options;
        for (int i = 0; i < pages.length; ++i) {
            // Inflated with no parent and attached only in instantiateItem; every layout must
            // contain video_demo_how_to_use, because the lookup result is used without a null
            // check.
            pages[i] = (ViewGroup) LayoutInflater.from(context).inflate(options[i], null, false);
            ((MyExoPlayerView)pages[i].findViewById(R.id.video_demo_how_to_use)).setCanPlay(false);
            boolean modeConfigured = false;
            // Only the home button, notification and floating button layouts have a mode check;
            // any other layout keeps modeConfigured false and hides the badge.
            switch (this.options[i]) {
                case R.layout.on_boarding_option_home_button:
                    modeConfigured = AppUtils.isAssistantSelf(pages[i].getContext());
                    break;
                case R.layout.on_boarding_option_notification:
                    modeConfigured = Preferences.isNotForCap(pages[i].getContext());
                    break;
                case R.layout.on_boarding_option_floating_button:
                    modeConfigured = Preferences.isFloatingButton(pages[i].getContext());
                    break;
            }
            setConfigured(i, modeConfigured);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same prebuilt view is added each time, so destroyItem must remove it before it can
        // be added again.
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in pages for later reuse.
        container.removeView(pages[position]);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are themselves the key objects returned by instantiateItem.
        return view.equals(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public void setConfigured(int position, boolean isConfigured) {
        // The badge is VISIBLE when configured and GONE otherwise, so a hidden badge takes no
        // space.
        AppUtils.setVisibilitySafe(pages[position].findViewById(R.id.mode_already_configured), isConfigured ? View.VISIBLE : View.GONE);
    }

    public void setSelectedPage(int index) {
        // Records the index and enables only that page's player: index 1 of three pages leaves
        // pages 0 and 2 unable to play.
        currentPage = index;
        for (int i = 0; i < pages.length; ++i) {
            MyExoPlayerView playerView = pages[i].findViewById(R.id.video_demo_how_to_use);
            if (i == index) {
                playerView.setCanPlay(true);
            } else {
                playerView.setCanPlay(false);
            }
        }
    }
}
