package app.overlay;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

/**
 * Switches the screenshot fragment's content when a tab is selected.
 */
public class TabSelectionListener implements TabLayout.d_2 {
    public final ShareMenuExtrasFeature$ScreenshotFragment fragment;
    public final Context context;
    public final ViewGroup container;

    public TabSelectionListener(ShareMenuExtrasFeature$ScreenshotFragment controller, Context c, ViewGroup container) {
        fragment = controller;
        context = c;
        this.container = container;
    }

    @Override
    public void c(TabLayout.g_2 tab) {
        // the first tab shows the menu actions, any other the settings
        if (tab.d == 0) {
            ShareMenuExtrasFeature$ScreenshotFragment.showMenuActions(fragment, context, container);
        } else {
            ShareMenuExtrasFeature$ScreenshotFragment.showSettings(fragment, container);
        }
    }

    /**
     * Unselecting or reselecting a tab needs no action; only a new selection changes the content.
     */
    @Override
    public void a(TabLayout.g_2 tab) {
    }

    @Override
    public void b(TabLayout.g_2 tab) {
    }
}
