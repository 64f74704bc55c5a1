/*
 * Writes a backed-up preference through Preferences, then builds DataBackupAgent. Its dispatcher's
 * helper map, read by reflection, must hold a single shared-preferences helper keyed backupPrefs,
 * covering userPreferences and app_user_prefs in that order.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.overlay.DataLayerProcess;
import app.overlay.Preferences;

/**
 * DataBackupAgent (the manifest's backupAgent) backs up the shared preference files, among
 * them app_user_prefs where the provider keeps the backed-up preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentJobTest {

    @Test
    public void agentBacksUpThePreferenceFilesTheAppWrites() {
        Context context = RuntimeEnvironment.getApplication();
        // A new process, as Android starts it (see DataLayerProcess).
        DataLayerProcess.start(false);
        // Adding flag 1 lands as the string "1" under bit_flags_bk in app_user_prefs, so the file
        // the helper must cover is the one actually written.
        Preferences.addBitFlagsBackup(context, 1);
        assertEquals("1", context.getSharedPreferences("app_user_prefs", Context.MODE_PRIVATE).getString("bit_flags_bk", null));

        DataBackupAgent agent = Robolectric.buildBackupAgent(DataBackupAgent.class).create().get();

        // mHelpers and mPrefGroups are framework fields read by reflection. A size of 1 means no
        // other helper is registered.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals(1, helpers.size());
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("backupPrefs");
        assertArrayEquals(new String[]{"userPreferences", "app_user_prefs"},
                (String[]) ReflectionHelpers.getField(helper, "mPrefGroups"));
    }
}
