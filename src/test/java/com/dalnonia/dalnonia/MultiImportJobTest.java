/*
 * Drives the share-sheet import through HandleIncomeMultipleActivity under Robolectric and checks
 * how many captures DataContentProvider ends up holding. Each test builds an ACTION_SEND_MULTIPLE
 * intent whose EXTRA_STREAM list mixes PNG files written by image() with other URIs. It then
 * starts the activity and polls isFinishing through FastTrackJobTest.waitFor before reading the
 * selection count and ImageImporter.currentTask. The second test holds its first image behind a
 * latch so that a pause and resume lands in the middle of the import.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.overlay.ImageImporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Images sent from another app (SEND_MULTIPLE) become captures. */
@RunWith(RobolectricTestRunner.class)
public class MultiImportJobTest {
    private Application app;

    @Before
    public void startProcess() {
        // Runs before every test, so each test starts with the current application and with the
        // data provider already created.
        app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers when the process starts.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
    }

    private Uri image(String name, int width, int height, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void twoSentImagesBecomeTwoCapturesAndAnUnreadableOneIsSkipped() throws Exception {
        ArrayList<Uri> sent = new ArrayList<>();
        sent.add(image("first.png", 300, 500, Color.RED));
        // This file is never written, so reading it fails; it sits between the two readable
        // images, so the importer must carry on past a failure.
        sent.add(Uri.fromFile(new File(app.getFilesDir(), "gone.png")));
        sent.add(image("second.png", 500, 300, Color.BLUE));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent);
        // As Android resolves the share from the other app.
        intent.setPackage(app.getPackageName());
        // Checks that the manifest's filter routes this share to HandleIncomeMultipleActivity, not
        // only that the activity can be built directly.
        assertEquals(HandleIncomeMultipleActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        HandleIncomeMultipleActivity activity = Robolectric.buildActivity(HandleIncomeMultipleActivity.class, intent).setup().get();
        // The activity finishes once the import ends, so isFinishing serves as the completion
        // signal.
        FastTrackJobTest.waitFor("the import to end", activity::isFinishing);

        assertEquals(2, DataContentProvider.getSelectionCount(app));
        // The total counts all three sent URIs, including the missing file, while processed below
        // counts only the two that were read.
        assertEquals(3, ImageImporter.currentTask.total);
        assertEquals("the unreadable one is not counted as imported", 2, ImageImporter.currentTask.processed);
        Intent library = shadowOf(app).getNextStartedActivity();
        assertNotNull(library);
        assertEquals(ProcessImageActivity.class.getName(), library.getComponent().getClassName());
    }

    @Test
    public void leavingAndComingBackDuringTheImportImportsEachImageOnce() throws Exception {
        // The first image comes from the gallery's provider, which serves it once the user is back.
        CountDownLatch userBack = new CountDownLatch(1);
        // Only the bytes of this PNG are kept, so the gallery supplier can serve a real image
        // later.
        byte[] png = Files.readAllBytes(new File(image("one.png", 300, 500, Color.GREEN).getPath()).toPath());
        Uri gallery = Uri.parse("content://media/external/images/media/5");
        // Every read of the gallery URI blocks until userBack is counted down or 20 seconds pass,
        // so the import stays stuck on the first image while the lifecycle changes.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery, () -> {
            try {
                userBack.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Each read gets a new stream over the same bytes, so a second import of this URI
            // would succeed and show up as an extra capture.
            return new ByteArrayInputStream(png);
        });
        ArrayList<Uri> sent = new ArrayList<>();
        sent.add(gallery);
        sent.add(image("two.png", 500, 300, Color.YELLOW));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent);

        ActivityController<HandleIncomeMultipleActivity> screen =
                Robolectric.buildActivity(HandleIncomeMultipleActivity.class, intent).setup();
        // The first read is still blocked, so the activity cannot have finished yet.
        assertFalse("the import still runs", screen.get().isFinishing());
        // The user switches away and back (e.g. the notification shade) while the import runs.
        screen.pause().resume();
        // Releasing only after resume makes the blocked read complete after the activity has come
        // back.
        userBack.countDown();
        FastTrackJobTest.waitFor("the import to end", screen.get()::isFinishing);

        // Two captures for two images: restarting the import on resume would have read the gallery
        // image again and made three.
        assertEquals(2, DataContentProvider.getSelectionCount(app));
    }
}
