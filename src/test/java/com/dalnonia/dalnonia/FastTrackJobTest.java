/*
 * Drives the post-capture screen through Robolectric. Most tests hand a solid-colour bitmap to
 * FastTrackActivity.processScreenshot, build the activity from the intent that call starts, and
 * poll the main looper until the capture and its pager page exist. From there they click save, run
 * a save whose ScreenProcessor holds no pages, reopen the screen on its recents strip after two
 * saves, and check the renderer's view-to-bitmap mapping under zoom and pan. The last test drives
 * ThumbnailRequest directly, exporting a crop and then the whole capture. The provider must be
 * opened in setUp before any of this, and waitFor's polling is needed because saving and page
 * building finish on other threads and report back through the main looper.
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
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import app.overlay.AppUtils;
import app.overlay.RecentItem;
import app.overlay.SaveImagesTask;
import app.overlay.ScreenProcessor;
import app.overlay.TaskRunner;
import app.overlay.ThumbnailRequest;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The post-capture screen, from the entry the capture service calls. */
@RunWith(RobolectricTestRunner.class)
public class FastTrackJobTest {
    /**
     * Replaced before every test by startProcess, so no state carries from one test to the next
     * through this field.
     */
    private Application app;

    @Before
    public void startProcess() {
        // The application Robolectric builds fresh for each test, which is why every test starts
        // with an empty library.
        app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers when the process starts; the provider opens its
        // database then, which fills the preference cache everything else waits for.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
    }

