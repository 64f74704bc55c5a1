/*
 * Checks that the frame shapes list downloaded after a remote config fetch becomes stored shapes
 * and cached image files, and that a later list replaces them. Each test starts a fresh process
 * with Firebase and serves files from an in-memory map through a local HTTP server on a free port.
 * It writes a properties file naming that server and points the remote config at it. It then polls
 * the stored shapes until the expected entry and files appear. The server, the property and the
 * remote config are reset after every test.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.dalnonia.dalnonia.FrameshapeProto$FrameShapes;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Frame shapes: after the remote config arrives, the list of downloadable camera-bubble frames
 * (shapes_v2.txt) and its images are fetched from the fallback resource address (buffs), here a
 * server on 127.0.0.1, and become the shapes the camera bubble offers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameShapeJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to its response body; tests fill it while the server thread reads it,
     * hence a concurrent map. A path not in it gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private File remoteValues;

    @Before
    public void serveResources() throws Exception {
        DataLayerProcess.start(true);
        // Port 0 lets the system pick a free port; fetchConfig reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which is what the 404 case sends.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Undoes what fetchConfig set, so later tests in the same JVM do not read this test's
        // server address.
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().reset();
        if (remoteValues != null) {
            remoteValues.delete();
        }
    }

    /**
     * An 8×8 PNG of one colour: a real decodable image, whose colour the first test reads back
     * through the rendered frame.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The remote config as the app fetches it at start, naming this machine's server. */
    private void fetchConfig(long listMaxAgeSeconds) throws Exception {
        remoteValues = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(remoteValues)) {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // buffs and bufap both name the local server; etffss carries the list max age in
            // seconds, 86400 for one day or 0 so every refresh downloads the list again.
            writer.write("buffs=" + base + "\nbufap=" + base + "\netffss=" + listMaxAgeSeconds + "\n");
        }
        // The values file is named before reset and before triggerFetch, so this fetch reads it.
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, remoteValues.getPath());
        FirebaseRemoteConfig.getInstance().reset();
        Preferences.setAgreedTermsAndPrivacy(app);
        RemoteConfigManager.triggerFetch(app);
    }

    /**
     * Polls every 10 ms, draining the main looper each time so posted callbacks run, until the
     * first stored shape has the given name and every named file is cached. After 10 seconds it
     * returns without failing, leaving the assertions that follow to report.
     */
    private void waitForShape(String name, String... files) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            FrameshapeProto$FrameShapes shapes = Preferences.getFrameShapes(app);
            // Only the first shape is looked at, so the name waited for must be the first entry of
            // the served list.
            boolean ready = shapes.getFrameShapeCount() > 0 && shapes.getFrameShape(0).getName().equals(name);
            for (String file : files) {
                ready &= AppUtils.isCacheFileExists(app, file);
            }
            if (ready) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void aServedShapeListBecomesTheCameraFrames() throws Exception {
        // One good line; one with a three-part rect, which the list format skips.
        served.put("/shapes_v2.txt", ("Old TV|tv.png|tv_mask.png|80,60,560,520\n"
                + "Broken|b.png|b_mask.png|1,2,3\n").getBytes(StandardCharsets.UTF_8));
        served.put("/tv.png", png(Color.RED));
        served.put("/tv_mask.png", png(Color.WHITE));
        // The app started before the config server answered: its defaults name no resource address.
        Preferences.setAgreedTermsAndPrivacy(app);
        RemoteConfigManager.triggerFetch(app);
        ShadowLooper.idleMainLooper();

        // The second fetch names the server; 86400 seconds is a one-day list max age.
        fetchConfig(86400);
        waitForShape("Old TV", "tv.png", "tv_mask.png");

        FrameshapeProto$FrameShapes shapes = Preferences.getFrameShapes(app);
        // The line with a three-part rect is skipped, so only one shape is stored.
        assertEquals(1, shapes.getFrameShapeCount());
        assertEquals("Old TV", shapes.getFrameShape(0).getName());
        assertEquals("tv_mask.png", shapes.getFrameShape(0).getMaskFilename());
        assertFalse(AppUtils.isCacheFileExists(app, "b.png"));

        // The camera bubble offers the built-in shapes plus the downloaded one, drawn from its files
        // within its 640-unit frame.
        assertEquals(FrameShape.frameOrder.length + 1, FrameShape.countShapes(app));
        // Index frameOrder.length is the first slot after the built-in shapes, which holds the
        // downloaded one.
        FrameShape frame = FrameShape.createForIndex(app, FrameShape.frameOrder.length);
        // The rect 80,60,560,520 over 640 units gives bounds 0.125, 0.09375, 0.875, 0.8125.
        assertEquals(new RectF(80 / 640f, 60 / 640f, 560 / 640f, 520 / 640f), frame.getBounds(app));
        // Rendered at 16×16, the centre pixel (8,8) shows the red of tv.png.
        assertEquals(Color.RED, frame.renderShape(app, 0, 1f, 16, 16).getPixel(8, 8));
    }

    @Test
    public void aChangedListReplacesTheShapesAndDropsTheirFiles() throws Exception {
        served.put("/shapes_v2.txt", "Old TV|tv.png|tv_mask.png|0,0,640,640\n".getBytes(StandardCharsets.UTF_8));
        served.put("/tv.png", png(Color.RED));
        served.put("/tv_mask.png", png(Color.WHITE));
        // A list max age of 0: every refresh downloads the list again.
        fetchConfig(0);
        waitForShape("Old TV", "tv.png", "tv_mask.png");

        // The new list keeps tv_mask.png but replaces tv.png with heart.png, so only heart.png has
        // to be downloaded and waited for.
        served.put("/shapes_v2.txt", "Heart|heart.png|tv_mask.png|0,0,640,640\n".getBytes(StandardCharsets.UTF_8));
        served.put("/heart.png", png(Color.BLUE));
        // Called directly instead of through another config fetch; the max age of 0 set above
        // makes the stored list stale at once.
        FrameShape.downloadShapesAsync(app);
        waitForShape("Heart", "heart.png");

        FrameshapeProto$FrameShapes shapes = Preferences.getFrameShapes(app);
        assertEquals(1, shapes.getFrameShapeCount());
        assertFalse("the dropped shape's image is deleted", AppUtils.isCacheFileExists(app, "tv.png"));
        assertTrue("the mask still in use is kept", AppUtils.isCacheFileExists(app, "tv_mask.png"));
    }
}
