/*
 * Switches a screenshot share panel between two views when a tab is picked. Position 0 calls
 * showMenuActions and any other position calls showSettings, both with the same fragment and
 * container. Reselecting a tab and losing a selection do nothing.
 */
package app.overlay;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    public final ShareMenuExtrasFeature$ScreenshotFragment fragment;
    public final Context context;
    public final ViewGroup container;

    public TabSelectionListener(ShareMenuExtrasFeature$ScreenshotFragment controller, Context c, ViewGroup container) {
        fragment = controller;
        context = c;
        this.container = container;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // the first tab shows the menu actions, any other the settings
        if (tab.getPosition() == 0) {
            ShareMenuExtrasFeature$ScreenshotFragment.showMenuActions(fragment, context, container);
        } else {
            ShareMenuExtrasFeature$ScreenshotFragment.showSettings(fragment, container);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
