/*
 * Returns a cached resource file or starts downloading it into the cache. getResourceFile checks
 * the cached copy against a maximum age. A fresh copy is optionally unzipped, passed to the
 * callback and returned at once; a stale copy is deleted, and if allowed a PageLoader download
 * into the cache path starts while null is returned. A lock-guarded set allows one download in
 * flight per resource name, and the load listener clears the name when the load reports back. The
 * other public methods are shorthands that fix different flag combinations.
 */
package app.overlay;

import android.content.Context;
import android.os.SystemClock;

import androidx.collection.ArraySet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileDownloader {

	/**
	 * Names of resources being downloaded; read and written only while pendingLock is held.
	 */
	public final static Set<String> pendingDownloads = new ArraySet<String>(0);
	public final static Lock pendingLock = new ReentrantLock();

	public static interface DownloadCallback {
		void onFileReady(File file);
	}

	public static File getResourceFile(Context context, String resource, String url, long maxAgeMilis,
										DownloadCallback callback, Runnable reportFailure, boolean triggerCallback,
										boolean unzipIfNecessary,
										boolean triggerDownload)
	{
		boolean requiresDownload = false;

		if (AppUtils.isCacheFileExists(context, resource)) {
			// a maxAgeMilis of 0 always forces a new download
			requiresDownload = maxAgeMilis == 0;

			// Check if the downloaded file is not too old.
			// if maxAgeMilis < 0 means the freshness of the file does not matter
			if (maxAgeMilis > 0) {
				try {
					File file = AppUtils.getCacheFile(context, resource);
					if (file.exists()) {
						// For example, with maxAgeMilis 3600000 and a file modified two hours ago,
						// the age of 7200000 is at least the limit, so the file is downloaded
						// again.
						long fileAge = System.currentTimeMillis() - file.lastModified();
						if (fileAge >= maxAgeMilis) {
							requiresDownload = true;
						}
					} else {
						requiresDownload = true;
					}
				} catch (Exception ex) {
					// Any failure while inspecting the file counts as stale.
					requiresDownload = true;
				}
			}

			if (!requiresDownload) {

				File pathName = AppUtils.getCacheFile(context, resource);


				// This runs every time a fresh zip is returned; extractZip skips entries that
				// already exist.
				if (unzipIfNecessary && resource.endsWith(".zip")) {
					extractZip(context, pathName);
				}

				if (triggerCallback && (callback != null)) {
					callback.onFileReady(AppUtils.getCacheFile(context, resource));
				}

				return pathName;
			}

			try {
				// The stale copy is removed before any re-download; a failure here is only logged
				// and does not stop the flow.
				AppUtils.getCacheFile(context, resource).delete();
			} catch (Exception ex) {
				CrashLogger.logException(ex, "cu", "getFileResourceTriggerDownload",
						null);
			}
		}

		// At this point a stale copy is already deleted, so a call without triggerDownload returns
		// null and leaves nothing behind.
		if (!triggerDownload)
			return null;

		try {
			pendingLock.lock();

			// A second request for a name that is already pending returns null, and its callback
			// is never called; finally still releases the lock.
			if (!pendingDownloads.contains(resource))
				pendingDownloads.add(resource);
			else
				return null;
		} finally {
			pendingLock.unlock();
		}


		String desiredFile = String.format("Kicking off downloading of resource '%s' callback = " +
				"%s", resource, callback);

		if (url == null) {
			// Without an explicit address, the value of RemoteConfigManager.bufap followed by "/"
			// and the resource name is used.
			url = RemoteConfigManager.bufap.get() + "/" + resource;
		}

		File destCacheFile = AppUtils.getCacheFile(context, resource);

		PageLoader.LoadListener listener = new PageLoader.LoadListener() {
			@Override
			public void onStart() { }

			@Override
			public void onProgress(URL url, int progressPercent) { }

			@Override
			public void onResult(boolean r, String errorString, byte[] data) {

				// A load that reports success but leaves no cache file calls neither reportFailure
				// nor the callback.
				if (!r) {
					AppUtils.runIfNotNull(reportFailure);

				} else if (AppUtils.isCacheFileExists(context , resource)) {
					if (unzipIfNecessary && resource.endsWith(".zip")) {

						File pathName = AppUtils.getCacheFile(context, resource);
						extractZip(context, pathName);
					}

					if (callback != null) {
						callback.onFileReady(AppUtils.getCacheFile(context, resource));
					}

				}
				// The name is cleared on every outcome, after the callbacks, so a later call can
				// retry.
				try {
					pendingLock.lock();
					pendingDownloads.remove(resource);
				} finally {
					pendingLock.unlock();
				}
			}
		};
		// An address that cannot be parsed is never loaded: it fails at once, so the resource is
		// not left pending.
		if (PageLoader.createWithListener(url, true, listener, destCacheFile, null) == null) {
			listener.onResult(false, url, null);
		}

		// Also null when a download was started; the file then reaches the caller only through the
		// callback.
		return null;
	}

	/**
	 * Unpacks a zip into the cache directory. Each non-".sign" entry is written to a ".tmp" file
	 * and kept only if it verifies against its companion "name.sign" entry. Entries whose
	 * destination already exists are skipped and never overwritten. A file entry containing ".."
	 * is skipped, while such a directory entry ends the whole extraction. Any exception ends
	 * extraction silently.
	 */
	public static void extractZip(Context context, File zippedFile) {
		if (zippedFile == null)
			return;

		try (ZipFile zipFile = new ZipFile(zippedFile)) {
					Enumeration<? extends ZipEntry> entries = zipFile.entries();

					// The buffer size.
					byte[] buffer = new byte[100000];

					// Process each entry
					while (entries.hasMoreElements()) {
						// grab a zip file entry
						ZipEntry entry = entries.nextElement();

						// Do not extract signature files.
						if (entry.getName().endsWith(".sign"))
							continue;


							String currentEntry = entry.getName();
							File destFile = AppUtils.getCacheFile(context, entry.getName());

							if (destFile.exists()) {
								continue;
							}

							long start = SystemClock.elapsedRealtime();

							try {


								if (entry.isDirectory()) {
									if (entry.getName().contains("..")) {
										// a directory entry pointing outside the cache ends the extraction
										return;
									}
									destFile.mkdir();
									continue;
								} else {
									if (entry.getName().contains("..")) {
										continue;
									}
								}

								if (!destFile.exists()) {
									// The file is written under a ".tmp" name so the real
									// destination appears only after its signature passes.
									File tempFile = new File(destFile.getPath() + ".tmp");

									try (InputStream inputStream = zipFile.getInputStream(entry);
										 FileOutputStream out = new FileOutputStream(tempFile)) {

										int read;

										// Copies until read() returns -1; reads of zero bytes
										// write nothing.
										do {
											read = inputStream.read(buffer);
											if (read > 0)
												out.write(buffer, 0, read);
										} while (read != -1);
									}

									String sizeMsg = "Size of extracted file = " + tempFile.length() +
											" destFile = " + tempFile;
									String checkMsg = "Checking file signature for '" + tempFile + "'";

									try (InputStream signStream = zipFile.getInputStream(
											zipFile.getEntry(entry.getName() + ".sign"))) {
										if (SignatureVerifier.verifyStream(tempFile, signStream)) {
											String result = String.format("Correct signature for file " +
													"'%s'", tempFile);

											tempFile.renameTo(destFile);
										} else {
											String result = String.format("Invalid signature for file " +
													"'%s'", tempFile);
											destFile.delete();
										}
									}

								}
							} finally {

								long elapsedRealtime = SystemClock.elapsedRealtime() - start;
							}
					}
				} catch (Exception ignored) {
				}

	}


	public static void deleteResource(Context context, String fileName) {
		File f = AppUtils.getCacheFile(context, fileName);

		if (f.exists())
			f.delete();
	}

		public static File getFile(Context context, String fileName) {
		// Any age counts as fresh; no callback, no unzip and no download.
		return getFileIfFresh(context, fileName, -1, null, false);
	}

	/**
	 * @param maxAgeMilis is the maximum age of the cached file.
	 */
	public static File getFileIfFresh(Context context, String fileName, long maxAgeMilis,
									  DownloadCallback callback, boolean triggerCallback) {
		return getResourceFile(context, fileName, null, maxAgeMilis, callback,
				null, triggerCallback, false, false);
	}

	public static File getCachedFile(Context context, String fileName) {
		// Despite the name, this routes through getFileAndDownload, so a missing or failed cache
		// file starts a download and null is returned.
		return getFileWithCallback(context, fileName, null, -1, null);
	}

	public static File getFileWithCallback(Context context, String fileName, String url, long maxAgeMilis,
										   DownloadCallback callback) {
		// triggerCallback is false, so the callback fires only when a download finishes, not for a
		// file that is already cached.
		return getFileAndDownload(context, fileName, url, maxAgeMilis, callback, false);
	}

	public static File getFileAndDownload(Context context, String fileName, String url, long maxAgeMilis,
										   DownloadCallback callback, boolean triggerCallback) {
		// Both unzipping and downloading are enabled here.
		return getResourceFile(context, fileName, url, maxAgeMilis, callback,
				null, triggerCallback, true, true);
	}
}
