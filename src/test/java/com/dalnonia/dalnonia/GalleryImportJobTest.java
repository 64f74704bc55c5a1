package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.overlay.ImportProgressController;
import app.overlay.Preferences;
import app.overlay.ScreenshotImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screenshots of the gallery (MediaStore) imported as captures, from the install screen
 * (DalnoniaInstallActivity) and from the library's import card (ImportProgressController).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class GalleryImportJobTest {
    /** The device's MediaStore images table, as the host would serve it. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Created in onCreate with no path, so the table lives only in memory and starts empty for
         * every newly set up provider.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns match what addImage writes: title, absolute file path, MIME type,
            // date_added in seconds and file size.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, mime_type TEXT,"
                    + " date_added INTEGER, _size INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection, arguments and sort pass through unchanged, so whatever query
            // the importer builds runs as is; the uri is ignored, so every images URI reads this
            // one table.
            return db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 on failure, and that id becomes the last
            // path segment of the returned item URI.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates leave the table unchanged and report zero rows affected.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    // Kept so addImage can insert rows straight into the provider object without going through a
    // ContentResolver.
    private MediaStoreImages media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's own provider must be registered before the importer or captures() query it.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        media = Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        // The importer's in-memory copy of the imported ids belongs to the process; a test starts
        // a new one.
        ScreenshotImporter.primary.importedIds.clear();
    }

    /** A gallery image written to the screenshots folder and indexed an hour ago. */
    private void addImage(String title, int color) throws Exception {
        // mkdirs returns false when the folder already exists from an earlier image; that is fine
        // because only the folder's existence matters.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        File file = new File(dir, title + ".png");
        // Each image gets its own solid color, so the files written for one test differ in
        // content.
        Bitmap bmp = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("_data", file.getAbsolutePath());
        row.put("mime_type", "image/png");
        // MediaStore keeps date_added in seconds, so the milliseconds are divided by 1000 before
        // the 3600 is subtracted.
        row.put("date_added", System.currentTimeMillis() / 1000 - 3600);
        // Read after try-with-resources has closed the stream, so the length covers the whole PNG.
        row.put("_size", file.length());
        // The URI only serves as the base of the returned item URI, because insert ignores it
        // otherwise.
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private int captures() {
        // With no selection, every capture the app stores is counted, so the count covers all
        // imports made so far.
        return DataContentProvider.getSelectionIds(app, null, null).length;
    }

    // Polls for up to 60 s. Each round fails with the given message once the deadline has passed,
    // otherwise runs pending main-looper tasks and sleeps 10 ms so worker threads can progress. A
    // condition already true returns at once.
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static boolean importing() {
        ScreenshotImporter importer = ScreenshotImporter.primary;
        // The finally block releases the lock even if reading the flag throws.
        importer.lock.lock();
        try {
            return importer.importing;
        } finally {
            importer.lock.unlock();
        }
    }

    /**
     * The install screen of a user who turned on "organize screenshots" and gave storage access:
     * agree, next.
     */
    private DalnoniaInstallActivity agreeAndGoOn() {
        // Both storage permissions are granted before the activity starts, because the import is
        // expected to read the screenshot files on the next step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Preferences.setOrganizeScreenshots(app, true);
        // setup() drives the activity through create, start and resume, so its views exist for the
        // clicks below.
        DalnoniaInstallActivity activity = Robolectric.buildActivity(DalnoniaInstallActivity.class).setup().get();
        // The terms checkbox is ticked before Next is clicked, in the order the screen expects
        // them.
        activity.findViewById(R.id.checkbox_privacy_policy_and_terms_of_use).performClick();
        activity.findViewById(R.id.next_step).performClick();
        return activity;
    }

    @Test
    public void installScreenImportsTheGalleryScreenshotsOnceAndTheCardFindsNoneLeft() throws Exception {
        // Four images are added, but only the three whose titles start with Screenshot_ are
        // expected to import; the IMG_ one should be skipped, which gives the count of 3 asserted
        // below.
        addImage("Screenshot_20240101-101010", Color.rgb(200, 30, 30));
        addImage("Screenshot_20240102-111111", Color.rgb(30, 200, 30));
        addImage("Screenshot_20240103-121212", Color.rgb(30, 30, 200));
        addImage("IMG_20240104_131313", Color.rgb(90, 90, 90));

        DalnoniaInstallActivity activity = agreeAndGoOn();
        // The install screen finishing is the signal that the first import has completed.
        waitFor("install screen closes after the import", activity::isFinishing);

        assertEquals(3, captures());
        // The stored install version becomes 1 after the import; the -1 default would show that
        // nothing was written.
        assertEquals(1, app.getSharedPreferences("installControlPrefs", 0).getLong("installVersionKey", -1));
        Intent next = shadowOf(app).getNextStartedActivity();
        // After the import the install screen hands off to the library activity.
        assertEquals(ProcessImageActivity.class.getName(), next.getComponent().getClassName());

        // The library's import card (yes) scans the gallery again.
        new ImportProgressController(app, new Point(1080, 1920)).startImport(ScreenshotImporter.primary, null);
        waitFor("second import ends", () -> !importing());
        // The count is still 3, so a rescan adds no duplicates.
        assertEquals(3, captures());
    }

    @Test
    public void importCancelledWithBackStopsAndKeepsWhatItDid() throws Exception {
        // Six screenshot-named images; the colors stay within 0..255, from rgb(0,255,100) at i = 0
        // to rgb(200,55,100) at i = 5.
        int total = 6;
        for (int i = 0; i < total; i++) {
            addImage("Screenshot_2024010" + i + "-101010", Color.rgb(40 * i, 255 - 40 * i, 100));
        }

        DalnoniaInstallActivity activity = agreeAndGoOn();
        // Back is pressed only after at least one capture exists, so the cancel lands after the
        // run has started.
        waitFor("first screenshot imported", () -> captures() > 0);
        activity.onBackPressed();
        waitFor("import stops", () -> !importing());

        int done = captures();
        // Fewer than 6 captures shows that the run stopped before reaching every image.
        assertTrue("stopped midway: " + done, done < total);
        // Cancelling stops the import but leaves the install screen open for another try.
        assertFalse(activity.isFinishing());
        // What the run did is recorded for the next scan, and the last date is not moved on.
        String imported = app.getSharedPreferences("importedPrefs", 0).getString("importedOnesJoinedStr", "");
        // The ids are stored joined by '|'. The split pattern is "[|]" because a bare | is regex
        // alternation, and an empty string splits into zero ids, matching zero captures.
        assertEquals(done, TextUtils.split(imported, "[|]").length);
        // 0 is the default for an absent key, so this holds both when nothing was saved and when
        // the saved value is still 0.
        assertEquals(0, app.getSharedPreferences("importedPrefs", 0).getLong("lastDateInspected", 0));

        // Next again imports the rest, each screenshot once.
        activity.findViewById(R.id.next_step).performClick();
        // Pressing Next again reruns the import until the screen finishes.
        waitFor("install screen closes after the import", activity::isFinishing);
        // Exactly 6, so the ids saved by the cancelled run are skipped and nothing is imported
        // twice.
        assertEquals(total, captures());
    }
}
