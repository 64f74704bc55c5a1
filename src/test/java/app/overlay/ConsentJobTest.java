/*
 * Runs ConsentDialogHelper.checkConsent with a local remote-config file and reset consent
 * information. With no known country the consent library is asked, which shows the progress
 * callback once. With country us no request is made. Both end with gdprStatus 1 and the done
 * callback called, and a stored status makes a second check return at once.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import com.dalnonia.dalnonia.DataContentProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Consent: ConsentDialogHelper.checkConsent, as the library calls it on resume, on the consent
 * stand-in (which answers as for a user outside the EEA); gdprStatus is what the code stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AtomicInteger trickled = new AtomicInteger();
    private final AtomicInteger done = new AtomicInteger();
    private Activity activity;

    @Before
    public void consentDialogEnabledRemotely() throws Exception {
        // The static preference cache is emptied and marked unloaded so no stored gdprStatus from
        // an earlier test is found.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        // Both providers are registered under their authorities so preferences and Firebase start
        // as in the app.
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        // Remote values come from a temporary properties file whose path is passed through a
        // system property that is cleared after each test.
        File values = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(values)) {
            writer.write("dsatgdpr=false\ncenEEA=request is not in EEA\n");
        }
        System.setProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY, values.getPath());
        FirebaseRemoteConfig.getInstance().reset();
        // Fetch results arrive on the main looper, which is drained before checking isDsatGdpr.
        RemoteConfigManager.triggerFetch(app);
        ShadowLooper.idleMainLooper();
        assertTrue(!RemoteConfigManager.isDsatGdpr());
        // Cleared so each test starts with no stored consent answer.
        ConsentInformation.getInstance(app).reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void noRemoteValues() {
        System.clearProperty(FirebaseRemoteConfig.LOCAL_VALUES_FILE_PROPERTY);
    }

    @Test
    public void outsideTheEeaTheStatusIsNotEea() {
        // No country known on this device: the consent SDK is asked, and answers "not in the EEA".
        new ConsentDialogHelper().checkConsent(app, false, trickled::incrementAndGet, done::incrementAndGet, activity);
        ShadowLooper.idleMainLooper();

        // Status 1 is stored after the library's answer.
        assertEquals(1, Preferences.getGdprStatus(app));
        assertEquals("the progress layer was shown while asking", 1, trickled.get());
        assertEquals("the library goes on", 1, done.get());
    }

    @Test
    public void aListedCountryIsNotAskedAgain() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a network country set, the status is decided without asking the consent library.
        shadowOf(telephony).setNetworkCountryIso("us");

        ConsentDialogHelper helper = new ConsentDialogHelper();
        helper.checkConsent(app, false, trickled::incrementAndGet, done::incrementAndGet, activity);
        assertEquals(1, Preferences.getGdprStatus(app));
        // No request was made, so the progress callback was not called.
        assertEquals(0, trickled.get());
        assertEquals(1, done.get());

        // Status 1 is stored, so the next check returns at once.
        helper.checkConsent(app, false, trickled::incrementAndGet, done::incrementAndGet, activity);
        assertEquals(2, done.get());
        // The quick return leaves no activity reference held by the helper.
        assertTrue(helper.activityRef == null);
    }
}
