/*
 * Runs the share-to-capture path end to end under Robolectric: share() opens UrlImportActivity
 * with a text/plain share and returns the service intent it starts, startService() feeds those
 * intents to URLToDalnoniaService, and loadPage() plays the web view client's load callbacks once
 * the service has handed the fetched page to its WebView. A local HttpServer serves the pages, and
 * the RenderedPage shadow gives the web view the size and picture of a test-drawn bitmap, so the
 * service has something to screenshot. waitFor() advances the main looper in 100 ms steps because
 * the service schedules its work there. Outcomes are read from notification 4, the foreground
 * state and the capture count in DataContentProvider.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.overlay.AppUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Text shared with the app (UrlImportActivity) captured by URLToDalnoniaService: a web page,
 * fetched from a server on this machine, becomes a long screenshot; text without a URL becomes a
 * text note.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostPipes.class, HostPipes.PipeStreams.class, WebPageCaptureJobTest.RenderedPage.class})
public class WebPageCaptureJobTest {
    /**
     * The host's web engine lays out and draws nothing under Robolectric. This stands in for its
     * layout and drawing only: once a page is loaded, the content is the picture the test drew for
     * it (the whole document, as with WebView.enableSlowWholeDocumentDraw).
     */
    @Implements(WebView.class)
    public static class RenderedPage extends ShadowWebView {
        /**
         * Static so a test can set the picture before the service creates its WebView; tearDown()
         * puts it back to null.
         */
        static Bitmap page;

        private Bitmap shown() {
            // Nothing until loadDataWithBaseURL has been called, so before the page is handed over
            // the view reports zero size and draws nothing.
            return getLastLoadDataWithBaseURL() == null ? null : page;
        }

        @Implementation
        protected int getContentHeight() {
            // With page left null the content height stays 0 even after loading, which is the case
            // the zero-height test relies on.
            return shown() == null ? 0 : shown().getHeight();
        }

        @Implementation
        protected int computeVerticalScrollRange() {
            return shown() == null ? 0 : shown().getHeight();
        }

        @Implementation
        protected int computeHorizontalScrollRange() {
            return shown() == null ? 0 : shown().getWidth();
        }

        @Implementation
        protected void onDraw(Canvas canvas) {
            if (shown() != null) {
                // Drawn at the origin at full size, so a page pixel lands at the same coordinates
                // in the view.
                canvas.drawBitmap(shown(), 0, 0, null);
            }
        }
    }

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        // Port 0 takes any free port; tests read the actual one back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/harbour.html", exchange -> {
            // Encoded in ISO-8859-1 to match its own meta tag, and carrying a script that the
            // captured page is expected to lose.
            byte[] body = ("<html><head><meta charset=\"iso-8859-1\"><title>Harbour</title></head><body>"
                    + "<h1>Harbour timetable</h1><script>track()</script><p>Ferries leave hourly.</p></body></html>")
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The declared length equals the body, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once to free the port, and clears the static page so it cannot carry into the
        // next test.
        server.stop(0);
        RenderedPage.page = null;
    }

    /** Shares the text with the app as another app's share sheet does. */
    private Intent share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // setup() runs the activity through its start; the service it asks for is then read from
        // the application shadow instead of being run.
        Robolectric.buildActivity(UrlImportActivity.class, send).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("service started", started);
        return started;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            // Checked before each pass, so a wait that runs past 90 s fails with its label.
            assertTrue(what, System.currentTimeMillis() < end);
            // The service paces itself with delays on the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives other threads time to run between passes.
            Thread.sleep(5);
        }
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private int captures() {
        // With no filters, this is the count of stored captures.
        return DataContentProvider.getSelectionIds(app, null, null).length;
    }

    /** The page as the engine draws it: a band of colour per line of the page. */
    private static Bitmap drawPage(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // Every 50 px a band from y+10 to y+40, inset 20 px from each side, with a colour that
        // depends on y: y = 0 gives (0, 0, 255) and y = 50 gives (94, 150, 205); each band's
        // centre is at y+25.
        for (int y = 0; y < height; y += 50) {
            paint.setColor(Color.rgb((y * 7) % 256, (y * 3) % 256, 255 - (y % 256)));
            canvas.drawRect(20, y + 10, width - 20, y + 40, paint);
        }
        return bmp;
    }

    /** Starts the service on the shared URLs, one start per share, in the order they were shared. */
    private URLToDalnoniaService startService(Intent... starts) {
        // The controller is built with the first intent, then withIntent gives each start command
        // its own intent; start ids run 1, 2, ... in share order.
        ServiceController<URLToDalnoniaService> controller = Robolectric.buildService(URLToDalnoniaService.class, starts[0]);
        URLToDalnoniaService service = controller.create().get();
        for (int i = 0; i < starts.length; i++) {
            controller.withIntent(starts[i]).startCommand(0, i + 1);
        }
        return service;
    }

    /** Once the app has handed a page to its web view, reports it loaded. */
    private URLToDalnoniaService loadPage(URLToDalnoniaService service) throws Exception {
        // The shadow WebView fires no load callbacks, so once the fetched page has gone to
        // loadDataWithBaseURL the test calls the client's onPageStarted and then onPageFinished
        // itself.
        waitFor("page handed to the engine", () -> shadowOf(service.webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView web = shadowOf(service.webView);
        web.getWebViewClient().onPageStarted(service.webView, null, null);
        web.getWebViewClient().onPageFinished(service.webView, null);
        return service;
    }

    /** Starts the service on the shared URL and, once the app has handed the page to the web view, reports it loaded. */
    private URLToDalnoniaService startAndLoadPage(Intent start) throws Exception {
        return loadPage(startService(start));
    }

    /** The queue ends with the done notification, the service leaves the foreground and nothing is saved. */
    private void assertDoneWithoutCapture(URLToDalnoniaService service) throws Exception {
        // Notification 4 is the done notification posted when the service's queue ends.
        waitFor("done notification", () -> notification(4) != null);
        assertEquals(app.getString(R.string.notification_dalnonia_finished_fetching_url),
                shadowOf(notification(4)).getContentText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, captures());
    }

    @Test
    public void sharedUrlIsFetchedAndCapturedAsOneLongScreenshot() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/harbour.html";
        Intent start = share(url);
        assertEquals("DOWNLOAD_URL", start.getAction());
        assertEquals(url, start.getStringExtra("url"));

        // A 320x1000 page, set before the service starts so its WebView reports that size once
        // loaded.
        RenderedPage.page = drawPage(320, 1000);
        URLToDalnoniaService service = startAndLoadPage(start);
        // The service works in the foreground under notification 3.
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        RenderedPage web = (RenderedPage) shadowOf(service.webView);

        waitFor("capture finished", () -> notification(4) != null);

        // The page came from the server, without its script and re-labelled as UTF-8.
        String loaded = web.getLastLoadDataWithBaseURL().data;
        // The HTML given to the web view keeps the paragraph, drops the script and has its meta
        // charset rewritten to UTF-8.
        assertTrue(loaded, loaded.contains("Ferries leave hourly.") && !loaded.contains("track()"));
        assertTrue(loaded, loaded.contains("charset=\"UTF-8\""));
        // The script run in the page is exactly the bundled url_import_javascript.js asset.
        assertEquals(AppUtils.readAssetText(app, "url_import_javascript.js"), web.getLastEvaluatedJavascript());

        // One capture: the strips, one screen high each, stitched under one another.
        assertEquals(1, captures());
        File[] files = AppUtils.getScreenshotDir(app).listFiles((dir, name) -> name.startsWith("long_screenshot"));
        assertEquals(1, files.length);
        Bitmap longShot = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(320, longShot.getWidth());
        // Strips one screen high, 470 px here: ceil(1000 / 470) = 3 strips, so the image is 1410
        // px high and the last strip reaches past the page's end.
        assertEquals(3 * 470, longShot.getHeight());
        // Samples the middle column at each band centre within the page; red and blue must each
        // match within 11, allowing small colour differences after saving and decoding.
        for (int y = 25; y < 1000; y += 50) {
            int expected = RenderedPage.page.getPixel(160, y);
            int actual = longShot.getPixel(160, y);
            assertTrue("row " + y, Math.abs(Color.red(expected) - Color.red(actual)) < 12
                    && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unreachableUrlEndsWithTheDoneNotificationAndNoCapture() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the fetch
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Intent start = share("http://127.0.0.1:" + port + "/gone.html");
        // Started directly rather than through startService(), with a single start command of
        // start id 1.
        ServiceController<URLToDalnoniaService> controller = Robolectric.buildService(URLToDalnoniaService.class, start);
        URLToDalnoniaService service = controller.create().get();
        controller.startCommand(0, 1);

        assertDoneWithoutCapture(service);
    }

    @Test
    public void aFailedLoadStillLetsTheNextSharedPageBeCaptured() throws Exception {
        RenderedPage.page = drawPage(320, 1000);
        URLToDalnoniaService service;
        // The first URL's server takes the connection and drops it only once both URLs are queued.
        try (ServerSocket dropping = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket never accepts, so the first fetch waits on a queued connection; both
            // starts run inside the try, and closing the socket afterwards drops that connection.
            service = startService(share("http://127.0.0.1:" + dropping.getLocalPort() + "/gone.html"),
                    share("http://127.0.0.1:" + server.getAddress().getPort() + "/harbour.html"));
        }
        // Only the second page reaches the web view, so a single load is reported.
        loadPage(service);

        waitFor("capture finished", () -> notification(4) != null);
        String loaded = shadowOf(service.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(loaded, loaded.contains("Ferries leave hourly."));
        assertEquals("one capture, of the second page", 1, captures());
    }

    @Test
    public void aPageThatLoadsWithNoHeightEndsWithTheDoneNotificationAndNoCapture() throws Exception {
        // RenderedPage.page stays null: the page loads but lays out zero pixels high.
        URLToDalnoniaService service = startAndLoadPage(
                share("http://127.0.0.1:" + server.getAddress().getPort() + "/harbour.html"));

        // Since getContentHeight() stays 0 there is nothing to capture, and the job ends as the
        // unreachable URL does.
        assertDoneWithoutCapture(service);
    }

    @Test
    public void aCyrillicPageSharedAsABareHostKeepsItsTextAndTheRootAsBase() throws Exception {
        String text = "\u041f\u0440\u0438\u0432\u0435\u0442, \u043f\u0430\u0440\u043e\u043c"; // "Привет, паром"
        // Serves the site root in windows-1251, as its meta tag says, so the Cyrillic text
        // survives only if the bytes are decoded with that charset.
        server.createContext("/", exchange -> {
            byte[] body = ("<html><head><meta charset=\"windows-1251\"></head><body><p>" + text + "</p></body></html>")
                    .getBytes(Charset.forName("windows-1251"));
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // No trailing slash: the shared text is a bare host, and the base URL is expected to gain
        // the "/".
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // A page shorter than one 470 px screen.
        RenderedPage.page = drawPage(320, 400);
        RenderedPage web = (RenderedPage) shadowOf(startAndLoadPage(share(root)).webView);

        waitFor("capture finished", () -> notification(4) != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data, web.getLastLoadDataWithBaseURL().data.contains(text));
        assertEquals(root + "/", web.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(1, captures());
    }

    @Test
    public void sharedTextWithoutUrlBecomesATextNote() throws Exception {
        // A plain-text share with no URL in it.
        Robolectric.buildActivity(UrlImportActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Buy oat milk and bread")).setup();
        // No service is started for it, since there is nothing to fetch.
        assertFalse("no page to fetch", shadowOf(app).getNextStartedService() != null);

        // The note is saved asynchronously, so the wait polls the capture count.
        waitFor("note saved", () -> captures() == 1);
        long[] found = DataContentProvider.getSelectionIds(app, "oat", null);
        // Searching for a word of the text finds the same single id as listing everything, so the
        // saved note holds that text.
        assertArrayEquals(DataContentProvider.getSelectionIds(app, null, null), found);
    }
}
