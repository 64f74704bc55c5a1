/*
 * Tests that the device id is kept across a cleared in-memory value, and that the country is found
 * by asking two local pages. Before each test the process is restarted without Firebase and the id
 * in memory is cleared. A loopback HTTP server answers the ip page with a fixed address and the
 * geo page for that address with a JSON body. The two remote config URL flags are pointed at it
 * and restored afterwards. answer counts every request so a test can check how many pages were
 * asked.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalnonia.dalnonia.DataContentProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * DeviceIdProvider keeps one id (file and backed-up preference); CountryDetector asks the
 * myip and glae pages (served on this machine, their addresses in the remote config flags) and
 * CountryCodeParser stores the country.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndCountryJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer pages;
    /**
     * Counts hits on both pages; the server's thread increments it, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String savedGlae;
    private String savedMyIp;

    @Before
    public void startProcess() throws Exception {
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
        // Cleared so getDeviceId cannot return an id held in memory from an earlier test.
        DeviceIdProvider.deviceId = null;

        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/myip", exchange -> answer(exchange, "203.0.113.9"));
        // The path is the glae value plus "/" and the address the myip page answers, so both
        // contexts must use the same address.
        pages.createContext("/geo/203.0.113.9", exchange ->
                answer(exchange, "{\"ip\":\"203.0.113.9\",\"alpha2\":\"FR\",\"name\":\"France\"}"));
        pages.start();
        String base = "http://127.0.0.1:" + pages.getAddress().getPort();
        // getAndSet returns the previous values, which stopPages puts back.
        savedMyIp = RemoteConfigManager.myip.getAndSet(base + "/myip");
        savedGlae = RemoteConfigManager.glae.getAndSet(base + "/geo");
    }

    @After
    public void stopPages() {
        pages.stop(0);
        RemoteConfigManager.myip.set(savedMyIp);
        RemoteConfigManager.glae.set(savedGlae);
    }

    private void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        requests.incrementAndGet();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void deviceIdIsMadeOnceAndKept() throws Exception {
        String id = DeviceIdProvider.getDeviceId(context);

        // The id is written both to deviceId.txt in the files directory and to the backed-up
        // preference dev_id.
        assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "deviceId.txt").toPath())));
        assertEquals(id, Preferences.getPrefBackup(context, "dev_id"));
        // With the in-memory copy gone, the same id must come back from what was stored, not a
        // newly made one.
        DeviceIdProvider.deviceId = null;
        assertEquals(id, DeviceIdProvider.getDeviceId(context));
    }

    @Test
    public void countryIsDetectedFromThePagesAndCached() throws Exception {
        assertNull(Preferences.getIpGeo(context, 3600));
        AtomicReference<String> detected = new AtomicReference<>();

        // The callback runs later; the loop drains the main looper every 20 ms and fails after 500
        // tries, about 10 seconds.
        CountryDetector.fetchCountryCode(context, detected::set);
        for (int tries = 0; detected.get() == null; tries++) {
            assertFalse("timed out", tries > 500);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // The page answers FR; the code passed on, stored and returned is lower case.
        assertEquals("fr", detected.get());
        assertEquals("fr", Preferences.getIpGeo(context, 3600));
        assertEquals("fr", CountryDetector.getCountryCode(context));
        // Exactly one request per page: getCountryCode above is answered from the stored value
        // without asking again.
        assertEquals(2, requests.get());
    }
}
