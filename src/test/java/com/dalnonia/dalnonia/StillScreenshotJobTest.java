/*
 * Runs a still screenshot end to end in Robolectric. A capture request, whether from
 * takeScreenshot, the notification button or the assist action, starts
 * MediaProjectionPermissionActivity. answerConsent plays the system consent result into that
 * activity, the service then starts its virtual display, and displayPosts pushes one frame whose
 * pixels are checked in the FastTrackActivity intent and in the provider. Every test shares the
 * service started in setUp and the application's queue of started activities, so the steps must
 * run in order: request, consent, wait for mState.started, then post a frame.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import app.overlay.AppUtils;
import app.overlay.Preferences;
import app.overlay.ThumbnailRequest;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** A still screenshot, from the capture request through projection consent to the saved capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ProjectionHost.FramePlanes.class, ProjectionHost.KernelPipes.class})
public class StillScreenshotJobTest {
    private Application app;
    // The service started in setUp; tests read its mState and mImageReader directly to follow the
    // projection from start to release.
    private ScreenshotCaptureService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ProjectionHost.startProcess();
        service = ProjectionHost.startCaptureService(app);
        // With the queue emptied, the next started activity a test reads is one its own request
        // caused, which answerConsent asserts is the permission activity.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void forgetGrant() {
        // The grant is kept in static fields, so it outlives a test; without this reset a grant,
        // or the kept result set by the denied-consent test, would reach the next test.
        ScreenshotCaptureService.sResultCode = 0;
        ScreenshotCaptureService.sResultData = null;
    }

    /** The system's consent screen, answered by the user; returns the permission activity. */
    private MediaProjectionPermissionActivity answerConsent(int resultCode, Intent data) {
        Intent request = shadowOf(app).getNextStartedActivity();
        // The capture request must have started the permission activity as the next activity; any
        // other activity first fails the test here.
        assertEquals(MediaProjectionPermissionActivity.class.getName(), request.getComponent().getClassName());
        MediaProjectionPermissionActivity consent =
                Robolectric.buildActivity(MediaProjectionPermissionActivity.class, request).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(consent).getNextStartedActivityForResult();
        assertNotNull("the system consent screen was asked for", screen);
        // Cleared before the result is delivered, so activities started in response, such as
        // FastTrackActivity, are the next ones a test reads.
        shadowOf(app).clearNextStartedActivities();
        // receiveResult hands the code and data to the activity as the user's answer, and idling
        // the main looper then runs whatever that answer posted.
        shadowOf(consent).receiveResult(screen.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
        return consent;
    }

    /** The virtual display posts one frame of the given picture to the app's reader. */
    private void displayPosts(Bitmap picture, int rowPaddingBytes) throws Exception {
        // ProjectionHost.FramePlanes takes the picture and row padding through static fields, so
        // both must be set before the surface post below.
        ProjectionHost.FramePlanes.frame = picture;
        ProjectionHost.FramePlanes.rowPaddingBytes = rowPaddingBytes;
        Surface display = service.mState.virtualDisplay.getSurface();
        // Locking and posting a canvas on the virtual display's surface signals a new frame to the
        // app's reader.
        display.unlockCanvasAndPost(display.lockCanvas(null));
        // The frame counts as handled once some activity has been started; peek leaves that
        // activity in the queue for the test to read.
        ProjectionHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void edgeCaptureIsSavedInProviderWithFramePixels() throws Exception {
        Point size = new Point();
        AppUtils.getRealScreenSize(app, size);
        Bitmap picture = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLUE);
        // The clip limits the next drawColor to the top half, so on a 1080x1920 screen rows 0 to
        // 959 turn red and rows 960 to 1919 stay blue.
        canvas.clipRect(0, 0, size.x, size.y / 2);
        canvas.drawColor(Color.RED);
        picture.setPixel(7, 9, Color.GREEN);

        AtomicBoolean finished = new AtomicBoolean();
        // A one-pixel-wide strip on the screen's right edge, rows 100 to 300; it must come back
        // unchanged in the FastTrackActivity intent.
        Rect edgeRect = new Rect(size.x - 1, 100, size.x, 300);
        ScreenshotCaptureService.takeScreenshot(app, 1, edgeRect, () -> finished.set(true));
        ShadowLooper.idleMainLooper();

        answerConsent(Activity.RESULT_OK, ProjectionHost.grantedConsent());
        // the capture starts at once, or 400 ms later after an answer slower than a second
        ProjectionHost.idleUntil(() -> service.mState.started);
        assertNotNull("the projection's virtual display feeds the reader", service.mState.virtualDisplay);
        // The service must run in the foreground while it projects; the asserted id is the one
        // from its most recent startForeground.
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());

        // the display posts one frame, its rows padded as a real reader's are
        displayPosts(picture, 32);

        assertTrue("finished broadcast reached the caller", finished.get());
        Intent fastTrack = shadowOf(app).getNextStartedActivity();
        assertEquals(FastTrackActivity.class.getName(), fastTrack.getComponent().getClassName());
        assertEquals("edge", fastTrack.getStringExtra("src"));
        assertEquals(edgeRect, fastTrack.getParcelableExtra("rect"));

        // read back from the provider as the capture screen reads it
        Bitmap saved = ThumbnailRequest.decodeImageUri(app, DataContentProvider.SCREENSHOT_BUFFER_URI, -1, -1);
        assertNotNull("capture stored in the provider", saved);
        assertEquals(size.x, saved.getWidth());
        assertEquals(size.y, saved.getHeight());
        // One pixel from each region: top-left green, top-right red, bottom-right blue. With 32
        // padding bytes per row, a copy that reads rows at width times 4 instead of the row stride
        // would shift each row, and these checks would miss.
        assertEquals(Color.GREEN, saved.getPixel(7, 9));
        assertEquals(Color.RED, saved.getPixel(size.x - 1, 0));
        assertEquals(Color.BLUE, saved.getPixel(size.x - 1, size.y - 1));
        // Both fields are null, which shows the projection is torn down after a single shot rather
        // than kept for the next one.
        assertNull("projection released after the shot", service.mImageReader);
        assertNull(service.mState.virtualDisplay);
    }

    @Test
    public void deniedConsentLeavesNoCaptureAndClearsTheResult() throws Exception {
        // a result kept from an earlier grant whose projection the system has since revoked
        ScreenshotCaptureService.sResultCode = Activity.RESULT_OK;
        ScreenshotCaptureService.sResultData = new Intent();
        AtomicBoolean finished = new AtomicBoolean();
        // Even with a kept RESULT_OK, the request still goes to the permission activity, and
        // answerConsent asserts that.
        ScreenshotCaptureService.takeScreenshot(app, 1, new Rect(), () -> finished.set(true));
        ShadowLooper.idleMainLooper();

        // RESULT_CANCELED with no data is how a declined consent arrives.
        MediaProjectionPermissionActivity consent = answerConsent(Activity.RESULT_CANCELED, null);

        assertTrue(consent.isFinishing());
        assertTrue("the caller is released", finished.get());
        // A denial wipes the kept grant, so the next request asks the user again instead of
        // reusing it.
        assertEquals(0, ScreenshotCaptureService.sResultCode);
        assertNull(ScreenshotCaptureService.sResultData);
        assertNull(service.mImageReader);
        assertFalse(service.mState.started);
        Intent next;
        // Drains every activity started after the answer; none may be FastTrackActivity, because
        // no frame was taken.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(FastTrackActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        assertNull("nothing stored", DataContentProvider.readScreenshotBuffer(app));
    }

    @Test
    public void notificationButtonCapturesThroughTheTrampoline() throws Exception {
        // With this preference set, checkAndMaybeLaunchCaptureNotification posts the capture
        // notification under id 1, which is read below.
        Preferences.setNotForCap(app, true);
        ScreenshotCaptureService.checkAndMaybeLaunchCaptureNotification(app);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull("capture notification shown", notification);
        // Inflating the RemoteViews into a real view lets the test click the button as the shade
        // would, which fires its intent.
        View shade = notification.contentView.apply(app, new FrameLayout(app));
        shade.findViewById(R.id.take_screenshot_button).performClick();
        ShadowLooper.idleMainLooper();

        Intent tap = shadowOf(app).getNextStartedActivity();
        // The click goes to ScreenCaptureImageActivity, not straight to the service.
        assertEquals(ScreenCaptureImageActivity.class.getName(), tap.getComponent().getClassName());
        ScreenCaptureImageActivity trampoline = Robolectric.buildActivity(ScreenCaptureImageActivity.class, tap).setup().get();
        // the shade closes, then the trampoline asks for the shot
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        answerConsent(Activity.RESULT_OK, ProjectionHost.grantedConsent());
        ProjectionHost.idleUntil(() -> service.mState.started);

        // The frame has the display's own width and height, so no scaling applies and any pixel
        // inside it, such as (3, 3), must be yellow.
        Bitmap picture = Bitmap.createBitmap(service.mState.width, service.mState.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        displayPosts(picture, 0);

        Intent fastTrack = shadowOf(app).getNextStartedActivity();
        assertEquals(FastTrackActivity.class.getName(), fastTrack.getComponent().getClassName());
        assertEquals("notification", fastTrack.getStringExtra("src"));
        // The bitmap handed to FastTrackActivity must carry the posted frame's colour.
        assertEquals(Color.YELLOW, FastTrackActivity.processor.bitmapTask.get().getPixel(3, 3));
        assertTrue("the trampoline closes after the shot", trampoline.isFinishing());
    }

    @Test
    public void assistActionCapturesTheScreenForTheAssistantFlow() throws Exception {
        Preferences.setCheckPoint(app, "aaob", true);
        Intent assist = new Intent(Intent.ACTION_ASSIST);
        // Resolving ACTION_ASSIST within the app's own package checks that the manifest routes it
        // to ScreenCaptureImageActivity.
        ResolveInfo assistApp = app.getPackageManager().resolveActivity(assist.setPackage(app.getPackageName()), 0);
        assertEquals(ScreenCaptureImageActivity.class.getName(), assistApp.activityInfo.name);
        ScreenCaptureImageActivity trampoline = Robolectric.buildActivity(ScreenCaptureImageActivity.class,
                assist.setClassName(app, assistApp.activityInfo.name)).setup().get();
        // Unlike the notification path, this trampoline finishes during setup, before consent is
        // even answered.
        assertTrue("the trampoline steps aside before the shot", trampoline.isFinishing());
        ShadowLooper.idleMainLooper();
        answerConsent(Activity.RESULT_OK, ProjectionHost.grantedConsent());
        ProjectionHost.idleUntil(() -> service.mState.started);

        Bitmap picture = Bitmap.createBitmap(service.mState.width, service.mState.height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.CYAN);
        displayPosts(picture, 0);

        Intent fastTrack = shadowOf(app).getNextStartedActivity();
        assertEquals(FastTrackActivity.class.getName(), fastTrack.getComponent().getClassName());
        // The assist path is tagged "hbmp", which sets it apart from "edge" and "notification" in
        // the other tests.
        assertEquals("hbmp", fastTrack.getStringExtra("src"));
        assertEquals(Color.CYAN, FastTrackActivity.processor.bitmapTask.get().getPixel(3, 3));
        // The flag reads back as the string "true", not a boolean.
        assertEquals("true", Preferences.getPrefFlagged(app, "cap_via_mp"));
    }
}
