/*
 * Tests the application's start-up state and how remote config values reach the static flags of
 * RemoteConfigManager, both from a fetch and from values the provider forwards. The flags are
 * static atomic fields shared by every test in the JVM. So startProcess reads each value by
 * reflection before restarting the process with Firebase, and restoreFlags writes them back. A
 * fetch reads its values from a properties file named by a system property; that property and the
 * disabled-updates switch are cleared after each test.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.dalnonia.dalnonia.DalnoniaApplication;
import com.dalnonia.dalnonia.DataContentProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * DalnoniaApplication starts the app-wide parts;
 * RemoteConfigManager.triggerFetch fetches through the remote-config stand-in and applies the
 * values, also when they arrive through the provider's "urcv".
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<Field, Object> savedFlags = new LinkedHashMap<>();
    private File remoteValues;

    @Before
    public void startProcess() throws Exception {
        // The flags are static: keep them to restore the defaults for later tests in this JVM.
        for (Field field : RemoteConfigManager.class.getFields()) {
            // getFields returns public fields only; any static one whose type lies in
            // java.util.concurrent.atomic counts as a flag, and its get() gives the value to keep.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().startsWith("java.util.concurrent.atomic.")) {
                savedFlags.put(field, field.getType().getMethod("get").invoke(field.get(null)));
            }
        }
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(true);
    }

    @After
    public void restoreFlags() throws Exception {
        for (Map.Entry<Field, Object> flag : savedFlags.entrySet()) {
            Object atomic = flag.getKey().get(null);
            // The setter is found by the getter's return type, e.g. set(int) for an AtomicInteger
            // and set(Object) for an AtomicReference, whose get returns Object after erasure.
            Class<?> valueType = atomic.getClass().getMethod("get").getReturnType();
            atomic.getClass().getMethod("set", valueType).invoke(atomic, flag.getValue());
        }
        DalnoniaApplication.configUpdatesDisabled = false;
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
        FirebaseRemoteConfig.getInstance().reset();
        if (remoteValues != null) remoteValues.delete();
    }

    @Test
    public void applicationStartsInTheMainProcessWithTheAppWideParts() {
        assertTrue(context instanceof DalnoniaApplication);
        assertTrue(DalnoniaApplication.isMainProcess);
        assertTrue(DalnoniaApplication.isInMainProcess(context));
        // Both hold the application context itself, set during the application's start.
        assertSame(context, Analytics.appContext);
        assertSame(context, RemoteConfigManager.appContext.get());
    }

    @Test
    public void fetchedValuesAreApplied() throws IOException {
        remoteValues = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(remoteValues)) {
            // Five keys are given; countToAds is not, which the last assertion of this test relies
            // on.
            writer.write("ttcuuas=45\nvidRec=false\nratingCardCount=7\nglae=http://127.0.0.1:8/geo\n"
                    + "dalnonia_server_address=http://127.0.0.1:9\n");
        }
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, remoteValues.getPath());
        FirebaseRemoteConfig.getInstance().reset();

        RemoteConfigManager.triggerFetch(context);
        // Draining the main looper lets the fetch's completion run on the main thread before the
        // flags are read.
        ShadowLooper.idleMainLooper();

        assertEquals(45, RemoteConfigManager.ttcuuas.get());
        assertFalse(RemoteConfigManager.isVideoRecording());
        assertEquals(Integer.valueOf(7), RemoteConfigManager.ratingCardCount.get());
        assertEquals("http://127.0.0.1:8/geo", RemoteConfigManager.glae.get());
        // The server address key lands in the serverAddress flag, so a key need not match its
        // field's name.
        assertEquals("http://127.0.0.1:9", RemoteConfigManager.serverAddress.get());
        // A key the fetch did not bring is reset, not kept at its built-in default.
        assertEquals(Integer.valueOf(0), RemoteConfigManager.countToAds.get());
    }

    @Test
    public void valuesForwardedThroughTheProviderAreAppliedUnlessUpdatesAreDisabled() {
        ContentValues values = new ContentValues();
        values.put("ttcuuas", "12");
        values.put("vidRec", "true");
        DataContentProvider.notifyConfigurationChanged(context, values);
        // Checked right after the call without draining the looper, so forwarded values are
        // applied at once.
        assertEquals(12, RemoteConfigManager.ttcuuas.get());
        assertTrue(RemoteConfigManager.isVideoRecording());

        // With updates disabled, neither the valid number nor the invalid boolean changes
        // anything.
        DalnoniaApplication.configUpdatesDisabled = true;
        values.put("ttcuuas", "99");
        values.put("vidRec", "not a boolean");
        DataContentProvider.notifyConfigurationChanged(context, values);
        assertEquals(12, RemoteConfigManager.ttcuuas.get());
        assertTrue(RemoteConfigManager.isVideoRecording());
    }
}
