/*
 * Drives the home-button guide through one round trip. launchHomeButtonPrompt starts
 * PleaseHoldHomeButtonActivity, and pressing back shows a dialog. Clicking the dialog's
 * prefer_edge view starts OnBoardingActivity with launch mode 2 stored. Setup creates the data
 * provider and makes the capture service bindable before any screen starts.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import app.overlay.Preferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Home-button guide: the on-boarding page starts PleaseHoldHomeButtonActivity through
 * launchHomeButtonPrompt; leaving it offers the floating edge instead, which sends the user back to
 * on-boarding's floating-edge set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class PleaseHoldHomeButtonJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProcess() {
        // Acquiring and closing a client creates the data provider before any screen uses it.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
        // The capture service the screen binds to, created as BIND_AUTO_CREATE creates it.
        ScreenshotCaptureService service = Robolectric.buildService(ScreenshotCaptureService.class).create().get();
        // The service's binder is registered for its component, so a bind from the screen gets
        // this in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenshotCaptureService.class),
                service.onBind(new Intent(app, ScreenshotCaptureService.class)));
    }

    @Test
    public void backOffersTheEdgeAndPickingItReturnsToOnBoardingForTheEdge() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PleaseHoldHomeButtonActivity.launchHomeButtonPrompt(caller));
        // The prompt is started through the application's shadow, so the intent is taken from its
        // queue rather than the caller's.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PleaseHoldHomeButtonActivity.class.getName(), started.getComponent().getClassName());
        PleaseHoldHomeButtonActivity hold =
                Robolectric.buildActivity(PleaseHoldHomeButtonActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();

        // Back does not simply leave; it must show the offer dialog first.
        hold.onBackPressed();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.prefer_edge).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // Launch mode 2 is the stored value the test expects on-boarding to open its floating-edge
        // set-up with.
        assertEquals("floating-edge set-up", 2, Preferences.getObLaunchMode(app));
        // Picking the edge also ends the guide: it is finishing once on-boarding has been started.
        assertTrue(hold.isFinishing());
    }
}
