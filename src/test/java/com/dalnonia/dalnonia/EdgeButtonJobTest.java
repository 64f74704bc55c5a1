/*
 * Exercises the floating edge button under Robolectric. Setup starts the ProjectionHost process,
 * accepts the terms, grants overlay drawing and starts ScreenshotCaptureService. turnEdgeOn sets
 * the preference and asks for the edge, then hands the queued PROCESS_EDGE intent to the service
 * by hand, since Robolectric only records started services. It finds the FloatingEdgeView among
 * the window manager's views. The tests then swipe the edge, change its settings screen, show it
 * through a trampoline when the app is background-restricted, and show it after overlay permission
 * is granted.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import app.overlay.FloatingEdgeView;
import app.overlay.Preferences;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating edge button, its window, its swipe and its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class EdgeButtonJobTest {
    private Application app;
    private ScreenshotCaptureService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProjectionHost.startProcess();
        Preferences.setAgreedTermsAndPrivacy(app);
        ShadowSettings.setCanDrawOverlays(true);
        // the service already runs (for the capture notification) before the user turns the edge on
        service = ProjectionHost.startCaptureService(app);
    }

    @After
    public void forgetOverlayRequest() {
        // overlayRequestDone is a static flag; clearing it lets the next test's permission flow
        // start fresh.
        GetPermissionToDrawOnTopActivity.overlayRequestDone.set(false);
    }

    /**
     * Scans the views the shadow window manager holds; null means no edge window was added.
     */
    private FloatingEdgeView shownEdge() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(wm);
        for (View view : windows.getViews()) {
            if (view instanceof FloatingEdgeView) {
                return (FloatingEdgeView) view;
            }
        }
        return null;
    }

    /** The onboarding's "floating button" choice: preference on, then the edge command. */
    private FloatingEdgeView turnEdgeOn() {
        Preferences.setFloatingButton(app, true);
        AtomicBoolean launched = new AtomicBoolean();
        // The callback runs once the edge has launched; turnEdgeOn asserts it ran as the
        // edge-launched broadcast.
        ScreenshotCaptureService.launchEdgeWhenDone(app, () -> launched.set(true));
        ShadowLooper.idleMainLooper();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("PROCESS_EDGE", command.getAction());
        // The recorded intent is delivered by hand because Robolectric does not start the service
        // for it.
        service.onStartCommand(command, 0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue("edge-launched broadcast", launched.get());
        return shownEdge();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled once dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void edgeAppearsAfterCommandAndSwipeAsksForCapture() {
        assertEquals(null, shownEdge());
        FloatingEdgeView edge = turnEdgeOn();
        assertNotNull("edge added as an overlay window", edge);
        assertEquals(View.VISIBLE, edge.getVisibility());
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());

        // a swipe from the right edge towards the middle of the screen
        shadowOf(app).clearNextStartedActivities();
        // x goes from 310 to 100 while y drifts by only 10, which makes a leftward swipe from the
        // right edge.
        touch(edge, MotionEvent.ACTION_DOWN, 310, 200);
        touch(edge, MotionEvent.ACTION_MOVE, 200, 205);
        touch(edge, MotionEvent.ACTION_UP, 100, 210);
        // the window's next frame hides the edge, then the capture is asked for
        edge.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();

        // After the frame the edge is GONE, and edge_counter is stored as the string "1" after the
        // first swipe.
        assertEquals(View.GONE, edge.getVisibility());
        assertEquals("1", Preferences.getPref(app, "edge_counter"));
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a capture was asked for", consent);
        assertEquals(MediaProjectionPermissionActivity.class.getName(), consent.getComponent().getClassName());
        Bundle request = consent.getBundleExtra("reqBundle");
        assertEquals("edge capture mode", 1, request.getInt("st"));
    }

    @Test
    public void settingsScreenWritesEdgePreferencesAndTheEdgeFollows() throws Exception {
        FloatingEdgeView edge = turnEdgeOn();
        // Sending the PendingIntent records an activity start; that intent builds the screen so it
        // gets the same extras.
        PendingIntent controlPanel = EdgeBarControlActivity.createPendingIntent(app);
        controlPanel.send();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        EdgeBarControlActivity screen = Robolectric.buildActivity(EdgeBarControlActivity.class, open).setup().get();

        ((SeekBar) screen.findViewById(R.id.seek_bar_position)).setProgress(30);
        ((SeekBar) screen.findViewById(R.id.seek_bar_size)).setProgress(80);
        ((SeekBar) screen.findViewById(R.id.seek_bar_thickness)).setProgress(150);
        // the picker's frame lays out its swatches; the user taps one
        ColorPickerView picker = screen.findViewById(R.id.color_picker);
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        // The sixth swatch is touched at its centre; its bounds are only set once the draw above
        // has laid the cells out.
        ColorPickerView.ColorCell swatch = picker.cells[5];
        touch(picker, MotionEvent.ACTION_DOWN, swatch.bounds.centerX(), swatch.bounds.centerY());
        ShadowLooper.idleMainLooper();

        // The position is read back as an int, while size, thickness and color are stored as
        // strings; the edge view shows the same new values.
        assertEquals(30, Preferences.getEdgeYPos(app));
        assertEquals("80", Preferences.getPref(app, "edge_size"));
        assertEquals("150", Preferences.getPref(app, "edge_thickness"));
        assertEquals(String.valueOf(swatch.color), Preferences.getPref(app, "edge_color"));
        assertEquals(80, edge.getEdgeSize());
        assertEquals(150, edge.getEdgeThickness());
        assertEquals(swatch.color, edge.getEdgeColor());
        assertEquals("position (kept in the edge's themeColor)", 30, edge.getThemeColor());
    }

    @Test
    public void backgroundRestrictedAppShowsEdgeThroughTrampolineOnUnlock() {
        Preferences.setFloatingButton(app, true);
        // When the app is background-restricted, unlocking starts
        // LaunchEdgeWhenInBackgroundActivity instead of sending the edge command directly.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchEdgeWhenInBackgroundActivity.class.getName(), open.getComponent().getClassName());
        LaunchEdgeWhenInBackgroundActivity trampoline =
                Robolectric.buildActivity(LaunchEdgeWhenInBackgroundActivity.class, open).setup().get();
        // The trampoline's setup sends the PROCESS_EDGE command, which is again delivered to the
        // service by hand.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("PROCESS_EDGE", command.getAction());
        service.onStartCommand(command, 0, 1);
        ShadowLooper.idleMainLooper();

        assertNotNull(shownEdge());
        assertTrue("the trampoline closes once the edge is up", trampoline.isFinishing());
    }

    @Test
    public void withoutOverlayPermissionTheEdgeAsksForItAndAppearsOnceGranted() throws Exception {
        // Without overlay permission the edge command must not add the edge window.
        ShadowSettings.setCanDrawOverlays(false);
        Preferences.setFloatingButton(app, true);
        ScreenshotCaptureService.launchEdgeWhenDone(app, null);
        ShadowLooper.idleMainLooper();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(null, shownEdge());

        // (the service's poll may also have shown its "flip the switch" hint by now)
        Intent ask = shadowOf(app).getNextStartedActivity();
        // Other activities, such as the service's hint, may have been started first, so they are
        // skipped until the permission screen's intent turns up.
        while (ask != null && !GetPermissionToDrawOnTopActivity.class.getName().equals(ask.getComponent().getClassName())) {
            ask = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("overlay permission asked for", ask);
        GetPermissionToDrawOnTopActivity askScreen =
                Robolectric.buildActivity(GetPermissionToDrawOnTopActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult settings;
        // The permission screen may start several activities for result; the loop stops at the
        // overlay-permission settings one.
        do {
            settings = shadowOf(askScreen).getNextStartedActivityForResult();
        } while (settings != null && !Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(settings.intent.getAction()));
        assertNotNull("overlay settings opened", settings);

        // the user allows drawing over other apps in the settings screen, then comes back
        ShadowSettings.setCanDrawOverlays(true);
        // After the grant the service's own poll adds the edge, so this idles until that happens.
        ProjectionHost.idleUntil(() -> shownEdge() != null);
        // The settings screen returns RESULT_CANCELED; the permission is found by polling, as the
        // next comment says, not from this result.
        shadowOf(askScreen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        // the screen's own poller reports the grant 50 ms later and sends its edge command
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        Intent command;
        // Every queued service command, including the one the screen sent, is delivered in order
        // until none is left.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 1);
        }
        ShadowLooper.idleMainLooper();

        assertNotNull("edge shown", shownEdge());
        // The floating-button preference is still on after the permission detour.
        assertTrue(Preferences.isFloatingButton(app));
    }
}
