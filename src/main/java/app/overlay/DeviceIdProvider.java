/*
 * Returns a per-install identifier, caching it in a static field after the first lookup. The
 * preference backup is tried first; otherwise a text file in the files directory is read, and
 * created with a random UUID if it is missing. A value that comes from the file is copied back to
 * preferences once the user is unlocked.
 */
package app.overlay;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdProvider {
    /**
     * Null until a lookup succeeds; after that every call returns it without reading preferences
     * or files.
     */
    public static String deviceId;
    public static synchronized String getDeviceId(final Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        // Preferences are read only after the user unlocks; before that, or if the read throws,
        // the file below is used.
        if (AppUtils.isUserUnlocked(context)) {
            try {
                deviceId = Preferences.getPrefBackup(context, "dev_id");
            } catch (Exception ignore) {
            }
        }
        if (deviceId == null) {
            boolean isNewDeviceId = false;
            File f = new File(context.getFilesDir(), "deviceId.txt");
            try {
                if (!f.exists()) {
                    writeNewIdFile(f);
                    isNewDeviceId = true;
                }
                deviceId = readIdFile(f);
                if (isNewDeviceId) {
                    // Runs only on the call that created the file, so the platform Android ID is
                    // logged once per new identifier.
                    String androidId = "A_ID:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    Analytics.logDebug(Analytics.appContext, androidId);
                }
            } catch (Exception ex) {
                // File errors propagate unchecked and leave deviceId null, so a later call tries
                // again.
                throw new RuntimeException(ex);
            }
            if (AppUtils.isUserUnlocked(context)) {
                try {
                    Preferences.setSharedPrefValue(context, "dev_id", deviceId, true, false);
                } catch (Exception ignore) {
                }
            }
        }
        return deviceId;
    }

    public static String readIdFile(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] content = new byte[(int) raf.length()];
            raf.readFully(content);
            return new String(content);
        }
    }

    public static void writeNewIdFile(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(UUID.randomUUID().toString().getBytes());
        }
    }
}
