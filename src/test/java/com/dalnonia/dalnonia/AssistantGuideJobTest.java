/*
 * Checks two screens the capture service opens while guiding assistant setup. The first is a
 * waiting indicator that stays up until the service reports where the setting is. The second is a
 * guiding hand that points at the overlay switch and finishes on its own. Setup resets the
 * preference cache, registers the data provider and creates the service that both tests call.
 * Waits use AdsRemovalJobTest.idleUntil, which fails after about ten seconds.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Guides: the waiting indicator the capture service shows while it configures the assistant, and
 * the guiding hand it points into the system settings with (ConfigAssistHelperGenericGuidingHand).
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantGuideJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenshotCaptureService service;

    @Before
    public void captureService() {
        // The static preference cache is reset, so each test loads preferences afresh.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        service = Robolectric.buildService(ScreenshotCaptureService.class).create().get();
    }

    @Test
    public void waitingIndicatorClosesWhenTheServiceFindsTheAssistantSetting() throws Exception {
        // launch only records the start; building the activity from that intent runs its setup.
        WhileConfigureAssistantWaitingIndicatorActivity.launch(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity indicator = Robolectric.buildActivity(
                WhileConfigureAssistantWaitingIndicatorActivity.class, started).setup().get();
        // After 200 ms the indicator is still open, showing it does not close before the service
        // reports.
        Thread.sleep(200);
        assertFalse("waits for the service", indicator.isFinishing());

        // The service found the assistant row in the settings screen and shows the hand there.
        service.showGuidingHands(new Rect(0, 400, 1, 401), 0, false);

        AdsRemovalJobTest.idleUntil(indicator::isFinishing);
    }

    @Test
    public void guidingHandPointsAtTheOverlaySwitchThenLeaves() throws Exception {
        service.showOverlaySwitchHint();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfigAssistHelperGenericGuidingHand.class.getName(), started.getComponent().getClassName());
        // resolveActivity confirms the manifest declares the activity, which the recorded start
        // alone would not show.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(started, 0));

        Activity hand = Robolectric.buildActivity(ConfigAssistHelperGenericGuidingHand.class, started).setup().get();
        CoverExplainHowToConfigAssistantConstraintLayout cover = hand.findViewById(R.id.cover_layer);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Only the cover layer is shown; the dimmed background is hidden for this hint.
        assertEquals(View.GONE, hand.findViewById(R.id.dimmed_background).getVisibility());

        // Its first frame starts the 1.5 s it stays on screen.
        cover.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // At 1 s of the 1.5 s the hand is still up; idleUntil then waits out the rest.
        Thread.sleep(1000);
        assertFalse(hand.isFinishing());
        AdsRemovalJobTest.idleUntil(hand::isFinishing);
        assertTrue(hand.isFinishing());
    }
}
