/*
 * Collects the plain files found directly in the Pictures/Screenshots and DCIM/Screenshots public
 * folders and passes all their paths in one call to the media scanner, with
 * FileHelper.onMediaScanCompleted as the completion callback.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.overlay.FileHelper;

/**
 * Before the first import reads the screenshots from MediaStore, the files of the system
 * screenshot folders are handed to the media scanner, so that screenshots not indexed yet are
 * found too.
 */
public final class ScreenshotScanner {
    /**
     * Only static use; no instances.
     */
    private ScreenshotScanner() {
    }

    public static void scanScreenshots(Context context) {
        File[] folders = {
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")};
        List<String> paths = new ArrayList<>();
        for (File folder : folders) {
            // listFiles returns null when the folder is missing or cannot be read; such a folder
            // is skipped.
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Subfolders are not descended into, so only top-level files are scanned.
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // With no files in either folder, the scanner is not called at all.
        if (!paths.isEmpty()) {
            // A null MIME type array leaves the scanner to infer each file's type from its path.
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, FileHelper::onMediaScanCompleted);
        }
    }
}
