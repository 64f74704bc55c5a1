/*
 * Drives the app's screen recording end to end under Robolectric. setUp rebuilds the process state
 * (the preferences provider, remote config defaults, the codec list and the muxer record) and
 * binds one created ScreenshotCaptureService. Each test then starts recording, feeds hand-made
 * encoder samples and checks what the shadowed muxer received. The helpers stand in for the
 * system: deliverServiceCommands forwards started service intents to onStartCommand, awaitActivity
 * collects started activities, acceptedCapture builds the consent result, and idle/idleUntil
 * advance the paused main looper. Every encoderOutputs call writes a 4-byte int marker that the
 * muxer records, so column 2 shows which frames were kept.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import app.overlay.CameraController;
import app.overlay.FloatingControls;
import app.overlay.PathItem;
import app.overlay.Preferences;
import app.overlay.RemoteConfigManager;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen recording, from the capture service's commands (RECORDING, PAUSEREC, RESREC, STOPREC)
 * through the projection consent to the mp4 the muxer receives. The host's encoder stands at the
 * app's seam: a frame's encoded output reaches the EncoderCallback the app gave the codec.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordingJobTest.RecordingMuxer.class)
public class ScreenRecordingJobTest {

    /** The host's muxer, keeping what the app hands it: track types and samples in order. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * Mime types in the order the app adds its tracks, so an assertion on this list also
         * checks that order (audio before video when sound is on). Both lists are static and
         * shared across tests and threads: setUp clears them, and in the sound test the app writes
         * samples while the test polls, which is why they are synchronized.
         */
        static final List<String> tracks = Collections.synchronizedList(new ArrayList<>());
        /** {track, presentation time in µs, first int of the data} per written sample. */
        static final List<long[]> samples = Collections.synchronizedList(new ArrayList<>());

        /**
         * The mime type is recorded first and the call is then delegated, so the shadow still
         * assigns and returns the track index the app receives.
         */
        @Implementation
        protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
            // keys and values are parallel arrays of the format's entries, and only KEY_MIME is
            // kept. A format without one still gets a track but adds nothing here.
            for (int i = 0; i < keys.length; i++) {
                if (MediaFormat.KEY_MIME.equals(keys[i])) tracks.add((String) values[i]);
            }
            return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int track, ByteBuffer buffer, int offset,
                                                    int size, long ptsUs, int flags) {
            // getInt(offset) is an absolute read and leaves the buffer's position alone, so the
            // delegate below still writes the whole sample. Samples shorter than four bytes record
            // -1. For example, encoderOutputs(5, 1_000_000, true) puts marker 5, which is recorded
            // as {track, pts, 5}.
            samples.add(new long[]{track, ptsUs, size >= 4 ? buffer.getInt(offset) : -1});
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, track, buffer, offset, size, ptsUs, flags);
        }

        /**
         * Copies one field of every sample (0 track, 1 pts in µs, 2 marker) while holding the
         * list's lock, because iterating a synchronizedList needs manual locking while another
         * thread adds. The values are boxed as Long, so expected lists are written List.of(1L,
         * 2L).
         */
        static List<Long> column(int index) {
            List<Long> values = new ArrayList<>();
            synchronized (samples) {
                for (long[] sample : samples) values.add(sample[index]);
            }
            return values;
        }
    }

    private Application app;
    private ScreenshotCaptureService service;
    /**
     * Activity intents already drained from the shadow but not yet claimed by awaitActivity.
     * Without this list, an intent started before the awaited one would be lost to a later await.
     */
    private final List<Intent> startedActivities = new ArrayList<>();

    @Before
    public void setUp() {
        // The order below matters: the providers must exist before remote config is fetched, and
        // the service is created only after the codec list is filled.
        app = RuntimeEnvironment.getApplication();
        // Frames are drawn only as the clock advances (see idle): the projection's overlay asks for
        // every frame.
        ShadowChoreographer.setPaused(true);
        // A new process: Android creates the app's provider, which loads the preferences.
        DataContentProvider.PREFS_CACHE.normalPrefs.clear();
        DataContentProvider.PREFS_CACHE.ephemeralPrefs.clear();
        // Emptying both caches and clearing isLoaded returns the cache to its unloaded state, so
        // the provider set up next starts from nothing instead of from an earlier test's
        // preferences.
        DataContentProvider.PREFS_CACHE.isLoaded = false;
        Robolectric.setupContentProvider(DataContentProvider.class, "com.dalnonia.dalnonia.DataContentProvider");
        // FirebaseInitProvider initialises the default Firebase app, which
        // FirebaseRemoteConfig.getInstance below needs, so it must be set up first.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalnonia.dalnonia.firebaseinitprovider");
        // The application fetches its remote configuration at start; the config server has not
        // answered yet, so the app runs on its own defaults (the clapperboard's tick and close
        // delay, the face the frame shapes are previewed on).
        FirebaseRemoteConfig.getInstance().reset();
        RemoteConfigManager.triggerFetch(app);
        // One frame lets the work triggerFetch posted to the main looper run before the tests
        // change any preference.
        idle();
        // These statics outlive a test. Zero and null leave the service with no earlier consent,
        // so every start goes through MediaProjectionPermissionActivity.
        ScreenshotCaptureService.sResultCode = 0;
        ScreenshotCaptureService.sResultData = null;
        RecordingMuxer.tracks.clear();
        RecordingMuxer.samples.clear();
        // Storage is granted by default, and only the launcher test denies it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's H.264 encoder, as the codec list offers it; its output is its input.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        // Registering the encoder's name and surface color format in the codec list is what a
        // lookup by AVC mime type finds. addEncoder below gives that same name its behaviour.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build()).build());
        // Input and output buffers of 64 bytes. The lambda copies input to output, so the 4-byte
        // marker an encoderOutputs call queues comes out unchanged.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        // Android creates the service on the first bind and routes the app's binds to it.
        service = Robolectric.buildService(ScreenshotCaptureService.class).create().get();
        // Binds to ScreenshotCaptureService return this created instance's binder, so the app and
        // the test both talk to the one service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenshotCaptureService.class),
            service.onBind(new Intent(app, ScreenshotCaptureService.class)));
    }

    @Test
    public void recordFromTheLauncher_asksForStorageThenStartsTheRecording() {
        Preferences.setInstallVersion(app, 1);
        // With storage denied, the record button has to go through the permission screen first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher activity finishes as soon as it is set up, having started the recording
        // screen awaited next.
        assertTrue(Robolectric.buildActivity(ScreenRecorderActivity.class).setup().get().isFinishing());
        Intent recordScreen = awaitActivity(FastTrackActivity.class);
        assertEquals(FastTrackActivity.ACTION_RECORD, recordScreen.getAction());
        FastTrackActivity screen = Robolectric.buildActivity(FastTrackActivity.class, recordScreen).setup().get();
        ((SeekBar) screen.findViewById(R.id.ft_pip_size)).setProgress(80);
        // Moving the seek bar stores the camera size right away, converted from the 80 percent,
        // before record is pressed.
        assertEquals(Preferences.percentToCamSize(app, 80), Preferences.getVidRecCamSize(app));
        screen.findViewById(R.id.ft_record_button).performClick();

        // The system asks for storage and the user allows it.
        Intent storage = awaitActivity(WriteExternalStoragePermissionActivity.class);
        WriteExternalStoragePermissionActivity ask =
            Robolectric.buildActivity(WriteExternalStoragePermissionActivity.class, storage).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the permission makes the app start a service intent, which is delivered here so
        // the service begins recording.
        deliverServiceCommands();

        assertTrue(ask.isFinishing()); // the permission screen does not stay over the app
        assertTrue(ScreenshotCaptureService.isRecordingScreen(app));
        // With storage settled, recording still needs screen capture consent, so the projection
        // consent screen is the next activity.
        awaitActivity(MediaProjectionPermissionActivity.class);
    }

    @Test
    public void startPauseResumeStop_giveOneVideoWithoutThePausedTime() {
        // Without the clapperboard, muxing starts at the first key frame and no countdown activity
        // is involved.
        Preferences.setClapperboardEnabled(app, false);
        startRecordingAndAcceptCapture();
        // This key frame at 0 µs is what the muxer starts on.
        encoderOutputs(1, 0, true);
        encoderOutputs(2, 100_000, false);
        command("PAUSEREC");
        // elapsedRealtime is Robolectric's clock and moves only when the looper idles, so the
        // pause length measured below is exact. Here it is about five seconds: the idleFor plus
        // the one-frame idles inside the calls.
        long pausedAt = SystemClock.elapsedRealtime();
        encoderOutputs(3, 1_000_000, true); // the pause takes effect at this key frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Markers 3 and 4 fall inside the pause and must not reach the muxer.
        encoderOutputs(4, 3_000_000, false);
        command("RESREC");
        long pausedUs = (SystemClock.elapsedRealtime() - pausedAt) * 1000;
        // The pts is shifted by the measured pause. The assertions below show the app subtracts
        // exactly that pause, so marker 5 lands at 1_000_000 µs, just as if there had been no gap.
        encoderOutputs(5, 1_000_000 + pausedUs, true); // and ends at this one
        encoderOutputs(6, 1_100_000 + pausedUs, false);
        // Read while recording is still on, so the editor's extra can be compared with it after
        // stop.
        File video = service.mVideoFile;
        // Registered before the stop command, so whatever reads the file back during stop finds a
        // track with a 1.1 s duration.
        hostReadsVideo(video);
        command("STOPREC");

        Intent editor = awaitActivity(FastTrackActivity.class);
        // The editor receives the recorded file's path under the "vp" extra.
        assertEquals(video.getPath(), editor.getStringExtra("vp"));
        assertEquals(List.of("video/avc"), RecordingMuxer.tracks);
        assertEquals(List.of(1L, 2L, 5L, 6L), RecordingMuxer.column(2));
        assertEquals(List.of(0L, 100_000L, 1_000_000L, 1_100_000L), RecordingMuxer.column(1));
        // The elapsed time matches the last kept pts, 1_100_000 µs, with the paused seconds left
        // out.
        assertEquals(1_100_000L, service.recordingElapsed.get());
        // Four kept samples of four bytes each, since the shadow muxer writes raw sample data: 4 ×
        // 4 = 16.
        assertEquals(16, video.length());
        assertFalse(ScreenshotCaptureService.isRecordingScreen(app));
    }

    @Test
    public void soundRecordedWhilePaused_isLeftOut() throws Exception {
        Preferences.setClapperboardEnabled(app, false);
        Preferences.setRecAudio(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone fills what it is asked to, about 200 times a second; the AAC encoder's
        // output is its input.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        // Registered under the AAC mime type, with 2048-byte buffers that copy input to output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        startRecordingAndAcceptCapture();
        encoderOutputs(1, 0, true); // the muxer starts with both tracks, and the sound with it
        // Audio is added first, so track 0 is sound and count(0) counts audio samples.
        assertEquals(List.of("audio/mp4a-latm", "video/avc"), RecordingMuxer.tracks);
        // Audio samples come from the app's own threads, not the looper, so this polls in real
        // time.
        awaitSamples(0, 5);
        command("PAUSEREC");
        encoderOutputs(2, 1_000_000, true); // the pause takes effect at this key frame
        // The pause takes effect at key frame 2. Waiting 200 ms lets samples that were already in
        // flight land before the count is taken.
        Thread.sleep(200); // a sample already on its way still lands
        int beforePause = count(0);
        Thread.sleep(300);
        // Over the next 300 ms the count must stay put: nothing recorded while paused reaches the
        // muxer.
        assertEquals(beforePause, count(0));
        command("RESREC");
        encoderOutputs(3, 2_000_000, true);
        // After resuming at key frame 3, sound flows again, and at least five more samples must
        // arrive.
        awaitSamples(0, beforePause + 5);
        command("STOPREC");
        // Stopping completes through the main looper, so the test idles until the service no
        // longer reports recording.
        idleUntil(() -> !ScreenshotCaptureService.isRecordingScreen(app));
    }

    @Test
    public void withoutOnScreenControls_theDurationLimitStopsTheRecording() {
        // No overlay permission (no on-screen controls), no clapperboard, the shortest limit (10 s).
        ShadowSettings.setCanDrawOverlays(false);
        Preferences.setClapperboardEnabled(app, false);
        Preferences.setLimVideoDuration(app, true);
        Preferences.setMaxVideoDuration(app, 10);
        startRecordingAndAcceptCapture();
        encoderOutputs(1, 0, true);
        encoderOutputs(2, 100_000, false);
        File video = service.mVideoFile;
        hostReadsVideo(video);

        // Nobody presses stop. The app's timer ticks once a second; the test plays its ticks.
        ScreenshotCaptureService.RecordTickTask ticker = service.mRecordTimer;
        // The app's own timer is cancelled so that only the loop's calls advance it.
        ticker.cancel();
        // One run per second of the limit. The last run reaches the limit and stops the recording,
        // as the editor awaited next shows.
        for (long second = 0; second < ticker.limit; second++) ticker.run();

        Intent editor = awaitActivity(FastTrackActivity.class);
        assertEquals(video.getPath(), editor.getStringExtra("vp"));
        // No pause happened, so both samples are kept.
        assertEquals(List.of(1L, 2L), RecordingMuxer.column(2));
        assertFalse(ScreenshotCaptureService.isRecordingScreen(app));
    }

    @Test
    public void stopOnTheControlsBeforeRecordWasPressed_showsVideoWasNotRecorded() {
        // With overlay permission the floating controls are on, and recording starts paused.
        ShadowSettings.setCanDrawOverlays(true);
        startRecordingAndAcceptCapture();
        View controls = service.floatingControls.controlsView;
        // The record control is shown because recording starts paused, waiting for it to be
        // pressed.
        assertEquals(View.VISIBLE, controls.findViewById(R.id.rec_wrapper).getVisibility());
        encoderOutputs(1, 0, true);
        encoderOutputs(2, 100_000, false);
        controls.findViewById(R.id.stop_recording).performClick();

        Intent notRecorded = awaitActivity(VideoWasNotRecordedActivity.class);
        // Both encoder outputs arrived while paused, so the muxer never got a sample.
        assertTrue(RecordingMuxer.samples.isEmpty());
        Robolectric.buildActivity(VideoWasNotRecordedActivity.class, notRecorded).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> message = new ArrayList<>();
        // The message is found by its text anywhere in the dialog's view tree, and exactly one
        // view carries it.
        dialog.getWindow().getDecorView().findViewsWithText(message,
            app.getString(R.string.capture_video_was_not_recorded), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
    }

    @Test
    public void theControlsRecordAndTheirPencilDrawsOverTheScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        startRecordingAndAcceptCapture();
        FloatingControls controls = service.floatingControls;
        // Pressing record takes the recorder out of its initial pause.
        controls.controlsView.findViewById(R.id.rec_wrapper).performClick();
        assertFalse(service.mRecorder.isPaused());

        controls.controlsView.findViewById(R.id.edit).performClick();
        View layer = controls.pencilLayerView;
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The arguments are downTime, eventTime, action, x, y and metaState. The stroke goes down
        // at (100, 200), moves to (150, 260) and lifts there, and the points assertion below shows
        // the lift adds no third point.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 260, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 260, 0));
        assertEquals(1, controls.pencilView.shapes.size());
        PathItem stroke = controls.pencilView.shapes.get(0);
        assertEquals(Color.BLACK, stroke.strokeColor); // the default pencil: black, 40 wide
        assertEquals(40, stroke.strokeWidth);
        assertEquals(List.of(new PointF(100, 200), new PointF(150, 260)), stroke.points);

        // Undo removes the only stroke, leaving the pencil view empty.
        controls.controlsView.findViewById(R.id.undo).performClick();
        assertTrue(controls.pencilView.shapes.isEmpty());
    }

    @Test
    public void clapperboardHoldsTheStartUntilItsCountdownEnds() {
        // No overlay permission: no floating controls, so the clapperboard (on by default) counts in.
        startRecordingAndAcceptCapture();
        // The clapperboard starts without the controls, because its countdown has to end before
        // muxing.
        Intent board = awaitActivity(ClapperboardActivity.class);
        encoderOutputs(1, 0, true);
        // Frames output during the countdown are dropped.
        assertTrue(RecordingMuxer.samples.isEmpty());

        ActivityController<ClapperboardActivity> clapperboard = Robolectric.buildActivity(ClapperboardActivity.class, board).setup();
        // The countdown runs on the main looper using the remote config defaults loaded in setUp.
        // The activity finishes once it ends.
        idleUntil(() -> clapperboard.get().isFinishing());
        // Paused as the system would pause it while finishing. Any service intent it started is
        // then delivered.
        clapperboard.pause();
        deliverServiceCommands();
        encoderOutputs(2, 4_000_000, true);
        // Only the key frame after the countdown reaches the muxer.
        assertEquals(List.of(2L), RecordingMuxer.column(2));
    }

    @Test
    public void cameraBubbleOpensTheFrontCameraAndClosesItOnStop() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Floating controls and clapperboard are off, so the camera bubble is the only overlay in
        // play.
        Preferences.setShowOnScControls(app, false);
        Preferences.setClapperboardEnabled(app, false);
        Preferences.setCamPip(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // A back camera "0" and a front camera "1", so the id checked below tells which facing the
        // app chose.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        startRecordingAndAcceptCapture();
        CameraController controller = service.cameraPreview.cameraController;
        // The camera opens and configures its session through callbacks posted to the looper, so
        // this idles until the session exists.
        idleUntil(() -> controller.captureSession != null);
        CameraDevice device = controller.cameraDevice;
        assertEquals("1", device.getId());

        command("STOPREC");
        assertNull(service.cameraPreview);
        assertNull(controller.cameraDevice);
        // Calling createCaptureRequest on a closed CameraDevice throws IllegalStateException,
        // which shows stop really closed the camera.
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    private static CameraCharacteristics camera(int facing) {
        // Only the facing differs between cameras. The backward-compatible capability and one
        // 640x480 output size give the app a usable camera and a preview size to choose.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        return characteristics;
    }

    /** Samples the muxer received on the track. */
    private static int count(long track) {
        // The frequency of this track index in the track column, i.e. the samples written to it so
        // far.
        return Collections.frequency(RecordingMuxer.column(0), track);
    }

    private static void awaitSamples(long track, int atLeast) throws InterruptedException {
        // A 10 s real-time deadline with 10 ms polls, because samples are written from background
        // threads. On timeout the assertion names the shortfall.
        long end = System.nanoTime() + 10_000_000_000L;
        while (count(track) < atLeast && System.nanoTime() < end) Thread.sleep(10);
        assertTrue("at least " + atLeast + " samples on track " + track, count(track) >= atLeast);
    }

    /** The notification's record button, then the user accepts the screen capture dialog. */
    private void startRecordingAndAcceptCapture() {
        // This starts a service intent, which deliverServiceCommands hands to the bound service.
        ScreenshotCaptureService.startRecording(app);
        deliverServiceCommands();
        Intent request = awaitActivity(MediaProjectionPermissionActivity.class);
        ActivityController<MediaProjectionPermissionActivity> consent =
            Robolectric.buildActivity(MediaProjectionPermissionActivity.class, request).setup();
        // The consent activity launches the system capture dialog for a result. That intent is
        // answered with RESULT_OK and the token, as "Start now" would.
        Intent dialog = shadowOf(consent.get()).getNextStartedActivityForResult().intent;
        shadowOf(consent.get()).receiveResult(dialog, Activity.RESULT_OK, acceptedCapture());
        // The recorder is created from that result through work on the looper. Commands started
        // meanwhile are delivered afterwards.
        idleUntil(() -> service.mRecorder != null);
        deliverServiceCommands();
    }

    /** The consent result of "Start now": it carries the projection token. */
    private static Intent acceptedCapture() {
        Binder token = new Binder();
        // The proxy answers asBinder with the token. Every other method returns true if it returns
        // boolean, 0 if int, and null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
            new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                if (method.getName().equals("asBinder")) return token;
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
            });
        // attachInterface makes the token's queryLocalInterface return the proxy, so the app gets
        // this projection back in-process without any parcelling.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The encoder turns a screen frame into a sample and hands it to the callback the app set. */
    private void encoderOutputs(int marker, long ptsUs, boolean keyFrame) {
        // The test pulls the encoder's output itself and hands it to the app's callback, just as
        // the codec would on its own.
        MediaCodec codec = service.mRecorder.encoder;
        MediaCodec.Callback callback = service.mRecorder.codecCallback;
        int input = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(input).putInt(marker);
        // Four bytes, the size of the marker, are queued with the given pts. A key frame carries
        // BUFFER_FLAG_KEY_FRAME, which is where the pause and resume shown above take effect.
        codec.queueInputBuffer(input, 0, 4, ptsUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int output;
        // The first output after start is a format change. Passing it on is what makes the app add
        // its track and start the muxer, before the sample's buffer index is delivered.
        while ((output = codec.dequeueOutputBuffer(info, 0)) == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            callback.onOutputFormatChanged(codec, codec.getOutputFormat());
        }
        callback.onOutputBufferAvailable(codec, output, info);
        // One frame lets anything the callback posted run before the test checks results.
        idle();
    }

    /** The mp4 as the platform's extractor reads it back (Robolectric's muxer writes raw samples). */
    private void hostReadsVideo(File video) {
        // An AVC 720x1280 track lasting 1.1 s, with 16 zero bytes of data, registered for the
        // file's uri.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280);
        format.setLong(MediaFormat.KEY_DURATION, 1_100_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(video), null), format, new byte[16]);
    }

    /** A notification button: the service command as the system delivers it. */
    private void command(String action) {
        // The call goes straight to the service with flags 0 and startId 1. Anything it starts is
        // delivered next.
        service.onStartCommand(new Intent(action, null, app, ScreenshotCaptureService.class), 0, 1);
        deliverServiceCommands();
    }

    /** Android delivers the intents the app started for the service to its onStartCommand. */
    private void deliverServiceCommands() {
        // Idling first lets posted code issue its startService calls. Each delivered command is
        // followed by a frame, since it may start further ones.
        idle();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 1);
            idle();
        }
    }

    private Intent awaitActivity(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) startedActivities.add(started);
            for (Intent intent : startedActivities) {
                // The last matching intent in the list wins. Removing it below makes a later await
                // for the same class wait for a new start.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        assertNotNull(type.getSimpleName() + " was started", found[0]);
        startedActivities.remove(found[0]);
        return found[0];
    }

    /** One frame passes on the main thread. */
    private static void idle() {
        // 16 ms is about one 60 Hz frame. It moves the looper's clock forward so the paused
        // choreographer draws a frame and due timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until the condition holds (timers and background tasks post to it). */
    private static void idleUntil(BooleanSupplier condition) {
        // A 15 s real-time deadline. At the deadline it returns anyway, leaving the check to the
        // caller's assertions.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                // Sleeping gives background threads time to post their results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last frame runs any work posted just as the condition became true.
        idle();
    }
}
