/*
 * Fetches an HTTP resource, or decodes a base64 image data URL, as a background task and reports
 * start, progress and result to a LoadListener. The factory methods construct the loader and
 * submit it at low priority. processInBackground either streams the body into a temporary file
 * that is then renamed onto cacheFile, or collects it in memory and, for HTML-like paths, strips
 * head and script sections. The listener field is read and cleared under a lock, and each callback
 * copies it first and then calls it outside the lock. The task's result is true only when
 * statusCode ends up as 200.
 */
package app.overlay;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

//-------------------------------------------------------------------------------------------------

public class PageLoader extends BackgroundTask {
    /**
     * onResult carries null content for a cancelled load. It also carries null for an HTTP load
     * with a cacheFile, where the body goes only to disk.
     */
    public interface LoadListener {
        void    onStart();

        void    onResult( final boolean success, final String url, final byte[] content );
        void    onProgress( URL url, final int currentCount );
    }


    public static void logError( final Exception e, final String method )
    {
        // All four types are IOException subclasses, so any I/O failure is left unreported and
        // only other exceptions reach CrashLogger.
        if (!(e instanceof UnknownHostException) && !(e instanceof SSLHandshakeException) && !(e instanceof FileNotFoundException) && !(e instanceof IOException))
            CrashLogger.logException(e, TAG2, method, null);
        else
            e.getMessage();
    }

//------------------------------------------------------------------------------------------------

    public static final String TAG2 = PageLoader.class.getSimpleName();

    /**
     * statusCode stays 0 until a response is read or a data URL is decoded, and becomes -1 when
     * the temporary file cannot be renamed.
     */
    public          int statusCode = 0;
    public    final String originalUrl;
    public    final String authToken;
    public    final URL  url;
    public          File cacheFile;
    public          byte[] content = null;
    public    final String dataUrl;
    public    final boolean skipRewrite;
    /**
     * The lock guards only the listener field.
     */
    public    final Lock lock=new ReentrantLock();
    public          LoadListener listener;

