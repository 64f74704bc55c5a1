package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import app.overlay.ImageImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J23: images sent from another app (SEND_MULTIPLE) become captures. */
@RunWith(RobolectricTestRunner.class)
public class MultiImportJobTest {
    private Application app;

    @Before
    public void startProcess() {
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
        sent.add(Uri.fromFile(new File(app.getFilesDir(), "gone.png")));
        sent.add(image("second.png", 500, 300, Color.BLUE));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, sent);
        // As Android resolves the share from the other app.
        intent.setPackage(app.getPackageName());
        assertEquals(HandleIncomeMultipleActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        HandleIncomeMultipleActivity activity = Robolectric.buildActivity(HandleIncomeMultipleActivity.class, intent).setup().get();
        FastTrackJobTest.waitFor("the import to end", activity::isFinishing);

        assertEquals(2, DataContentProvider.getSelectionCount(app));
        assertEquals(3, ImageImporter.currentTask.total);
        assertEquals("the unreadable one is not counted as imported", 2, ImageImporter.currentTask.processed);
        Intent library = shadowOf(app).getNextStartedActivity();
        assertNotNull(library);
        assertEquals(ProcessImageActivity.class.getName(), library.getComponent().getClassName());
    }
}
