/*
 * Drives the app's assistant through a session the test opens by hand, as the system would after a
 * home-button hold. A screenshot handed to the session goes on to FastTrackActivity. If a screen
 * recording is running, the recording is stopped and the screenshot dropped instead. The last test
 * walks the onboarding's assistant setup guide: it refuses screen capture, reaches the voice input
 * settings, and ends once the app is set as the assistant. setUp marks the app as already opened
 * so sessions do not divert to the first-use guide.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.service.voice.IVoiceInteractionSession;

import app.overlay.AppUtils;
import app.overlay.HomeAssistantSession;
import app.overlay.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;

/** The assistant (home button hold) hands its screenshot to the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class AssistantCaptureJobTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProjectionHost.startProcess();
        // the app was opened before; a very first assist goes to the hold-home guide instead
        Preferences.setCheckPoint(app, "aaob", true);
    }

    /** The system starts the assistant and opens a session on a home-button hold. */
    private HomeAssistantSession openSession() throws Exception {
        // The assistant service is created first, as the system does, before the session service
        // that produces sessions.
        Robolectric.buildService(DalnoniaService.class).create();
        DalnoniaSessionService sessions = Robolectric.buildService(DalnoniaSessionService.class).create().get();
        // onNewSession yields the app's session. The shadow's create and the binder's show then
        // run the lifecycle a real hold would.
        HomeAssistantSession session = (HomeAssistantSession) sessions.onNewSession(new Bundle());
        ShadowVoiceInteractionSession shadow = Shadow.extract(session);
        shadow.create();
        binder(session).show(new Bundle(), 0, null);
        ShadowLooper.idleMainLooper();
        return session;
    }

    /**
     * Reads the framework field mSession, the binder side the system calls. Going through it
     * reaches show and handleScreenshot as in a real session.
     */
    private static IVoiceInteractionSession binder(HomeAssistantSession session) {
        return ReflectionHelpers.getField(session, "mSession");
    }

    @Test
    public void sessionHandsItsScreenshotToTheCaptureScreen() throws Exception {
        HomeAssistantSession session = openSession();
        // assist_running is a flagged preference written when the session shows, and it reads back
        // as the string "true".
        assertEquals("true", Preferences.getPrefFlagged(app, "assist_running"));

        // A 120 by 200 bitmap filled with one colour, so its centre pixel (60, 100) proves that
        // this same image reached the capture screen.
        Bitmap screen = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.MAGENTA);
        binder(session).handleScreenshot(screen);
        ShadowLooper.idleMainLooper();

        ShadowVoiceInteractionSession shadow = Shadow.extract(session);
        assertTrue("session finished", shadow.isFinishing());
        // The capture screen is started with src "hb" for a screenshot from the assistant.
        Intent fastTrack = shadowOf(app).getNextStartedActivity();
        assertNotNull(fastTrack);
        assertEquals(FastTrackActivity.class.getName(), fastTrack.getComponent().getClassName());
        assertEquals("hb", fastTrack.getStringExtra("src"));
        // bitmapTask is a future on the static processor; get waits until the handed bitmap is
        // there.
        Bitmap handed = FastTrackActivity.processor.bitmapTask.get();
        assertEquals(Color.MAGENTA, handed.getPixel(60, 100));
    }

    @Test
    public void holdDuringRecordingStopsItAndDropsTheScreenshot() throws Exception {
        // With the recording flag set, opening the session alone sends a STOPREC service intent,
        // before any screenshot arrives.
        Preferences.setRecScreen(app, true);
        HomeAssistantSession session = openSession();
        Intent stop = shadowOf(app).getNextStartedService();
        assertNotNull("recording stop sent", stop);
        assertEquals("STOPREC", stop.getAction());

        binder(session).handleScreenshot(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();

        ShadowVoiceInteractionSession shadow = Shadow.extract(session);
        assertTrue(shadow.isFinishing());
        Intent next;
        // Drains every started activity; none may be the capture screen, since the screenshot is
        // dropped while recording.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(FastTrackActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void setupGuideOpensVoiceSettingsAndEndsOnceTheAppIsTheAssistant() throws Exception {
        ScreenshotCaptureService service = ProjectionHost.startCaptureService(app);
        Point size = new Point();
        AppUtils.getRealScreenSize(app, size);
        // the onboarding's assistant option
        ScreenshotCaptureService.setAssistConfigHelper(app, true, true, size);
        ShadowLooper.idleMainLooper();

        // the user does not allow screen capture: the guide goes on without finding the gears
        Intent request = shadowOf(app).getNextStartedActivity();
        // Without a capture grant, the guide first asks for one through
        // MediaProjectionPermissionActivity.
        assertEquals(MediaProjectionPermissionActivity.class.getName(), request.getComponent().getClassName());
        MediaProjectionPermissionActivity consent =
                Robolectric.buildActivity(MediaProjectionPermissionActivity.class, request).setup().get();
        // The consent activity opens the system dialog for a result. Clearing the app's started
        // list before the cancel means the next started activity is the one the refusal causes.
        Intent consentScreen = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        shadowOf(consent).receiveResult(consentScreen, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // Even after a refusal, the user is sent to the voice input settings and the guide stays
        // active.
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue("guide running", service.assistActive);

        // the user picks Dalnonia as the assistant app; the system starts its assistant service
        Settings.Secure.putString(app.getContentResolver(), "assistant",
                new ComponentName(app, DalnoniaService.class).flattenToString());
        Robolectric.buildService(DalnoniaService.class).create();
        // the guide's poll sees the choice and hands over to the onboarding's home-button step
        ProjectionHost.idleUntil(() -> Preferences.getObLaunchMode(app) == 4);

        Intent next = shadowOf(app).getNextStartedActivity();
        // Other activities may have started in between, so the list is scanned until
        // OnBoardingActivity appears or the list runs out.
        while (next != null && !OnBoardingActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the onboarding goes on to the home-button step", next);
        assertFalse("guide stopped", service.assistActive);
    }
}
