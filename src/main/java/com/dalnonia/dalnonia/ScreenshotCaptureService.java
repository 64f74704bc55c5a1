/*
 * Runs an Android service that owns one MediaProjection session and uses it for still screenshots,
 * screen recording and an assistant-setup helper that scans captured frames for on-screen targets,
 * and also manages the floating edge button and the status-bar notifications. Callers reach it in
 * two ways: static helpers bind with a ServiceLauncherConnection that posts one Message, whose
 * what code ServiceMessageHandler dispatches, or they send intents whose action onStartCommand
 * switches on. The user's projection grant is kept in static fields under sStateLock;
 * startProjection turns it into a MediaProjection, createVirtualDisplay routes frames into an
 * ImageReader or a ScreenRecorder, and ImageAvailableListener hands each bitmap to
 * handleCapturedBitmap. Timer tasks run on TimerService.timer, hold the service through weak
 * references and mostly post their work back to mHandler on the main looper. stopProjection ends a
 * session and then runs any action queued for after it.
 */
package com.dalnonia.dalnonia;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.overlay.RemoteConfigManager;
import app.overlay.StartRecordingCallback;
import app.overlay.ShapeCameraPreview;
import app.overlay.TaskRunner;
import app.overlay.Analytics;
import app.overlay.AnimatedSurfaceView;
import app.overlay.PositionLookup;
import app.overlay.FloatingEdgeView;
import app.overlay.AchievementUnlocker;
import app.overlay.SpotlightView;
import app.overlay.AudioEncoder;
import app.overlay.TimerService;
import app.overlay.EncoderCallback;
import app.overlay.HomeAssistantSession;
import app.overlay.ScreenRecorder;
import app.overlay.BackgroundTask;
import app.overlay.BitmapMath;
import app.overlay.ScreenshotCaptureCallbacks;
import app.overlay.WhereToTapDetector;
import app.overlay.EdgeButtonController;
import app.overlay.LaunchArgs;
import app.overlay.Preferences;
import app.overlay.AppUtils;
import app.overlay.GuideHelperActivity;
import app.overlay.ConfigLauncher;
import app.overlay.ElapsedTimer;
import app.overlay.FloatingControls;
import app.overlay.ConfigAssistLauncher;
import app.overlay.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenshotCaptureService extends Service {

    /**
     * Intent actions that onStartCommand switches on; the notification buttons and the static send
     * helpers build explicit service intents carrying them.
     */
    private static final String STOP_RECORDING_ACTION = "STOPREC";
    private static final String PAUSE_RECORDING_ACTION = "PAUSEREC";
    private static final String RESUME_RECORDING_ACTION = "RESREC";
    private static final String START_VIDEO_RECORDING_ACTION = "RECORDING";
    private static final String NOTIFICATION_LAUNCH_LIST = "LAUNCH_LIST";
    private static final String SHOW_CAPTURE_NOTIFICATION = "showCaptureNotification";
    private static final String DISABLE_NOTIFICATION = "DISABLE_CAPTURE_NOTIFICATION";
    private static final String PROCESS_EDGE_COMMAND = "PROCESS_EDGE";
    private static final String USER_DISMISSING_NOTIFICATION = "userDismissingNotification";
    private static final String DISMISS_EDGE_NOTIFICATION = "dismissEdgeNot";
    /**
     * Broadcast actions sent when a screenshot request ends, when the edge launch finishes and
     * when a recording starts; OneShotReceiver instances registered by the static helpers wait for
     * them to run a caller's callback once.
     */
    private static final String FINISHED_TAKING_SCREENSHOT_ACTION =
        "com.dalnonia.dalnonia.finished_taking_screenshot";
    private static final String EDGE_WAS_LAUNCHED_ACTION =
        "com.dalnonia.dalnonia.edge_launched";
    private static final String STARTED_RECORDING_ACTION =
        "com.dalnonia.dalnonia.started_recording";
    /**
     * Notification ids. mForegroundId records which of them currently backs startForeground, and
     * -1 means none does.
     */
    private static final int ID_NOTIFICATION_CAPTURE = 1;
    private static final int ID_NOTIFICATION_EDGE = 5;
    private static final int ID_NOTIFICATION_MEDIA_PROJECTION = 6;

    public static final String TAG = ScreenshotCaptureService.class.getSimpleName();
    /**
     * Guards sResultCode, sResultData and sPendingAction. These are static so that a grant
     * delivered through setMediaProjectionResultAndToken is still there when the bound service
     * reads it in setupMediaProjection.
     */
    public static final Lock sStateLock = new ReentrantLock();
    /**
     * A zero code or null data means no usable grant; setupMediaProjection treats either case as
     * not ready.
     */
    public static int sResultCode = 0;
    public static Intent sResultData = null;
    /**
     * Runs once, after being taken and cleared under sStateLock, either at the end of
     * stopProjection or from runPendingAction.
     */
    public static Runnable sPendingAction = null;
    public PendingRectTask mPendingRectTask;
    public AssistWarmupTask mWarmupTask;
    public SpotlightView mAssistOverlay;
    public ViewGroup mWaitOverlay;
    public WaitOverlayTimeoutTask mWaitTimer;
    public FloatingEdgeView mFloatingButton;
    public AnimatedSurfaceView mFlipperView;
    public ConstraintLayout mButtonMenu;
    public ConstraintLayout mCameraView;
    public WindowManager.LayoutParams mCameraParams;
    public ShapeCameraPreview cameraPreview;
    public PendingBitmapTask mCaptureTimer;
    public ConfigTimeoutTask mStartTask;
    public PendingAssistConfig mPendingConfig;
    /**
     * Non-null from createVirtualDisplay in recording mode until finishRecording hands it to
     * StopRecordingTask and clears it; pause and resume do nothing to the recorder while it is
     * null.
     */
    public ScreenRecorder mRecorder;
    public PostponedStopTask mHoldTimer;
    public File mVideoFile;
    public RecordTickTask mRecordTimer;
    public MediaProjectionManager mProjectionManager;
    public ImageReader mImageReader;
    public boolean useAltDetection;
    public Rect mCaptureRect;
    public Handler mHandler;
    public BroadcastReceiver mScreenReceiver;
    public ShowHintTask mFallbackTask;
    public AssistPollTask mPollTask;
    public OverlayPermissionTask mOverlayPermTask;
    /**
     * mForegroundShown says whether startForeground is in effect; cancelNotification and the
     * notification-swipe action clear it together with stopForeground.
     */
    public boolean mForegroundShown = false;
    public int mForegroundId = -1;
    /**
     * Per-session projection state shared with ImageAvailableListener and ProjectionStopCallback.
     */
    public final CaptureState mState = new CaptureState();
    /**
     * Capture size used for the screenshot ImageReader and passed to the detector; each entry
     * point overwrites it from its LaunchArgs or the measured display size before capture starts.
     */
    public final Point mDisplaySize = new Point();
    /**
     * Time of the last voice-settings reopen; reopenVoiceSettingsIfStale allows at most one reopen
     * per 5 s.
     */
    public long mLastHandleTime = 0L;
    public boolean assistFromSetup = false;
    /**
     * mStartTimeMs marks when assist polling started, so the poll task can measure how long no
     * target has been found. mFirstShotTime stays 0 until the first assist frame on API 23+, which
     * starts the warmup task.
     */
    public long mStartTimeMs = 0L;
    public long mFirstShotTime = 0L;
    public boolean voiceSettingsOpened = false;
    public boolean rectFound = false;
    public boolean hintScheduled = false;
    /**
     * 0 before any guiding hands, 2 after they have been shown, and 1 after
     * stopAssistAndProjection, which makes showGuidingHands refuse any further hands.
     */
    public int guidingState = 0;
    /**
     * leftHintTime and rightHintTime throttle scheduleRectHold to once per 5 s for gears and name
     * targets respectively; seeing one target zeroes the other's clock.
     */
    public long leftHintTime = 0L;
    /**
     * Guards mPendingRectTask. It is reentrant, so cancelPendingRect can take it again while
     * scheduleRectHold already holds it.
     */
    public final Lock pendingRectLock = new ReentrantLock();
    public long rightHintTime = 0L;
    /**
     * gearsRect and nameRect hold the latest detected targets and are guarded by rectLock; an
     * empty rect means the target was not found.
     */
    public final Rect gearsRect = new Rect();
    public final Rect nameRect = new Rect();
    /**
     * frameId of the newest detection applied to gearsRect and nameRect; results from older frames
     * are discarded.
     */
    public long lastDetectionTime = 0L;
    /**
     * Last rect reported in debug info, so a rect that stays the same across frames is logged only
     * once.
     */
    public final Rect lastDebugRect = new Rect();
    public final Lock rectLock = new ReentrantLock();
    public final FloatingControls floatingControls = new FloatingControls();
    public boolean assistActive = false;
    /**
     * True while a screenshot or video request waits for frames; handleCapturedBitmap then
     * dispatches by captureMode instead of running the detector.
     */
    public boolean pendingCapture = false;
    /**
     * Limits delivery to HomeAssistantSession to one bitmap per request while waiting for the
     * hand; each new request resets it.
     */
    public final AtomicBoolean deliveredOnce = new AtomicBoolean(false);
    public boolean waitForHand = true;
    /**
     * Set from LaunchArgs.startMode; handleCapturedBitmap acts on 0, 1, 4, 5, 6 and 7, and
     * startProjectionCapture treats 3, 4 and 5 specially.
     */
    public int captureMode = 0;
    public ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Recording time counter shared with the ScreenRecorder and the floating controls.
     */
    public final AtomicLong recordingElapsed = new AtomicLong(0L);
    /**
     * Set by the first finishRecording call so that later calls skip the stop work;
     * startProjectionCapture clears it when a new video starts.
     */
    public boolean finishing = false;
    /**
     * Serializes START_VIDEO_RECORDING_ACTION so two quick requests cannot both see the recording
     * flag unset.
     */
    public Lock recordingLock = new ReentrantLock();

    /**
     * Starts the assistant-setup helper. It clears the previous detection rects under rectLock so
     * polling does not act on stale targets, stores the detection mode and size, and sets
     * guidingState back to 0 so hands can show again. Only when startProjection reports a running
     * projection does it mark the helper active, launch the waiting activity and restart polling
     * from setup. When the grant is missing and canShowConfig is true, startProjection asks for
     * permission, and message 4 with pendingMode 1 later calls this again with canShowConfig
     * false.
     */
    public static void startAssistConfigHelper(ScreenshotCaptureService service, boolean canShowConfig,
                                               boolean altDetection, Point displaySize, int resultWhat) {
        // The preference written by setAssistConfigHelper and sendAssistCommand gates the helper;
        // with it off, only a debug event is logged.
        if (!Preferences.isAssistConfigHelpersEnabled(service)) {
            Analytics.logDebug(service, "blk assist config helper");
        } else {
            Analytics.logAnalyticsClick(service.getApplicationContext(), "startAssistConfHelper");
            try {
                service.rectLock.lock();
                service.gearsRect.setEmpty();
                service.nameRect.setEmpty();
            } finally {
                service.rectLock.unlock();
            }
            service.useAltDetection = altDetection;
            service.mDisplaySize.set(displaySize.x, displaySize.y);
            service.guidingState = 0;
            if (service.startProjection(canShowConfig, null, false, resultWhat, 0)) {
                service.assistActive = true;
                service.voiceSettingsOpened = false;
                WhileConfigureAssistantActivity.launch(service.getApplicationContext());
                // The old poll task would otherwise keep ticking next to the new one, so it is
                // cancelled before startAssistPolling replaces the field.
                TimerTask pollTask = service.mPollTask;
                if (pollTask != null) {
                    pollTask.cancel();
                }
                service.startAssistPolling(true);
            }
        }
    }

    /**
     * Sends edge command type 2, which shows the edge if the preference enables it. When after is
     * given, a receiver on the application context runs it once showEdgeOverlay broadcasts
     * EDGE_WAS_LAUNCHED_ACTION in its finally block, then unregisters itself.
     */
    public static void launchEdgeWhenDone(Context context, Runnable after) {
        if (after != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(EDGE_WAS_LAUNCHED_ACTION);
            OneShotReceiver receiver = new OneShotReceiver(after);
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        sendEdgeCommand(context, 2, 0, true);
    }

    /**
     * Resumes the helper after a projection interruption. It cancels the hold timer and restarts
     * the projection, and on success marks the helper active and cancels the poll task without
     * starting a new one. Unlike startAssistConfigHelper it leaves the stored rects, guidingState
     * and the waiting activity untouched.
     */
    public static void resumeAssistConfigHelper(ScreenshotCaptureService service, boolean canShowConfig,
                                                boolean altDetection, Point displaySize, int resultWhat) {
        service.cancelHoldTimer();
        if (!Preferences.isAssistConfigHelpersEnabled(service)) {
            Analytics.logDebug(service, "blk assist config helper");
        } else {
            service.useAltDetection = altDetection;
            if (service.startProjection(canShowConfig, null, false, resultWhat, 0)) {
                service.assistActive = true;
                TimerTask pollTask = service.mPollTask;
                if (pollTask != null) {
                    pollTask.cancel();
                }
            }
            service.mDisplaySize.set(displaySize.x, displaySize.y);
        }
    }

    /**
     * Unpacks the LaunchArgs bundle from message.obj and passes message.arg1 on as the request
     * type to start a still capture. waitForHand follows the stored achievement flag, and
     * deliveredOnce is reset so this request can deliver one bitmap.
     */
    public static void startScreenshotFromMessage(ScreenshotCaptureService service, boolean requestPermission,
                                                  int resultWhat, Message message) {
        service.waitForHand = Preferences.isAchievementUnlocked(service, "ssft");
        service.deliveredOnce.set(false);
        LaunchArgs launchArgs = LaunchArgs.fromBundle((Bundle) message.obj);
        service.startProjectionCapture(false, requestPermission, resultWhat, message.arg1, launchArgs);
    }

    /**
     * Same as startScreenshotFromMessage except that takeAVideo is true, so startProjectionCapture
     * starts a recording instead of scheduling the frame timeout.
     */
    public static void startRecordingFromMessage(ScreenshotCaptureService service, boolean requestPermission,
                                                 int resultWhat, Message message) {
        service.waitForHand = Preferences.isAchievementUnlocked(service, "ssft");
        service.deliveredOnce.set(false);
        LaunchArgs launchArgs = LaunchArgs.fromBundle((Bundle) message.obj);
        service.startProjectionCapture(true, requestPermission, resultWhat, message.arg1, launchArgs);
    }

    /**
     * Delivers STOP_RECORDING_ACTION to onStartCommand through a PendingIntent. The request code
     * is the current time cast to int, so calls made in different milliseconds get distinct
     * PendingIntents instead of reusing an existing one.
     */
    public static void stopRecording(Context context) {
        Intent intent = new Intent(STOP_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            CrashLogger.logException(e, TAG, "stopRecording", null);
        }
    }

    /**
     * Routes an edge command to handleEdgeBundle, and sends nothing while the floating-button
     * preference is off. Types other than 2 travel by binding and sending message 17. Type 2
     * travels as a PROCESS_EDGE_COMMAND start intent; on API 26+, when no instance is running, the
     * intent waits until a bind has created the service and is then sent with
     * startForegroundService.
     */
    public static void sendEdgeCommand(Context context, int type, int numHints, boolean visibility) {
        if (!Preferences.isFloatingButton(context)) {
            return;
        }
        if (type != 2) {
            try {
                Context appContext = context.getApplicationContext();
                // the visibility flag travels in the sign bit of arg2
                ServiceLauncherConnection connection = new ServiceLauncherConnection(17, type,
                    numHints | (visibility ? Integer.MIN_VALUE : 0));
                // Example: numHints 3 with visibility true gives arg2 = 3 | 0x80000000. Message 17
                // recovers 3 with & 0x7fffffff and true from the top bit.
                appContext.getApplicationContext()
                    .bindService(new Intent(appContext, ScreenshotCaptureService.class), connection,
                        Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "launchDalnoniaEdge", null);
            }
            return;
        }
        try {
            Intent intent = new Intent(context, ScreenshotCaptureService.class);
            Bundle edgeArgs = new Bundle();
            edgeArgs.putInt("type", type);
            edgeArgs.putInt("numHints", numHints);
            edgeArgs.putBoolean("visibility", visibility);
            intent.putExtra("bundle", edgeArgs);
            intent.setAction(PROCESS_EDGE_COMMAND);
            if (Build.VERSION.SDK_INT >= 26) {
                // onCreate writes this flag as true and onDestroy as false, so a null or false
                // value means no instance is alive.
                String running = Preferences.getPrefFlagged(context, "scServRunning");
                if (running == null || !Boolean.parseBoolean(running)) {
                    launchServiceWhenReady(context, new StartForegroundRunnable(context, intent));
                    return;
                }
            }
            context.startService(intent);
        } catch (IllegalStateException e) {
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "launchDalnoniaEdge", null);
        }
    }

    /**
     * Registers onFinished before binding, so the finished broadcast cannot arrive before its
     * receiver exists, then sends message 11. The mode travels in arg1 and the handler passes it
     * on as the request type; mode 2 therefore makes startProjectionCapture broadcast finished and
     * stop as soon as the projection runs. The handler sets pendingMode 3, so a grant arriving
     * later through message 4 replays the screenshot.
     */
    public static void takeScreenshotFromService(Context context, int mode, Point displaySize, Rect rect,
                                                 Runnable onFinished) {
        try {
            runWhenScreenshotFinished(context, onFinished);
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(11, mode, 0,
                LaunchArgs.toBundle(displaySize, mode, rect));
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "takeAScreenshotImpl", null);
        }
    }

    /**
     * When the app is background-restricted, the area capture runs through
     * ScreenCaptureImageActivity with mode 6 instead of binding. Otherwise the real screen size is
     * measured and mode 6 goes through the service. In both paths onFinished waits for the
     * finished broadcast.
     */
    public static void takeAreaScreenshot(Context context, Rect rect, Runnable onFinished) {
        if (AppUtils.isBackgroundRestricted(context)) {
            runWhenScreenshotFinished(context, onFinished);
            ScreenCaptureImageActivity.launchWithArea(context, 6, rect);
        } else {
            Point displaySize = new Point();
            AppUtils.getRealScreenSize(context, displaySize);
            takeScreenshotFromService(context, 6, displaySize, rect, onFinished);
        }
    }

    /**
     * Builds the capture notification on a silent, low-importance channel that is hidden on the
     * lock screen. It returns null when no NotificationManager is available on API 26+. For a
     * video it uses the recording layout with stop, pause and resume buttons; otherwise it uses
     * the capture layout with saved-list, quick-alarm, screenshot and optional record buttons.
     */
    public static Notification buildCaptureNotification(Context context, boolean takeAVideo, boolean isPaused) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel("DalnoniaCapture",
                context.getString(R.string.notification_dalnonia_is_active),
                NotificationManager.IMPORTANCE_LOW);
            chan.setSound(null, null);
            chan.enableVibration(false);
            chan.enableLights(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return null;
            }
            manager.createNotificationChannel(chan);
        }

        // take screenshot on tap from notification
        PendingIntent takeScreenshotPending =
            ScreenCaptureImageActivity.createPendingIntent(context, false, "notification", "not");

        // kill service on notification swipe
        Intent onDismiss = new Intent(USER_DISMISSING_NOTIFICATION, null, context, ScreenshotCaptureService.class);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent for
        // this action, so the swipe handler uses the intent built here.
        onDismiss.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent onDisablePending = PendingIntent.getService(context, 1, onDismiss,
            PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DalnoniaCapture");
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notification_dalnonia_is_active));
        // With auto-cancel set, tapping the body both takes a screenshot and clears the
        // notification.
        builder.setAutoCancel(true);
        builder.setDefaults(0);
        builder.setLocalOnly(true);
        builder.setDeleteIntent(onDisablePending);
        builder.setContentIntent(takeScreenshotPending);

        RemoteViews contentView = new RemoteViews(context.getPackageName(),
            takeAVideo ? R.layout.notification_control_recording_layout
                : R.layout.notification_capture_layout);

        // The three buttons may get the same time-based request code when built in the same
        // millisecond, but their actions differ, so their PendingIntents still stay distinct.
        if (takeAVideo) {
            Intent stopRecording = new Intent(STOP_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
            contentView.setOnClickPendingIntent(R.id.stop_recording,
                PendingIntent.getService(context, (int) System.currentTimeMillis(), stopRecording, 0));
            Intent pauseRecording = new Intent(PAUSE_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
            contentView.setOnClickPendingIntent(R.id.pause_recording,
                PendingIntent.getService(context, (int) System.currentTimeMillis(), pauseRecording, 0));
            Intent resumeRecording = new Intent(RESUME_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
            contentView.setOnClickPendingIntent(R.id.resume_recording,
                PendingIntent.getService(context, (int) System.currentTimeMillis(), resumeRecording, 0));
            // Only one of pause and resume is visible at a time: isPaused true shows resume and
            // hides pause.
            if (isPaused) {
                contentView.setViewVisibility(R.id.pause_recording, View.INVISIBLE);
                contentView.setViewVisibility(R.id.resume_recording, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.pause_recording, View.VISIBLE);
                contentView.setViewVisibility(R.id.resume_recording, View.INVISIBLE);
            }
        } else {
            Intent launchListIntent = new Intent(NOTIFICATION_LAUNCH_LIST, null, context, ScreenshotCaptureService.class);
            launchListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            contentView.setOnClickPendingIntent(R.id.notification_app_icon,
                PendingIntent.getService(context, 1, launchListIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            PendingIntent takeQuickAlarmScreenshotPending =
                ScreenCaptureImageActivity.createPendingIntent(context, true, "not_quick_alarm", "notquickalarm");
            // The quick-alarm button is hidden while the remote flag is off; its click intent is
            // attached in either case.
            if (!RemoteConfigManager.quickAlarmEnabled.get()) {
                contentView.setViewVisibility(R.id.take_quick_alarm_button, View.GONE);
            }
            contentView.setOnClickPendingIntent(R.id.take_quick_alarm_button, takeQuickAlarmScreenshotPending);
            contentView.setOnClickPendingIntent(R.id.take_screenshot_button, takeScreenshotPending);
            // The record button exists only while remote config enables video recording;
            // setRecordButton wires it to the fast-track record intent.
            if (RemoteConfigManager.isVideoRecording()) {
                setRecordButton(context, contentView);
            } else {
                contentView.setViewVisibility(R.id.record_screenshot_button, View.GONE);
            }
        }
        builder.setCustomContentView(contentView);
        return builder.build();
    }

    /**
     * Registers onStarted for STARTED_RECORDING_ACTION, then sends message 16 with mode in arg1.
     * The handler sets pendingMode 4 and calls startProjectionCapture with takeAVideo true.
     * Message 5 sends the same broadcast on an assistant-setup denial, which also triggers a
     * waiting onStarted.
     */
    public static void recordVideo(Context context, int mode, Runnable onStarted) {
        try {
            if (onStarted != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(STARTED_RECORDING_ACTION);
                OneShotReceiver receiver = new OneShotReceiver(onStarted);
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
            Context appContext = context.getApplicationContext();
            Point displaySize = new Point();
            AppUtils.getRealScreenSize(context, displaySize);
            ServiceLauncherConnection connection = new ServiceLauncherConnection(16, mode, 0,
                LaunchArgs.toBundle(displaySize, mode, null));
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "recordVideo", null);
        }
    }

    /**
     * Binds with message 18, which the handler ignores; the bind exists so that BIND_AUTO_CREATE
     * creates the service. Once connected, the no-op message is sent and then onBind runs, which
     * callers use to start the now-live service in the foreground.
     */
    public static void launchServiceWhenReady(Context context, Runnable onBind) {
        try {
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(18, 0, 0) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    super.onServiceConnected(name, binder);
                    AppUtils.runIfNotNull(onBind);
                }
            };
            appContext.getApplicationContext()
                .bindService(new Intent(appContext, ScreenshotCaptureService.class), connection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "launchDalnoniaEdge", null);
        }
    }

    /**
     * Builds the edge-button notification at minimum priority on its own channel, with saved-list,
     * control-panel, screenshot and optional record buttons. Unlike the capture notification it
     * has no video controls, and it returns null when no NotificationManager exists on API 26+.
     */
    public static Notification buildEdgeNotification(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel("DalnoniaEdgeControl",
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            chan.setSound(null, null);
            chan.enableVibration(false);
            chan.enableLights(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return null;
            }
            manager.createNotificationChannel(chan);
        }

        // take screenshot on tap from notification
        PendingIntent takeScreenshotPending = ScreenCaptureImageActivity.createPendingIntent(context, false, "", "not");

        // kill service on notification swipe
        Intent onDismiss = new Intent(DISMISS_EDGE_NOTIFICATION, null, context, ScreenshotCaptureService.class);
        onDismiss.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent onDisablePending = PendingIntent.getService(context, 1, onDismiss,
            PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DalnoniaEdgeControl");
        builder.setSmallIcon(R.drawable.dalnonia_dark);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.on_boarding_option_floating_button));
        builder.setAutoCancel(true);
        builder.setDefaults(0);
        builder.setLocalOnly(true);
        builder.setDeleteIntent(onDisablePending);
        builder.setContentIntent(takeScreenshotPending);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_edge_layout);
        Intent launchListIntent = new Intent(NOTIFICATION_LAUNCH_LIST, null, context, ScreenshotCaptureService.class);
        launchListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentView.setOnClickPendingIntent(R.id.notification_app_icon,
            PendingIntent.getService(context, 1, launchListIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        contentView.setOnClickPendingIntent(R.id.control_panel, EdgeBarControlActivity.createPendingIntent(context));
        contentView.setOnClickPendingIntent(R.id.take_screenshot_button, takeScreenshotPending);
        if (RemoteConfigManager.isVideoRecording()) {
            setRecordButton(context, contentView);
        } else {
            contentView.setViewVisibility(R.id.record_screenshot_button, View.GONE);
        }
        builder.setCustomContentView(contentView);
        return builder.build();
    }

    /**
     * Sends message 2, whose handler turns the capture-notification preference off and removes
     * that notification if it holds the foreground.
     */
    public static void requestRemoveCaptureNotification(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(2);
            appContext.getApplicationContext()
                .bindService(new Intent(appContext, ScreenshotCaptureService.class), connection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "removeCaptureNotification", null);
        }
    }

    /**
     * Does nothing while the capture-notification preference is off or the floating button is on,
     * since refreshNotifications shows the edge notification in that case. Otherwise it sends
     * message 1 to run the notification in the foreground when the keep preference is set, or
     * message 0 to post it as a plain notification.
     */
    public static void checkAndMaybeLaunchCaptureNotification(Context context) {
        try {
            Preferences.isNotForCap(context);
            if (!Preferences.isNotForCap(context)) {
                return;
            }
            if (Preferences.isFloatingButton(context)) {
                return;
            }
            boolean inForeground = Preferences.isNotForCapKeep(context);
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(inForeground ? 1 : 0);
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "checkAndMaybeLaunchCaptureNotification", null);
        }
    }

    /**
     * Posts or foregrounds the capture notification with its photo layout, depending on the keep
     * preference, whenever the capture-notification preference is on.
     */
    public static void showCaptureNotification(Context context) {
        Preferences.isNotForCap(context);
        if (Preferences.isNotForCap(context)) {
            showNotification(context, buildCaptureNotification(context, false, false),
                Preferences.isNotForCapKeep(context), ID_NOTIFICATION_CAPTURE, false);
        }
    }

    /**
     * Drops the stored grant under sStateLock, so the next startProjection has to ask again, then
     * binds and sends message what so the service can react.
     */
    public static void clearProjectionResult(Context context, int what) {
        try {
            Analytics.logDebug(context, "dnMP");
            sStateLock.lock();
            sResultCode = 0;
            sResultData = null;
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(what);
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "setMediaProjectionResultAndToken", null);
        } finally {
            sStateLock.unlock();
        }
    }

    /**
     * Rebuilds and reposts the capture notification. The paused flag comes from the recorder when
     * one exists; before that, isVideoControlsEnabled is used, which matches createVirtualDisplay
     * starting a recording paused when on-screen controls are shown.
     */
    public static void refreshCaptureNotification(ScreenshotCaptureService service) {
        service.removeCaptureNotification();
        boolean takeAVideo = isRecordingScreen(service);
        ScreenRecorder recorder = service.mRecorder;
        Notification notification = buildCaptureNotification(service, takeAVideo,
            recorder != null ? recorder.isPaused() : service.isVideoControlsEnabled());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(ID_NOTIFICATION_CAPTURE, notification);
        }
    }

    /**
     * Keeps assistant setup going without frames after the user declines the projection: polling
     * restarts with fromSetup false, voice input settings open, and hands are scheduled after 1 s.
     * scheduleHintSequence marks hints as scheduled at once, so the poll task's first tick, 100 ms
     * later, does not start a second sequence.
     */
    public static void onAssistProjectionDenied(ScreenshotCaptureService service) {
        AchievementUnlocker.unlockAchievement(service, "dnauthmpi");
        service.startAssistPolling(false);
        service.assistActive = true;
        service.openVoiceInputSettings(service.getApplicationContext());
        service.scheduleHintSequence(1000, false);
    }

    /**
     * On a denial during onboarding, the selected option is cleared and onboarding restarts with
     * reason 0.
     */
    public static void onOnBoardingProjectionDenied(ScreenshotCaptureService service) {
        AchievementUnlocker.unlockAchievement(service, "dnauthmpi");
        OnBoardingActivity.selectedOptionLayout = -1;
        OnBoardingActivity.startWithReason(service.getApplicationContext(), 0);
    }

    public static void stopAssistConfigHelperFrom(ScreenshotCaptureService service) {
        service.stopAssistConfig();
        Analytics.logAnalyticsClick(service.getApplicationContext(), "stopAssistConfHelper");
    }

    /**
     * Reads the persisted flag rather than mRecorder. It reports true from
     * START_VIDEO_RECORDING_ACTION until STOP_RECORDING_ACTION or StopRecordingTask clears it,
     * including before the recorder is created.
     */
    public static boolean isRecordingScreen(Context context) {
        String recording = Preferences.getPrefFlagged(context, "isRecScreen");
        return recording != null && Boolean.parseBoolean(recording);
    }

    /**
     * Stores the grant statically under sStateLock and binds with message 4, whose handler replays
     * whatever pendingMode recorded. arg1 carries altDetection, and obj carries the caller's task
     * args or, when they are null, a bundle built from displaySize and mode.
     */
    public static void setMediaProjectionResultAndToken(Context context, int mode, Bundle taskArgs, int resultCode,
                                                        Intent resultData, boolean altDetection, Point displaySize) {
        try {
            sStateLock.lock();
            ScreenshotCaptureService.sResultCode = resultCode;
            ScreenshotCaptureService.sResultData = resultData;
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(4, altDetection,
                taskArgs == null ? LaunchArgs.toBundle(displaySize, mode, null) : taskArgs);
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "setMediaProjectionResultAndToken", null);
        } finally {
            sStateLock.unlock();
        }
    }

    public static Context getAppContext(ScreenshotCaptureService service) {
        return service.getApplicationContext();
    }

    /**
     * Ends a running overlay-permission poll; message 10 reaches the service here.
     */
    public static void stopEdgeConfig(ScreenshotCaptureService service) {
        service.cancelOverlayPermissionTask();
    }

    /**
     * On API 28+ a background-restricted app is moved to the plain notify path. A foreground
     * request is carried to the service as a SHOW_CAPTURE_NOTIFICATION intent with the id, and
     * startForegroundNotification there builds its own notification, so the passed one is used
     * only on the plain path. notifyOnly forces a plain notify, which pause and resume use to
     * update the buttons without restarting the foreground.
     */
    public static void showNotification(Context context, Notification notification, boolean inForeground, int id,
                                        boolean notifyOnly) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                ActivityManager am = context.getSystemService(ActivityManager.class);
                if (am != null && am.isBackgroundRestricted()) {
                    Analytics.logDebug(context, "notbkgrestsn");
                    inForeground = false;
                }
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "showNotification chkrestricted", null);
            }
        }
        if (inForeground && !notifyOnly) {
            Intent intent = new Intent(context, ScreenshotCaptureService.class);
            intent.setAction(SHOW_CAPTURE_NOTIFICATION);
            intent.putExtra("id", id);
            if (Build.VERSION.SDK_INT >= 26) {
                launchServiceWhenReady(context, new StartForegroundRunnable(context, intent));
            } else {
                context.startService(intent);
            }
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(id, notification);
            }
        }
    }

    /**
     * Receives each decoded frame. The 400 or 800 ms ConfigTimeoutTask is cancelled first, since a
     * frame shows that the projection delivers; this happens even for a null bitmap. A frame
     * arriving while pendingCapture is set answers a capture request and is dispatched by
     * captureMode. Otherwise, while the assistant helper is active, the frame goes to
     * WhereToTapDetector.
     */
    public static void handleCapturedBitmap(ScreenshotCaptureService service, Bitmap bitmap) {
        service.cancelStartTask();
        if (bitmap != null) {
            if (service.pendingCapture) {
                // Decides whether the session ends after this frame; only the wait-for-hand branch
                // clears it so that capturing continues.
                boolean recover = true;
                try {
                    switch (service.captureMode) {
                        // Mode 0 hands the bitmap to the fast-track flow, mode 1 saves it in the
                        // background and then opens fast-track with the capture rect, and modes 4
                        // and 5 save it through ScreenCaptureImageActivity with false and true
                        // respectively.
                        case 0:
                            try {
                                FastTrackActivity.processScreenshot(
                                    service.getApplicationContext().getApplicationContext(), bitmap, false, "edge");
                            } catch (IOException e) {
                                // nothing to clean up
                            }
                            break;
                        case 1:
                            TaskRunner.executeOnLowPriority(
                                new SaveBitmapTask(service.getApplicationContext(), bitmap, service.mCaptureRect));
                            break;
                        case 4:
                            ScreenCaptureImageActivity.saveScreenshot(service, false, bitmap);
                            break;
                        case 5:
                            ScreenCaptureImageActivity.saveScreenshot(service, true, bitmap);
                            break;
                        case 6:
                            // Mode 6 never waits for the hand, so it falls into mode 7 and
                            // delivers the current frame right away.
                            service.waitForHand = false;
                            // fall through
                        case 7:
                            PendingBitmapTask previous = service.mCaptureTimer;
                            if (previous != null) {
                                previous.cancel();
                                service.mCaptureTimer = null;
                            }
                            // A fresh PendingBitmapTask holds this frame and delivers it after
                            // timeoutMillis if no later frame replaces it. Each frame cancels the
                            // previous task, so the newest frame is the one that ends up
                            // delivered.
                            PendingBitmapTask task = service.mCaptureTimer = new PendingBitmapTask(service, bitmap);
                            TimerService.timer.schedule(task, service.elapsedTimer.timeoutMillis);
                            if (service.waitForHand) {
                                ElapsedTimer timer = service.elapsedTimer;
                                Context appContext = service.getApplicationContext();
                                boolean timedOut;
                                // Measured from elapsedTimer.startTime, which startProjection
                                // resets. If timeoutMillis were 1500, a frame 900 ms after the
                                // reset would keep waiting, and a frame 1600 ms after it would be
                                // delivered at once.
                                if (SystemClock.elapsedRealtime() - timer.startTime > timer.timeoutMillis) {
                                    Analytics.logDebug(appContext, "tmout MP for HB");
                                    timedOut = true;
                                } else {
                                    timedOut = false;
                                }
                                if (!timedOut) {
                                    // keep the projection until the pending bitmap task fires
                                    recover = false;
                                    break;
                                }
                            }
                            // The frame is delivered now, so the pending task that would deliver
                            // it again is cancelled.
                            PendingBitmapTask pending = service.mCaptureTimer;
                            if (pending != null) {
                                pending.cancel();
                                service.mCaptureTimer = null;
                            }
                            // While waiting for the hand, only the first delivery of a request
                            // passes. With waitForHand off, every frame that reaches here is
                            // delivered, and getAndSet still marks the request as delivered.
                            if (!service.deliveredOnce.getAndSet(true) || !service.waitForHand) {
                                HomeAssistantSession.processScreenshot(service.getApplicationContext(), "hbmp", bitmap);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    service.recoverFromCapture();
                    throw e;
                }
                if (recover) {
                    service.recoverFromCapture();
                }
            } else if (service.assistActive) {
                // On API 23+, the first assist frame after polling starts, or after voice settings
                // reopen, restarts AssistWarmupTask; both of those events reset mFirstShotTime to
                // 0.
                if (Build.VERSION.SDK_INT >= 23 && service.mFirstShotTime == 0L) {
                    Analytics.logDebug(service, "gotFirstScreenshot");
                    AssistWarmupTask warmupTask = service.mWarmupTask;
                    if (warmupTask != null) {
                        warmupTask.cancel(true);
                        service.mWarmupTask = null;
                    }
                    service.mFirstShotTime = SystemClock.elapsedRealtime();
                    TaskRunner.executeOnLowPriority(service.mWarmupTask = new AssistWarmupTask(service));
                }
                // The detector gets a margin of 24 dp in pixels; at density 2.75 that is (int)
                // 66.0 = 66 px.
                float density = service.getResources().getDisplayMetrics().density;
                WhereToTapDetector.processFrame(service, bitmap, service.mDisplaySize, density, (int) (24.0F * density),
                    service.useAltDetection, new ScreenshotCallback(service), SystemClock.elapsedRealtime(),
                    service.mStartTimeMs);
            }
        }
    }

    /**
     * Persists the enable flag first, since startAssistConfigHelper refuses to run while it is
     * off. It then sends message 7, which starts the helper with pendingMode 1, or message 8,
     * which stops it; arg1 carries altDetection.
     */
    public static void setAssistConfigHelper(Context context, boolean enable, boolean altDetection, Point displaySize) {
        try {
            Preferences.setAssistConfigHelpersEnabled(context, enable);
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(enable ? 7 : 8,
                altDetection ? 1 : 0, 0, LaunchArgs.toBundle(displaySize, 0, null));
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "checkAndMaybeLaunchCaptureNotification", null);
        }
    }

    /**
     * Applies one detector result. Below API 23 it only drives the lollipop overlays on the main
     * thread. On newer releases, a result with only dotsRect set triggers a rate-limited reopen of
     * voice settings, and a found gears or name rect cancels the fallback hint and may log debug
     * info. A result with neither target cancels the pending hold. The stored rects are then
     * replaced under rectLock unless a newer frame was already applied.
     */
    public static void handleDetectionResult(ScreenshotCaptureService service, WhereToTapDetector.DetectionResult res,
                                             long frameId, LoggingProto$DebugInfo debugInfo) {
        if (Build.VERSION.SDK_INT < 23) {
            Handler handler = service.mHandler;
            if (handler != null) {
                handler.post(() -> service.updateLollipopOverlay(res));
            }
        } else {
            if (res != null && res.gearsRect == null && res.nameRect == null && res.dotsRect != null) {
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.reopenVoiceSettingsIfStale());
                }
            }
            if (res != null && (res.gearsRect != null || res.nameRect != null)) {
                service.cancelFallbackTimer();
                Context context = service.getApplicationContext();
                String currentAssistant = AppUtils.getAssistantAppLabel(context);
                if (currentAssistant == null) {
                    currentAssistant = context.getString(R.string.current_assistant_none);
                }
                if (debugInfo != null) {
                    // Debug type 0 reports the gears target and 1 the name target; gears takes
                    // precedence when both are set.
                    int type = res.gearsRect != null ? 0 : 1;
                    Rect activeRect = res.gearsRect;
                    if (activeRect == null) {
                        activeRect = res.nameRect;
                    }
                    // The check and the store of lastDebugRect use two separate lock sections;
                    // reportDebug carries the decision between them, so a rect seen on consecutive
                    // frames is logged once.
                    boolean reportDebug = false;
                    try {
                        service.rectLock.lock();
                        if (activeRect != null && !activeRect.equals(service.lastDebugRect)) {
                            reportDebug = true;
                        }
                    } finally {
                        service.rectLock.unlock();
                    }
                    if (reportDebug) {
                        LoggingProto$DebugInfo.Builder builder = LoggingProto$DebugInfo.newBuilder(debugInfo);
                        builder.setType(type);
                        builder.setCurrentAssistant(currentAssistant);
                        try {
                            service.rectLock.lock();
                            service.lastDebugRect.set(activeRect);
                        } finally {
                            service.rectLock.unlock();
                        }
                        Analytics.log(service.getApplicationContext(), "debugInfo",
                            builder.build());
                    }
                }
            }
            // With no target in this result, a hold scheduled from an earlier frame must not
            // confirm a target that is gone.
            if (res == null || res.gearsRect == null && res.nameRect == null) {
                service.cancelPendingRect();
            }
            try {
                service.rectLock.lock();
                // Keeps results in frame order: a result for frame 40 arriving after one for frame
                // 42 is dropped, while an equal frameId is applied again.
                if (service.lastDetectionTime <= frameId) {
                    service.lastDetectionTime = frameId;
                    if (res == null) {
                        service.gearsRect.setEmpty();
                        service.nameRect.setEmpty();
                    } else {
                        if (res.gearsRect != null) {
                            service.gearsRect.set(res.gearsRect);
                        } else {
                            service.gearsRect.setEmpty();
                        }
                        if (res.nameRect != null) {
                            service.nameRect.set(res.nameRect);
                        } else {
                            service.nameRect.setEmpty();
                        }
                    }
                }
            } finally {
                service.rectLock.unlock();
            }
        }
    }

    /**
     * Persists the helper flag and sends message 9, which starts the overlay-permission flow
     * unless permission is already granted on API 23+, or message 10, which stops that flow.
     */
    public static void setEdgeConfigHelper(Context context, boolean enable, Point displaySize) {
        try {
            Preferences.setAssistConfigHelpersEnabled(context, enable);
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(enable ? 9 : 10, 0, 0,
                LaunchArgs.toBundle(displaySize, 0, null));
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "checkAndMaybeLaunchCaptureNotification", null);
        }
    }

    /**
     * Sends any what code with flag as arg1 and the real display size as LaunchArgs. The helper
     * preference is enabled for every code except 13, which stops the lollipop overlays; without a
     * WindowManager the size stays 0 by 0.
     */
    public static void sendAssistCommand(Context context, int what, boolean flag) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point displaySize = new Point();
            if (windowManager != null) {
                AppUtils.getRealMetrics(windowManager, displaySize);
            }
            Preferences.setAssistConfigHelpersEnabled(context, what != 13);
            Context appContext = context.getApplicationContext();
            ServiceLauncherConnection connection = new ServiceLauncherConnection(what, flag ? 1 : 0, 0,
                LaunchArgs.toBundle(displaySize, 0, null));
            appContext.bindService(new Intent(context, ScreenshotCaptureService.class), connection,
                Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "checkAndMaybeLaunchCaptureNotification", null);
        }
    }

    /**
     * Requests a garbage collection and finalization, then delivers START_VIDEO_RECORDING_ACTION
     * through a PendingIntent with a time-based request code.
     */
    public static void startRecording(Context context) {
        System.gc();
        System.runFinalization();
        Intent intent = new Intent(START_VIDEO_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            CrashLogger.logException(e, TAG, "startRecording", null);
        }
    }

    /**
     * Starts the projection with fixWidth set and no task args; message 4 uses this for
     * pendingMode 2 with canShowConfig false.
     */
    public static void startProjectionFromService(ScreenshotCaptureService service, boolean requestPermission,
                                                  int resultWhat) {
        service.startProjection(requestPermission, null, true, resultWhat, 0);
    }

    /**
     * Records that the app is configured as assistant only when it is the current assistant;
     * AssistTimerCheck calls this 1 s after voice settings open.
     */
    public static void markAssistConfiguredIfSet(Context context) {
        if (AppUtils.isAssistantSelf(context)) {
            Preferences.setConfAsAssistant(context, true);
        }
    }

    /**
     * Acts only below API 23, where the wait and spotlight overlays exist. It cancels the wait and
     * hold timers and removes both overlays, and unless keepAssistConfig is true it also stops the
     * helper. stopProjection and stopAssistAndProjection pass true, so ending a session does not
     * recurse into stopAssistConfig.
     */
    public final void stopLollipopConfig(boolean keepAssistConfig) {
        if (Build.VERSION.SDK_INT < 23) {
            if (assistActive) {
                Analytics.logDebug(getApplicationContext(), "stopLollipopConfHelper");
            }
            TimerTask waitTimer = mWaitTimer;
            if (waitTimer != null) {
                waitTimer.cancel();
                mWaitTimer = null;
            }
            cancelHoldTimer();
            removeAssistOverlay();
            removeWaitOverlay();
            if (!keepAssistConfig) {
                stopAssistConfig();
            }
        }
    }

    /**
     * Shows the guiding-hand activity pointing at a target. A false result from toggleRunning is
     * logged as the user having left the waiting layer. guidingState 1 blocks hands altogether;
     * the first show uses a 1500 ms timeout and later ones 1000 ms. Type 1 launches the
     * assist-config guide and any other type the config guide.
     */
    public final void showGuidingHands(Rect rect, int type, boolean hasNavBar) {
        if (!WhileConfigureAssistantWaitingIndicatorActivity.toggleRunning()) {
            Analytics.logDebug(Analytics.appContext, "userLeftWaitingLayer");
            return;
        }
        if (guidingState == 1) {
            return;
        }
        long timeout = guidingState == 2 ? 1000L : 1500L;
        guidingState = 2;
        int position;
        // position is the rect's centre y, or -1 for a missing or empty rect. The 1-pixel rect
        // from scheduleHintSequence, (0, y, 1, y + 1), gives (2y + 1) >> 1 = y.
        if (rect != null && !rect.isEmpty()) {
            position = rect.centerY();
        } else {
            position = -1;
        }
        if (type == 1) {
            AchievementUnlocker.unlockAchievement(getApplicationContext(), "apphand");
            Analytics.logDebug(getApplicationContext(), "guidingHandsGears");
            ConfigAssistLauncher.launchConfigAssist(getApplicationContext(), position, true, timeout, "bullseyesc", true);
        } else {
            AchievementUnlocker.unlockAchievement(getApplicationContext(), "gearshand");
            Analytics.logDebug(getApplicationContext(), "guidingHandsOption");
            ConfigLauncher.launchConfig(getApplicationContext(), hasNavBar, position, false, timeout, "bullseyegears",
                false);
        }
    }

    /**
     * Lollipop overlays and the projection notification are removed even when no session is
     * running. The rest runs once per session because started is cleared first: projection.stop
     * leads to ProjectionStopCallback, whose stopAssistConfig calls back into this method, and
     * that call returns early.
     */
    public final void stopProjection() {
        stopLollipopConfig(true);
        removeProjectionNotification();
        CaptureState state = mState;
        if (!state.started) {
            return;
        }
        state.started = false;
        cancelPendingRect();
        MediaProjection projection = mState.projection;
        if (projection != null) {
            projection.stop();
        }
        try {
            // stopped is set under captureLock, and ImageAvailableListener reads it under the same
            // lock, so frames already queued are dropped.
            mState.captureLock.lock();
            if (mState.stopTimer != null) {
                mState.stopTimer.cancel();
                mState.stopTimer = null;
            }
            mState.stopped = true;
        } finally {
            mState.captureLock.unlock();
        }
        // The queued action is taken under sStateLock and run only after the lock is released and
        // the image reader is closed.
        Runnable nextAction;
        try {
            sStateLock.lock();
            nextAction = ScreenshotCaptureService.sPendingAction;
            ScreenshotCaptureService.sPendingAction = null;
        } finally {
            sStateLock.unlock();
        }
        releaseImageReader();
        if (nextAction != null) {
            nextAction.run();
        }
        if (mForegroundId == ID_NOTIFICATION_MEDIA_PROJECTION) {
            stopForeground(true);
            refreshNotifications();
        }
    }

    /**
     * Adds the floating camera bubble at most once, and only with overlay and camera permission (0
     * is PERMISSION_GRANTED); otherwise onShown runs right away. The window is not focusable and
     * sits at the position saved for the current orientation. onShown runs from setupCameraPreview
     * after the view is added; a BadTokenException from addView is logged and onShown then does
     * not run.
     */
    @SuppressLint("InflateParams")
    public final void showCameraView(Runnable onShown) {
        if (mCameraView == null && AppUtils.canDrawOverlays(this)
                && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == 0) {
            try {
                removeCameraView();
                (mCameraView = (ConstraintLayout) LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.floating_camera, null))
                        .findViewById(R.id.camera_preview).setVisibility(View.GONE);
                // Elevation 200 matches the edge button and flipper overlays.
                mCameraView.setElevation(200.0F);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.START | Gravity.TOP;
                Point position = Preferences.getVidCamPosition(this, AppUtils.isPortraitMode(this));
                params.x = position.x;
                params.y = position.y;
                mCameraParams = params;
                if (windowManager != null) {
                    windowManager.addView(mCameraView, params);
                }
                setupCameraPreview(onShown);
            } catch (WindowManager.BadTokenException e) {
                Analytics.logDebug(getApplicationContext(), "No flipper since no perm");
            }
            return;
        }
        if (onShown != null) {
            onShown.run();
        }
    }

    /**
     * Opens the system voice input settings as a new cleared task without animation and marks
     * voiceSettingsOpened, which the poll task requires before it treats the assistant as
     * configured. If this app already is the assistant, AssistTimerCheck records that after 1 s.
     */
    public final void openVoiceInputSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
        voiceSettingsOpened = true;
        if (AppUtils.isAssistantSelf(context)) {
            TimerService.timer.schedule(new AssistTimerCheck(context), 1000L);
        }
    }

    /**
     * Replaces any previous flipper view with a fresh one at the top-left that takes no touches
     * and no focus; without overlay permission it removes the old view and adds nothing.
     */
    public final void addFlipperOverlay() {
        try {
            removeFlipperView();
            if (!AppUtils.canDrawOverlays(this)) {
                return;
            }
            (mFlipperView = new AnimatedSurfaceView(getApplicationContext(), null)).setElevation(200.0F);
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = 0;
            params.y = 0;
            if (windowManager != null) {
                windowManager.addView(mFlipperView, params);
            }
        } catch (WindowManager.BadTokenException e) {
            Analytics.logDebug(getApplicationContext(), "No flipper since no perm");
        }
    }

    /**
     * Stops a recording. The tick timer and on-screen controls go on every call, but the finishing
     * flag makes later calls return before the stop work until startProjectionCapture clears it
     * for the next video. The recorder is handed to StopRecordingTask and cleared here, so pause
     * and resume requests that arrive later find no recorder. StopRecordingTask then clears the
     * recording flag, stops the projection and runs the success or failure action.
     */
    public final void finishRecording(boolean toGallery) {
        TimerTask recordTimer = this.mRecordTimer;
        if (recordTimer != null) {
            recordTimer.cancel();
            this.mRecordTimer = null;
        }
        removeVideoControlsAndCamera();
        if (finishing) {
            return;
        }
        finishing = true;
        if (mVideoFile != null) {
            // With toGallery true and the screen interactive, the video opens for editing;
            // otherwise its path is stored under vidPathPending for later.
            Runnable successAction = () -> openOrQueueVideo(toGallery);
            // A failed stop relaunches the not-recorded screen, but only while on-screen video
            // controls are enabled.
            Runnable failureAction = () -> {
                if (isVideoControlsEnabled()) {
                    VideoWasNotRecordedActivity.relaunchSelf(this);
                }
            };
            TaskRunner.executeOnLowPriority(new StopRecordingTask(this, successAction, failureAction, mRecorder));
            mRecorder = null;
        }
        refreshNotifications();
        View button = mFloatingButton;
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs below API 23 only, posted from handleDetectionResult, and does nothing unless a session
     * is running. The wait overlay is removed, and when a name rect is present showWaitOverlay
     * runs, which restarts the 5 s hold timer. The spotlight is added once when a name rect first
     * appears and removed when it disappears; a failure to add it stops the helper.
     */
    public final void updateLollipopOverlay(WhereToTapDetector.DetectionResult res) {
        if (!mState.started) {
            return;
        }
        removeWaitOverlay();
        boolean hasNameRect = res != null && res.nameRect != null;
        // Captured before the spotlight is changed, so this call either adds it or removes it, but
        // not both.
        boolean overlayShown = mAssistOverlay != null;
        if (hasNameRect) {
            showWaitOverlay();
        }
        if (!overlayShown && hasNameRect) {
            try {
                Analytics.logDebug(getApplicationContext(), "lollipopAssistHand");
                removeAssistOverlay();
                mAssistOverlay = new SpotlightView(getApplicationContext(), null);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.START | Gravity.TOP;
                params.x = 0;
                params.y = 0;
                mAssistOverlay.setDalnoniaPosition(res.nameRect);
                if (windowManager != null) {
                    windowManager.addView(mAssistOverlay, params);
                }
            } catch (Exception e) {
                Analytics.logDebug(getApplicationContext(), "No lollipop ovrl no perm");
                stopLollipopConfig(false);
            }
            return;
        }
        if (!hasNameRect && overlayShown) {
            Analytics.logDebug(getApplicationContext(), "lollipopAssistHandRemove");
            removeAssistOverlay();
        }
    }

    /**
     * Debounces a target, which must be requested steadily for 300 ms before PendingRectTask
     * confirms it. A request with the same type and rect as an unfired pending task is ignored, so
     * repeated poll ticks do not restart the delay; any other request cancels the old task and
     * schedules a new one.
     */
    public final void scheduleRectHold(Rect rect, int type) {
        boolean alreadyScheduled;
        try {
            pendingRectLock.lock();
            PendingRectTask current = mPendingRectTask;
            alreadyScheduled = false;
            if (current != null && !current.fired) {
                if (type == current.type && current.rect.equals(rect)) {
                    alreadyScheduled = true;
                }
            }
        } finally {
            pendingRectLock.unlock();
        }
        if (alreadyScheduled) {
            return;
        }
        try {
            pendingRectLock.lock();
            cancelPendingRect();
            PendingRectTask task = mPendingRectTask = new PendingRectTask(this, rect, type);
            TimerService.timer.schedule(task, 300L);
        } finally {
            pendingRectLock.unlock();
        }
    }

    /**
     * Pauses the recorder and the duration ticker together, so paused time does not count toward
     * the limit, then updates the controls and the notification in place through notifyOnly. With
     * no recorder, only the notification changes.
     */
    public final void pauseRecording() {
        ScreenRecorder recorder = this.mRecorder;
        if (recorder != null) {
            recorder.setPaused(true);
            RecordTickTask recordTimer = this.mRecordTimer;
            if (recordTimer != null) {
                recordTimer.paused.set(true);
            }
            floatingControls.setPausedState(true);
        }
        showNotification(this, buildCaptureNotification(this, true, true), Preferences.isNotForCapKeep(this),
            ID_NOTIFICATION_CAPTURE, true);
    }

    /**
     * Starts a screenshot or video capture. The retry count carries over from mPendingConfig,
     * which ProjectionStopCallback uses to replay a capture that timed out. Example: the first
     * attempt has count 0; each ConfigTimeoutTask that fires without a frame stores its config
     * while the count is below 5, and the stop callback replays it with count 1, 2 and so on. The
     * attempt with count 5 is not stored, which ends the chain.
     */
    public final void startProjectionCapture(boolean takeAVideo, boolean canShowConfig, int resultWhat,
                                             int requestType, LaunchArgs startTaskArgs) {
        FastTrackActivity.onCaptureStarting(this);
        PendingAssistConfig previous = this.mPendingConfig;
        int retryCount = previous == null ? 0 : previous.retryCount + 1;
        this.mPendingConfig = null;
        Point displaySize = startTaskArgs.displaySize;
        captureMode = startTaskArgs.startMode;
        mDisplaySize.set(displaySize.x, displaySize.y);
        mCaptureRect = startTaskArgs.launchAnimRect;
        // On API 23+ mode 3 shows the permission request only when the stored preference is true;
        // when it is unset or false, a missing grant fails without a prompt.
        if (Build.VERSION.SDK_INT >= 23 && captureMode == 3) {
            String neverAskAgain = Preferences.getPref(getApplicationContext(), "mp_never_ask_ag_perm");
            if (!(neverAskAgain != null && Boolean.parseBoolean(neverAskAgain))) {
                canShowConfig = false;
            }
        }
        cancelStartTask();
        if (startProjection(canShowConfig, startTaskArgs, true, resultWhat, requestType)) {
            // Request type 2 only needs the projection to run: finished is broadcast and the
            // session ends at once, before any frame is handled.
            if (requestType == 2) {
                broadcastScreenshotFinished();
                stopProjection();
                return;
            }
            pendingCapture = true;
            PendingAssistConfig pendingConfig = new PendingAssistConfig();
            pendingConfig.mode = resultWhat;
            pendingConfig.source = requestType;
            pendingConfig.launchArgs = startTaskArgs;
            pendingConfig.retryCount = retryCount;
            mStartTask = new ConfigTimeoutTask(this, pendingConfig);
            // Time allowed for a first frame before ConfigTimeoutTask stops the session: 400 ms,
            // or 800 ms for modes 4 and 5.
            long timeout = 400L;
            int mode = captureMode;
            if (mode == 5 || mode == 4) {
                timeout = 800L;
            }
            // For a video, the ConfigTimeoutTask is built but not scheduled, so a recording is
            // never cut by the first-frame timeout; the start broadcast goes out right away.
            if (takeAVideo) {
                finishing = false;
                TimerTask recordTimer = this.mRecordTimer;
                if (recordTimer != null) {
                    recordTimer.cancel();
                    this.mRecordTimer = null;
                }
                // The max-duration ticker fires every second and finishes recording after limit
                // ticks. It takes the recorder's paused state from createVirtualDisplay's setup,
                // which controls when it begins counting.
                if (Preferences.isLimVideoDuration(this) && mHandler != null) {
                    RecordTickTask task = this.mRecordTimer = new RecordTickTask(this, mHandler,
                        Preferences.getMaxVideoDuration(this));
                    ScreenRecorder currentRecorder = this.mRecorder;
                    task.paused.set(currentRecorder != null ? currentRecorder.isPaused() : isVideoControlsEnabled());
                    TimerService.timer.schedule(task, 1000L, 1000L);
                }
                // This wakes the receiver that recordVideo registered for its onStarted callback.
                Intent recordingStarted = new Intent();
                recordingStarted.setAction(STARTED_RECORDING_ACTION);
                recordingStarted.putExtra("data", "Broadcast Data");
                sendBroadcast(recordingStarted);
            } else {
                TimerService.timer.schedule(mStartTask, timeout);
            }
        }
    }

    /**
     * Applies an edge command. Type 0 toggles: the edge is shown, and the preference stored as
     * true, when no button is attached or overlays are not allowed; otherwise the preference
     * becomes false and the capture notification is tried instead. Type 2 shows the edge only when
     * enabled, type 4 sets visibility, type 3 removes the edge and its notification, and type 5
     * also turns the preference off first.
     */
    public final void handleEdgeBundle(Bundle bundle) {
        int type = bundle.getInt("type");
        boolean showEdge = false;
        switch (type) {
            case 0:
                View button = mFloatingButton;
                if (button == null || !button.isAttachedToWindow() || !AppUtils.canDrawOverlays(getApplicationContext())) {
                    showEdge = true;
                }
                removeEdgeOverlay();
                Preferences.setFloatingButton(this, showEdge);
                if (showEdge) {
                    showEdgeOverlay(bundle.getInt("numHints"));
                } else {
                    checkAndMaybeLaunchCaptureNotification(this);
                }
                break;
            case 2:
                showEdgeIfEnabled(bundle.getInt("numHints"));
                break;
            case 4:
                setEdgeVisible(bundle.getBoolean("visibility"));
                break;
            case 5:
                Preferences.setFloatingButton(this, false);
                // fall through
            case 3:
                removeEdgeOverlay();
                removeEdgeNotification();
                break;
            default:
                break;
        }
    }

    /**
     * Shows one notification: the edge notification in the foreground when the floating button is
     * on and no recording runs, otherwise the capture notification if its preference is on.
     * Closing system dialogs afterwards collapses the notification shade.
     */
    public final void refreshNotifications() {
        removeCaptureNotification();
        if (Preferences.isFloatingButton(this) && !isRecordingScreen(this)) {
            showNotification(this, buildEdgeNotification(this), true, ID_NOTIFICATION_EDGE, false);
        } else if (Preferences.isNotForCap(this)) {
            showNotification(this, buildCaptureNotification(this, isRecordingScreen(this), false),
                Preferences.isNotForCapKeep(this), ID_NOTIFICATION_CAPTURE, false);
        }
        closeSystemDialogs();
    }

    /**
     * The menu layer is hidden on every call, whatever visible says.
     */
    public final void setEdgeVisible(boolean visible) {
        View button = mFloatingButton;
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        ViewGroup menu = mButtonMenu;
        if (menu != null) {
            menu.setVisibility(View.GONE);
            // Hiding the menu resets the edge deformation that its swipe indicator animates.
            Preferences.setEdgeDeformation(getApplicationContext(), 0.0F, 0.0F);
        }
    }

    /**
     * Each removal has its own try block, so a failure removing the controls still lets the camera
     * bubble be removed.
     */
    public final void removeVideoControlsAndCamera() {
        try {
            floatingControls.hideControls(this);
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "removeVideoControlsAndCamera controls", null);
        }
        try {
            removeCameraView();
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "removeVideoControlsAndCamera camera", null);
        }
    }

    /**
     * Full helper teardown: the overlays, the warmup task, the shared detector instance and its
     * timer, the pending rect, the poll task and then the projection. guidingState 1 makes any
     * showGuidingHands call still posted on the handler return without showing hands.
     */
    public final void stopAssistAndProjection(boolean userLeft) {
        stopLollipopConfig(true);
        WhileConfigureAssistantWaitingIndicatorActivity.toggleRunning();
        AssistWarmupTask warmupTask = mWarmupTask;
        if (warmupTask != null) {
            warmupTask.cancel(true);
            mWarmupTask = null;
        }
        if (userLeft) {
            AchievementUnlocker.unlockAchievement(getApplicationContext(), "compUserLeftFlow");
        }
        if (WhereToTapDetector.instance != null) {
            WhereToTapDetector.cancelTimer();
            WhereToTapDetector.instance.cancel(false);
            WhereToTapDetector.instance = null;
        }
        cancelPendingRect();
        guidingState = 1;
        TimerTask pollTask = mPollTask;
        if (pollTask != null) {
            pollTask.cancel();
            mPollTask = null;
        }
        stopProjection();
    }

    /**
     * Mirror of pauseRecording: it resumes the recorder and the duration ticker, then updates the
     * controls and the notification in place.
     */
    public final void resumeRecording() {
        ScreenRecorder recorder = this.mRecorder;
        if (recorder != null) {
            recorder.setPaused(false);
            RecordTickTask recordTimer = this.mRecordTimer;
            if (recordTimer != null) {
                recordTimer.paused.set(false);
            }
            floatingControls.setPausedState(false);
        }
        showNotification(this, buildCaptureNotification(this, true, false), Preferences.isNotForCapKeep(this),
            ID_NOTIFICATION_CAPTURE, true);
    }

    /**
     * Can be called from a timer thread: it cancels polling directly and posts the full teardown
     * to the main thread with userLeft set.
     */
    public final void cancelAssistTimers() {
        TimerTask pollTask = mPollTask;
        if (pollTask != null) {
            pollTask.cancel();
            mPollTask = null;
        }
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> stopAssistAndProjection(true));
        }
    }

    /**
     * Turns the stored grant into a MediaProjection under sStateLock. The result data is cloned
     * before it is passed in, and the stored intent stays in place. A failure is logged unless its
     * message contains the already-started text. The return value reflects mState.projection after
     * the attempt, so a projection kept from an earlier call also counts as ready.
     */
    public final boolean setupMediaProjection() {
        boolean ready;
        try {
            sStateLock.lock();
            int resultCode = ScreenshotCaptureService.sResultCode;
            ready = false;
            if (resultCode != 0 && sResultData != null) {
                try {
                    MediaProjection mediaProjection = mProjectionManager.getMediaProjection(
                        ScreenshotCaptureService.sResultCode, (Intent) sResultData.clone());
                    if (mediaProjection != null) {
                        mState.projection = mediaProjection;
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null
                            && !e.getMessage().contains("Cannot start already started MediaProjection")) {
                        CrashLogger.logException(e, TAG, "MediaProjection", null);
                    }
                }
                if (mState.projection != null) {
                    ready = true;
                }
            }
        } finally {
            sStateLock.unlock();
        }
        return ready;
    }

    /**
     * Builds the capture pipeline for the current session. For a screenshot, an ImageReader of
     * mDisplaySize (format 1, at most 2 images) feeds ImageAvailableListener on the main handler.
     * For a recording, a ScreenRecorder is prepared at the chosen video size: an H.264 encoder
     * with an input surface, an intermediate ImageReader, a FrameCopyThread given the encoder
     * surface and frame interval, and an optional audio encoder. Any preparation failure leaves
     * surface null, and the virtual display is still created.
     */
    @SuppressLint("InflateParams")
    public final void createVirtualDisplay() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        mState.densityDpi = displayMetrics.densityDpi;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mState.display = windowManager == null ? null : windowManager.getDefaultDisplay();
        CaptureState state = mState;
        if (state.projection != null) {
            Point displaySize = mDisplaySize;
            state.width = displaySize.x;
            state.height = displaySize.y;
            Surface surface = null;
            // For a recording, the display size comes from the video-quality preference for the
            // current orientation instead of mDisplaySize.
            if (isRecordingScreen(this)) {
                this.mRecorder = new ScreenRecorder(this.recordingElapsed);
                this.mVideoFile = AppUtils.newVideoFile(this);
                int frameRate = Preferences.getVidQualFps(this);
                int bitRate = Preferences.getVidQualBps(this);
                Size size = Preferences.getVidQualResolution(this, AppUtils.isPortraitMode(this));
                mState.width = size.getWidth();
                mState.height = size.getHeight();
                // The clapperboard is used only when on-screen controls are off; it also sets the
                // recorder's start and frame delays.
                boolean showClapperboard = !Preferences.isShowOnScControls(this) && Preferences.isClapperboardEnabled(this);
                ScreenRecorder recorder = this.mRecorder;
                int width = size.getWidth();
                int height = size.getHeight();
                File videoFile = this.mVideoFile;
                boolean recordAudio = Preferences.isRecAudio(this)
                    && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0;
                recorder.delayStart.set(showClapperboard);
                recorder.delayFrames.set(showClapperboard);
                recorder.pausedDuration.set(0L);
                recorder.firstFrameTime.set(-1L);
                // The recorder gets 1 s from now as its start deadline; the other recorder flags
                // reset so nothing carries over from the previous recording.
                recorder.startDeadline = SystemClock.elapsedRealtime() + 1000L;
                recorder.stopRequested.set(false);
                // Each break out of this block abandons encoder setup with surface still null;
                // values already written to the recorder stay as they are.
                prepareEncoder:
                {
                    String canonicalPath;
                    try {
                        canonicalPath = videoFile.getCanonicalPath();
                    } catch (IOException e) {
                        break prepareEncoder;
                    }
                    recorder.outputPath = canonicalPath;
                    // first encoder supporting H.264
                    MediaCodecInfo codecInfo = null;
                    int codecCount = MediaCodecList.getCodecCount();
                    findEncoder:
                    for (int i = 0; i < codecCount; i++) {
                        MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                        if (info.isEncoder()) {
                            String[] supportedTypes = info.getSupportedTypes();
                            for (String supportedType : supportedTypes) {
                                if (supportedType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                                    codecInfo = info;
                                    break findEncoder;
                                }
                            }
                        }
                    }
                    if (codecInfo == null) {
                        break prepareEncoder;
                    }
                    codecInfo.getName();
                    try {
                        recorder.encoder = MediaCodec.createByCodecName(codecInfo.getName());
                    } catch (IOException e) {
                        e.getMessage();
                        break prepareEncoder;
                    }
                    recorder.recording.set(true);
                    MediaFormat format = ScreenRecorder.createFormat(frameRate, bitRate, width, height,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE; with no surface or crypto
                    // passed, input comes from the surface created below.
                    recorder.encoder.configure(format, null, null, 1);
                    recorder.imageReader = ImageReader.newInstance(width, height, 1, 2);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // createInputSurface has to follow configure and precede start in the
                    // MediaCodec lifecycle.
                    recorder.encoderSurface = recorder.encoder.createInputSurface();
                    recorder.frameWidth = width;
                    recorder.frameHeight = height;
                    recorder.imageReader.setOnImageAvailableListener(recorder, handler);
                    recorder.copySurface = recorder.imageReader.getSurface();
                    MediaCodec videoCodec = recorder.encoder;
                    EncoderCallback callback = new EncoderCallback(recorder, videoCodec);
                    recorder.codecCallback = callback;
                    recorder.encoder.setCallback(callback);
                    if (recordAudio) {
                        AudioEncoder audioEncoder = recorder.sink = new AudioEncoder(recorder.recording,
                            recorder.delayStart, recorder.audioPending, recorder.stopRequested,
                            recorder.firstFrameTime, recorder.muxer);
                        try {
                            audioEncoder.prepare();
                        } catch (IOException e) {
                            CrashLogger.logException(e, ScreenRecorder.TAG, "audio codec", null);
                            break prepareEncoder;
                        }
                        // audioPending is cleared only after the audio encoder has prepared; an
                        // audio failure aborts the whole setup, video included.
                        recorder.audioPending.set(false);
                    }
                    recorder.encoder.start();
                    // Nanoseconds per frame, with integer division: at 30 fps, 1000000000 / 30 =
                    // 33333333 ns.
                    long frameInterval = 1000000000 / frameRate;
                    (recorder.copyThread = new ScreenRecorder.FrameCopyThread(recorder.encoderSurface, recorder.recording,
                        recorder.latestFrame, recorder.frameReadyFlag, recorder.frameLock, recorder.frameReady,
                        frameInterval)).start();
                    surface = recorder.copySurface;
                }
                if (showClapperboard) {
                    ClapperboardActivity.launch(this);
                }
            } else {
                CaptureState current = mState;
                // For a screenshot the reader uses the session size, which createVirtualDisplay
                // set from mDisplaySize above.
                surface = (mImageReader = ImageReader.newInstance(current.width, current.height, 1, 2)).getSurface();
                mImageReader.setOnImageAvailableListener(new ImageAvailableListener(this), mState.mainHandler);
            }
            MediaProjection projection = mState.projection;
            if (projection != null) {
                // The stop callback is registered before the display is created, as Android 14
                // requires. A projection ended by the system then tears down the display and
                // reader and may retry a capture.
                projection.registerCallback(new ProjectionStopCallback(this), mState.mainHandler);
            }
            try {
                // A failure here is only logged: virtualDisplay stays unset and no frames arrive,
                // so the first-frame timeout handles a screenshot request.
                mState.virtualDisplay = mState.projection.createVirtualDisplay("screencap", mState.width, mState.height,
                    mState.densityDpi, 9, surface, null, mState.mainHandler);
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "createVirtualDisplay", null);
            }
        }
        // With on-screen controls enabled, a recording starts paused: the controls are added, then
        // pauseRecordingFrom pauses the recorder and updates the notification.
        if (isRecordingScreen(this)) {
            if (isVideoControlsEnabled()) {
                FloatingControls controls = floatingControls;
                AtomicLong elapsed = this.recordingElapsed;
                if (AppUtils.canDrawOverlays(this)) {
                    setupControls:
                    {
                        try {
                            controls.strokes.clear();
                            controls.hideControls(this);
                            controls.removePencilViews(this);
                            if ((controls.controlsView = LayoutInflater.from(getApplicationContext())
                                    .inflate(R.layout.floating_video_controls, null)) == null) {
                                break setupControls;
                            }
                            ColorStateList tint = AppUtils.getVideoColorStateList(this);
                            controls.controlsView.findViewById(R.id.menu_wrapper).setBackgroundTintList(tint);
                            controls.controlsView.setElevation(10.0F);
                            WindowManager controlsWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            (controls.controlsParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT)).gravity = Gravity.START | Gravity.TOP;
                            Point position = controls.loadControlsPosition(this);
                            controls.controlsParams.x = position.x;
                            controls.controlsParams.y = position.y;
                            if (controlsWindowManager != null) {
                                // The pencil windows go in first, so the controls stay above them.
                                controls.showVideoControls(this);
                                controls.addFullScreenSentinel(this, controlsWindowManager);
                            }
                            controls.attachControls(this, controlsWindowManager, elapsed);
                        } catch (WindowManager.BadTokenException e) {
                            Analytics.logDebug(this, "No video control since no perm");
                        }
                        FloatingControls.PencilState pencil = controls.pencilState;
                        String color = Preferences.getPref(this, "vidRecPencilColor");
                        // Pencil settings are stored as strings; black and a thickness of 40 apply
                        // when nothing is stored.
                        pencil.color = color == null ? Color.BLACK : Integer.parseInt(color);
                        FloatingControls.PencilState pencilThickness = controls.pencilState;
                        String thickness = Preferences.getPref(this, "vidRecPencilThickness");
                        pencilThickness.thickness = thickness != null ? Integer.parseInt(thickness) : 40;
                    }
                }
                floatingControls.controlActions = new ScreenshotCaptureCallbacks(this, this);
                FloatingControls currentControls = floatingControls;
                FloatingControls.ControlActions callbacks = currentControls.controlActions;
                if (callbacks != null) {
                    pauseRecordingFrom(((ScreenshotCaptureCallbacks) callbacks).service);
                }
                currentControls.setPausedState(true);
            }
            // The picture-in-picture camera bubble is added for a recording when the preference is
            // on and overlays are allowed.
            if (Preferences.isCamPip(this) && AppUtils.canDrawOverlays(this)) {
                showCameraView(null);
            }
        }
    }

    /**
     * Called once the poll task sees the assistant service active after voice settings were
     * opened.
     */
    public void onAssistFinished() {
        stopAssistConfigHelper();
        OnBoardingActivity.startForHomeButton(getApplicationContext());
        stopProjection();
    }

    /**
     * Reopens settings at most once per 5 s; clearing mFirstShotTime lets the next assist frame
     * restart the warmup task.
     */
    public void reopenVoiceSettingsIfStale() {
        if (SystemClock.elapsedRealtime() - mLastHandleTime > 5000L) {
            mLastHandleTime = SystemClock.elapsedRealtime();
            openVoiceInputSettings(getApplicationContext());
            mFirstShotTime = 0L;
        }
    }

    /**
     * Resets the per-attempt state and polls every 100 ms, starting 100 ms from now. mPollTask is
     * simply overwritten, so startAssistConfigHelper cancels the previous task before calling
     * this.
     */
    public final void startAssistPolling(boolean fromSetup) {
        hintScheduled = false;
        mFirstShotTime = 0L;
        rectFound = false;
        mLastHandleTime = 0L;
        assistFromSetup = fromSetup;
        GuideHelperActivity.helperVisible.set(false);
        cancelFallbackTimer();
        mStartTimeMs = SystemClock.elapsedRealtime();
        AssistPollTask pollTask = mPollTask = new AssistPollTask(this);
        TimerService.timer.schedule(pollTask, 100L, 100L);
    }

    /**
     * Takes and clears sPendingAction under sStateLock, like stopProjection, and runs it.
     */
    public void runPendingAction() {
        Runnable action;
        try {
            sStateLock.lock();
            action = ScreenshotCaptureService.sPendingAction;
            ScreenshotCaptureService.sPendingAction = null;
        } finally {
            sStateLock.unlock();
        }
        if (action != null) {
            action.run();
        }
    }

    /**
     * Starts a mode-4 recording through ScreenCaptureImageActivity when the app is
     * background-restricted, otherwise through recordVideo.
     */
    public void launchRecordFromService() {
        if (AppUtils.isBackgroundRestricted(this)) {
            ScreenCaptureImageActivity.launchScreenRecorder(this, 4);
        } else {
            recordVideo(this, 4, null);
        }
    }

    /**
     * Launches the permission activity through a one-shot PendingIntent, then polls every 100 ms
     * from 500 ms onwards with OverlayPermissionTask until permission is granted or 20 s pass. It
     * does nothing below API 23, where overlay permission is not granted at runtime, or while the
     * helper preference is off.
     */
    public final void startOverlayPermissionCheck(Point displaySize, boolean showFloating, int numHints) {
        if (!Preferences.isAssistConfigHelpersEnabled(this)) {
            Analytics.logDebug(this, "blk edge config helper");
            return;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        Context context = getApplicationContext();
        // Reset so the permission activity starts from a not-done state for this attempt.
        GetPermissionToDrawOnTopActivity.overlayRequestDone.set(Boolean.FALSE);
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GetPermissionToDrawOnTopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext.getApplicationContext(), 0, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (Exception e) {
            CrashLogger.logException(e, GetPermissionToDrawOnTopActivity.TAG, "launch", null);
        }
        mDisplaySize.set(displaySize.x, displaySize.y);
        cancelOverlayPermissionTask();
        OverlayPermissionTask task = mOverlayPermTask = new OverlayPermissionTask(this, showFloating, numHints);
        TimerService.timer.schedule(task, 500L, 100L);
    }

    /**
     * Puts the service in the foreground with the capture or edge notification. A capture request
     * is ignored while the edge notification holds the foreground and no recording runs, so the
     * edge notification stays. On API 28+ under background restriction, the notification is also
     * posted directly before startForeground.
     */
    public final void startForegroundNotification(int id) {
        if (!isRecordingScreen(this) && mForegroundId == ID_NOTIFICATION_EDGE && id == ID_NOTIFICATION_CAPTURE) {
            return;
        }
        if (id == ID_NOTIFICATION_CAPTURE) {
            removeCaptureNotification();
        } else {
            removeEdgeNotification();
        }
        Context appContext = getApplicationContext();
        Notification notification;
        if (id == ID_NOTIFICATION_CAPTURE) {
            boolean takeAVideo = isRecordingScreen(this);
            ScreenRecorder recorder = this.mRecorder;
            notification = buildCaptureNotification(appContext, takeAVideo,
                recorder != null ? recorder.isPaused() : isVideoControlsEnabled());
        } else {
            notification = buildEdgeNotification(appContext);
        }
        if (notification != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                try {
                    ActivityManager am = getSystemService(ActivityManager.class);
                    if (am != null && am.isBackgroundRestricted()) {
                        Analytics.logDebug(getApplicationContext(), "notbkgrestsfn");
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.notify(id, notification);
                        }
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e, TAG, "showNotification chkrestricted", null);
                }
            }
            mForegroundId = id;
            startForeground(id, notification);
            mForegroundShown = true;
        }
    }

    /**
     * Keeps a notification in the foreground during a projection. A recording always takes the
     * foreground with the capture notification's recording layout. Otherwise, if any notification
     * already holds the foreground it is kept, and only when none does is the media-projection
     * notification built, with a cancel button that sends DISABLE_NOTIFICATION.
     */
    public final void showProjectionNotification(Context context) {
        if (isRecordingScreen(this)) {
            startForegroundWith(ID_NOTIFICATION_CAPTURE,
                buildCaptureNotification(context.getApplicationContext(), true, false));
            return;
        }
        if (mForegroundShown) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel("DalnoniaMediaProjection",
                context.getString(R.string.notification_dalnonia_media_projection),
                NotificationManager.IMPORTANCE_LOW);
            chan.setSound(null, null);
            chan.enableVibration(false);
            chan.enableLights(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            manager.createNotificationChannel(chan);
        }
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_media_projection);
        Intent done = new Intent(DISABLE_NOTIFICATION, null, context, ScreenshotCaptureService.class);
        done.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent onDisablePending = PendingIntent.getService(context, 1, done, PendingIntent.FLAG_CANCEL_CURRENT);
        contentView.setOnClickPendingIntent(R.id.cancel_media_projection, onDisablePending);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DalnoniaMediaProjection");
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.notification_dalnonia_media_projection));
        builder.setAutoCancel(true);
        builder.setDefaults(0);
        builder.setDeleteIntent(onDisablePending);
        builder.setCustomContentView(contentView);
        startForegroundWith(ID_NOTIFICATION_MEDIA_PROJECTION, builder.build());
    }

    /**
     * After rotation, the camera bubble and the video controls move to the positions saved for the
     * new orientation, and the camera preview updates its rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        ShapeCameraPreview preview = cameraPreview;
        if (preview != null) {
            preview.updateRotation();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null && mCameraView != null && mCameraParams != null) {
                Point position = Preferences.getVidCamPosition(this, AppUtils.isPortraitMode(this));
                WindowManager.LayoutParams params = mCameraParams;
                params.x = position.x;
                params.y = position.y;
                windowManager.updateViewLayout(mCameraView, params);
            }
        }
        FloatingControls controls = floatingControls;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (controls.controlsView != null && windowManager != null && controls.controlsParams != null) {
            Point position = controls.loadControlsPosition(this);
            WindowManager.LayoutParams params = controls.controlsParams;
            params.x = position.x;
            params.y = position.y;
            windowManager.updateViewLayout(controls.controlsView, params);
        }
    }

    /**
     * Every path returns START_STICKY. A null intent, which a sticky service receives when the
     * system restarts it, shows the edge and the capture notification again according to the
     * preferences.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case SHOW_CAPTURE_NOTIFICATION:
                        startForegroundNotification(intent.getIntExtra("id", ID_NOTIFICATION_CAPTURE));
                        return START_STICKY;
                    case DISABLE_NOTIFICATION:
                        // During a recording the cancel button finishes the video without opening
                        // it; otherwise it ends the projection.
                        if (isRecordingScreen(this)) {
                            finishRecording(false);
                            return START_STICKY;
                        }
                        stopProjection();
                        return START_STICKY;
                    // A notification swipe drops the foreground state, cancels the capture
                    // notification and turns its preference off, and ends any recording with
                    // toGallery set.
                    case USER_DISMISSING_NOTIFICATION: {
                        if (mForegroundShown) {
                            mForegroundShown = false;
                            stopForeground(false);
                        }
                        NotificationManager manager = (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.cancel(ID_NOTIFICATION_CAPTURE);
                        }
                        Preferences.setNotForCap(this, false);
                        if (isRecordingScreen(this)) {
                            finishRecording(true);
                        }
                        return START_STICKY;
                    }
                    case NOTIFICATION_LAUNCH_LIST:
                        ProcessImageActivity.launchSavedList(getApplicationContext());
                        return START_STICKY;
                    case PROCESS_EDGE_COMMAND: {
                        Bundle edgeArgs = intent.getBundleExtra("bundle");
                        if (edgeArgs != null) {
                            handleEdgeBundle(edgeArgs);
                        }
                        return START_STICKY;
                    }
                    case START_VIDEO_RECORDING_ACTION:
                        // Without storage permission, the permission activity is started and no
                        // recording begins.
                        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                            WriteExternalStoragePermissionActivity.start(this, true);
                            return START_STICKY;
                        }
                        try {
                            // The lock together with the persisted flag turns a second start
                            // request into a no-op while a recording runs.
                            recordingLock.lock();
                            if (!isRecordingScreen(this)) {
                                Preferences.setRecScreen(this, true);
                                StartRecordingCallback callback = new StartRecordingCallback(this);
                                // With an edge button present, the start callback is handed to the
                                // button; without one it runs immediately.
                                if (mFloatingButton != null) {
                                    mFloatingButton.setVisibilityAndCallbackWhenGone(callback);
                                } else {
                                    callback.service.launchRecordFromService();
                                }
                                refreshNotifications();
                            }
                        } finally {
                            recordingLock.unlock();
                        }
                        return START_STICKY;
                    case STOP_RECORDING_ACTION: {
                        if (isRecordingScreen(this)) {
                            Preferences.setRecScreen(this, false);
                            finishRecording(true);
                        }
                        View button = mFloatingButton;
                        if (button != null) {
                            button.setVisibility(View.VISIBLE);
                        }
                        return START_STICKY;
                    }
                    // Pause and resume leave the switch by break so system dialogs are closed
                    // before returning.
                    case PAUSE_RECORDING_ACTION:
                        if (isRecordingScreen(this)) {
                            pauseRecording();
                        }
                        break;
                    case RESUME_RECORDING_ACTION:
                        if (isRecordingScreen(this)) {
                            resumeRecording();
                        }
                        break;
                    case DISMISS_EDGE_NOTIFICATION:
                    default:
                        return START_STICKY;
                }
                closeSystemDialogs();
                return START_STICKY;
            }
            // Reached only for an intent with no action.
            String text = "onStartCommand uri = " + intent.getData();
        } else {
            showEdgeIfEnabled(0);
            checkAndMaybeLaunchCaptureNotification(this);
        }
        return START_STICKY;
    }

    /**
     * Shows the full-screen wait layer during a running session when neither it nor the spotlight
     * is up, and removes it after 2 s. Unlike the spotlight it lacks FLAG_NOT_TOUCHABLE, so it
     * takes touches across the screen while shown. On every call the 5 s hold timer restarts; when
     * it fires, stopLollipopConfig(false) ends the helper.
     */
    @SuppressLint("InflateParams")
    public final void showWaitOverlay() {
        if (mState.started && mWaitOverlay == null && mAssistOverlay == null) {
            try {
                Analytics.logDebug(getApplicationContext(), "lollipopOvlCompute");
                removeAssistOverlay();
                mWaitOverlay = (ViewGroup) LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.lollipop_wait_compute_touch, null);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.START | Gravity.TOP;
                params.x = 0;
                params.y = 0;
                if (windowManager != null) {
                    windowManager.addView(mWaitOverlay, params);
                }
                WaitOverlayTimeoutTask waitTimer = mWaitTimer = new WaitOverlayTimeoutTask(this);
                TimerService.timer.schedule(waitTimer, 2000L);
            } catch (WindowManager.BadTokenException e) {
                Analytics.logDebug(getApplicationContext(), "No flipper since no perm");
            }
        }
        cancelHoldTimer();
        PostponedStopTask holdTimer = mHoldTimer = new PostponedStopTask(this);
        TimerService.timer.schedule(holdTimer, 5000L);
    }

    /**
     * Opens the video for editing only when open is true and the screen is interactive; otherwise
     * its path is stored for later.
     */
    public void openOrQueueVideo(boolean open) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isInteractive() && open) {
            AppUtils.openVideoForEditing(this, mVideoFile.getPath());
        } else {
            Preferences.putPref(this, "vidPathPending", mVideoFile.getPath());
        }
    }

    /**
     * Returns true when a projection is running after the call; an already started session returns
     * true at once, after elapsedTimer is reset. Otherwise the foreground notification goes up
     * first, the stopped flag and frame counters reset, and the stored grant is tried; success
     * creates the virtual display and the flipper overlay. Without a grant and with canShowConfig,
     * the permission activity is started with the task args flattened under keys ds, st and lar,
     * together with resultWhat and requestType.
     */
    public final boolean startProjection(boolean canShowConfig, LaunchArgs taskArgs, boolean fixWidth, int resultWhat,
                                         int requestType) {
        elapsedTimer.reset();
        boolean started = mState.started;
        boolean granted = true;
        if (started) {
            return true;
        }
        boolean projectionStarted = false;
        try {
            showProjectionNotification(this);
            mState.fixWidth = fixWidth;
            try {
                mState.captureLock.lock();
                mState.stopped = false;
            } finally {
                mState.captureLock.unlock();
            }
            // skipFrames is reset to 0, so ImageAvailableListener converts every frame from the
            // start.
            mState.skipFrames = 0;
            mState.frames = 0;
            mProjectionManager = (MediaProjectionManager) getApplicationContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mState.startTimeMs = System.currentTimeMillis();
            if (setupMediaProjection()) {
                mState.started = true;
                AchievementUnlocker.unlockAchievement(getApplicationContext(), "authmpi");
                createVirtualDisplay();
                addFlipperOverlay();
            } else {
                if (canShowConfig) {
                    Bundle startTaskArgs;
                    if (taskArgs == null) {
                        startTaskArgs = null;
                    } else {
                        startTaskArgs = new Bundle();
                        startTaskArgs.putParcelable("ds", taskArgs.displaySize);
                        startTaskArgs.putInt("st", taskArgs.startMode);
                        Rect launchAnimRect = taskArgs.launchAnimRect;
                        if (launchAnimRect != null) {
                            startTaskArgs.putParcelable("lar", launchAnimRect);
                        }
                    }
                    MediaProjectionPermissionActivity.startPermissionRequest(getApplicationContext(), resultWhat, requestType,
                        startTaskArgs);
                }
                granted = false;
            }
            projectionStarted = granted;
        } catch (Exception e) {
            CrashLogger.logException(e, TAG, "projection", null);
        }
        // On a missing grant or an exception, the notification raised at the start is taken down
        // again.
        if (!projectionStarted) {
            removeProjectionNotification();
        }
        return projectionStarted;
    }

    /**
     * Adds the edge button and its full-screen menu layer, or starts the overlay-permission flow
     * when drawing over apps is not allowed. An existing button is kept, or removed together with
     * the preference if permission was revoked. The finally block always runs: it sets the
     * foreground edge notification, visibility and menu hints, starts a 500 ms indicator-position
     * task, clears the boot-launch flag and broadcasts EDGE_WAS_LAUNCHED_ACTION for
     * launchEdgeWhenDone callbacks.
     */
    @SuppressLint("InflateParams")
    public final void showEdgeOverlay(int numHints) {
        try {
            try {
                if (mFloatingButton != null) {
                    if (!AppUtils.canDrawOverlays(this)) {
                        Preferences.setFloatingButton(this, false);
                        removeEdgeOverlay();
                    }
                } else {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        if (!AppUtils.canDrawOverlays(this)) {
                            Point displaySize = new Point();
                            AppUtils.getRealMetrics(windowManager, displaySize);
                            // The helper preference is turned on here because
                            // startOverlayPermissionCheck refuses to run while it is off.
                            Preferences.setAssistConfigHelpersEnabled(getApplicationContext(), true);
                            startOverlayPermissionCheck(displaySize, true, numHints);
                        } else {
                            WindowManager.LayoutParams buttonParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                            buttonParams.gravity = Gravity.START | Gravity.TOP;
                            // The menu layer covers the screen but takes no touches, so the apps
                            // underneath keep working while it is shown.
                            WindowManager.LayoutParams menuParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                        ? WindowManager.LayoutParams.TYPE_PHONE
                                        : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                            menuParams.gravity = Gravity.START | Gravity.TOP;
                            mFloatingButton = new FloatingEdgeView(getApplicationContext(), null);
                            mButtonMenu = (ConstraintLayout) LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.floating_button_menu, null);
                            // The menu at elevation 202 sits above the button at 200.
                            mFloatingButton.setElevation(200.0F);
                            if (mButtonMenu != null) {
                                mButtonMenu.setElevation(202.0F);
                            }
                            buttonParams.x = 0;
                            buttonParams.y = 0;
                            menuParams.x = 0;
                            menuParams.y = 0;
                            windowManager.addView(mFloatingButton, buttonParams);
                            windowManager.addView(mButtonMenu, menuParams);
                            mButtonMenu.setFocusableInTouchMode(true);
                            EdgeButtonController controller = new EdgeButtonController(windowManager, buttonParams,
                                mFloatingButton, new WeakReference<>(mButtonMenu), null, numHints == 0);
                            controller.refreshPosition();
                            mFloatingButton.setOnTouchListener(controller);
                            Analytics.logAnalyticsClick(getApplicationContext(), "add_float");
                        }
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, TAG, "launchEdge", null);
            }
        } finally {
            startForegroundNotification(ID_NOTIFICATION_EDGE);
            setEdgeVisible(true);
            progressButtonMenu(numHints);
            TimerService.timer.schedule(new IndicatorPositionTask(this), 500L, 500L);
            Preferences.setLaunchingEdgeBoot(this, false);
            broadcastEdgeLaunched();
        }
    }

    public final void stopAssistConfigHelper() {
        stopAssistConfig();
        Analytics.logAnalyticsClick(getApplicationContext(), "stopAssistConfHelper");
    }

    public final void showEdgeIfEnabled(int numHints) {
        if (Preferences.isFloatingButton(this)) {
            showEdgeOverlay(numHints);
        }
    }

    /**
     * Sends message 10 with a null display size to end the overlay-permission flow.
     */
    public static void stopEdgeConfigHelper(Context context) {
        setEdgeConfigHelper(context, false, null);
    }

    /**
     * The boot-launch preference blocks repeats until showEdgeOverlay clears it. A
     * background-restricted app launches the edge through an activity instead of the service.
     */
    public static void launchEdgeWhenInBackground(Context context) {
        if (!Preferences.isLaunchingEdgeBoot(context)) {
            Preferences.setLaunchingEdgeBoot(context, true);
            if (AppUtils.isBackgroundRestricted(context)) {
                LaunchEdgeWhenInBackgroundActivity.startIfAllowed(context);
            } else {
                launchEdgeWhenDone(context, null);
            }
        }
    }

    public static void launchEdgeDefault(Context context) {
        // Type 2 shows the edge when it is not up yet. Type 0 would toggle it, and remove the edge
        // the service already showed when it saw the overlay permission granted.
        sendEdgeCommand(context, 2, 1, true);
    }

    /**
     * Modes 2 and 3 always go through the service; other modes from a background-restricted app go
     * through ScreenCaptureImageActivity.
     */
    public static void takeScreenshot(Context context, int mode, Rect rect, Runnable onFinished) {
        Point displaySize = new Point();
        AppUtils.getRealScreenSize(context, displaySize);
        if (AppUtils.isBackgroundRestricted(context) && mode != 2 && mode != 3) {
            runWhenScreenshotFinished(context, onFinished);
            ScreenCaptureImageActivity.launchWithArea(context, mode, rect);
        } else {
            takeScreenshotFromService(context, mode, displaySize, rect, onFinished);
        }
    }

    /**
     * Sends mode 2 with a zero rect through takeScreenshot; nothing is sent when no WindowManager
     * is available.
     */
    public static void takeFullScreenshot(Context context, Runnable onFinished) {
        Point displaySize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        AppUtils.getRealMetrics(windowManager, displaySize);
        takeScreenshot(context.getApplicationContext(), 2, new Rect(0, 0, 0, 0), onFinished);
    }

    /**
     * Does nothing for a null callback; otherwise the callback runs once, on the next
     * FINISHED_TAKING_SCREENSHOT_ACTION broadcast.
     */
    public static void runWhenScreenshotFinished(Context context, Runnable onFinished) {
        if (onFinished == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISHED_TAKING_SCREENSHOT_ACTION);
        OneShotReceiver receiver = new OneShotReceiver(onFinished);
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public static void setEdgeVisibility(Context context, boolean visible) {
        sendEdgeCommand(context, 4, 0, visible);
    }

    /**
     * Type 3 removes the edge and its notification but keeps the floating-button preference,
     * unlike disableEdge's type 5.
     */
    public static void hideEdge(Context context) {
        sendEdgeCommand(context, 3, 0, true);
    }

    public static void disableEdge(Context context) {
        sendEdgeCommand(context, 5, 0, true);
    }

    /**
     * Delivers RESUME_RECORDING_ACTION; a cancelled PendingIntent is ignored.
     */
    public static void sendResumeRecordingCommand(Context context) {
        Intent intent = new Intent(RESUME_RECORDING_ACTION, null, context, ScreenshotCaptureService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            String text = "sendResumeVideoRecordingCommand e = " + e + "\n" + Log.getStackTraceString(e);
        }
    }

    public static void sendStartRecordingCommand(Context context) {
        startRecording(context);
    }

    public static void launchEdgeConfigFor(ScreenshotCaptureService service, Point displaySize, boolean showFloating,
                                           int numHints) {
        service.startOverlayPermissionCheck(displaySize, showFloating, numHints);
    }

    public static void broadcastScreenshotFinishedFrom(ScreenshotCaptureService service) {
        service.broadcastScreenshotFinished();
    }

    /**
     * The record button opens the fast-track record intent through an activity PendingIntent with
     * a time-based request code.
     */
    public static void setRecordButton(Context context, RemoteViews contentView) {
        Intent intent = FastTrackActivity.createRecordIntent(context);
        contentView.setOnClickPendingIntent(R.id.record_screenshot_button,
            PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0));
    }

    public static void startProjectionCaptureFrom(ScreenshotCaptureService service, boolean takeAVideo,
                                                  boolean canShowConfig, int resultWhat, int requestType,
                                                  LaunchArgs startTaskArgs) {
        service.startProjectionCapture(takeAVideo, canShowConfig, resultWhat, requestType, startTaskArgs);
    }

    public static void startForegroundNotificationFrom(ScreenshotCaptureService service, int id) {
        service.startForegroundNotification(id);
    }

    public static void stopLollipopConfigFrom(ScreenshotCaptureService service, boolean keepAssistConfig) {
        service.stopLollipopConfig(keepAssistConfig);
    }

    public static void showWaitOverlayFrom(ScreenshotCaptureService service) {
        service.showWaitOverlay();
    }

    public static void startAssistConfigHelperWithoutEdge(Context context, boolean altDetection, Point displaySize) {
        hideEdge(context);
        setAssistConfigHelper(context, true, altDetection, displaySize);
    }

    public static void handleEdgeBundleFrom(ScreenshotCaptureService service, Bundle bundle) {
        service.handleEdgeBundle(bundle);
    }

    public static void endOverlayPermissionCheck(ScreenshotCaptureService service) {
        service.cancelOverlayPermissionTask();
    }

    public static void finishRecordingFrom(ScreenshotCaptureService service, boolean toGallery) {
        service.finishRecording(toGallery);
    }

    public static void removeVideoControlsAndCameraFrom(ScreenshotCaptureService service) {
        service.removeVideoControlsAndCamera();
    }

    public static void cancelStartTaskFrom(ScreenshotCaptureService service) {
        service.cancelStartTask();
    }

    public static void cancelAssistTimersFrom(ScreenshotCaptureService service) {
        service.cancelAssistTimers();
    }

    public static void pauseRecordingFrom(ScreenshotCaptureService service) {
        service.pauseRecording();
    }

    public static void resumeRecordingFrom(ScreenshotCaptureService service) {
        service.resumeRecording();
    }

    public static void showCameraViewFrom(ScreenshotCaptureService service, Runnable onShown) {
        service.showCameraView(null);
    }

    public static void removeCameraViewFrom(ScreenshotCaptureService service) {
        service.removeCameraView();
    }

    public static void disableAssistConfigHelper(Context context) {
        setAssistConfigHelper(context, false, false, null);
    }

    /**
     * Like launchEdgeWhenInBackground but always goes through the service; the boot-launch flag
     * stops repeats until showEdgeOverlay clears it.
     */
    public static void launchEdgeOnce(Context context) {
        if (!Preferences.isLaunchingEdgeBoot(context)) {
            Preferences.setLaunchingEdgeBoot(context, true);
            sendEdgeCommand(context, 2, 0, true);
        }
    }

    /**
     * Returns false without sending when overlays are not allowed; otherwise it requests the edge
     * with 3 hint repetitions.
     */
    public static boolean launchEdgeWithHints(Context context) {
        if (!AppUtils.canDrawOverlays(context)) {
            return false;
        }
        sendEdgeCommand(context, 2, 3, true);
        return true;
    }

    /**
     * Runs once per polling attempt, since startAssistPolling clears hintScheduled. The y comes
     * from a lookup on font scale and density; the helper animation is scheduled 3 s ahead, and
     * after delayMs the guiding hands point at a 1-pixel rect at that y with type 0.
     */
    public final void scheduleHintSequence(int delayMs, boolean hasNavBar) {
        if (hintScheduled) {
            return;
        }
        hintScheduled = true;
        int hintY = PositionLookup.findYPosition(getResources().getConfiguration().fontScale,
            getResources().getDisplayMetrics().densityDpi, getResources().getDisplayMetrics().scaledDensity);
        GuideHelperActivity.scheduleHelperAnimation(true, SystemClock.elapsedRealtime() + 3000L);
        Handler handler = mHandler;
        if (handler != null) {
            handler.postDelayed(() -> showGuidingHands(new Rect(0, hintY, 1, hintY + 1), 0, hasNavBar), delayMs);
        }
    }

    /**
     * Ends the session, clears the pending capture and releases anyone waiting on the finished
     * broadcast; used after each delivered screenshot and on failure.
     */
    public final void recoverFromCapture() {
        stopProjection();
        pendingCapture = false;
        broadcastScreenshotFinished();
    }

    /**
     * Controls are shown only when the preference is on and overlays can be drawn.
     */
    public final boolean isVideoControlsEnabled() {
        return Preferences.isShowOnScControls(this) && AppUtils.canDrawOverlays(this);
    }

    public final void broadcastEdgeLaunched() {
        Intent intent = new Intent();
        intent.setAction(EDGE_WAS_LAUNCHED_ACTION);
        intent.putExtra("data", "Broadcast Data");
        sendBroadcast(intent);
    }

    public final void broadcastScreenshotFinished() {
        Intent intent = new Intent();
        intent.setAction(FINISHED_TAKING_SCREENSHOT_ACTION);
        intent.putExtra("data", "Broadcast Data");
        sendBroadcast(intent);
    }

    public final void cancelHoldTimer() {
        TimerTask holdTimer = this.mHoldTimer;
        if (holdTimer != null) {
            holdTimer.cancel();
            this.mHoldTimer = null;
        }
    }

    public final void cancelStartTask() {
        TimerTask startTask = this.mStartTask;
        if (startTask != null) {
            startTask.cancel();
            this.mStartTask = null;
        }
    }

    /**
     * Releases the camera preview and removes the bubble; nothing happens without overlay
     * permission. mCameraView is cleared only when it was attached, so a detached view keeps its
     * reference and blocks showCameraView.
     */
    @SuppressLint("ObsoleteSdkInt")
    public final void removeCameraView() {
        if (!AppUtils.canDrawOverlays(this)) {
            return;
        }
        try {
            if (cameraPreview != null) {
                cameraPreview.release();
                cameraPreview = null;
            }
            if (mCameraView != null && mCameraView.isAttachedToWindow()) {
                try {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        windowManager.removeView(mCameraView);
                    }
                } catch (Exception e) {
                    // view may already be detached
                }
                mCameraView = null;
            }
        } catch (Exception e) {
            // nothing more to clean up
        }
    }

    public final void cancelOverlayPermissionTask() {
        TimerTask overlayPermTask = mOverlayPermTask;
        if (overlayPermTask != null) {
            overlayPermTask.cancel();
            mOverlayPermTask = null;
        }
    }

    /**
     * The capture notification is cancelled here only while it is the foreground one;
     * cancelNotification also resets mForegroundId.
     */
    public final void removeCaptureNotification() {
        if (mForegroundId == ID_NOTIFICATION_CAPTURE) {
            cancelNotification(ID_NOTIFICATION_CAPTURE);
        }
    }

    /**
     * The task is cancelled under pendingRectLock, so it cannot be swapped by scheduleRectHold in
     * the meantime.
     */
    public final void cancelPendingRect() {
        try {
            pendingRectLock.lock();
            if (mPendingRectTask == null) {
                return;
            }
            mPendingRectTask.cancel();
            mPendingRectTask = null;
        } finally {
            pendingRectLock.unlock();
        }
    }

    public final void cancelFallbackTimer() {
        TimerTask fallbackTask = mFallbackTask;
        if (fallbackTask != null) {
            fallbackTask.cancel();
            mFallbackTask = null;
        }
    }

    public final void removeEdgeNotification() {
        if (mForegroundId == ID_NOTIFICATION_EDGE) {
            cancelNotification(ID_NOTIFICATION_EDGE);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public final void removeFlipperView() {
        try {
            if (mFlipperView != null && mFlipperView.isAttachedToWindow()) {
                try {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (windowManager != null) {
                        windowManager.removeView(mFlipperView);
                    }
                } catch (Exception e) {
                    // view may already be detached
                }
                mFlipperView = null;
            }
        } catch (Exception e) {
            // nothing more to clean up
        }
    }

    /**
     * Clears the saved edge position and removes the button and menu windows, clearing each field
     * only when its view was attached, then removes the edge notification if it holds the
     * foreground.
     */
    @SuppressLint("ObsoleteSdkInt")
    public final void removeEdgeOverlay() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            View button = mFloatingButton;
            if (button != null && button.isAttachedToWindow()) {
                try {
                    Preferences.setEdgePos(this, null);
                    windowManager.removeView(mFloatingButton);
                } catch (Exception e) {
                    // view may already be detached
                }
                mFloatingButton = null;
            }
            ViewGroup menu = mButtonMenu;
            if (menu != null && menu.isAttachedToWindow()) {
                try {
                    windowManager.removeView(mButtonMenu);
                } catch (Exception e) {
                    // view may already be detached
                }
                mButtonMenu = null;
            }
        }
        removeEdgeNotification();
    }

    /**
     * The listener is detached first, so no callback reaches a reader that is being closed.
     */
    public final void releaseImageReader() {
        ImageReader reader = mImageReader;
        if (reader != null) {
            try {
                reader.setOnImageAvailableListener(null, null);
                mImageReader.getSurface().release();
                mImageReader.close();
            } catch (Exception e) {
                // reader may already be closed
            }
            mImageReader = null;
        }
    }

    /**
     * Cancels the projection notification when neither the edge nor the capture notification is
     * configured, or when the projection notification holds the foreground.
     */
    public final void removeProjectionNotification() {
        if (!(Preferences.isFloatingButton(this) || Preferences.isNotForCap(this))
                || mForegroundId == ID_NOTIFICATION_MEDIA_PROJECTION) {
            cancelNotification(ID_NOTIFICATION_MEDIA_PROJECTION);
        }
    }

    public final void closeSystemDialogs() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Clears mForegroundId first. stopForeground(true) also removes whichever notification backed
     * the foreground, and id 6 forces that call even when mForegroundShown is already false.
     */
    public final void cancelNotification(int id) {
        mForegroundId = -1;
        if (mForegroundShown || id == ID_NOTIFICATION_MEDIA_PROJECTION) {
            mForegroundShown = false;
            stopForeground(true);
        }
        NotificationManager manager = (NotificationManager) getApplicationContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    public final void removeAssistOverlay() {
        if (removeViewSafely(mAssistOverlay)) {
            mAssistOverlay = null;
        }
    }

    public final void removeWaitOverlay() {
        if (removeViewSafely(mWaitOverlay)) {
            mWaitOverlay = null;
        }
    }

    public final Context getContext() {
        return getApplicationContext();
    }

    @SuppressLint("ObsoleteSdkInt")
    public final boolean removeViewSafely(View view) {
        if (view == null) {
            return false;
        }
        try {
            if (!view.isAttachedToWindow()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(view);
            }
        } catch (Exception e) {
            // removal failed, maybe nothing was added
        }
        return true;
    }

    /**
     * When the user unlocks, the edge is relaunched unless a boot launch is already running, and
     * the pending video path is read.
     */
    public final void onUserPresent() {
        launchEdgeWhenInBackground(this);
        AppUtils.getPendingVideoPath(this);
    }

    /**
     * The indicator starts hidden until positionEdgeIndicator places it. A non-zero hint count
     * shows the menu wrapper and sets the repetitions, while zero hides the wrapper.
     */
    public final void progressButtonMenu(int hints) {
        ViewGroup menu = mButtonMenu;
        if (menu != null && mFloatingButton != null) {
            View menuWrapper = menu.findViewById(R.id.floating_button_wrapper);
            SwipeEdgeBarIndicator indicator = mButtonMenu.findViewById(R.id.swipe_edge_bar_indicator);
            indicator.setVisibility(View.INVISIBLE);
            if (hints != 0) {
                menuWrapper.setVisibility(View.VISIBLE);
                indicator.setNumHintRepetitions(hints);
            } else {
                menuWrapper.setVisibility(View.GONE);
                indicator.setNumHintRepetitions(0);
            }
        }
    }

    /**
     * Posted by PendingRectTask once a target has held for 300 ms.
     */
    public void onRectConfirmed(Rect rect, int type) {
        showGuidingHands(rect, type, false);
    }

    /**
     * Connects the bubble's drag listener and camera preview, then runs onReady; nothing happens
     * when the bubble is gone.
     */
    public final void setupCameraPreview(Runnable onReady) {
        ViewGroup cameraView = mCameraView;
        if (cameraView == null) {
            return;
        }
        VideoRecCameraSurfaceView surfaceView = cameraView.findViewById(R.id.camera_preview);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            mCameraView.setOnTouchListener(new CameraTouchListener(windowManager, mCameraParams));
        }
        if (surfaceView != null) {
            cameraPreview = new ShapeCameraPreview(this, surfaceView);
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    /**
     * Runs from ShowHintTask 850 ms after the assistant is ready, only while the helper is still
     * active.
     */
    public void relaunchWaitingIndicator() {
        if (assistActive) {
            WhileConfigureAssistantWaitingIndicatorActivity.launch(getContext());
        }
    }

    /**
     * With showFloating, a granted permission brings up the edge and the saved list; otherwise it
     * restarts onboarding from page one.
     */
    public void onOverlayPermissionGranted(boolean showFloating, int numHints) {
        if (showFloating) {
            showEdgeOverlay(numHints);
            ProcessImageActivity.launchSavedList(getContext());
        } else {
            abortOverlayPermissionCheck();
            OnBoardingActivity.startWithPageOne(getContext());
        }
    }

    /**
     * No frame arrived in time. The config is kept for a replay while fewer than 5 retries
     * happened, and the session stops; ProjectionStopCallback then replays it.
     */
    public void onStartTaskFired(PendingAssistConfig config) {
        CrashLogger.noteRetry();
        if (config.retryCount < 5) {
            this.mPendingConfig = config;
        }
        stopProjection();
    }

    /**
     * The hand never came, so the held frame is delivered unless this request already delivered
     * one, and the session ends.
     */
    public void onPendingBitmapFired(Bitmap bitmap) {
        pendingCapture = false;
        Analytics.logDebug(this, "tmout good image");
        if (!deliveredOnce.getAndSet(true)) {
            HomeAssistantSession.processScreenshot(getContext(), "hbmp", bitmap);
        }
        recoverFromCapture();
    }

    /**
     * Each bind gets a new Messenger around a new ServiceMessageHandler, so pendingMode is tracked
     * per bind, not per service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new ServiceMessageHandler(this)).getBinder();
    }

    /**
     * mHandler exists before anything else runs, since showEdgeIfEnabled and the timer tasks post
     * to it.
     */
    @Override
    public void onCreate() {
        mHandler = new Handler(Looper.getMainLooper());
        super.onCreate();
        Preferences.setScServRunning(this, true);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenReceiver = new ScreenStateReceiver(this), filter);
        showEdgeIfEnabled(0);
    }

    /**
     * The screen receiver is unregistered once and its field cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Preferences.setScServRunning(this, false);
        BroadcastReceiver receiver = mScreenReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            mScreenReceiver = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Places the swipe indicator from the stored edge position; nothing happens while no position
     * is stored.
     */
    public void positionEdgeIndicator() {
        if (mButtonMenu != null) {
            float[] positions = new float[3];
            if (Preferences.readEdgePos(this, positions)) {
                View indicator = mButtonMenu.findViewById(R.id.swipe_edge_bar_indicator);
                indicator.setVisibility(View.VISIBLE);
                // Example: positions[1] 400, positions[2] 600, indicator height 100 and density 2
                // give 400 + (600 - 100) / 2 - 48 = 602.
                int delta = (int) (getResources().getDisplayMetrics().density * 24.0F);
                // center the indicator on the stored edge bar range
                indicator.setY((int) (positions[1] + (positions[2] - indicator.getHeight()) / 2.0F - delta));
            }
        }
    }

    /**
     * The id is stored before startForeground, so cancelNotification and the remove helpers know
     * which notification to take down.
     */
    public final void startForegroundWith(int id, Notification notification) {
        mForegroundId = id;
        startForeground(id, notification);
        mForegroundShown = true;
    }

    public void onHoldTimeout() {
        stopLollipopConfig(false);
    }

    public void onWaitOverlayTimeout() {
        Analytics.logDebug(this, "tmoutRemWaitOvlay");
        removeWaitOverlay();
    }

    /**
     * Points the guiding hand at the overlay switch, 155 dp from the top, right away.
     */
    public void showOverlaySwitchHint() {
        int hintY = (int) (getResources().getDisplayMetrics().density * 155.0F);
        GuideHelperActivity.scheduleHelperAnimation(true, SystemClock.elapsedRealtime());
        ConfigAssistHelperGenericGuidingHand.launch(getContext(), "GHOverlaySwitch", false, -1, hintY, 1500L, true, false,
            false, "OverlaysSwitch");
    }

    /**
     * Reopens voice settings and schedules the waiting indicator to return after 850 ms; failures
     * are ignored.
     */
    public void onAssistantReady() {
        try {
            openVoiceInputSettings(getContext());
            cancelFallbackTimer();
            mFallbackTask = new ShowHintTask(this);
            TimerService.getTimer().schedule(mFallbackTask, 850L);
        } catch (Exception e) {
            // settings screen may be unavailable
        }
    }

    /**
     * Clears the active flag before teardown, so poll ticks and PendingRectTask runs that are
     * still queued stop acting.
     */
    public final void stopAssistConfig() {
        assistActive = false;
        GuideHelperActivity.scheduleHelperAnimation(false, SystemClock.elapsedRealtime() + 1L);
        cancelFallbackTimer();
        WhileConfigureAssistantWaitingIndicatorActivity.toggleRunning();
        stopAssistAndProjection(false);
    }

    public final void abortOverlayPermissionCheck() {
        cancelOverlayPermissionTask();
    }

    /**
     * Polls every 500 ms until an edge position is stored, then posts one positioning pass and
     * cancels itself; a collected service also ends it.
     */
    public static final class IndicatorPositionTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                if (!Preferences.readEdgePos(service, new float[3])) {
                    return;
                }
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.positionEdgeIndicator());
                }
            }
            cancel();
        }

        public IndicatorPositionTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Drags the camera bubble. Down shrinks it to 80% and records the raw pointer and the window
     * origin; move offsets the window by the pointer delta; up restores the size and saves the
     * position for the current orientation. Example: down at raw (100, 200) with the window at
     * (30, 40), then a move to (130, 260), puts the window at (60, 100).
     */
    public static class CameraTouchListener implements View.OnTouchListener {
        public boolean dragging = false;
        public final PointF downPoint = new PointF();
        public final Point startPosition = new Point();
        public final WindowManager windowManager;
        public final WindowManager.LayoutParams params;

        public CameraTouchListener(WindowManager windowManager, WindowManager.LayoutParams params) {
            this.windowManager = windowManager;
            this.params = params;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action != MotionEvent.ACTION_MOVE) {
                        return false;
                    }
                    // A move without a preceding down is not handled.
                    if (!dragging) {
                        return false;
                    }
                    float dx = event.getRawX() - downPoint.x;
                    float dy = event.getRawY() - downPoint.y;
                    WindowManager.LayoutParams layoutParams = params;
                    Point start = startPosition;
                    layoutParams.x = (int) (start.x + dx);
                    layoutParams.y = (int) (start.y + dy);
                    windowManager.updateViewLayout(view, layoutParams);
                    return true;
                }
                view.setScaleX(1.0F);
                view.setScaleY(1.0F);
                dragging = false;
                Context context = view.getContext();
                boolean portrait = AppUtils.isPortraitMode(view.getContext());
                WindowManager.LayoutParams layoutParams = params;
                Preferences.setVidCamPositions(context, portrait, layoutParams.x, layoutParams.y);
                return true;
            }
            view.setScaleX(0.8F);
            view.setScaleY(0.8F);
            dragging = true;
            downPoint.set(event.getRawX(), event.getRawY());
            Point start = startPosition;
            WindowManager.LayoutParams layoutParams = params;
            start.set(layoutParams.x, layoutParams.y);
            return true;
        }
    }

    /**
     * Screen off removes the edge notification and ends a recording without opening it; user
     * present relaunches the edge.
     */
    public static final class ScreenStateReceiver extends BroadcastReceiver {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            ScreenshotCaptureService service = serviceRef.get();
            if (service == null) {
                return;
            }
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                service.onUserPresent();
            } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                service.removeEdgeNotification();
                if (ScreenshotCaptureService.isRecordingScreen(service)) {
                    service.finishRecording(false);
                }
            }
        }

        public ScreenStateReceiver(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Sends one Message (what, arg1, arg2, obj) to ServiceMessageHandler as soon as the bind
     * connects. A RemoteException is only printed.
     */
    public static class ServiceLauncherConnection implements ServiceConnection {
        public final int what;
        public final int arg1;
        public final int arg2;
        public final Object obj;

        public ServiceLauncherConnection(int what) {
            this.what = what;
            this.arg1 = 0;
            this.arg2 = 0;
            this.obj = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Message message = Message.obtain(null, what, arg1, arg2, obj);
            Messenger messenger = new Messenger(binder);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public ServiceLauncherConnection(int what, int arg1, int arg2) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = null;
        }

        public ServiceLauncherConnection(int what, boolean flag, Bundle taskArgs) {
            this.what = what;
            this.arg1 = flag ? 1 : 0;
            this.arg2 = 0;
            this.obj = taskArgs;
        }

        public ServiceLauncherConnection(int what, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
        }
    }

    /**
     * Unregisters itself before running the callback, so a second broadcast does not run it again.
     */
    public static final class OneShotReceiver extends BroadcastReceiver {
        public final Runnable callback;

        public OneShotReceiver(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            Runnable action = callback;
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Holds the context weakly; if it has been collected, nothing is recorded.
     */
    public static final class AssistTimerCheck extends TimerTask {
        public final WeakReference<Context> contextRef;

        public AssistTimerCheck(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                ScreenshotCaptureService.markAssistConfiguredIfSet(context);
            }
        }
    }

    /**
     * Ticks every 100 ms while the helper is active. If voice settings were opened and the
     * assistant service is now active, the helper finishes. Otherwise, unless a guide helper is on
     * screen, the latest rects are copied under rectLock, and holds are scheduled at most once per
     * 5 s per target. With no hint yet, a run not started from setup schedules hints right away;
     * one started from setup does so only when nothing was found within 10 s once frames arrived,
     * or 2 s with none.
     */
    public static final class AssistPollTask extends TimerTask {
        /**
         * Static and shared by every poll task; 30 s without activity cancels the helper.
         */
        public static long lastActivityTime;
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null && service.assistActive && service.mHandler != null) {
                boolean settingsOpened = service.voiceSettingsOpened;
                Rect nameCopy = null;
                if (settingsOpened && AppUtils.isAssistantServiceActive(service.getApplicationContext().getApplicationContext())) {
                    service.stopAssistConfig();
                    AchievementUnlocker.unlockAchievement(service.getApplicationContext(), "obaftassist");
                    service.mHandler.post(() -> service.onAssistFinished());
                    TimerTask pollTask = service.mPollTask;
                    if (pollTask != null) {
                        pollTask.cancel();
                        service.mPollTask = null;
                    }
                } else if (!GuideHelperActivity.helperVisible.get()) {
                    Rect gearsCopy;
                    try {
                        service.rectLock.lock();
                        if (service.gearsRect.isEmpty()) {
                            gearsCopy = null;
                        } else {
                            gearsCopy = new Rect(service.gearsRect);
                        }
                        if (!service.nameRect.isEmpty()) {
                            nameCopy = new Rect(service.nameRect);
                        }
                    } finally {
                        service.rectLock.unlock();
                    }
                    boolean hasGears = gearsCopy != null && !gearsCopy.isEmpty();
                    boolean hasName = nameCopy != null && !nameCopy.isEmpty();
                    if (hasGears || hasName) {
                        service.rectFound = true;
                    }
                    if (hasGears) {
                        service.rightHintTime = 0L;
                        touchActivityTime();
                        // leftHintTime 0 lets the first gears sighting schedule a hold at once;
                        // the same target seen 3 s later is skipped until 5 s have passed.
                        if (SystemClock.elapsedRealtime() - service.leftHintTime > 5000L) {
                            service.leftHintTime = SystemClock.elapsedRealtime();
                            service.scheduleRectHold(gearsCopy, 0);
                        }
                    }
                    if (hasName) {
                        service.leftHintTime = 0L;
                        touchActivityTime();
                        if (SystemClock.elapsedRealtime() - service.rightHintTime > 5000L) {
                            service.rightHintTime = SystemClock.elapsedRealtime();
                            service.scheduleRectHold(nameCopy, 1);
                        }
                    }
                    if (!hasGears && !hasName) {
                        service.cancelPendingRect();
                    }
                    if (!service.hintScheduled) {
                        long elapsed = SystemClock.elapsedRealtime() - service.mStartTimeMs;
                        long maxTimeToFindRect = service.mState.frames > 0 ? 10000L : 2000L;
                        // Reads as !assistFromSetup || (!rectFound && elapsed >
                        // maxTimeToFindRect).
                        if (!service.assistFromSetup || !service.rectFound && elapsed > maxTimeToFindRect) {
                            service.scheduleHintSequence(0, false);
                            Analytics.logAnalyticsClick(service.getApplicationContext(), "fallbackForGears");
                        }
                    }
                }
            }
            // A visible guide helper counts as activity, so the 30 s idle timeout does not end the
            // helper while the user follows it.
            if (GuideHelperActivity.helperVisible.get()) {
                touchActivityTime();
            }
            // The idle check runs even when the helper is inactive, but cancelling needs a live
            // service with a handler.
            if (SystemClock.elapsedRealtime() - lastActivityTime > 30000L) {
                if (service != null && service.mHandler != null) {
                    AchievementUnlocker.unlockAchievement(service.getApplicationContext(), "tmoutAssit");
                    service.cancelAssistTimers();
                }
            }
        }

        public AssistPollTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
            touchActivityTime();
        }

        public static void touchActivityTime() {
            lastActivityTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Fires 300 ms after scheduling. fired lets scheduleRectHold tell a spent task from a waiting
     * one, and the rect is copied so later changes to the caller's rect do not move the target.
     */
    public static final class PendingRectTask extends TimerTask {
        public final Rect rect = new Rect();
        public boolean fired = false;
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public final int type;

        @Override
        public void run() {
            fired = true;
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                Rect pendingRect = rect;
                int pendingType = type;
                Handler handler = service.mHandler;
                // Confirms the target only while the helper is still active when the delay ends.
                if (handler != null && service.assistActive) {
                    handler.post(() -> service.onRectConfirmed(pendingRect, pendingType));
                }
            }
        }

        public PendingRectTask(ScreenshotCaptureService service, Rect rect, int type) {
            serviceRef = new WeakReference<>(service);
            this.rect.set(rect);
            this.type = type;
        }
    }

    /**
     * Posts onHoldTimeout once 5 s pass without showWaitOverlay restarting it.
     */
    public static final class PostponedStopTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.onHoldTimeout());
                }
            }
        }

        public PostponedStopTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Calls startForegroundService once launchServiceWhenReady's bind has created the service; the
     * intent's action decides what the service then does.
     */
    public static final class StartForegroundRunnable implements Runnable {
        public long startTime = SystemClock.elapsedRealtime();
        public final WeakReference<Context> contextRef;
        public final Intent intent;

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                context.startForegroundService(intent);
            }
        }

        public StartForegroundRunnable(Context context, Intent intent) {
            contextRef = new WeakReference<>(context);
            this.intent = intent;
        }
    }

    /**
     * Bridges detector callbacks to the service. done limits the cancel from onDetectionCleared to
     * once.
     */
    public static final class ScreenshotCallback implements WhereToTapDetector.DetectionCallback {
        public boolean done = false;
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        public ScreenshotCallback(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onDetectionCleared() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null && !done) {
                ScreenshotCaptureService.cancelAssistTimersFrom(service);
                done = true;
            }
        }

        @Override
        public void onDetected(Bitmap bitmap, WhereToTapDetector.DetectionResult res, long frameId,
                             LoggingProto$DebugInfo debugInfo) {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                ScreenshotCaptureService.handleDetectionResult(service, res, frameId, debugInfo);
            }
        }
    }

    /**
     * Posts the wait-overlay removal 2 s after the overlay was added.
     */
    public static final class WaitOverlayTimeoutTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.onWaitOverlayTimeout());
                }
            }
        }

        public WaitOverlayTimeoutTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Writes the bitmap to temporary storage in the background, then launches fast-track with the
     * capture rect; the launch still happens when the write failed. The context is the application
     * context, held weakly.
     */
    public static final class SaveBitmapTask extends BackgroundTask {
        public final WeakReference<Context> contextRef;
        public final Bitmap bitmap;
        public final Rect rect;

        @Override
        public Object processInBackground(Object[] params) {
            Context context = contextRef.get();
            if (context != null) {
                try {
                    DataContentProvider.writeScreenshotToTempInMemoryStorage(context, bitmap);
                } catch (IOException e) {
                    // the screenshot is still opened below
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute((Void) result);
            Context context = contextRef.get();
            if (context != null) {
                FastTrackActivity.launch(context.getApplicationContext(), -1L, false, false, rect, null, "edge", null);
            }
        }

        public SaveBitmapTask(Context context, Bitmap bitmap, Rect rect) {
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.bitmap = bitmap;
            // The rect is copied, or left empty for a null rect.
            this.rect = new Rect();
            if (rect != null) {
                this.rect.set(rect);
            }
        }
    }

    /**
     * Holds a frame until the hand-wait timeout. Clearing the bitmap on cancel means a run that
     * starts after cancel posts nothing.
     */
    public static final class PendingBitmapTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public Bitmap bitmap;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                Bitmap pending = bitmap;
                if (pending != null) {
                    Handler handler = service.mHandler;
                    if (handler != null) {
                        handler.post(() -> service.onPendingBitmapFired(pending));
                    }
                }
            }
        }

        public PendingBitmapTask(ScreenshotCaptureService service, Bitmap bitmap) {
            serviceRef = new WeakReference<>(service);
            this.bitmap = bitmap;
        }

        @Override
        public boolean cancel() {
            bitmap = null;
            return super.cancel();
        }
    }

    /**
     * Blocks in the background until the waiting activity reports ready; only a true result posts
     * onAssistantReady.
     */
    public static final class AssistWarmupTask extends BackgroundTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public Object processInBackground(Object[] params) {
            if (WhileConfigureAssistantActivity.awaitReady()) {
                ScreenshotCaptureService service = serviceRef.get();
                if (service != null) {
                    Handler handler = service.mHandler;
                    if (handler != null) {
                        handler.post(() -> service.onAssistantReady());
                    }
                }
            }
            return null;
        }

        public AssistWarmupTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Posts relaunchWaitingIndicator 850 ms after onAssistantReady.
     */
    public static final class ShowHintTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.relaunchWaitingIndicator());
                }
            }
        }

        public ShowHintTask(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Turns the newest queued image into a Bitmap. Frames are counted even when skipped, and none
     * are converted while skipFrames is non-zero or after stopProjection set stopped. Below API
     * 26, each of the first four frames is discarded if any pixel word in its first row is zero.
     */
    public static class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void onImageAvailable(ImageReader reader) {
            ScreenshotCaptureService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // Any frame, even one that is then dropped, cancels the first-frame timeout.
            ScreenshotCaptureService.cancelStartTaskFrom(service);
            CaptureState state = service.mState;
            if (!state.started) {
                return;
            }
            state.frames = state.frames + 1;
            if (state.skipFrames != 0) {
                return;
            }
            try {
                Image image = reader.acquireNextImage();
                if (image != null) {
                    // drop queued frames and keep only the newest one
                    for (int i = 0; i < 10; i++) {
                        Image next = null;
                        try {
                            try {
                                next = reader.acquireNextImage();
                            } catch (IllegalStateException e) {
                                // no more images queued
                            }
                            if (next == null) {
                                break;
                            }
                            image.close();
                            image = next;
                        } catch (Throwable e) {
                            image.close();
                            throw e;
                        }
                    }
                }
                // try-with-resources closes the newest image after copying and accepts a null
                // image.
                try (Image latest = image) {
                    boolean stopped;
                    try {
                        state.captureLock.lock();
                        stopped = state.stopped;
                    } finally {
                        state.captureLock.unlock();
                    }
                    if (stopped) {
                        return;
                    }
                    if (latest != null) {
                        if (state.frameTimeout != null) {
                            state.frameTimeout.cancel();
                            state.frameTimeout = null;
                        }
                        Image.Plane[] planes = latest.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        boolean blankFrame = false;
                        if (Build.VERSION.SDK_INT < 26 && state.frames < 5) {
                            // early frames on older releases may still be empty
                            for (int i = 0; i < state.width && buffer.hasRemaining(); i++) {
                                if (buffer.getInt() == 0) {
                                    blankFrame = true;
                                    break;
                                }
                            }
                        }
                        if (!blankFrame) {
                            ((Buffer) buffer).rewind();
                            int pixelStride = planes[0].getPixelStride();
                            // Example: width 1080, pixel stride 4 and row stride 4352 give
                            // rowPadding 4352 - 4320 = 32 bytes, so bitmapWidth is 1080 + 32 / 4 =
                            // 1088 and the copy needs 1088 × height × 4 bytes.
                            int rowPadding = planes[0].getRowStride() - state.width * pixelStride;
                            Bitmap bitmap;
                            try {
                                state.captureLock.lock();
                                int bitmapWidth = state.width + rowPadding / pixelStride;
                                int byteCount = state.height * bitmapWidth * 4;
                                // Allocation happens only when the padded width is under twice the
                                // real width and the bytes fit in available memory; otherwise a
                                // null bitmap goes on, and handleCapturedBitmap only cancels the
                                // timeout.
                                if (bitmapWidth < state.width * 2 && byteCount < AppUtils.getAvailableMemory()) {
                                    bitmap = Bitmap.createBitmap(bitmapWidth, state.height, Bitmap.Config.ARGB_8888);
                                    bitmap.copyPixelsFromBuffer(buffer);
                                    // With fixWidth, the padded bitmap is drawn at the origin into
                                    // one exactly width pixels wide, which crops off the padding
                                    // columns.
                                    if (state.fixWidth && bitmap.getWidth() != state.width) {
                                        Bitmap cropped = Bitmap.createBitmap(state.width, state.height, BitmapMath.configOf(bitmap));
                                        new Canvas(cropped).drawBitmap(bitmap, 0.0F, 0.0F, null);
                                        bitmap = cropped;
                                    }
                                } else {
                                    bitmap = null;
                                }
                            } finally {
                                state.captureLock.unlock();
                            }
                            for (int i = 0; i < planes.length; i++) {
                                planes[0] = null;
                            }
                            ScreenshotCaptureService.handleCapturedBitmap(service, bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e, ScreenshotCaptureService.TAG,
                    "ScreenshotCaptureService.ImageAvailableListener", null);
            }
        }

        public ImageAvailableListener(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Stops the recorder in the background; a null recorder counts as success and any exception as
     * failure. Afterwards it removes the controls, clears the recording flag, stops the projection
     * and runs the matching action.
     */
    public static final class StopRecordingTask extends BackgroundTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public final Runnable successAction;
        public final Runnable failureAction;
        public final ScreenRecorder recorder;

        @Override
        public Object processInBackground(Object[] params) {
            boolean success;
            try {
                success = recorder != null ? recorder.stopRecording() : true;
            } catch (Exception e) {
                CrashLogger.logException(e, ScreenshotCaptureService.TAG, "stopRecordingAndProjection", null);
                success = false;
            }
            return success;
        }

        @Override
        public void onPostExecute(Object result) {
            Boolean success = (Boolean) result;
            super.onPostExecute(success);
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                ScreenshotCaptureService.removeVideoControlsAndCameraFrom(service);
                Preferences.setRecScreen(service, false);
                service.stopProjection();
                AppUtils.runIfNotNull(success.booleanValue() ? successAction : failureAction);
            }
        }

        public StopRecordingTask(ScreenshotCaptureService service, Runnable successAction, Runnable failureAction,
                                 ScreenRecorder recorder) {
            serviceRef = new WeakReference<>(service);
            this.successAction = successAction;
            this.failureAction = failureAction;
            this.recorder = recorder;
        }
    }

    /**
     * Runs when the projection ends, including after stopProjection's projection.stop. It releases
     * the display and reader, unregisters itself, removes the flipper overlay and stops the
     * helper, which reaches stopProjection; that call does its session teardown only if started is
     * still set. A stored mPendingConfig replays the interrupted capture without a permission
     * prompt.
     */
    public static class ProjectionStopCallback extends MediaProjection.Callback {
        public final WeakReference<ScreenshotCaptureService> serviceRef;

        @Override
        public void onStop() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service == null) {
                return;
            }
            CaptureState state = service.mState;
            VirtualDisplay virtualDisplay = state.virtualDisplay;
            if (virtualDisplay != null) {
                virtualDisplay.release();
                state.virtualDisplay = null;
                service.releaseImageReader();
            }
            MediaProjection projection = state.projection;
            if (projection != null) {
                projection.unregisterCallback(this);
            }
            service.removeFlipperView();
            service.stopAssistConfig();
            PendingAssistConfig pendingConfig = service.mPendingConfig;
            if (pendingConfig != null) {
                // retry the capture that was interrupted by the projection stop
                service.startProjectionCapture(false, false, pendingConfig.mode, pendingConfig.source,
                    pendingConfig.launchArgs);
            }
        }

        public ProjectionStopCallback(ScreenshotCaptureService service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Posts onStartTaskFired with its config when no frame arrived within the 400 or 800 ms
     * allowed.
     */
    public static final class ConfigTimeoutTask extends TimerTask {
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public final PendingAssistConfig config;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                PendingAssistConfig pendingConfig = config;
                Handler handler = service.mHandler;
                if (handler != null) {
                    handler.post(() -> service.onStartTaskFired(pendingConfig));
                }
            }
        }

        public ConfigTimeoutTask(ScreenshotCaptureService service, PendingAssistConfig config) {
            serviceRef = new WeakReference<>(service);
            this.config = config;
        }
    }

    /**
     * mode holds the resultWhat and source the request type of the capture to replay; retryCount
     * bounds the replays at 5.
     */
    public static final class PendingAssistConfig {
        public int mode;
        public int source;
        public LaunchArgs launchArgs;
        public int retryCount;
    }

    /**
     * Counts one-second ticks while not paused. With limit 60, the 60th unpaused tick posts
     * finishRecording(true) and cancels the task. It starts paused until startProjectionCapture
     * sets the recorder's initial state.
     */
    public static final class RecordTickTask extends TimerTask {
        public AtomicBoolean paused = new AtomicBoolean(true);
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public final WeakReference<Handler> handlerRef;
        public final long limit;
        public long ticks;

        public RecordTickTask(ScreenshotCaptureService service, Handler handler, long limit) {
            serviceRef = new WeakReference<>(service);
            handlerRef = new WeakReference<>(handler);
            this.limit = limit;
            this.ticks = 0L;
        }

        @Override
        public void run() {
            if (paused.get()) {
                return;
            }
            if ((ticks += 1L) >= limit) {
                ScreenshotCaptureService service = serviceRef.get();
                Handler handler = handlerRef.get();
                if (service != null && handler != null) {
                    handler.post(() -> ScreenshotCaptureService.finishRecordingFrom(service, true));
                }
                cancel();
            }
        }
    }

    /**
     * Polls for overlay permission. Once granted, it ends the check through the service and posts
     * the grant handler; otherwise it shows the switch hint once and gives up after 20 s.
     */
    public final class OverlayPermissionTask extends TimerTask {
        public boolean warned = false;
        public final WeakReference<ScreenshotCaptureService> serviceRef;
        public final boolean showFloating;
        public final int numHints;
        public final long startedAt;

        @Override
        public void run() {
            ScreenshotCaptureService service = serviceRef.get();
            if (service != null) {
                if (Settings.canDrawOverlays(service)) {
                    ScreenshotCaptureService.endOverlayPermissionCheck(ScreenshotCaptureService.this);
                    boolean floating = showFloating;
                    int hints = numHints;
                    Handler handler = service.mHandler;
                    if (handler != null) {
                        handler.post(() -> service.onOverlayPermissionGranted(floating, hints));
                    }
                    return;
                }
                if (!warned) {
                    warned = true;
                    Handler handler = service.mHandler;
                    if (handler != null) {
                        handler.post(() -> service.showOverlaySwitchHint());
                    }
                }
                if (SystemClock.elapsedRealtime() - startedAt > 20000L) {
                    Analytics.logDebug(service, "tmout ovrlay perm");
                    ScreenshotCaptureService.endOverlayPermissionCheck(ScreenshotCaptureService.this);
                }
            }
        }

        public OverlayPermissionTask(ScreenshotCaptureService service, boolean showFloating, int numHints) {
            serviceRef = new WeakReference<>(service);
            this.showFloating = showFloating;
            this.numHints = numHints;
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Dispatches bound requests. pendingMode remembers which request waits for a projection grant,
     * so message 4 can replay it: 1 starts the helper, 2 starts a plain projection, 3 a
     * screenshot, 4 a recording and 5 resumes the helper. Only messages 7 and 12 catch and log
     * exceptions from their setup.
     */
    public static class ServiceMessageHandler extends Handler {
        public int pendingMode = 0;
        public final ScreenshotCaptureService service;

        @Override
        public void handleMessage(Message message) {
            Exception error;
            switch (message.what) {
                case 0:
                    ScreenshotCaptureService.refreshCaptureNotification(service);
                    return;
                case 1:
                    ScreenshotCaptureService.startForegroundNotificationFrom(service, ID_NOTIFICATION_CAPTURE);
                    return;
                case 2:
                    Preferences.setNotForCap(service, false);
                    service.removeCaptureNotification();
                    return;
                case 3:
                    // A plain projection request; resultWhat 5 is passed to the permission
                    // activity if it has to ask.
                    this.pendingMode = 2;
                    service.startProjection(true, null, true, 5, 0);
                    return;
                case 4: {
                    // projection result arrived, resume what was waiting for it
                    int mode = this.pendingMode;
                    if (mode == 1) {
                        boolean altDetection = message.arg1 != 0;
                        Point displaySize = LaunchArgs.fromBundle((Bundle) message.obj).displaySize;
                        ScreenshotCaptureService.startAssistConfigHelper(service, false, altDetection, displaySize, 5);
                    } else if (mode == 2) {
                        ScreenshotCaptureService.startProjectionFromService(service, false, 6);
                    } else if (mode == 3) {
                        ScreenshotCaptureService.startScreenshotFromMessage(service, false, 6, message);
                    } else if (mode == 4) {
                        ScreenshotCaptureService.startRecordingFromMessage(service, false, 6, message);
                    } else if (mode == 5) {
                        boolean altDetection = message.arg1 != 0;
                        Point displaySize = LaunchArgs.fromBundle((Bundle) message.obj).displaySize;
                        ScreenshotCaptureService.resumeAssistConfigHelper(service, false, altDetection, displaySize, 15);
                    }
                    this.pendingMode = 0;
                    return;
                }
                // A denial during helper setup continues the helper without frames and also sends
                // the recording-started broadcast, which wakes any waiting recordVideo callback.
                case 5: {
                    this.pendingMode = 0;
                    ScreenshotCaptureService.onAssistProjectionDenied(service);
                    service.removeProjectionNotification();
                    Service target = service;
                    Intent intent = new Intent();
                    intent.setAction(STARTED_RECORDING_ACTION);
                    intent.putExtra("data", "Broadcast Data");
                    target.sendBroadcast(intent);
                    return;
                }
                // A denied capture broadcasts finished so waiting screenshot callbacks are
                // released.
                case 6:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.broadcastScreenshotFinishedFrom(service);
                    service.removeProjectionNotification();
                    return;
                case 7:
                    try {
                        this.pendingMode = 1;
                        boolean altDetection = message.arg1 != 0;
                        Point displaySize = LaunchArgs.fromBundle((Bundle) message.obj).displaySize;
                        ScreenshotCaptureService.startAssistConfigHelper(service, true, altDetection, displaySize, 5);
                        return;
                    } catch (Exception e) {
                        error = e;
                        break;
                    }
                case 8:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.stopAssistConfigHelperFrom(service);
                    return;
                // Does nothing on API 23+ when overlays are already allowed; otherwise the
                // overlay-permission flow starts without showing the edge.
                case 9: {
                    if (Build.VERSION.SDK_INT >= 23
                            && Settings.canDrawOverlays(ScreenshotCaptureService.getAppContext(service))) {
                        return;
                    }
                    Point displaySize = LaunchArgs.fromBundle((Bundle) message.obj).displaySize;
                    ScreenshotCaptureService.launchEdgeConfigFor(service, displaySize, false, 0);
                    return;
                }
                case 10:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.stopEdgeConfig(service);
                    return;
                case 11:
                    this.pendingMode = 3;
                    ScreenshotCaptureService.startScreenshotFromMessage(service, true, 6, message);
                    return;
                case 12:
                    try {
                        this.pendingMode = 5;
                        boolean altDetection = message.arg1 != 0;
                        Point displaySize = LaunchArgs.fromBundle((Bundle) message.obj).displaySize;
                        ScreenshotCaptureService.resumeAssistConfigHelper(service, true, altDetection, displaySize, 15);
                        return;
                    } catch (Exception e) {
                        error = e;
                        break;
                    }
                case 13:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.stopLollipopConfigFrom(service, false);
                    return;
                case 14:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.showWaitOverlayFrom(service);
                    return;
                case 15:
                    this.pendingMode = 0;
                    ScreenshotCaptureService.onOnBoardingProjectionDenied(service);
                    return;
                case 16: {
                    this.pendingMode = 4;
                    LaunchArgs startTaskArgs = LaunchArgs.fromBundle((Bundle) message.obj);
                    ScreenshotCaptureService.startProjectionCaptureFrom(service, true, true, 6, message.arg1,
                        startTaskArgs);
                    return;
                }
                // Unpacks the numHints and visibility that sendEdgeCommand packed into arg2.
                case 17: {
                    Bundle edgeArgs = new Bundle();
                    edgeArgs.putInt("type", message.arg1);
                    edgeArgs.putInt("numHints", message.arg2 & 0x7fffffff);
                    edgeArgs.putBoolean("visibility", (message.arg2 & 0x80000000) != 0);
                    ScreenshotCaptureService.handleEdgeBundleFrom(service, edgeArgs);
                    return;
                }
                // Sent only by launchServiceWhenReady, whose bind exists to create the service.
                case 18:
                    return;
                default:
                    super.handleMessage(message);
                    return;
            }
            CrashLogger.logException(error, ScreenshotCaptureService.TAG, "Start assist config helper", null);
        }

        public ServiceMessageHandler(ScreenshotCaptureService service) {
            this.service = service;
        }
    }

    /**
     * Session state: started marks a live projection, and stopped, read under captureLock, tells
     * ImageAvailableListener to drop frames. width and height give the virtual display size, and
     * frames counts the images received this session.
     */
    public static class CaptureState {
        public Display display;
        public VirtualDisplay virtualDisplay;
        public int densityDpi;
        public int width;
        public int height;
        public long startTimeMs;
        public int skipFrames = 0;
        public MediaProjection projection = null;
        public boolean fixWidth = true;
        public boolean stopped = false;
        public final Lock captureLock = new ReentrantLock();
        public TimerTask frameTimeout = null;
        public boolean started = false;
        public int frames = 0;
        public TimerTask stopTimer = null;
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
    }
}
