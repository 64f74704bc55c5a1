/*
 * Stores captures through ThumbnailRequest on a worker thread and then shares them.
 * ShareImageActivity opened with a row id shows a chooser over a SEND whose stream is the exported
 * image behind a FileProvider content uri; AppUtils.shareText must resolve to an activity that
 * takes plain text; ShareController sends two captures in one SEND_MULTIPLE with proportionally
 * scaled images. Before each test the data provider is opened and FileProvider's static path cache
 * cleared. Results are awaited by pumping the main looper, since export work finishes on other
 * threads.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import app.overlay.AppUtils;
import app.overlay.ShareController;
import app.overlay.ThumbnailCursor;
import app.overlay.ThumbnailRequest;


import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Sharing and exporting stored captures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The provider hands captures and their saved text through pipes; on the host they need real ones.
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class})
public class ShareExportJobTest {
    // Replaced before every test by startProcess.
    private Application app;

    @Before
    public void startProcess() {
        // A fresh application per test, so each test starts with no stored captures.
        app = RuntimeEnvironment.getApplication();
        // Android creates the app's providers when the process starts.
        app.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
    }

    // JUnit does not fix the order of the two @Before methods; they do not depend on each other.
    @Before
    public void newProcessFileProvider() throws Exception {
        // FileProvider keeps its paths in a static cache; a new process (and each test's new
        // files directory) starts without it.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Stores a capture as the post-capture screen saves one and returns its row id. */
    static long storeCapture(Context ctx, int width, int height, int color) throws Exception {
        // A solid bitmap of the requested size and colour, so exported images can be checked by
        // their dimensions.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ThumbnailRequest request = new ThumbnailRequest(ctx.getApplicationContext(), 1080, 1920);
        AtomicReference<Uri> saved = new AtomicReference<>();
        // Processing and export run off the main thread while the loop below keeps idling the main
        // looper, so work posted to it can complete.
        Thread t = new Thread(() -> {
            request.processBitmap(bmp, System.currentTimeMillis(), false, true);
            saved.set(request.exportCropDefault(null, true));
        });
        t.start();
        // Waits up to 20 seconds, joining the thread for at most 20 ms a round. If the thread
        // throws or times out, saved stays null and the assertion fails with "capture saved".
        long end = System.currentTimeMillis() + 20000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        assertNotNull("capture saved", saved.get());
        return DataContentProvider.parseIdFromUri(saved.get());
    }

    // Polls the activity's shadow for a started intent for up to 30 seconds; each call takes the
    // intent off the list, so it is returned only once.
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("an activity started", started);
        return started;
    }

    // Accepts only content uris of the app's FileProvider authority, then reads the whole stream
    // and closes it.
    private byte[] read(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(R.string.authority_fileprovider), uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharingACaptureOpensAChooserWithItsExportedImage() throws Exception {
        long id = storeCapture(app, 200, 300, Color.RED);
        Bundle extras = new Bundle();
        // The row id goes under "rowSelId" inside the "b" bundle extra.
        extras.putLong("rowSelId", id);
        Intent intent = new Intent(app, ShareImageActivity.class).putExtra("b", extras);
        ActivityController<ShareImageActivity> controller = Robolectric.buildActivity(ShareImageActivity.class, intent).setup();

        Intent chooser = nextStarted(controller.get());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the read grant so the chosen app can open the exported uri.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The exported image keeps the capture's 200 by 300 size.
        byte[] exported = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        Bitmap image = BitmapFactory.decodeByteArray(exported, 0, exported.length);
        assertEquals(200, image.getWidth());
        assertEquals(300, image.getHeight());

        // Coming back from the chooser closes the step.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sharedTextIsOfferedToAnAppThatTakesText() throws Exception {
        // A fake notes app registered with a SEND filter for text/plain in the default category,
        // so the package manager can resolve text shares to it.
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.NewNote");
        IntentFilter takesText = new IntentFilter(Intent.ACTION_SEND);
        takesText.addCategory(Intent.CATEGORY_DEFAULT);
        takesText.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, takesText);

        AppUtils.shareText(app, "Meeting at 10");
        // shareText starts a chooser on the application; the SEND it wraps is read from its
        // EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Meeting at 10", send.getStringExtra(Intent.EXTRA_TEXT));
        List<ComponentName> targets = new ArrayList<>();
        // Resolves the inner SEND the way a chooser would, to check that the registered notes
        // activity is among its targets.
        for (ResolveInfo target : app.getPackageManager().queryIntentActivities(send, 0)) {
            targets.add(target.activityInfo.getComponentName());
        }
        assertTrue(targets.contains(notes));
    }

    @Test
    public void sharingTwoCapturesSendsBoth() throws Exception {
        storeCapture(app, 120, 240, Color.GREEN);
        storeCapture(app, 240, 120, Color.BLUE);
        // Reads the stored rows back to build the selection the controller shares.
        ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(app, null);
        List<DataContentProvider.BasicThumbnailProperties> selected = new ArrayList<>();
        // Row order is not asserted, so the sizes below are checked with contains.
        selected.add(rows.getProperties(app, 0));
        selected.add(rows.getProperties(app, 1));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> loading = new ArrayList<>();
        // Overrides the progress and loading callbacks to record each loading change instead of
        // showing it.
        ShareController share = new ShareController(host) {
            @Override
            public void setProgress(int progress) {
            }

            @Override
            public void setLoading(boolean on) {
                loading.add(on);
            }
        };
        share.showSharingOptions(selected, false);

        Intent chooser = nextStarted(host);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // 120x240 has long side 240, enlarged by 300 / 240 = 1.25 to 150x300; 240x120 becomes
        // 300x150 the same way.
        List<String> sizes = new ArrayList<>();
        for (Uri uri : uris) {
            byte[] bytes = read(uri);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            sizes.add(image.getWidth() + "x" + image.getHeight());
        }
        // Plain shares keep the proportions; a long side under 300 is enlarged to 300.
        assertTrue(sizes.toString(), sizes.contains("150x300") && sizes.contains("300x150"));
        // Loading is turned on once and off once, in that order.
        assertEquals("loading shown, then cleared", List.of(true, false), loading);
    }
}