    /**
     * Polls until the condition holds or 30 seconds of wall time pass, failing with the given name
     * on timeout. The condition is checked first, so one that already holds returns without
     * idling.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round runs main-looper work due within 20 ms of virtual time and then sleeps 10
            // ms of real time, so background threads can post results and the looper can deliver
            // them on a later round.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Every capture in these tests is 360 by 640, the same size as the Point(360, 640) and the
     * ThumbnailRequest(app, 360, 640) used below.
     */
    static Bitmap screenshot(int color) {
        Bitmap bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /** Hands a screenshot to the capture service's entry and opens the screen it starts. */
    private FastTrackActivity openWithScreenshot(Bitmap shot, boolean quickAlarm) throws Exception {
        // The call is made on the application, so the started intent is read from the
        // application's shadow rather than from an activity.
        FastTrackActivity.processScreenshot(app, shot, quickAlarm, "edge");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FastTrackActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the entry
        // produced.
        FastTrackActivity activity = Robolectric.buildActivity(FastTrackActivity.class, started).setup().get();
        // Two separate waits: captureShown can become true before the pager has built a renderer
        // for its current page, and callers use the renderer at once.
        waitFor("the capture shown", () -> activity.captureShown);
        waitFor("its page", () -> currentRenderer(activity) != null);
        return activity;
    }

    /**
     * Returns null while the page at the pager's current position has no renderer yet; the waits
     * above rely on that.
     */
    private static DalnoniaRenderer currentRenderer(FastTrackActivity activity) {
        return activity.pagerAdapter.getRenderer(activity.pager.getCurrentItem());
    }

    @Test
    public void screenshotOpensTheScreenAndSaveStoresIt() throws Exception {
        Bitmap shot = screenshot(Color.BLUE);
        FastTrackActivity activity = openWithScreenshot(shot, false);
        DalnoniaRenderer renderer = currentRenderer(activity);
        // sameAs compares size, config and every pixel, so the page must show exactly the
        // handed-in bitmap.
        assertTrue(renderer.screenshot.getBitmap().sameAs(shot));

        activity.findViewById(R.id.ft_save_button).performClick();
        // After a save the screen finishes itself; the library count and toast are only checked
        // once that has happened.
        waitFor("the screen to close after saving", activity::isFinishing);
        // Each test starts on an empty library.
        assertEquals(1, DataContentProvider.getSelectionCount(app));
        assertEquals(app.getString(R.string.ft_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickCaptureSavesAtOnceAndOpensTheReminderForTheSavedId() throws Exception {
        // quickAlarm is true, so no save click is made here.
        FastTrackActivity activity = openWithScreenshot(screenshot(Color.RED), true);
        Intent reminder = null;
        long end = System.currentTimeMillis() + 30000;
        // getNextStartedActivity takes the intent off the shadow's list, so the loop keeps pumping
        // the looper and asking until one appears or 30 seconds pass.
        while (reminder == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            reminder = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the reminder screen opened", reminder);
        assertEquals(ReminderActivity.class.getName(), reminder.getComponent().getClassName());
        // The saved row id travels in the "ib" bundle under "ibrsid".
        long savedId = reminder.getBundleExtra("ib").getLong("ibrsid");
        // The id SaveCallback got is a row of the provider.
        app.overlay.ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null);
        assertTrue(contains(rows, savedId));
        assertTrue(activity.isFinishing());
    }

    /**
     * Linear scan over the cursor's rows; an empty cursor gives false.
     */
    private static boolean contains(app.overlay.ThumbnailCursor rows, long id) {
        for (int i = 0; i < rows.cursor.rowCount; i++) {
            if (rows.getId(i) == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nothingSavedReportsMinusOneAndTheScreenStays() throws Exception {
        FastTrackActivity activity = openWithScreenshot(screenshot(Color.GREEN), false);
        // A capture whose bitmap never became a page (the decode failed) saves nothing.
        ScreenProcessor unprocessed = new ScreenProcessor();
        ArrayList<android.util.Pair<app.overlay.RecentItem, android.graphics.Rect>> crops = new ArrayList<>();
        // Copies the first recents item with an empty crop list, so the save has an item but no
        // crops.
        activity.recentsAdapter.addItemCopy(activity.recentsAdapter.items.get(0), crops);
        // Set before the task starts because the wait below looks for saving to drop back to
        // false; left false, the wait would return at once.
        activity.saving = true;
        TaskRunner.executeOnLowPriority(new SaveImagesTask(activity, unprocessed,
                new FastTrackActivity.SaveCallback(activity, false), crops, "", new Point(360, 640), null, null, null));
        waitFor("the save to end", () -> !activity.saving);
        assertEquals(app.getString(R.string.ft_nothing_saved), ShadowToast.getTextOfLatestToast());
        // Two seconds of looper time let any delayed close run before the checks that the screen
        // stays open and save can be pressed again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.ft_save_button).isEnabled());
    }

    @Test
    public void recentsStripListsTheSavedCapturesAndSelectingOneShowsIt() throws Exception {
        // Two captures saved one after another, each through its own screen, so the library holds
        // exactly two rows.
        FastTrackActivity first = openWithScreenshot(screenshot(Color.YELLOW), false);
        first.findViewById(R.id.ft_save_button).performClick();
        waitFor("saved", first::isFinishing);
        FastTrackActivity second = openWithScreenshot(screenshot(Color.CYAN), false);
        second.findViewById(R.id.ft_save_button).performClick();
        waitFor("saved", second::isFinishing);
        int saved = DataContentProvider.getSelectionCount(app);
        assertEquals(2, saved);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Launched from a plain host activity with no capture, which opens the screen on the saved
        // captures.
        FastTrackActivity.launch(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        FastTrackActivity recents = Robolectric.buildActivity(FastTrackActivity.class, started).setup().get();
        // dataSource is set once the recents have loaded from the library.
        waitFor("the recents", () -> recents.recentsAdapter.dataSource != null);
        // When ads are enabled the strip holds one extra item: with 2 saved captures and an ad,
        // getItemCount() is 3 and 3 - 1 = 2.
        assertEquals(saved, recents.recentsAdapter.getItemCount() - (recents.recentsAdapter.adEnabled ? 1 : 0));
        assertEquals(saved, recents.pagerAdapter.getCount());

        RecyclerView strip = recents.findViewById(R.id.ft_recents);
        // Position 1 only has a view holder after the RecyclerView has laid out, hence the wait
        // before clicking it.
        waitFor("the thumbnails laid out", () -> strip.findViewHolderForAdapterPosition(1) != null);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("the pager to follow", () -> recents.pager.getCurrentItem() == 1);
        waitFor("the page", () -> currentRenderer(recents) != null);
        // The renderer's lastModified matches the id of row 1, so selecting a thumbnail loads the
        // capture of that row.
        assertEquals(recents.recentsAdapter.dataSource.getId(1), currentRenderer(recents).screenshot.lastModified);
    }

    @Test
    public void panAndZoomKeepTheViewBitmapMappingConsistent() throws Exception {
        FastTrackActivity activity = openWithScreenshot(screenshot(Color.MAGENTA), false);
        DalnoniaRenderer renderer = currentRenderer(activity);
        // Mapping needs a laid-out view and a non-empty visible rectangle; before that the results
        // below would be meaningless.
        waitFor("the page laid out", () -> renderer.getWidth() > 0 && !renderer.visibleRect.isEmpty());

        renderer.scaleFocus.set(renderer.getWidth() / 2f, renderer.getHeight() / 3f);
        // A zero-size rectangle at the focus, so the mapping gives the bitmap point under the
        // focus.
        RectF focus = new RectF(renderer.scaleFocus.x, renderer.scaleFocus.y, renderer.scaleFocus.x, renderer.scaleFocus.y);
        RectF underFocus = new RectF();
        renderer.mapViewRectToBitmap(underFocus, focus);
        renderer.applyScale(3f);
        assertEquals(3f, renderer.scale, 0.01f);
        // The content under the zoom focus stays under it.
        RectF afterZoom = new RectF();
        renderer.mapViewRectToBitmap(afterZoom, focus);
        assertEquals(underFocus.left, afterZoom.left, 0.5f);
        assertEquals(underFocus.top, afterZoom.top, 0.5f);

        // View to bitmap and back must give the same rectangle within 0.01 after zoom and pan
        // together.
        renderer.panBy(25f, 40f);
        RectF view = new RectF(17f, 29f, 80f, 120f);
        RectF bitmap = new RectF();
        RectF back = new RectF();
        renderer.mapViewRectToBitmap(bitmap, view);
        renderer.mapBitmapRectToView(back, bitmap);
        assertEquals(view.left, back.left, 0.01f);
        assertEquals(view.top, back.top, 0.01f);
        assertEquals(view.right, back.right, 0.01f);
        assertEquals(view.bottom, back.bottom, 0.01f);
        // At scale 3 a view span w covers w * fitSize.x / (3 * view width) bitmap pixels; for the
        // 63-pixel-wide rectangle here that is 21 * fitSize.x / view width.
        assertEquals(view.width() * renderer.fitSize.x / (3f * renderer.getWidth()), bitmap.width(), 0.5f);

        // Panning past the page stops at its edge: its top left then shows at the view's top left.
        renderer.panBy(-100000f, -100000f);
        RectF corner = new RectF(0f, 0f, 0f, 0f);
        // Maps bitmap point (0, 0) to the view to see where the page's corner landed.
        renderer.mapBitmapRectToView(back, corner);
        assertEquals(0f, back.left, 0.5f);
        assertEquals(0f, back.top, 0.5f);

        renderer.resetZoom();
        // resetZoom brings the scale back to 1.
        assertEquals(1f, renderer.scale, 0.01f);
    }

    @Test
    public void savingACropLeavesTheFoundRectanglesInPlaceForTheNextSave() throws Exception {
        // The request's size matches the 360 by 640 screenshot it is given.
        ThumbnailRequest worker = new ThumbnailRequest(app, 360, 640);
        // One found rectangle handed to the processing, which the whole capture must later store
        // unchanged.
        Vector<ThumbnailRequest.CropRect> found = new Vector<>();
        found.add(new ThumbnailRequest.CropRect(new Rect(100, 100, 200, 200)));
        // The processing and both exports run off the main thread; only the whole capture's uri is
        // returned.
        Uri whole = TextRecognitionJobTest.onWorker(() -> {
            worker.startScreenshotProcessing(new RecentItem(app, screenshot(Color.BLUE)),
                    System.currentTimeMillis(), false, true, null, found);
            // A crop is exported first and must produce a row; the whole capture (null crop) is
            // exported after it.
            assertNotNull(worker.exportCropDefault(new ThumbnailRequest.CropRect(new Rect(50, 50, 300, 300)), true));
            return worker.exportCropDefault(null, true);
        });
        // The whole capture stores the found rectangle where it is on the screenshot.
        ScreenInfoProto$SelectionInfo saved = DataContentProvider.getThumbnailInfoById(app.getContentResolver(),
                DataContentProvider.parseIdFromUri(whole)).getSelectionInfo();
        // Entry 1 of the saved crop properties still holds the found rectangle at 100..200 after
        // the earlier crop export.
        assertEquals(new Rect(100, 100, 200, 200), AppUtils.toAndroidRect(saved.getCropProperties(1).getCrop()));
    }
}
