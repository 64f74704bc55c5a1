/*
 * HTTP client for the app's server. The static uploadLogEntries posts protobuf log entries to the
 * "/log" endpoint of RemoteConfigManager.serverAddress and throws on I/O failure. An instance is
 * bound to one token and server address; postWithToken posts UTF-8 text with a Bearer header and
 * returns the response body or null. The pending label deletions and file operations are
 * collections the sync caller fills and reads.
 */
package app.overlay;

import android.content.Context;

import com.dalnonia.dalnonia.CloudProto$FileOperationList;
import com.dalnonia.dalnonia.LoggingProto$LogEntries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

/**
 * Talks to the app's server (RemoteConfigManager.serverAddress): uploads the analytics log and,
 * for a cloud sync, posts requests signed with the user's token while collecting the label
 * deletions and file operations still to be sent.
 */
public class AnalyticsUploader {
    /**
     * Used for both the connect and the read timeout, so a single stalled phase fails after 30
     * seconds.
     */
    public static final int TIMEOUT_MILLIS = 30000;

    public final Context context;
    public final String token;
    public final String serverAddress;
    public final List<String> pendingLabelDeletions = new ArrayList<>();
    public final Map<String, CloudProto$FileOperationList> pendingFileOps = new ArrayMap<>();

    public AnalyticsUploader(Context context, String token, String serverAddress) {
        this.context = context.getApplicationContext();
        this.token = token;
        this.serverAddress = serverAddress;
    }

    /**
     * Sends the log entries to the server. Returns true when the server accepted them.
     */
    public static boolean uploadLogEntries(Context context, LoggingProto$LogEntries entries) throws IOException {
        // Reads the address from RemoteConfigManager at call time, not from an instance, so it
        // follows remote config changes.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RemoteConfigManager.serverAddress.get() + "/log").openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            // The output stream is closed before the response code is read; the body is written in
            // full first.
            try (OutputStream out = connection.getOutputStream()) {
                entries.writeTo(out);
            }
            // Only 200 counts as accepted; any other status, even another 2xx, returns false,
            // while I/O errors reach the caller.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts the body to the path on the server with the user's token and the given headers.
     * Returns the response text, or null when the request failed.
     */
    public String postWithToken(String path, String body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            // The path is appended as is, so it must carry its own leading slash.
            connection = (HttpURLConnection) new URL(serverAddress + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // Caller headers are set after this one, so a header of the same name replaces the
            // Authorization or Content-Type value.
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                // A null body is sent as an empty body.
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading the response.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                // The response is read in 4 KB chunks until end of stream and then decoded as
                // UTF-8 in one piece.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    response.write(buffer, 0, count);
                }
                return new String(response.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // I/O failures are logged with the path and become null, so callers cannot tell a
            // network error from a non-200 status.
            CrashLogger.logException(e, "AnalyticsUploader", "postWithToken " + path, null);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
