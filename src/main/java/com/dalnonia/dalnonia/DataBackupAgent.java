/*
 * Backup agent that adds two shared preference files, userPreferences and app_user_prefs, to
 * Android backup under the helper key backupPrefs. Backup and restore are both delegated to
 * BackupAgentHelper, which runs the registered helper.
 */
package com.dalnonia.dalnonia;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class DataBackupAgent extends BackupAgentHelper {

    public static final String TAG = DataBackupAgent.class.getSimpleName();

    @Override
    public void onCreate() {

        // The helper takes preference file names as varargs, so both files are handled by one
        // helper.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "userPreferences", "app_user_prefs");

        addHelper("backupPrefs", prefs);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);


    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }
}
