/*
 * Checks the flyer maker. Three stored captures are selected, the maker is launched as the share
 * screen does, and the tests wait until the flyer has been rendered. Then they change the
 * background, logo, columns or logo size, and judge the result by counting sampled pixels near a
 * given color in the rendered bitmap. A picked image arrives through a registered content Uri and
 * a full pause, stop, restart and resume cycle, as returning from the gallery does. Saving is
 * checked through the provider's row count and the stored image. The GPU query is shadowed so
 * rendering works without EGL.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.overlay.AppUtils;
import app.overlay.DataLayerProcess;
import app.overlay.FileHelper;
import app.overlay.Preferences;
import app.overlay.ThumbnailCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Selected captures open the flyer maker, which saves the flyer as a new capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FlyerGeneratorJobTest.DeviceGpu.class, HostPipes.class, HostPipes.PipeStreams.class}, instrumentedPackages = "app.overlay.AppUtils")
public class FlyerGeneratorJobTest {
    /** The host has no EGL: the largest texture size the flyer asks for is answered as a device would. */
    @Implements(value = AppUtils.class, isInAndroidSdk = false)
    public static class DeviceGpu {
        /**
         * The shadow only applies because the config instruments app.overlay.AppUtils;
         * isInAndroidSdk = false marks it as a class outside the SDK.
         */
        @Implementation
        protected static int queryMaxTextureSize() {
            return 4096;
        }
    }

    // Set for each test in setUp.
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new process, as Android starts it: the providers first, then the app.
        DataLayerProcess.start(true);
    }

    // Unlike FastTrackJobTest.waitFor, each round runs only main-thread tasks already due without
    // moving the looper's clock, and the limit is 20 s; a Callable lets the condition throw.
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private int captureCount() {
        // The number of stored captures, used to see a save add exactly one row.
        return DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null).cursor.rowCount;
    }

    /** Three stored captures, selected on the share screen, open in the flyer maker and render. */
    private ActivityController<FlyerGeneratorActivity> openFlyerOnThreeCaptures() throws Exception {
        List<DataContentProvider.BasicThumbnailProperties> selected = new ArrayList<>();
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            // Each capture gets its own solid color, so the flyer tests can find each one by its
            // pixels.
            long id = ReminderJobTest.storeCapture(app, color);
            ThumbnailCursor row = DataContentProvider.getBasicPropertiesForSelection(app, id);
            // The cursor holds just this capture, so row 0 is its properties.
            selected.add(row.getProperties(app, 0));
        }

        // The share screen's "flyer" action (ShareController.openFlyerGenerator).
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FlyerGeneratorActivity.launchFlyerEditor(host, selected);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FlyerGeneratorActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<FlyerGeneratorActivity> controller =
                Robolectric.buildActivity(FlyerGeneratorActivity.class, started).setup();
        FlyerGeneratorActivity flyer = controller.get();
        RecyclerView grid = flyer.previewControl.view.findViewById(R.id.flyer_recycler_view);
        // One cell per selected capture must appear before rendering is awaited.
        waitFor("three cells", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        // Rendered once the render counter has reached the request counter and a bitmap exists;
        // both counters are read from slot 0 of their arrays.
        waitFor("a rendered flyer", () -> flyer.renderedVersion[0] >= flyer.requestedVersion[0]
                && flyer.previewControl.bitmap != null);
        return controller;
    }

    /** A gallery picture: the Uri ACTION_PICK returns, its bytes served as the media provider serves them. */
    private Uri galleryPicture(int id, int color) {
        // 300x200 in one color, encoded as PNG so it is read back as a real image file.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        // The supplier makes a new stream on every open, so the picture can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Picks an image as Android returns from the gallery: the editor stops, restarts, gets the result, resumes. */
    private void pick(ActivityController<FlyerGeneratorActivity> controller, int buttonId, int request, Uri picked)
            throws Exception {
        FlyerGeneratorActivity flyer = controller.get();
        flyer.findViewById(buttonId).performClick();
        // The click must have asked for a result; the intent and request code are checked before
        // the answer is sent.
        ShadowActivity.IntentForResult pick = shadowOf(flyer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(request, pick.requestCode);
        // The order matters: the activity is stopped and restarted before the result arrives, and
        // only resumes after it.
        controller.pause().stop().restart();
        shadowOf(flyer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        // Both the counter check and a bitmap are needed before the caller inspects the new
        // render.
        waitFor("the flyer rendered again", () -> flyer.renderedVersion[0] >= flyer.requestedVersion[0]
                && flyer.previewControl.bitmap != null);
    }

    private static int pixelsOf(Bitmap bitmap, int color) {
        int count = 0;
        // Samples every second row and column, so counts are about a quarter of the matching
        // pixels; this is why thresholds divide the area by 4.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                // Alpha is ignored; each of red, green and blue must be within 19 of the target.
                if (Math.abs(Color.red(p) - Color.red(color)) < 20 && Math.abs(Color.green(p) - Color.green(color)) < 20
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 20) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aPickedBackgroundChangesTheRenderedFlyer() throws Exception {
        ActivityController<FlyerGeneratorActivity> controller = openFlyerOnThreeCaptures();
        FlyerGeneratorActivity flyer = controller.get();
        // The flyer starts with no magenta, so any found later comes from the picked background.
        assertEquals(0, pixelsOf(flyer.previewControl.bitmap, Color.MAGENTA));

        // Request code 2 is the one the background button's pick must carry.
        pick(controller, R.id.background_select_image_button, 2, galleryPicture(7, Color.MAGENTA));

        Bitmap rendered = flyer.previewControl.bitmap;
        // Worked: the area over 4 matches the sampling, and a further divide by 4 asks that more
        // than about a quarter of the flyer be magenta.
        assertTrue(pixelsOf(rendered, Color.MAGENTA) > rendered.getWidth() * rendered.getHeight() / 4 / 4);
    }

    @Test
    public void aLogoThatCannotBeReadLeavesTheDefaultLogo() throws Exception {
        ActivityController<FlyerGeneratorActivity> controller = openFlyerOnThreeCaptures();
        FlyerGeneratorActivity flyer = controller.get();
        Uri revoked = Uri.parse("content://media/external/images/media/8");
        // Opening this Uri throws, as reading a picture without access does.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(revoked, () -> {
            throw new SecurityException("Permission Denial: no grant for " + revoked);
        });

        // Request code 1 is the one the logo button's pick must carry.
        pick(controller, R.id.logo_edit_button, 1, revoked);
        ImageView logo = flyer.previewControl.view.findViewById(R.id.flyer_logo);
        assertNull(logo.getDrawable());
        // The failed read must leave no cached logo file behind.
        assertFalse(new File(app.getCacheDir(), "flyer_logo.jpg").exists());

        // A picture that can be read does replace it, in the rendered flyer too.
        pick(controller, R.id.logo_edit_button, 1, galleryPicture(9, Color.CYAN));
        // Polled, because the logo reaches the rendered flyer some time after the pick.
        waitFor("the logo in the flyer", () -> pixelsOf(flyer.previewControl.bitmap, Color.CYAN) > 0);
    }

    @Test
    public void threeSelectedCapturesMakeAFlyerSavedAsANewCapture() throws Exception {
        FlyerGeneratorActivity flyer = openFlyerOnThreeCaptures().get();
        Bitmap rendered = flyer.previewControl.bitmap;
        View preview = flyer.findViewById(R.id.flyer_preview);
        Bitmap screen = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        // The preview as drawn on screen, checked below alongside the rendered and stored flyers.
        preview.draw(new Canvas(screen));

        int before = captureCount();
        flyer.findViewById(R.id.save_flyer).performClick();
        waitFor("the saved flyer", () -> captureCount() == before + 1);

        // Row 0 is the newest, the flyer just saved.
        long newest = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null).getId(0);
        ScreenInfoProto$ThumbnailInfo info = DataContentProvider.getThumbnailInfoById(app.getContentResolver(), newest);
        assertNotNull(info);
        // The stored image keeps the rendered bitmap's exact size.
        assertEquals(rendered.getWidth(), info.getImage().getWidth());
        assertEquals(rendered.getHeight(), info.getImage().getHeight());
        // Each capture is on the flyer, on the screen's preview and on the saved capture.
        Bitmap saved = BitmapFactory.decodeFile(FileHelper.findPayloadFile(app,
                info.getImage().getPayloadFilename(), info.getImage().getIsExternalStorage()).getPath());
        for (int color : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            for (Bitmap flyerImage : new Bitmap[] {rendered, screen, saved}) {
                // Each color must cover more than a fortieth of the sampled area on all three
                // bitmaps, a tenth of the background test's threshold.
                assertTrue(pixelsOf(flyerImage, color) > flyerImage.getWidth() * flyerImage.getHeight() / 4 / 40);
            }
        }
    }

    @Test
    public void fewerColumnsMakeATallerFlyerAndAreKeptForTheNextOne() throws Exception {
        ActivityController<FlyerGeneratorActivity> controller = openFlyerOnThreeCaptures();
        FlyerGeneratorActivity flyer = controller.get();
        // Height over width, so a taller flyer shows as a larger ratio.
        float threeColumns = (float) flyer.previewControl.bitmap.getHeight() / flyer.previewControl.bitmap.getWidth();

        flyer.findViewById(R.id.columns_minus_button).performClick();
        RecyclerView grid = flyer.previewControl.view.findViewById(R.id.flyer_recycler_view);
        // The grid's span count dropping to 2 shows the column change took effect.
        waitFor("two columns", () -> ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount() == 2);
        waitFor("the flyer rendered again", () -> flyer.renderedVersion[0] >= flyer.requestedVersion[0]
                && (float) flyer.previewControl.bitmap.getHeight() / flyer.previewControl.bitmap.getWidth() != threeColumns);
        assertTrue((float) flyer.previewControl.bitmap.getHeight() / flyer.previewControl.bitmap.getWidth() > threeColumns);

        // After the pause, the preference must hold the parameters as URL-safe Base64 of the
        // proto, with 2 columns.
        controller.pause();
        ScreenInfoProto$FlyerParameters kept = ScreenInfoProto$FlyerParameters.parseFrom(
                Base64.decode(Preferences.getPref(app, "flyer_params"), Base64.URL_SAFE));
        assertEquals(2, kept.getNumberOfColumns());
    }

    @Test
    public void aLayoutChangeAfterASaveIsSavedAsAnotherFlyer() throws Exception {
        FlyerGeneratorActivity flyer = openFlyerOnThreeCaptures().get();
        int before = captureCount();
        flyer.findViewById(R.id.save_flyer).performClick();
        // The first save must finish before the layout changes.
        waitFor("the saved flyer", () -> captureCount() == before + 1);

        // A bigger logo: the flyer changes, so saving again stores the new flyer.
        flyer.findViewById(R.id.logo_plus_button).performClick();
        waitFor("the flyer rendered again", () -> flyer.renderedVersion[0] >= flyer.requestedVersion[0]);
        flyer.findViewById(R.id.save_flyer).performClick();
        // A single idle; the counts that follow are checked without polling.
        ShadowLooper.idleMainLooper();
        assertEquals("the changed flyer is stored", before + 2, captureCount());

        // With no change since, saving stores nothing more.
        flyer.findViewById(R.id.save_flyer).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("no new flyer without a change", before + 2, captureCount());
    }
}
