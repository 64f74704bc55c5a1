/*
 * Turns shared text into saved page captures. submitUrl splits the text into URLs, plus an inline
 * HTML page for any leftover words, and starts this service, which queues the entries and handles
 * one at a time. For each entry, processQueue builds an offscreen WebView. loadUrl fetches the
 * HTML through PageLoader, and DownloadCallback strips inline scripts, rewrites charset
 * declarations to UTF-8 and loads the result. DalnoniaWebViewClient fetches image and HTML
 * subresources itself, counting them in pendingLoads, and schedules startCapture once the page
 * finishes or after a 60-second timeout. ScreenshotTask lays the view out, stitches screen-sized
 * strips or builds an element list, and saves it. finishCurrentUrl then pops the queue until it
 * empties and the done notification is shown.
 */
package com.dalnonia.dalnonia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.overlay.ElementProtoConverter;
import app.overlay.ScreenStitcher;
import app.overlay.TaskRunner;
import app.overlay.PageLoader;
import app.overlay.Analytics;
import app.overlay.ThumbnailRequest;
import app.overlay.TimerService;
import app.overlay.UrlWaitListener;
import app.overlay.DrawStripRunnable;
import app.overlay.ByteStreamCache;
import app.overlay.BackgroundTask;
import app.overlay.TrackingWebView;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.CharsetDetector;
import app.overlay.CrashLogger;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLToDalnoniaService extends Service {
  public static final String TAG = URLToDalnoniaService.class.getSimpleName();
  /**
   * Asset script read in onCreate and evaluated after every finished page; it stays empty until
   * onCreate has run.
   */
  public static String importJavascript = "";
  // Count of intercepted resource loads that are still pending.
  public static final long[] pendingLoads = new long[1];
  public static final Lock loadLock = new ReentrantLock();
  /**
   * Signalled by ReleaseLoadTask every time pendingLoads drops by one.
   */
  public static final Condition loadCondition = loadLock.newCondition();
  /**
   * getAndSet(true) returns false only on its first call, so setDataDirectorySuffix is attempted
   * at most once per process.
   */
  public static final AtomicReference<Boolean> dataDirectorySet = new AtomicReference<>(Boolean.FALSE);

  /**
   * Guarded by queueLock. The head is the entry being processed and is removed only in
   * finishCurrentUrl. Entries that start with ":" are inline HTML rather than URLs.
   */
  public final List<String> urlQueue = new ArrayList<>();
  /**
   * The PageLoader task from the latest loadUrl call; DISABLE_CAPTURE_NOTIFICATION cancels it.
   */
  public AsyncTask downloadTask = null;
  public DownloadCallback downloadCallback = null;
  public final Lock queueLock = new ReentrantLock();
  /**
   * Main-looper handler created in onCreate; all WebView work and the capture handshakes are
   * posted through it.
   */
  public Handler handler = null;
  public WebView webView = null;
  /**
   * Exposed to pages as "injectedObject" and later turned into the saved element list by
   * ScreenshotTask via toProto.
   */
  public final ElementProtoConverter javascriptBridge = new ElementProtoConverter();
  public ScreenshotTask screenshotTask = null;
  /**
   * Filled by DalnoniaWebViewClient with fetched images and HTML, keyed by full URL, and handed to
   * toProto when no stitched image was produced.
   */
  public final ByteStreamCache responseCache = new ByteStreamCache();

  /**
   * Returns true in every case, so the guards that check it in drawStrip, postStripRender and
   * signalDone always proceed.
   */
  public static boolean canCapture() {
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    // Null intents and intents without an action are ignored. START_NOT_STICKY tells the system
    // not to recreate the service after it is killed.
    if (intent == null || intent.getAction() == null) {
      return START_NOT_STICKY;
    }

    String action = intent.getAction();
    switch (action) {
      case "DOWNLOAD_URL":
        final String url = intent.getStringExtra("url");
        boolean queueWasEmpty;

        try {
          queueLock.lock();
          // Measured before adding, so only the request that finds the queue empty starts
          // processing. Later requests just append, and finishCurrentUrl picks them up as it
          // advances.
          queueWasEmpty = urlQueue.size() == 0;

          List<String> queueAdds = new ArrayList<>();
          // parseUrls fills queueAdds with URLs and possibly a ":" HTML page. The entries are
          // queued only when at least one real URL was found. If nothing is queued and the queue
          // was empty, processQueue below finds it empty and goes straight to the done
          // notification.
          if (parseUrls(url, queueAdds)) {
            urlQueue.addAll(queueAdds);
          }
        } finally {
          queueLock.unlock();
        }

        if (queueWasEmpty) {
          Context context = getApplicationContext();
          NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (nm != null) {
            // Id 4 is the done notification from showDoneNotification; clearing it removes the
            // previous batch's finished notice before a new batch starts.
            nm.cancel(4);
          }
          // The id of the channel.
          String channelId = "DalnoniaUrlCapture";
          boolean channelReady = true;
          // Channels exist only from API 26. This low-importance channel, with sound, vibration
          // and lights off, keeps the progress notice silent.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = context.getString(R.string.notification_dalnonia_fetching_url);
            NotificationChannel mChannel = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.enableLights(false);
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
              // Just act as if the notification was disabled.
              channelReady = false;
            } else {
              nm.createNotificationChannel(mChannel);
            }
          }

          // Without a NotificationManager the service skips startForeground and the toast, but it
          // still processes the queue below.
          if (channelReady) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_download_url);
            // Both the cancel button and swiping the notification away send
            // DISABLE_CAPTURE_NOTIFICATION back to this service. Request code 1 with
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent.
            Intent disableIntent = new Intent("DISABLE_CAPTURE_NOTIFICATION", null,
                    context, URLToDalnoniaService.class);
            disableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent deleteIntent = PendingIntent.getService(context, 1, disableIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.cancel_download_button, deleteIntent);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.ic_notification_icon);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(context.getString(R.string.notification_dalnonia_fetching_url));
            builder.setAutoCancel(true);
            builder.setPriority(0);
            builder.setDeleteIntent(deleteIntent);
            builder.setCustomContentView(rv);
            // Foreground id 3 differs from the done id 4, so stopForeground(true) in stopCapture
            // removes only this progress notice.
            startForeground(3, builder.build());
            Analytics.logLevelStart(getApplicationContext(), "URLDownload");
            AppUtils.showToast(this, R.string.toast_dalnonia_is_downloading_url, Toast.LENGTH_LONG);
          }
          processQueue();
        }
        break;
      // Cancels the download, drops foreground state and the screenshot task, then kills the whole
      // process. That also ends the WebView and discards any queued URLs.
      case "DISABLE_CAPTURE_NOTIFICATION":
        if (downloadTask != null) {
          downloadTask.cancel(true);
          downloadTask = null;
        }
        stopCapture();
        Process.killProcess(Process.myPid());
        break;
    }

    return START_NOT_STICKY;
  }

  /**
   * Removes the progress notification and cancels any running ScreenshotTask; urlQueue is left as
   * it is.
   */
  public final void stopCapture() {
    stopForeground(true);
    if (screenshotTask != null) {
      screenshotTask.cancel(true);
      screenshotTask = null;
    }
  }

  /**
   * Fallback that onPageStarted schedules 60 s ahead: if onPageFinished never arrives, it triggers
   * the same delayed capture. Weak references keep the timer from holding the client or view
   * alive.
   */
  public static final class PageTimeoutTask extends TimerTask {
    public final WeakReference<DalnoniaWebViewClient> clientRef;
    public final WeakReference<WebView> viewRef;

    @Override
    public void run() {
      DalnoniaWebViewClient client = clientRef.get();
      WebView view = viewRef.get();
      if (client != null && view != null) {
        // captureScheduled is shared with onPageFinished, so whichever runs first schedules the
        // capture and the other does nothing. Posting through client.handler moves the capture
        // onto the main thread.
        if (!client.captureScheduled) {
          client.captureScheduled = true;
          client.handler.postDelayed(() -> client.scheduleCapture(view), 5000);
        }
      }
    }

    public PageTimeoutTask(DalnoniaWebViewClient client, WebView view) {
      this.clientRef = new WeakReference<>(client);
      this.viewRef = new WeakReference<>(view);
    }
  }

  // Fetches and caches image and html requests itself, and starts the capture once the page has loaded.
  public static class DalnoniaWebViewClient extends WebViewClient {
    /**
     * Set once per client and never reset, so a client schedules at most one capture. processQueue
     * creates a new client for every queue entry.
     */
    public boolean captureScheduled = false;
    public final ByteStreamCache cache;
    public final Handler handler;
    public final WeakReference<URLToDalnoniaService> serviceRef;
    /**
     * The pending PageTimeoutTask for the current load; it is replaced on each onPageStarted and
     * cancelled in onPageFinished.
     */
    public TimerTask timeoutTask = null;

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      URLToDalnoniaService service = serviceRef.get();
      if (service != null) {
        service.loadUrl(request.getUrl().toString());
      }
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Both overloads funnel into interceptResource, passing the matching superclass call as the
      // fallback.
      return interceptResource(Uri.parse(url), () -> super.shouldInterceptRequest(view, url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      return interceptResource(request.getUrl(), () -> super.shouldInterceptRequest(view, request));
    }

    /**
     * Only paths whose extension maps to an image or text/html MIME type are fetched here;
     * everything else goes to defaultHandler. For example, "/img/logo.png" gives "png", then
     * image/png, so it is fetched and cached. A path ending in ".css" gives text/css and is
     * delegated. A path with no extension never matches the pattern, so mime stays null and the
     * request is delegated.
     */
    public final WebResourceResponse interceptResource(Uri uri, ResponseProvider defaultHandler) {
      String url = uri.toString();
      Pattern fileExtension = Pattern.compile(".+\\.(\\w+)$");

      String path = uri.getPath();
      if (path == null) {
        // Can't find the filename to detect the type so delegate.
        return defaultHandler.respond();
      }
      String mime = null;
      Matcher m = fileExtension.matcher(path);
      if (m.find()) {
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        mime = mimeMap.getMimeTypeFromExtension(m.group(1));
      }
      if (mime == null || (!mime.startsWith("image/") && !mime.startsWith("text/html"))) {
        // It's not something we want to cache so just delegate the request.
        return defaultHandler.respond();
      }
      // The count goes up before the fetch so pollUntilRendered sees in-flight loads. The matching
      // decrement is always scheduled in the finally below, whether the fetch succeeds, fails or
      // PageLoader.create returns null.
      try {
        loadLock.lock();
        pendingLoads[0]++;
      } finally {
        loadLock.unlock();
      }
      try {
        PageLoader pl = PageLoader.create(url, null);
        if (pl != null) {
          try {
            // pl.get() blocks the calling WebView worker thread until the fetch completes. A
            // successful body is stored in cache under the full URL and returned to the WebView as
            // a new stream over a copy of the bytes.
            boolean success = (Boolean) pl.get();
            byte[] pageData = pl.content;
            if (success && pageData != null) {
              ByteArrayOutputStream bytes = new ByteArrayOutputStream();
              bytes.write(pageData);
              cache.put(url, bytes);
              // Copy the bytes to the output.
              ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes.toByteArray());
              // The response always declares UTF-8, whatever encoding the fetched body actually
              // uses.
              WebResourceResponse response = new WebResourceResponse(mime, "UTF-8", inputStream);
              return response;
            }
          } catch (Exception e) {
            // Returning null hands the resource back to the WebView to load normally. The same
            // happens when the loader is null or the fetch reports failure.
            return null;
          }
        }
      } finally {
        // The decrement runs 3 s after each fetch ends, so pendingLoads stays raised for that long
        // after the response is returned.
        TimerService.timer.schedule(new ReleaseLoadTask(), 3000L);
      }
      return null;
    }

    public DalnoniaWebViewClient(ByteStreamCache cache, Handler handler, URLToDalnoniaService service) {
      this.cache = cache;
      this.handler = handler;
      this.serviceRef = new WeakReference<>(service);
    }

    /**
     * Forwards to the static scheduler only while the service is still alive; that adds another 2
     * s before startCapture.
     */
    public void scheduleCapture(WebView view) {
      URLToDalnoniaService service = serviceRef.get();
      if (service != null) {
        URLToDalnoniaService.scheduleCapture(service, view);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The page reports its elements to javascriptBridge ("injectedObject").
      view.evaluateJavascript(importJavascript, null);
      // The page finished, so the 60 s fallback is dropped. The capture then starts about 7 s
      // later: 5 s here plus 2 s in scheduleCapture.
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
      if (!captureScheduled) {
        captureScheduled = true;
        handler.postDelayed(() -> scheduleCapture(view), 5000);
      }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // A new navigation restarts the timeout; the old task is cancelled first so that only one
      // fallback per client is pending.
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
      timeoutTask = new PageTimeoutTask(this, view);
      TimerService.timer.schedule(timeoutTask, 60000L);
    }

    /**
     * Errors are not acted on here; the entry still moves on only through onPageFinished or the 60
     * s PageTimeoutTask.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The view is destroyed and foreground state dropped, then killProcess ends the process,
      // abandoning the rest of the queue.
      view.destroy();
      URLToDalnoniaService service = serviceRef.get();
      if (service != null) {
        service.stopCapture();
      }
      Process.killProcess(Process.myPid());
      return super.onRenderProcessGone(view, detail);
    }

    /**
     * Runs on the timer thread, undoes one interceptResource increment and wakes one waiter on
     * loadCondition, all under loadLock.
     */
    public static final class ReleaseLoadTask extends TimerTask {
      @Override
      public void run() {
        try {
          loadLock.lock();
          pendingLoads[0]--;
          loadCondition.signal();
        } finally {
          loadLock.unlock();
        }
      }
    }
  }

  /**
   * Both overrides only defer to the WebChromeClient defaults.
   */
  public class ConsoleChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      return super.onConsoleMessage(consoleMessage);
    }
  }

  /**
   * Runs in the background and drives the main thread in lockstep. Each step sets a flag, posts
   * work through handler and blocks on a lock and condition until the main-thread side clears the
   * flag. It first lays the view out at full content height, then either saves a stitched image
   * or, when no strip was drawn, saves the bridge's element data. onPostExecute then advances the
   * service queue.
   */
  public static class ScreenshotTask extends BackgroundTask {
    public final Handler handler;
    public final WeakReference<Context> contextRef;
    public final WeakReference<URLToDalnoniaService> serviceRef;
    public final WeakReference<WebView> viewRef;
    public final int viewWidth;
    public final int viewHeight;
    /**
     * One-element arrays so the values set in the constructor can be replaced; processInBackground
     * overwrites them with the scroll-derived content size.
     */
    public final int[] contentWidth = new int[1];
    public final int[] contentHeight = new int[1];
    public final ElementProtoConverter bridge;
    public final String pageUrl;
    public final ByteStreamCache cache;
    /**
     * The real screen size in pixels. Every strip bitmap has this size, and a size of (0,0), which
     * happens when no WindowManager was found, makes processInBackground return at once.
     */
    public final Point viewSize = new Point();

    public ScreenshotTask(URLToDalnoniaService service, String pageUrl, Handler handler,
                   WebView view, ElementProtoConverter bridge,
                   ByteStreamCache streamCache) {
      this.cache = streamCache;
      this.pageUrl = pageUrl;
      this.serviceRef = new WeakReference<>(service);
      this.bridge = bridge;
      viewRef = new WeakReference<>(view);
      contentWidth[0] = view.getWidth();
      // getContentHeight is in CSS pixels, not view pixels; processInBackground replaces both
      // values before they are used.
      contentHeight[0] = view.getContentHeight();
      viewWidth = view.getWidth();
      viewHeight = view.getHeight();
      contextRef = new WeakReference<>(view.getContext().getApplicationContext());
      WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
      if (wm != null) {
        AppUtils.getRealMetrics(wm, viewSize);
      }
      this.handler = handler;
    }

    @Override
    public Object processInBackground(Object... objects) {
      Context context = contextRef.get();
      // Without a context or a screen size there is nothing to capture.
      if (context == null || viewSize.x == 0 || viewSize.y == 0) {
        return null;
      }

      // A one-shot handshake reused for every step: this thread sets block to true, posts work,
      // then waits until a main-thread callback sets it to false and signals.
      ReentrantLock lock = new ReentrantLock();
      boolean[] block = new boolean[1];
      Condition condition = lock.newCondition();

      final int[] scrollY = new int[1];

      TrackingWebView view = (TrackingWebView) viewRef.get();
      if (view == null) {
        return null;
      }

      contentWidth[0] = view.getContentWidthFromScroll();
      contentHeight[0] = view.getContentHeightFromScroll();

      final ScreenStitcher[] stitcher = new ScreenStitcher[1];

      // waitForLayout returns true when the view is gone or the wait was interrupted. It returns
      // false after the view has been laid out at content height and pending loads have settled.
      if (waitForLayout(contentHeight[0])) {
        return null;
      }

      scrollY[0] = 0;
      // Strips are taken one screen height apart until the offset passes the content height, up to
      // 200 strips. For example, contentHeight 5000 with viewSize.y 2000 gives strips at 0, 2000
      // and 4000, so three iterations.
      for (int i = 0; scrollY[0] < contentHeight[0] && i < 200; ++i) {
        if (isCancelled()) {
          return null;
        }

        TrackingWebView stripView = (TrackingWebView) viewRef.get();
        if (stripView == null) {
          cancel(true);
          return null;
        }
        try {
          lock.lock();
          block[0] = true;
        } finally {
          lock.unlock();
        }

        // The posted runnable gets the handshake objects and the stitcher slot. This thread sleeps
        // until block is cleared; an interrupt ends the task without saving anything.
        handler.post(new DrawStripRunnable(this, scrollY, stripView, stitcher,
                lock, block, condition));
        try {
          lock.lock();
          while (block[0]) {
            try {
              condition.await();
            } catch (InterruptedException e) {
              return null;
            }
          }
        } finally {
          lock.unlock();
        }

        // Waits until the stitcher's own task queue is empty, so earlier strips are processed
        // before the next bitmap is drawn. Interrupts here are ignored and the wait continues.
        if (stitcher[0] != null) {
          // Wait for the stitcher to finish processing the previous strips.
          ScreenStitcher current = stitcher[0];
          try {
            current.taskQueue.lock.lock();
            while (current.taskQueue.pendingTasks.size() > 0) {
              try {
                current.taskQueue.condition.await();
              } catch (InterruptedException e) {}
            }
          } finally {
            current.taskQueue.lock.unlock();
          }
        }
        scrollY[0] += viewSize.y;
      }

      // Once any strip created a stitcher, the stitched image is saved and the element-list path
      // below is skipped. If the view has been collected, saveBlock stays false, the wait ends at
      // once and nothing is saved.
      if (stitcher[0] != null) {
        ScreenStitcher finishedStitcher = stitcher[0];
        TrackingWebView finalView = (TrackingWebView) viewRef.get();

        ReentrantLock saveLock = new ReentrantLock();

        boolean[] saveBlock = new boolean[1];
        Condition saveCondition = saveLock.newCondition();

        if (finalView != null) {
          saveBlock[0] = true;
          // UrlWaitListener holds the save lock, flag and condition; the wait below ends when the
          // flag is cleared or the thread is interrupted.
          finishedStitcher.startSave(finalView.getContext().getApplicationContext(), null, new UrlWaitListener(saveLock, saveBlock, saveCondition), new AtomicBoolean());
        }
        try {
          saveLock.lock();
          while (saveBlock[0]) {
            try {
              saveCondition.await();
            } catch (InterruptedException e) {
              break;
            }
          }
        } finally {
          saveLock.unlock();
        }
        return null;
      }

      // Reached only when no strip produced a stitcher, for example when a content height of 0
      // meant the loop never ran.
      if (waitForLayout(contentHeight[0])) {
        return null;
      }

      if (isCancelled()) {
        return null;
      }

      view = (TrackingWebView) viewRef.get();
      if (view == null) {
        cancel(true);
        return null;
      }
      TrackingWebView finalView = view;
      try {
        lock.lock();
        block[0] = true;
      } finally {
        lock.unlock();
      }

      // signalDone clears block once the callback given to postAfterInvalidate runs, so the wait
      // below ends only after that point.
      view.postAfterInvalidate(() -> signalDone(finalView, lock, block, condition));

      try {
        lock.lock();
        while (block[0]) {
          try {
            condition.await();
          } catch (InterruptedException e) {
            return null;
          }
        }
      } finally {
        lock.unlock();
      }

      // Density and JPEG quality go with the content size, page URL and response cache into
      // toProto. fetchDocumentBytes is passed as the loader that the converter may call for a URL.
      float density = context.getResources().getDisplayMetrics().density;
      int jpgQuality = Preferences.getJpgQuality(context);

      ScreenInfoProto$WebElementPropertiesList recognizedData = bridge.toProto(jpgQuality, density, contentWidth[0],
              contentHeight[0], System.currentTimeMillis(), pageUrl, cache,
              ScreenshotTask::fetchDocumentBytes, true);
      if (recognizedData != null) {
        ThumbnailRequest.saveRecognizedPage(context, recognizedData);
      }

      return null;
    }

    /**
     * The same PageLoader pattern as interceptResource, but without caching or load counting. It
     * blocks until the fetch is done and returns null on failure, an exception or a null loader.
     */
    public static ByteArrayOutputStream fetchDocumentBytes(String url) {
      PageLoader pl = PageLoader.create(url, null);
      if (pl != null) {
        try {
          boolean success = (Boolean) pl.get();
          byte[] pageData = pl.content;
          if (success && pageData != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(pageData);
            return bytes;
          }
        } catch (Exception e) {
          return null;
        }
      }
      return null;
    }

    /**
     * Runs on the main thread. It draws one screen-sized strip at scrollY[0], creates the stitcher
     * from the first bitmap and appends later ones, then clears block so the background thread
     * continues.
     */
    public void drawStrip(int[] scrollY, TrackingWebView view, ScreenStitcher[] stitcher,
                           Lock lock, boolean[] block, Condition condition) {
      if (!canCapture()) {
        return;
      }
      Bitmap bm = captureBitmap(view, scrollY[0], viewSize);
      if (stitcher[0] == null) {
        stitcher[0] = new ScreenStitcher(view.getContext().getApplicationContext(), bm, "web");
      } else {
        stitcher[0].updateStitch(view.getContext().getApplicationContext(), bm);
      }
      try {
        lock.lock();
        block[0] = false;
        condition.signal();
      } finally {
        lock.unlock();
      }
    }

    /**
     * Runs drawStrip on the handler 300 ms later, with the same arguments.
     */
    public void postStripRender(int[] scrollY, TrackingWebView view, ScreenStitcher[] stitcher,
                                 Lock lock, boolean[] block, Condition condition) {
      if (!canCapture()) {
        return;
      }
      handler.postDelayed(() -> drawStrip(scrollY, view, stitcher, lock, block, condition), 300);
    }

    /**
     * Ends one handshake wait by clearing block and signalling under the given lock.
     */
    public static void signalDone(TrackingWebView view, Lock lock, boolean[] block, Condition condition) {
      if (!canCapture()) {
        return;
      }
      try {
        lock.lock();
        block[0] = false;
        condition.signal();
      } finally {
        lock.unlock();
      }
    }

    /**
     * The main-thread half of waitForLayout. It forces the view to full width and the given height
     * so the whole document can be drawn, scrolls to the top, and after 3 s starts polling pending
     * loads.
     */
    public void measureAndScroll(TrackingWebView view, int measuredHeight,
                                  boolean[] block, Lock lock, Condition condition) {
      // OR-ing a size with MeasureSpec.EXACTLY builds the same spec as makeMeasureSpec for sizes
      // below 2^30, so the view is forced to exactly these dimensions.
      view.measure(view.getMeasuredWidth() | View.MeasureSpec.EXACTLY, measuredHeight | View.MeasureSpec.EXACTLY);
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      view.scrollTo(0, 0);
      handler.postDelayed(
              () -> pollUntilRendered(SystemClock.elapsedRealtime() + 10000, handler, block, lock, condition), 3000);
    }

    /**
     * Rechecks every 100 ms on the handler while loads are pending and the deadline has not
     * passed. Once either condition ends the polling, it waits another 3 s and clears block. The
     * deadline is computed when the first poll runs, so the whole wait is capped near 3 + 10 + 3 =
     * 16 s. If loads settle 4 s into polling, it takes about 10 s.
     */
    public static void pollUntilRendered(long endTime, Handler handler, boolean[] block, Lock lock,
                                          Condition condition) {
      try {
        loadLock.lock();
        boolean timedOut = (endTime - SystemClock.elapsedRealtime()) <= 0;
        if (timedOut || pendingLoads[0] <= 0) {
          handler.postDelayed(() -> {
            try {
              lock.lock();
              block[0] = false;
              condition.signal();
            } finally {
              lock.unlock();
            }
          }, 3000);
          return;
        } else {
          handler.postDelayed(() -> pollUntilRendered(endTime, handler, block, lock, condition), 100);
        }
      } finally {
        loadLock.unlock();
      }
    }

    /**
     * Returns true when the task should stop, either because the view was collected and the task
     * cancelled or because the wait was interrupted. It blocks the calling thread on work posted
     * to the main-thread handler, so it must not be called on the main thread.
     */
    public final boolean waitForLayout(int measuredHeight) {
      TrackingWebView view = (TrackingWebView) viewRef.get();
      if (view == null) {
        cancel(true);
        return true;
      }
      ReentrantLock lock = new ReentrantLock();
      boolean[] block = new boolean[1];
      Condition condition = lock.newCondition();
      try {
        lock.lock();
        block[0] = true;
      } finally {
        lock.unlock();
      }
      logMemoryUsage();
      handler.post(() -> measureAndScroll(view, measuredHeight, block, lock, condition));
      try {
        lock.lock();
        while (block[0]) {
          try {
            condition.await();
          } catch (InterruptedException e) {
            return true;
          }
        }
      } finally {
        lock.unlock();
      }
      logMemoryUsage();
      return false;
    }

    @Override
    public void onPostExecute(Object unused) {
      super.onPostExecute((Void)unused);
      URLToDalnoniaService service = serviceRef.get();
      if (service != null) {
        URLToDalnoniaService.finishCurrentUrl(service);
      }
    }
  }

  /**
   * Builds a one-element page from text without a WebView: 1080 wide with 30 px margins, its
   * height taken from measuring the HTML in a TextView at text size 40. If the text measures 500
   * px tall, the page is 560 high, and the element spans 30 to 530 vertically and 30 to 1050
   * horizontally.
   */
  public static class TextNoteTask extends BackgroundTask {
    public final WeakReference<Context> contextRef;
    public final String html;
    public final Runnable onDone;

    public TextNoteTask(Context context, String html, Runnable onDone) {
      this.contextRef = new WeakReference<>(context.getApplicationContext());
      this.onDone = onDone;
      this.html = html;
    }

    @Override
    public Object processInBackground(Object... objects) {
      Context context = contextRef.get();
      if (context != null) {
        ScreenInfoProto$WebElementPropertiesList.Builder list = ScreenInfoProto$WebElementPropertiesList.newBuilder();
        list.setDensity(1.0F);
        list.setTimestamp(System.currentTimeMillis());
        list.setContentWidth(1080);
        TextView textView = new TextView(context);
        CharSequence text = Html.fromHtml(html);
        textView.setText(text);
        textView.setTextSize(40.0F);
        // The width spec is exactly 1020, so the text wraps at that width; UNSPECIFIED height lets
        // the measured height cover all the wrapped lines.
        textView.measure((list.getContentWidth() - 60) | View.MeasureSpec.EXACTLY, View.MeasureSpec.UNSPECIFIED);
        list.setContentHeight(textView.getMeasuredHeight() + 60);
        ScreenInfoProto$WebElementProperties.Builder element = ScreenInfoProto$WebElementProperties.newBuilder();
        element.setLeft(30.0F);
        element.setTop(30.0F);
        element.setVisible(true);
        element.setRight(textView.getMeasuredWidth() + 30);
        element.setBottom(textView.getMeasuredHeight() + 30);
        element.setBackgroundColor(Color.WHITE);
        element.setColor(Color.BLACK);
        element.setFontSize(20.0F);
        // The element stores the raw HTML string, while the bounds came from measuring the
        // rendered text.
        element.setText(html);

        list.addElement(element);
        ThumbnailRequest.saveRecognizedPage(context, list.build());
      }

      return null;
    }

    /**
     * onDone runs whether the task is cancelled or completes.
     */
    @Override
    public void onCancelled() {
      super.onCancelled();
      if (onDone != null) {
        onDone.run();
      }
    }

    @Override
    public void onPostExecute(Object unused) {
      super.onPostExecute((Void)unused);
      if (onDone != null) {
        onDone.run();
      }
    }
  }

  /**
   * Receives the fetched page from PageLoader, cleans it and posts the load into the WebView.
   * Every failure ends in notifyFailure, which skips the current queue entry so the queue keeps
   * moving.
   */
  public static class DownloadCallback implements PageLoader.LoadListener {

    // Handler of the main thread, where the page is loaded into the WebView.
    public final Handler handler;
    public final WeakReference<WebView> viewRef;
    public final WeakReference<URLToDalnoniaService> serviceRef;

    public DownloadCallback(Handler handler, WebView view, URLToDalnoniaService service) {
      this.handler = handler;
      viewRef = new WeakReference<WebView>(view);
      this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public void onStart() {}

    @Override
    public void onProgress(URL url, int percentDone) {}

    @Override
    public void onResult(boolean loaded, String url, byte[] htmlBytes) {
      if (!loaded) {
        notifyFailure();
        return;
      }
      String charsetName = CharsetDetector.detectCharset(htmlBytes);

      // If decoding with the detected charset throws, html stays null and the original bytes are
      // loaded unchanged.
      if (htmlBytes != null) {
        String html = null;
        try {
          html = new String(htmlBytes, charsetName);
        } catch (UnsupportedEncodingException e) {
          CrashLogger.logException(e, "vs","UrlDownload", null);
        }
        if (html != null) {
          String lowerInnerBody = html.toLowerCase();
          int searchFrom;
          List<Pair<Integer, Integer>> ranges = new ArrayList<>();
          // Records the start of every lowercase "<script>" tag (exact text, no attributes) and
          // the start of its closing tag. searchFrom skips the 8-character opening tag, and
          // endIndex is -1 for an unclosed script.
          for (int startIndex = lowerInnerBody.indexOf("<script>"); startIndex >= 0;
               startIndex = lowerInnerBody.indexOf("<script>", searchFrom)) {
            searchFrom = startIndex + 8;
            int endIndex = lowerInnerBody.indexOf("</script>", searchFrom);
            ranges.add(new Pair<>(startIndex, endIndex));
          }
          if (ranges.size() != 0) {
            // Ranges are cut from last to first so earlier indices stay valid; 9 is the length of
            // "</script>". For example, "a<script>x</script>b" gives range (1,10) and becomes
            // "ab". An unclosed script cuts everything from its tag onward.
            for (int i = ranges.size(); --i >= 0;) {
              int startPoint = ranges.get(i).first;
              int endPoint = ranges.get(i).second;
              if (endPoint >= 0) {
                html = html.substring(0, startPoint) + html.substring(endPoint + 9);
              } else {
                html = html.substring(0, startPoint);
              }
            }
          }

          if (url.contains("wikipedia.org")) {
            // For URLs containing that host, removes the text "collapsible-block" from div opening
            // tags, keeping what surrounds it through $1 and $2.
            html = html.replaceAll("(<div[^>]+)collapsible-block([^<]+)", "$1$2");
          }
          // Maps the first declaration found by each pattern to the same prefix with UTF-8, since
          // the page is re-encoded as UTF-8 below. The meta fix is skipped when it would change
          // nothing.
          ArrayMap<String, String> charsetFixes = new ArrayMap<>();
          {
            Matcher httpEquivMatcher = CharsetDetector.HTTP_EQUIV_PATTERN.matcher(html);
            if (httpEquivMatcher.find() && httpEquivMatcher.groupCount() > 2) {
              charsetFixes.put(httpEquivMatcher.group(1) + httpEquivMatcher.group(2),
                      httpEquivMatcher.group(1) + "UTF-8");
            }
          }
          {
            Matcher metaMatcher = CharsetDetector.META_CHARSET_PATTERN.matcher(html);
            if (metaMatcher.find() && metaMatcher.groupCount() > 2) {
              String prefixBefore = metaMatcher.group(1) + metaMatcher.group(2);
              String prefixAfter = metaMatcher.group(1) + "UTF-8";
              if (!prefixBefore.equals(prefixAfter)) {
                charsetFixes.put(prefixBefore, prefixAfter);
              }
            }
          }
          for (Iterator<Map.Entry<String, String>> it = charsetFixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            // replaceAll rewrites every occurrence matching the found declaration text, not only
            // the first one.
            html = html.replaceAll(entry.getKey(), entry.getValue());
            it.remove();
          }

          // Re-encoding as UTF-8 matches the rewritten declarations and the UTF-8 decoding in
          // loadProcessedHtml.
          htmlBytes = html.getBytes(Charset.forName("UTF-8"));
        }
      }
      if (htmlBytes != null) {
        byte[] finalHtmlBytes = htmlBytes;
        // WebView calls must run on the main thread, so the load is posted to handler.
        handler.post(() -> loadProcessedHtml(finalHtmlBytes, url));
      } else {
        notifyFailure();
      }
    }

    public void loadProcessedHtml(byte[] htmlBytes, String url) {
      WebView view = viewRef.get();
      if (view != null) {
        final String decodedData = new String(htmlBytes, Charset.forName("UTF-8"));
        // loadDataWithBaseURL resolves relative links and resources against this base, and those
        // requests then pass through shouldInterceptRequest.
        final String baseURL = CharsetDetector.getBaseURL(url);
        // Load the data as utf-8.
        view.loadDataWithBaseURL(baseURL, decodedData, null,
                Charset.forName("UTF-8").toString(), null);
      } else {
        notifyFailure();
      }
    }

    /**
     * Skips the current entry by posting finishCurrentUrl to the main thread; it does nothing once
     * the service has been collected.
     */
    public final void notifyFailure() {
      URLToDalnoniaService service = serviceRef.get();
      if (service != null) {
        handler.post(() -> URLToDalnoniaService.finishCurrentUrl(service));
      }
    }
  }

  /**
   * Adds a further 2 s on the main thread before startCapture.
   */
  public static void scheduleCapture(URLToDalnoniaService service, WebView view) {
    service.handler.postDelayed(() -> service.startCapture(view), 2000);
  }

  /**
   * Removes the head, which is the entry just handled, under queueLock, then starts the next one.
   * An empty queue makes processQueue end the batch.
   */
  public static void finishCurrentUrl(URLToDalnoniaService service) {
    try {
      service.queueLock.lock();
      if (service.urlQueue.size() > 0) {
        service.urlQueue.remove(0);
      }
    } finally {
      service.queueLock.unlock();
    }
    service.processQueue();
  }

  public static void logMemoryUsage() {
    final long MB = 1024L * 1024L;
    long size = Runtime.getRuntime().totalMemory() / MB;
    long free = Runtime.getRuntime().freeMemory() / MB;
    long max = Runtime.getRuntime().maxMemory() / MB;
    long nativeAllocated = Debug.getNativeHeapAllocatedSize() / MB;
    long nativeFree = Debug.getNativeHeapFreeSize() / MB;
    long nativeSize = Debug.getNativeHeapSize() / MB;
  }

  /**
   * The canvas is shifted up by scrollY so the view's content at that offset lands at the bitmap's
   * top. For example, scrollY 2000 with a 1080x2000 bitmap draws view rows 2000 to 3999.
   */
  public static Bitmap captureBitmap(WebView view, int scrollY, Point viewSize) {
    Bitmap b = Bitmap.createBitmap(viewSize.x, viewSize.y, Bitmap.Config.ARGB_8888);
    final Canvas c = new Canvas(b);
    c.translate(0, -scrollY);

    view.draw(c);
    return b;
  }

  /**
   * Reads the head without removing it, because only finishCurrentUrl removes entries. An empty
   * queue ends the batch: the view is destroyed, foreground state dropped and the done
   * notification shown.
   */
  public final void processQueue() {
    String url;
    try {
      queueLock.lock();
      if (urlQueue.size() == 0) {
        if (webView != null) {
          try {
            webView.destroy();
          } catch (Exception e) {}
        }
        stopCapture();
        showDoneNotification();
        return;
      }

      url = urlQueue.get(0);
    } finally {
      queueLock.unlock();
    }

    if (url == null) {
      return;
    }

    WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    if (wm == null) {
      return;
    }

    Point viewSize = new Point();
    AppUtils.getRealMetrics(wm, viewSize);

    // setDataDirectorySuffix throws once a WebView exists in the process, so only the first call
    // ever tries it; failures are ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !dataDirectorySet.getAndSet(true)) {
      try {
        WebView.setDataDirectorySuffix("urlDownload");
      } catch (Exception e) {
      }
    }

    try {
      // Must run before WebViews are created. It lets draw() render parts of the page outside the
      // visible area, which captureBitmap relies on for every strip.
      WebView.enableSlowWholeDocumentDraw();
    } catch (Exception e) {}


    try {
      // Each entry gets a new view and a new client, so per-page state such as captureScheduled
      // and timeoutTask starts fresh.
      webView = new TrackingWebView(getApplicationContext());
      // Software rendering lets view.draw paint the page onto a plain bitmap canvas.
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      webView.setDrawingCacheEnabled(false);
      webView.setBackgroundColor(0);
      webView.getSettings().setDefaultTextEncodingName("utf-8");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        webView.getSettings().setSafeBrowsingEnabled(false);
      }
      // The view is never attached to a window in this code, so it is measured and laid out by
      // hand at the real screen size.
      webView.measure(viewSize.x | View.MeasureSpec.EXACTLY,
              viewSize.y | View.MeasureSpec.EXACTLY);
      webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
      webView.getSettings().setJavaScriptEnabled(true);
      // Pages reach the bridge under this name, so the asset script depends on it.
      webView.addJavascriptInterface(javascriptBridge, "injectedObject");
      webView.getSettings().setDomStorageEnabled(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUserAgentString(
              "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Mobile Safari/537.36");
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

      webView.setWebViewClient(new DalnoniaWebViewClient(responseCache, handler, this));
      webView.setWebChromeClient(new ConsoleChromeClient());

      // Entries starting with ":" are inline HTML from parseUrls. They load directly, without
      // PageLoader, script stripping or charset rewriting.
      if (url.startsWith(":")) {
        webView.loadDataWithBaseURL(null, url.substring(1), "text/html", "utf-8", null);
      } else {
        loadUrl(url);
      }
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "UrlToDalnoniaService webview", null);
    }
  }

  public final void loadUrl(String url) {
    // Starts an asynchronous fetch whose result goes to a new DownloadCallback bound to the
    // current webView. It is used for queue heads and for in-page navigation.
    downloadTask = PageLoader.createWithListener(url, true, downloadCallback = new DownloadCallback(handler, webView, this), null, null);
  }

  public final void startCapture(WebView view) {
    try {
      // A content height of 0 means nothing rendered, so the entry is skipped and the queue
      // advances.
      if (view.getContentHeight() == 0) {
        finishCurrentUrl(this);
        return;
      }
      WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
      if (wm == null) {
        return;
      }

      Point viewSize = new Point();
      AppUtils.getRealMetrics(wm, viewSize);

      if (viewSize.x == 0 || viewSize.y == 0) {
        return;
      }

      screenshotTask = new ScreenshotTask(this, view.getUrl(), handler, view, javascriptBridge,
              responseCache);
      TaskRunner.executeOnHighPriority(screenshotTask);
    } catch (Exception e) {
      CrashLogger.logException(e, TAG, "UrlToDalnoniaService webview", null);
    }
  }

  /**
   * Posted as id 4, which the next batch start and cancelNotification remove. Tapping it opens
   * ProcessImageActivity with ACTION_VIEW. Dismissing it sends DISABLE_CAPTURE_NOTIFICATION, which
   * kills the process.
   */
  public final void showDoneNotification() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) {
      // Just act as if the notification was disabled.
      return;
    }
    // The id of the channel.
    String channelId = "DalnoniaUrlDoneCapture";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The user-visible name of the channel.
      CharSequence name = getString(R.string.notification_dalnonia_finished_fetching_url);
      // Unlike the silent progress channel, this channel plays the default notification sound,
      // vibrates and shows a red light.
      NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
      AudioAttributes audioAttributes = new AudioAttributes
              .Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION)
              .build();
      mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
      mChannel.enableVibration(true);
      mChannel.setLightColor(Color.RED);
      mChannel.enableLights(true);
      notificationManager.createNotificationChannel(mChannel);
    }

    Intent disableIntent = new Intent("DISABLE_CAPTURE_NOTIFICATION", null, this, URLToDalnoniaService.class);
    disableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent deleteIntent = PendingIntent.getService(this, 1, disableIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    Intent notificationIntent = new Intent(this,ProcessImageActivity.class);
    notificationIntent.setAction(Intent.ACTION_VIEW);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
    builder.setSmallIcon(R.drawable.ic_notification_icon);
    builder.setContentTitle(getString(R.string.app_name));
    builder.setContentText(getString(R.string.notification_dalnonia_finished_fetching_url));
    builder.setAutoCancel(true);
    builder.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI);
    builder.setDeleteIntent(deleteIntent);
    builder.setContentIntent(contentIntent);

    notificationManager.notify(4, builder.build());
    AppUtils.showToast(this, R.string.notification_dalnonia_finished_fetching_url, Toast.LENGTH_SHORT);
    Analytics.logLevelEnd(getApplicationContext(), "URLDownload");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before any start command, so handler is ready by the time onStartCommand and
    // processQueue use it.
    importJavascript = AppUtils.readAssetText(getApplicationContext(), "url_import_javascript.js");
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Entry point for other components. Text with at least one URL starts the service, using a
   * foreground start on API 26 and later. Text with no URL is saved directly as a note page, with
   * no service involved. The service parses the raw text again, so mixed text also queues a ":"
   * page of the whole text.
   */
  public static void submitUrl(Context context, String url) {
    if (url == null || url.isEmpty()) {
      return;
    }
    List<String> tempUrls = new ArrayList<>();
    if (parseUrls(url, tempUrls)) {
      Analytics.logAnalyticsClick(context, "url_download");
      Intent startIntent = new Intent(context, URLToDalnoniaService.class);
      startIntent.setAction("DOWNLOAD_URL");
      startIntent.putExtra("url", url);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(startIntent);
      } else {
        context.startService(startIntent);
      }
    } else {
      Analytics.logAnalyticsClick(context, "note_from_clipboard");
      // Save the text as a note page.
      TaskRunner.executeOnLowPriority(new TextNoteTask(context, url, null));
    }
  }

  public static void cancelNotification(Context context) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) {
      // Just act as if the notification was disabled.
      return;
    }
    // Removes only the done notification (id 4); the progress notice with id 3 is left to
    // stopForeground.
    nm.cancel(4);
  }

  public static boolean parseUrls(String url, List<String> ret) {
    if (url == null || url.isEmpty()) {
      ret.add(":<html><body>Error</body></html>");
      return false;
    }
    String[] parts = url.split(" ", 50);
    boolean addedUrl = false;
    boolean addedText = false;
    for (String part : parts) {
      String tempUrl = null;
      if (URLUtil.isValidUrl(part)) {
        tempUrl = part;
      } else if (Patterns.WEB_URL.matcher(part).matches()) {
        // Maybe part of a url that only needs a prefix (URLUtil.isValidUrl only looks at the
        // scheme, so any word would pass with one).
        if (!part.startsWith("www") && URLUtil.isValidUrl("https://www." + part)) {
          tempUrl = "https://www." + part;
        } else if (URLUtil.isValidUrl("http://" + part)) {
          tempUrl = "http://" + part;
        }
      }
      if (tempUrl != null) {
        ret.add(tempUrl);
        addedUrl = true;
      } else {
        addedText = true;
      }
    }
    // One non-URL piece is enough to add a page of the whole original text, URLs included. Double
    // spaces produce empty pieces that count as text.
    if (addedText) {
      // Add an item to create a page from the non-url text.
      ret.add(":<html><body>" + url + "</body></html>");
    }
    return addedUrl;
  }

  /**
   * Defers the superclass response, so it is computed only when interceptResource delegates.
   */
  public interface ResponseProvider {
    WebResourceResponse respond();
  }
}