    @Override
    public Object processInBackground(Object... objects) {
        // While crash logging is enabled, nothing is loaded and the result is false.
        if (CrashLogger.loggingEnabled)
            return false;

        // The modulo binds tighter than the addition, so the suffix is a number, not two joined
        // strings. For example, millis 5000 with nanos ending in 042 gives the path plus
        // "5042.tmp".
        File tmpFile = cacheFile == null ? null  :  new File(cacheFile.getPath() + (System.currentTimeMillis() + SystemClock.elapsedRealtimeNanos() % 1000) + ".tmp");

        // A failure to create the temporary file only disables writing to it
        FileOutputStream tmpStream = null;
        if (cacheFile != null) {
            try {
                if (tmpFile.createNewFile())
                    tmpStream = new FileOutputStream(tmpFile);
            } catch (Exception e) {
                logError(e, "Create tmp file caught");
            }
        }

        // Both streams close whenever the block exits, early returns included. outputStream is
        // null when no temporary file was opened.
        try (FileOutputStream stream=tmpStream;
             BufferedOutputStream outputStream=stream == null ? null  :  new BufferedOutputStream(stream)) {
            Pattern dataRegex = Pattern.compile( "^data:image/.+;base64," );

            // Only the text after the first comma is decoded. Any other data URL returns false
            // without touching the network.
            if (dataUrl != null  &&  dataRegex.matcher(dataUrl).find()) {
                int start = dataUrl.indexOf(",") + 1;
                content = Base64.decode(dataUrl.substring(start), Base64.DEFAULT);
                int size = content.length;
                statusCode = 200;
                return true;
            } else if (dataUrl != null) {
                return false;
            }

            if (url != null) {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                try {
                    urlConnection.setRequestMethod("GET");
                    // IMPORTANT - don't ask server to gzip!!!
                    urlConnection.setRequestProperty( "Accept-Encoding", "identity" );
                    // A .gz path is decompressed locally by GZIPInputStream. The identity encoding
                    // keeps the server from compressing the response again.
                    boolean gzip = url.getPath().endsWith( ".gz" );
                    String contentType = gzip ? "application/gzip" : "text/html";
                    urlConnection.setRequestProperty( "Content-Type", contentType );
                    if (authToken != null)
                        urlConnection.setRequestProperty( "Authorization", "Bearer " + authToken );

                    // If the task is cancelled before the body is requested, statusCode stays 0
                    // and the result is false.
                    if (!isCancelled()) {
                        try (InputStream in=gzip ? new GZIPInputStream(urlConnection.getInputStream()) : urlConnection.getInputStream();
                             BufferedInputStream inputStream=new BufferedInputStream(in, 131072)) {
                            List<byte[]> chunks = new ArrayList<>();
                            byte[] buff = new byte[32768];
                            int bytesRead;

                            int total = 0;
                            while ((bytesRead= inputStream.read(buff, 0, buff.length)) > 0) {
                                // Cancellation is checked once per read. Returning here closes the
                                // streams and disconnects, and the temporary file is not renamed.
                                if (isCancelled()) {
                                    return false;
                                }

                                if (outputStream != null)
                                    outputStream.write(buff, 0, bytesRead);

                                // With a cacheFile the bytes go only to the temporary file.
                                // Without one they are copied into exact-size chunks, because buff
                                // is reused on the next read.
                                if (cacheFile == null) {
                                    byte[] chunk = new byte[bytesRead];
                                    System.arraycopy(buff, 0, chunk, 0, bytesRead);
                                    chunks.add(chunk);
                                }

                                total += bytesRead;
                                // Progress is the running total after decompression. For example,
                                // reads of 32768 and 1000 bytes publish 32768, then 33768.
                                publishProgress(new Integer[]{total});
                            }

                            if (cacheFile == null  &&  !isCancelled()) {
                                // The chunks are joined in read order into one array of exactly
                                // total bytes.
                                content = new byte[total];
                                int offset = 0;
                                for (byte[] chunk : chunks) {
                                    System.arraycopy(chunk, 0, content, offset, chunk.length);
                                    offset += chunk.length;
                                }

                                int size = content.length;

                                String xx = url.getPath();
                                // The body is decoded as UTF-8 and encoded again. The head goes
                                // first, so scripts inside it go with it.
                                if (!skipRewrite  &&  (url.getPath().contains(".html") || url.getPath().endsWith("/"))) {
                                    StringBuilder s = new StringBuilder(new String(content, StandardCharsets.UTF_8));
                                    removeSection( s, "<head>", "</head>" );
                                    removeSection( s, "<script>", "</script>" );
                                    content = s.toString().getBytes(StandardCharsets.UTF_8);
                                }
                            }

                            if (!isCancelled()) {
                                // The status is read after the body. HttpURLConnection throws from
                                // getInputStream for 4xx and 5xx codes, so those loads end in the
                                // catch with statusCode 0.
                                statusCode = urlConnection.getResponseCode();
                                // A failed rename sets statusCode to -1, so the result is false
                                // even after a 200 response.
                                if (cacheFile != null  &&  tmpFile != null  &&  !tmpFile.renameTo(cacheFile))
                                    statusCode = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors during a cancelled load are not logged. The listener hears of the
                    // failure once, from onPostExecute.
                    if (!isCancelled()) {
                        logError(e, "LoadHttp caught");
                        e.getMessage();
                        Log.getStackTraceString(e);
                    }
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                return false;
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // This catches failures outside the inner handler, such as opening the connection or
            // malformed base64. The result then follows statusCode as left.
            CrashLogger.logException(e, TAG2, "LoadHttpPageAsyncTask", null);
        }

        return statusCode == 200;
    }

    @Override
    public void onPostExecute(Object result) {
        LoadListener callback = null;

        try {
            lock.lock();
            callback = this.listener;
        } finally {
            lock.unlock();
        }

        String TAG = "Finished loading page - calling callback for url = " + originalUrl + " with result = " + result + " isCancelled = " + isCancelled() + " callback = " + callback;
        // The boolean cast holds because every return in processInBackground yields a Boolean. A
        // cancelled load is reported by onCancelled instead.
        if (!isCancelled() && callback != null)
            callback.onResult((boolean) result, originalUrl, content);

        super.onPostExecute(result);
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        super.onProgressUpdate((Integer[]) values);
        // The values array is the Integer[] passed to publishProgress, and only its first element,
        // the byte total, is forwarded.
        Integer[] integerArr = (Integer[]) values;
        LoadListener callback = null;

        try {
            lock.lock();
            callback = this.listener;
        } finally {
            lock.unlock();
        }

        if (!isCancelled()) {
            if (callback != null) {
                if (integerArr != null && integerArr.length > 0)
                    callback.onProgress(url, integerArr[0]);
            }
        }
    }

//-----------------------------------------------------------------------------------------------------------

    public PageLoader( final String originalUrl, final boolean skipRewrite, final LoadListener callback, final File cacheFile, final String authToken ) throws MalformedURLException {
        try {
            lock.lock();
            listener = callback;
        } finally {
            lock.unlock();
        }

        this.originalUrl= originalUrl;
        this.skipRewrite = skipRewrite;

        // Only a data:image/ prefix takes the decoding path. Any other string must parse as a URL,
        // or MalformedURLException leaves the constructor.
        if (originalUrl.startsWith("data:image/")) {
            dataUrl = originalUrl;
            url = null;
        } else {
            dataUrl = null;
            url = new URL(originalUrl);
        }

        this.cacheFile = cacheFile;
        this.authToken = authToken;
    }

    /**
     * Loads with HTML rewriting on, into memory, and without an Authorization header.
     */
    static public PageLoader    create( final String url, final LoadListener callback ) {
        return createWithListener( url, false, callback, null, null );
    }



    /**
     * Returns null for a malformed URL. As an IOException subclass, it is not sent to CrashLogger.
     */
    static public PageLoader    createWithListener( final String url, final boolean skipRewrite, final LoadListener callback, final File cacheFile, final String authToken ) {
        try {
            final PageLoader loader = new PageLoader( url, skipRewrite, callback, cacheFile, authToken );
            TaskRunner.executeOnLowPriority(loader);
            return loader;
        } catch (MalformedURLException e) {
            logError( e, "LoadHttp caught");
            e.getMessage();
            return null;
        }
    }

    /**
     * Each non-nested pair of markers is removed together with the text between them, with
     * case-sensitive matching. The search stops at the first start marker with no end after it.
     * For example, "a<script>x</script>b<script>y" becomes "ab<script>y".
     */
    public static void	removeSection( StringBuilder s, final String start, final String end ) {
        for (int from=-1;;) {
            final int i = s.indexOf(start, from + 1);
            if (i < 0)
                break;
            else {
                final int j = s.indexOf(end, i+start.length());
                if (j < 0)
                    break;
                s.replace(i, j + end.length(), "" );
                // Continue searching where the removed section began
                from = i - 1;
            }
        }
    }

    /**
     * Callbacks after this call see null and are skipped. A callback that already copied the
     * listener still runs.
     */
    public void clearListener() {
        try {
            lock.lock();
            listener = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reports a cancelled load as a failure with null content, since onPostExecute skips its own
     * callback once the task is cancelled.
     */
    @Override public void onCancelled() {
        super.onCancelled();

        LoadListener callback = null;

        try {
            lock.lock();
            callback = listener;
        } finally {
            lock.unlock();
        }

        if (callback != null)
            callback.onResult( false, originalUrl, null );
    }

    /**
     * onStart runs before processInBackground begins, if a listener is set.
     */
    @Override public void onPreExecute() {
        LoadListener callback = null;

        try {
            lock.lock();
            callback = listener;
        } finally {
            lock.unlock();
        }

        if (callback != null)
            callback.onStart();
    }

}
