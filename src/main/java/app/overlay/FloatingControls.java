/*
 * Runs the floating overlay windows of a screen recording: a draggable control bar with a 1x1
 * sentinel window, a camera options panel shown above the bar, and a full-screen pencil pair made
 * of a drawing view and a touch layer. controlsView and controlsParams must be set before
 * addFullScreenSentinel adds the bar; attachControls then wires its buttons, timer and drag grip,
 * and showVideoControls adds the pencil windows. Buttons reach the capture service through
 * controlActions. touchEnabled blocks dragging while the camera panel is open, and strokes and
 * pencilState are shared by the menus, the touch layer and the drawing view.
 */
package app.overlay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonia.dalnonia.FrameShapeListView;
import com.dalnonia.dalnonia.LineThicknessView;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenshotCaptureService;
import com.dalnonia.dalnonia.SwirlConstraintLayout;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FloatingControls {
    // Tracks the live recording timer task
    public RecordingTimerTask recordingTimer;

    /**
     * Tears down in order: pencil windows, camera panel, timer, then the bar and its sentinel.
     */
    public void hideControls(Context context) {
        removePencilViews(context);
        dismissCameraOptions(context);

        // Stop the recording timer cleanly
        if (recordingTimer != null) {
            // Cancelling stops the shared timer from posting further text updates into a view that
            // is about to leave the window manager.
            recordingTimer.cancel();
            recordingTimer = null;
        }
        // Remove the controls window from the window manager
        try {
            if (this.controlsView != null) {
                // A bar that is not attached is left in place, and controlsView and sentinelView
                // keep their values.
                if (!this.controlsView.isAttachedToWindow()) return;
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeView(this.controlsView);
                        if (this.sentinelView != null) {
                            wm.removeView(this.sentinelView);
                        }
                    }
                } catch (Exception ignored) {
                }
                // The fields are cleared even when removeView threw, so a later call will not try
                // to remove the same views again.
                this.controlsView = null;
                this.sentinelView = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until controlsView is set. Each call builds a new timer task, schedules it on
     * the shared TimerService timer at a one second delay and period, and stores it in
     * recordingTimer without cancelling any task stored there before, so hideControls cancels only
     * the latest one.
     */
    public final void attachControls(Context context, WindowManager wm, AtomicLong recordedNanos) {
        if(controlsView == null) return;
        View muteVisibleView;
        // With audio recording on, the bar starts with mic_paused visible; with it off, both mic
        // toggles are hidden and only mic_none shows.
        if (Preferences.isRecAudio(context)) {
            muteVisibleView = controlsView.findViewById(R.id.mic_paused);
        } else {
            controlsView.findViewById(R.id.mic_paused).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.mic_on).setVisibility(View.INVISIBLE);
            muteVisibleView = controlsView.findViewById(R.id.mic_none);
        }
        muteVisibleView.setVisibility(View.VISIBLE);

        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.stop_recording), "VCStop", view ->
        {
            if (controlActions != null) {
                ((ScreenshotCaptureCallbacks) controlActions).onCaptureStop();
            }
        });
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.pause), "VCPause", view -> pauseRecording());
        // The resume button starts capture again and switches the bar back to the recording layout
        // with pause and timer visible.
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.rec_wrapper), "VCResume",
                view -> {
                    if (controlActions != null) {
                        ((ScreenshotCaptureCallbacks) controlActions).onCaptureStart();
                    }
                    setPausedState(false);
                });
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.pip_on), "VCPipOn", this::showCameraOptions);
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.mic_on), "VCAudioOn", this::muteAudio);
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.mic_paused), "VCAudioOff", this::unmuteAudio);
        // mic_none acts like the mic_on toggle only after RECORD_AUDIO is granted; without it a
        // short toast is shown and nothing changes.
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.mic_none), "VCMicNone",
                view -> {
                    if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        muteAudio(view);
                    } else {
                        AppUtils.showToast(context, R.string.video_controls_enable_mic_before_rec, Toast.LENGTH_SHORT);
                    }
                });
        AppUtils.setClickListenerWithLog(controlsView.findViewById(R.id.edit), "VCEdit", view ->
                showEditMenu(controlsView));


        // Recording time updater
        this.recordingTimer = new RecordingTimerTask(recordedNanos,
                controlsView.findViewById(R.id.recording_time));
        // This calls update every second on the timer view
        TimerService.timer.schedule(recordingTimer, 1000, 1000);

        // Create a handle and move controls
        View grip = controlsView.findViewById(R.id.moving_gripper);
        // The grip moves the whole bar; the sentinel serves as anchor to detect the top offset,
        // touchEnabled gates dragging, and a tap without movement calls toggleCollapse.
        grip.setOnTouchListener(new DragTouchListener(wm, controlsView, this.sentinelView, this.controlsParams, this.touchEnabled, this::toggleCollapse));
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as collapsed, so the first tap
     * from that state expands the part.
     */
    public final void toggleCollapse() {
        if (this.controlsView == null) return;
        View collapsable = this.controlsView.findViewById(R.id.collapsable_part);
        if (collapsable.getVisibility() != View.VISIBLE) {
            collapsable.setVisibility(View.VISIBLE);
            Analytics.logAnalyticsClick(collapsable.getContext(), "vidContExpand");
        } else {
            collapsable.setVisibility(View.GONE);
            Analytics.logAnalyticsClick(collapsable.getContext(), "vidContCollapse");
        }
    }

    /**
     * Asks the service to pause first, then swaps the bar into the paused layout even when
     * controlActions is null.
     */
    public void pauseRecording() {
        if (this.controlActions != null) {
            ScreenshotCaptureService.pauseRecordingFrom(((ScreenshotCaptureCallbacks) this.controlActions).service);
        }
        setPausedState(true);
    }

    /**
     * Reverses showCameraOptions: re-enables dragging, removes the panel window, and moves the bar
     * back to its saved position, undoing any downward shift made to fit the panel.
     */
    public void hideCameraOptions(Context context) {
        // Set before any check so dragging comes back even when the panel is already gone or
        // removal fails.
        touchEnabled.set(true);
        try {
            if (this.cameraOptionsView != null) {
                if (!this.cameraOptionsView.isAttachedToWindow()) return;
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeView(this.cameraOptionsView);
                        // Reads the saved per-orientation position rather than the current params,
                        // because showCameraOptions may have moved the bar without saving.
                        Point loc = loadControlsPosition(context);
                        if (this.controlsParams != null) {
                            this.controlsParams.x = loc.x;
                            this.controlsParams.y = loc.y;
                            wm.updateViewLayout(this.controlsView, this.controlsParams);
                        }
                    }
                } catch (Exception ignored) {
                }
                this.cameraOptionsView = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles the camera panel: a second click while it exists dismisses it. Otherwise it turns on
     * the camera preview, builds the panel with shape list, size slider and buttons, adds it as a
     * full-width window directly above the bar, and starts the swirl animation from the clicked
     * button once the panel has been laid out.
     */
    @SuppressLint("InflateParams")
    public final void showCameraOptions(View buttonThatWasClicked) {
        Context context = buttonThatWasClicked.getContext();
        if (this.controlsView == null || context == null || !AppUtils.canDrawOverlays(context))
            return;
        try {
            if (this.cameraOptionsView != null) {
                dismissCameraOptions(context);
                return;
            }
            // Blocks bar dragging while the panel is open, since the panel's position is derived
            // from the bar's.
            touchEnabled.set(false);

            // Here we merely need to enable and show the camera, sizing happens separately
            if (this.controlActions != null) {
                ScreenshotCaptureService.showCameraViewFrom(((ScreenshotCaptureCallbacks) this.controlActions).service, null);
            }

            this.cameraOptionsView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.floating_video_camera_options, null);
            if (this.cameraOptionsView == null) return;
            FrameShapeListView frameShapeList = this.cameraOptionsView.findViewById(R.id.frame_list);
            // Picking a frame shape refreshes the preview and closes the panel, but only when
            // controlActions is set.
            frameShapeList.setOnChangesListener(() -> {
                if (controlActions != null) {
                    ((ScreenshotCaptureCallbacks) controlActions).updateCameraPreview();
                    dismissCameraOptions(context);
                }
            });

            SeekBar slider = this.cameraOptionsView.findViewById(R.id.pip_size_seekbar);
            // Starts the slider at the stored camera size expressed as a percent.
            slider.setProgress(Preferences.camSizeToPercent(context, Preferences.getVidRecCamSize(context)));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sliderSeek, int percent, boolean fromUser) {
                    // Every progress change, not only user ones, stores the converted size under
                    // vidRecCamSize and refreshes the preview immediately.
                    int newSize = Preferences.percentToCamSize(sliderSeek.getContext(), percent);
                    Preferences.setSharedPrefValue(sliderSeek.getContext(), "vidRecCamSize", String.valueOf(newSize), false, false);
                    if (controlActions != null) {
                        ((ScreenshotCaptureCallbacks) controlActions).updateCameraPreview();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // While the thumb is dragged, the shape list and the panel background are
                    // hidden so the preview stays visible behind.
                    frameShapeList.setVisibility(View.INVISIBLE);
                    cameraOptionsView.findViewById(R.id.swirl_content_wrapper).setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the slider closes the whole panel.
                    dismissCameraOptions(context);
                }
            });
            AppUtils.setClickListenerWithLog(this.cameraOptionsView.findViewById(R.id.button_disable_pip), "disablePIP", view -> disablePip(context, view));
            AppUtils.setClickListenerWithLog(this.cameraOptionsView.findViewById(R.id.button_close), "dismissVidOpt",
                    v -> dismissCameraOptions(context));

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            AppUtils.getRealScreenSize(context, size);

            frameShapeList.setVisibility(View.GONE); //Hide frame_list from measurement so it cannot influence height
            this.cameraOptionsView.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST));
            frameShapeList.setVisibility(View.VISIBLE);
            float scale = context.getResources().getDisplayMetrics().density;
            int defMenuHeight = context.getResources().getDimensionPixelSize(R.dimen.camera_frame_options_menu_height);
            WindowManager.LayoutParams layoutParams;
            // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
            // TYPE_PHONE.
            int permissionWindowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Full width, fixed menu height, and not focusable so key input keeps going to the app
            // underneath.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    defMenuHeight,
                    permissionWindowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            int[] location = new int[2];
            this.controlsView.getLocationOnScreen(location);
            // The bar's screen top minus 24dp is compared with the menu height to decide whether
            // the panel fits above it.
            location[1] -= (int) (24 * scale);
            Point controlPos = loadControlsPosition(context);
            // When there is no room the bar is pushed down to y equal to the menu height. Example:
            // menu 600px, bar top at 300px after the offset, so the bar moves to y=600 and the
            // panel lands at y=0.
            if (location[1] < defMenuHeight && wm != null && this.controlsParams != null) {
                this.controlsParams.x = controlPos.x;
                this.controlsParams.y = defMenuHeight;
                wm.updateViewLayout(this.controlsView, this.controlsParams);
                controlPos.y = defMenuHeight;
            }
            // The panel spans from the left edge, and its y is the bar's y minus the menu height,
            // so its bottom edge meets the bar's top.
            layoutParams.x = 0;
            // Position above controls
            layoutParams.y = controlPos.y - defMenuHeight;
            if (wm != null) {
                wm.addView(this.cameraOptionsView, layoutParams);
            }
            SwirlConstraintLayout swirlView = this.cameraOptionsView.findViewById(R.id.swirl_wrapper);
            // Kept invisible until the swirl animation set up after layout reveals it.
            swirlView.setVisibility(View.INVISIBLE);
            this.cameraOptionsView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Remove listener so it runs only once
                    view.removeOnLayoutChangeListener(this);
                    View animationView = cameraOptionsView.findViewById(R.id.swirl_wrapper);
                    int[] buttonLocation = new int[2];
                    buttonThatWasClicked.getLocationOnScreen(buttonLocation);
                    // The start rectangle spans the button's width at its top edge with zero
                    // height; screen coordinates are read only after layout so they are current.
                    Rect startLocation = new Rect(buttonLocation[0], buttonLocation[1], buttonLocation[0] + buttonThatWasClicked.getMeasuredWidth(), buttonLocation[1]);
                    SwirlConstraintLayout layout = (SwirlConstraintLayout) animationView;
                    layout.addOnLayoutChangeListener(new SwirlLayoutListener(FloatingControls.this, layout, startLocation));
                }
            });
        } catch (WindowManager.BadTokenException ignored) {
            // Sometimes the Window Manager stops the addView as we don't have permission to show the video cam
            Analytics.logDebug(context, "No video cam option since no perm");
        }
    }

    /**
     * Only acts when controlActions is set; then the camera window is removed and the panel
     * closed.
     */
    public void disablePip(Context context, View ignored) {
        if (this.controlActions != null) {
            ScreenshotCaptureService.removeCameraViewFrom(((ScreenshotCaptureCallbacks) this.controlActions).service);
            dismissCameraOptions(context);
        }
    }

    /**
     * Sets the recorder's finished flag to true, then shows mic_on and hides the clicked view.
     */
    public void unmuteAudio(View micOff) {
        if (this.controlActions != null && ((ScreenshotCaptureCallbacks) this.controlActions).service.mRecorder != null) {
            ((ScreenshotCaptureCallbacks) this.controlActions).service.mRecorder.finished.set(true);
        }
        this.controlsView.findViewById(R.id.mic_on).setVisibility(View.VISIBLE);
        micOff.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the recorder's finished flag to false when a recorder exists, shows mic_paused and
     * hides the clicked view.
     */
    public final void muteAudio(View micOn) {
        if (this.controlActions != null) {
            if (((ScreenshotCaptureCallbacks) this.controlActions).service.mRecorder != null) {
                ((ScreenshotCaptureCallbacks) this.controlActions).service.mRecorder.finished.set(false);
            }
        }
        if (this.controlsView != null) {
            this.controlsView.findViewById(R.id.mic_paused).setVisibility(View.VISIBLE);
        }
        micOn.setVisibility(View.INVISIBLE);
    }

    public View sentinelView;

    // Adds the controls window and a 1x1 sentinel used to detect the screen's top offset
    public final void addFullScreenSentinel(Context context, WindowManager wm) {
        try {
            // The bar goes in first; if that addView throws BadTokenException, the sentinel is
            // never created and sentinelView stays as it was.
            wm.addView(this.controlsView, this.controlsParams);

            this.sentinelView = new View(context, null);
            this.sentinelView.setBackgroundColor(Color.TRANSPARENT);

            int permissionWindowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            int minWidth = 1;
            int minHeight = 1;
            WindowManager.LayoutParams layoutParams;
            // One pixel at the top-left that ignores touches and focus; DragTouchListener reads
            // its screen y, where 0 means windows reach the very top of the display.
            layoutParams = new WindowManager.LayoutParams(minWidth, minHeight,
                    permissionWindowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            wm.addView(this.sentinelView, layoutParams);
        } catch (WindowManager.BadTokenException e) {
            CrashLogger.logException(e, "ww", "addFullScreenSentinel", null);
        }
    }

    /**
     * Returns the stored bar position for the current orientation, replacing any axis that is
     * missing or would push the bar off screen. Requires controlsView to be set, since it is
     * measured here.
     */
    public final Point loadControlsPosition(Context context) {
        // We store separate coordinates for orientation
        boolean isPortrait = AppUtils.isPortraitMode(context);
        String xValue = Preferences.getPref(context, (isPortrait ? "vidControlPX" : "vidControlLX"));
        // A missing value becomes -1 so the range checks below treat it as unset; a stored value
        // that is not an integer makes parseInt throw.
        int x = (xValue == null) ? -1 : Integer.parseInt(xValue);
        String yValue = Preferences.getPref(context, (isPortrait ? "vidControlPY" : "vidControlLY"));
        int y = (yValue == null) ? -1 : Integer.parseInt(yValue);
        Point controlPos = new Point(x, y);
        View controls = this.controlsView;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point size = new Point();
            AppUtils.getRealMetrics(wm, size);
            // We need to manually measure width here to get width for centering
            controls.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST));
            // Example: screen 1080 wide, bar measured at 400, stored x of 900 overflows (1300 >
            // 1080), so x becomes (1080 - 400) / 2 = 340.
            if (controlPos.x < 0 || controls.getMeasuredWidth() + controlPos.x > size.x) {
                controlPos.x = (size.x - controls.getMeasuredWidth()) / 2;
            }
            if (controlPos.y < 0 || controls.getMeasuredHeight() + controlPos.y > size.y) {
                // Uses the laid-out height, not the measured one. Example: screen 2340 high, bar
                // 150 high, gives 2340 - 100 = 2240; before the first layout getHeight is 0 and y
                // becomes 2340.
                controlPos.y = size.y - 2 * controls.getHeight() / 3;
            }
        }
        return controlPos;
    }

    /**
     * Paused shows the resume button and hides pause and timer; recording shows the reverse. A
     * null controlsView is ignored.
     */
    public void setPausedState(boolean isPaused) {
        if (this.controlsView == null) return;
        if (isPaused) {
            controlsView.findViewById(R.id.rec_wrapper).setVisibility(View.VISIBLE);
            controlsView.findViewById(R.id.pause).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.timer_wrapper).setVisibility(View.INVISIBLE);
        } else {
            controlsView.findViewById(R.id.pause).setVisibility(View.VISIBLE);
            controlsView.findViewById(R.id.rec_wrapper).setVisibility(View.INVISIBLE);
            controlsView.findViewById(R.id.timer_wrapper).setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public final void dismissCameraOptions(Context context) {
        // Hides the panel through its swirl animation, handing over a runnable built for this
        // instance and context as the finishing step.
        if (this.cameraOptionsView == null) return;
        HideCameraOptionsRunnable cleaner = new HideCameraOptionsRunnable(this, context);
        if (this.cameraOptionsView == null) {
            cleaner.run();
        } else {
            SwirlConstraintLayout layout = this.cameraOptionsView.findViewById(R.id.swirl_wrapper);
            // Posted to the layout's main handler so the animation starts from the UI thread even
            // when called from a listener.
            layout.mainHandler.post(() -> layout.hideWithSwirl(cleaner));
        }
    }

    /**
     * Moves a window by finger while dragEnabled is true, clamps it to the display, saves each new
     * position per orientation, and treats a release within about 5dp of the press as a tap.
     */
    public static class DragTouchListener implements View.OnTouchListener {
        public final WindowManager windowManager;
        public final View anchorView;
        public final View dragView;
        public final WindowManager.LayoutParams dragParams;
        public final float touchSlop;
        public final int topOffset;
        public final Runnable onTap;
        /**
         * The same AtomicBoolean as touchEnabled, so the camera panel can turn dragging off while
         * it is open.
         */
        public final AtomicBoolean dragEnabled;

        /**
         * True only between ACTION_DOWN and ACTION_UP; ACTION_MOVE is ignored outside that span.
         */
        public boolean dragging = false;
        public final PointF touchOrigin = new PointF();
        public final Point viewOrigin = new Point();
        public final int[] coords = new int[2];
        public final DisplayMetrics displayMetrics = new DisplayMetrics();

        public DragTouchListener(WindowManager wm, View dragView, View anchorView, WindowManager.LayoutParams dragParams, AtomicBoolean dragEnabled, Runnable onTap) {
            this.windowManager = wm;
            this.dragView = dragView;
            this.dragParams = dragParams;
            this.onTap = onTap;
            float scale = dragView.getContext().getResources().getDisplayMetrics().density;
            // around 5 in dp
            this.touchSlop = 5 * scale;
            // 24dp taken as the top inset between screen coordinates and window layout
            // coordinates. Example: density 3 gives 72px.
            this.topOffset = (int) (24 * scale);
            this.dragEnabled = dragEnabled;
            this.anchorView = anchorView;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent ev) {
            // Returning false while disabled leaves the event unconsumed.
            if (!this.dragEnabled.get()) return false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // scale mini controls to 0.8
                    view.setScaleX(0.8f);
                    view.setScaleY(0.8f);
                    this.dragging = true;
                    touchOrigin.set(ev.getRawX(), ev.getRawY());
                    dragView.getLocationOnScreen(this.coords);
                    // The view's screen position minus the offset becomes the starting layout
                    // position that finger movement is added to.
                    viewOrigin.set(this.coords[0], this.coords[1] - this.topOffset);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (this.dragging) {
                        float diffX = ev.getRawX() - touchOrigin.x;
                        float diffY = ev.getRawY() - touchOrigin.y;
                        // With no anchor the offset is kept; with an anchor at screen y 0 the
                        // windows reach the top, so real display metrics are used and the offset
                        // is dropped.
                        if (this.anchorView != null) {
                            this.anchorView.getLocationOnScreen(coords);
                        } else {
                            coords[1] = this.topOffset;
                        }
                        int currentTopOffset = this.topOffset;
                        if (coords[1] == 0) {
                            // The sentinel sits at the very top, so use the full display size without offset
                            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                            currentTopOffset = 0;
                        } else {
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                        }
                        // x is clamped to 0..width; y to 0..height minus view height minus offset.
                        // Example: height 2000, view 150, offset 72 allows y up to 1778.
                        dragParams.x = Math.min(Math.max(0, (int) (viewOrigin.x + diffX)), displayMetrics.widthPixels);
                        dragParams.y = Math.min(Math.max(0, (int) (viewOrigin.y + diffY)),
                                displayMetrics.heightPixels - this.dragView.getMeasuredHeight() - currentTopOffset);
                        windowManager.updateViewLayout(this.dragView, dragParams);
                        // Saved on every move, so the last position survives even if the drag ends
                        // without ACTION_UP.
                        Preferences.setVidControlPositions(this.dragView.getContext(), AppUtils.isPortraitMode(this.dragView.getContext()), dragParams.x, dragParams.y);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                    this.dragging = false;
                    // Tap test is the straight distance between press and release. Example:
                    // density 3 gives a 15px slop; a 10px by 10px move is about 14.1px, so it
                    // counts as a tap.
                    if (Math.sqrt(Math.pow((touchOrigin.x - ev.getRawX()), 2) + Math.pow((touchOrigin.y - ev.getRawY()), 2)) < touchSlop) {
                        onTap.run();
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Each run posts a text refresh showing the shared counter as two two-digit fields.
     */
    public static final class RecordingTimerTask extends TimerTask {
        public final AtomicLong elapsedNanos;
        public final TextView timeText;

        public RecordingTimerTask(AtomicLong elapsedNanos, TextView timeText) {
            this.elapsedNanos = elapsedNanos;
            this.timeText = timeText;
        }

        @Override
        public void run() {
            // Posting moves the text change from the timer thread onto the view's thread.
            this.timeText.post(() -> {
                // The counter divided by 1,000,000 is split into 60s. Example: 125,000,000 gives
                // 125, shown as "02:05".
                int time = (int) (this.elapsedNanos.get() / 1000000);
                long mSeconds = time % 60;
                time /= 60;
                long mMinutes = time;
                timeText.setText(String.format(Locale.US, "%02d:%02d", mMinutes, mSeconds));
            });
        }
    }


    /**
     * Turns touches on the layer into strokes: each press appends a new PathItem to the shared
     * list, each move extends it, and the drawing view is invalidated to redraw.
     */
    public static class PencilTouchListener implements View.OnTouchListener {
        public final PointF touchStart = new PointF();
        public PathItem currentStroke;
        public final View myView;
        public final PencilState pen;
        public final List<PathItem> myPencilList;


        public PencilTouchListener(View view, PencilState state, List<PathItem> currentList) {
            myView = view;
            pen = state;
            myPencilList = currentList;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set(ev.getX(), ev.getY());

                    // Start a new stroke with the current color and thickness
                    currentStroke = new PathItem(ev.getX(), ev.getY(), pen.color, PencilType.PENCIL_TYPE_SIMPLE, pen.thickness);
                    // Added at press time, so even a tap with no movement leaves a one-point
                    // stroke that undo will remove.
                    myPencilList.add(this.currentStroke);

                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (this.currentStroke != null) {
                        currentStroke.addPoint(ev.getX(), ev.getY());
                    }
                    // Invalidates the drawing view given at construction, not the touched layer,
                    // because the strokes are drawn there.
                    myView.invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    myView.invalidate();
                    return true;
            }
            return false;
        }
    }


    /**
     * Current pen color and thickness, read when a stroke starts and changed by the edit menus;
     * both start at 0.
     */
    public static final class PencilState {
        public int color = 0;
        public int thickness = 0;

        PencilState() {
        }
    }


    public final PencilState pencilState = new PencilState();

    /**
     * Shared by reference with ShapeOverlayView and PencilTouchListener, so clearStrokes and
     * undoStroke change what they draw.
     */
    public final java.util.List<PathItem> strokes = new java.util.ArrayList<>();
    /**
     * Every use casts this to ScreenshotCaptureCallbacks, so any other implementation set here
     * makes those casts throw.
     */
    public ControlActions controlActions;
    public final java.util.concurrent.atomic.AtomicBoolean touchEnabled = new java.util.concurrent.atomic.AtomicBoolean(true);

    /**
     * controlsParams, controlsView and sentinelView describe the bar; cameraOptionsView is
     * non-null while the panel exists; pencilView and pencilLayerView are the drawing pair.
     */
    public WindowManager.LayoutParams controlsParams;
    public View controlsView;
    public View cameraOptionsView;
    public ShapeOverlayView pencilView;
    public View pencilLayerView;


    /**
     * Callbacks from the bar to the recording side: start, stop, and redraw the camera preview.
     */
    public interface ControlActions {
        void onCaptureStart();

        void onCaptureStop();

        void updateCameraPreview();
    }

    /**
     * Shows the pencil edit menu and its touch layer so the user can draw; listeners are set again
     * on every call, replacing the earlier ones.
     */
    public final void showEditMenu(View rootView) {
        ViewGroup editMenu = rootView.findViewById(R.id.edit_line_menu);
        // The menu comes from a ViewStub that is inflated on the first call; later calls find the
        // inflated menu.
        if (editMenu == null) {
            ViewStub stub = rootView.findViewById(R.id.video_edit_line_options);
            if (stub != null) {
                stub.inflate();
            }
            editMenu = rootView.findViewById(R.id.edit_line_menu);
        }
        editMenu.setBackgroundTintList(AppUtils.getVideoColorStateList(editMenu.getContext()));

        ViewGroup finalEditMenu = editMenu;
        editMenu.setVisibility(View.VISIBLE);
        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.back), "VCEMback", view -> {
            if (this.pencilLayerView != null) {
                pencilLayerView.setVisibility(View.GONE);
            }
            finalEditMenu.setVisibility(View.GONE);
        });
        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.color), "VCEMcolor", v -> showColorMenu(finalEditMenu, v));
        // Making the layer visible lets it catch touches for drawing; the back button hides it
        // again.
        if (this.pencilLayerView != null) {
            pencilLayerView.setVisibility(View.VISIBLE);
        }
        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.delete), "VCEMdelete", this::clearStrokes);
        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.undo), "VCEMundo", this::undoStroke);

        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.minus), "VCEminus", v -> {
            // Steps of 10 that only apply if the result stays above 0. Example: 20 becomes 10, but
            // 10 stays 10; the indicator flashes either way.
            if (this.pencilState.thickness - 10 > 0) {
                this.pencilState.thickness -= 10;
                Preferences.setVidRecPencilThickness(v.getContext(), this.pencilState.thickness);
            }
            LineThicknessView thicknessView = finalEditMenu.findViewById(R.id.line_thickness_indicator);
            thicknessView.showBriefly();
        });
        AppUtils.setClickListenerWithLog(editMenu.findViewById(R.id.plus), "VCEplus", v ->
        {
            // Steps of 10 up to 100. Example: 90 becomes 100, and 100 stays 100.
            if (this.pencilState.thickness + 10 <= 100) {
                this.pencilState.thickness += 10;
                Preferences.setVidRecPencilThickness(v.getContext(), this.pencilState.thickness);
            }
            LineThicknessView thicknessView = finalEditMenu.findViewById(R.id.line_thickness_indicator);
            thicknessView.showBriefly();
        });
    }

    /**
     * Shows the color menu, building it on the first call with one swatch per color in the
     * resource array.
     */
    public void showColorMenu(ViewGroup editMenu, View colorButton) {
        ViewGroup colorMenu = editMenu.findViewById(R.id.edit_line_colors_menu);
        // Swatches are created only while inflating the stub, so repeat calls do not add
        // duplicates.
        if (colorMenu == null) {
            ViewStub stub = editMenu.findViewById(R.id.video_edit_line_colors);
            if (stub != null) {
                stub.inflate();
            }
            colorMenu = editMenu.findViewById(R.id.edit_line_colors_menu);

            TypedArray colors = editMenu.getContext().getResources().obtainTypedArray(R.array.videoColosrArray);
            ViewGroup colorWrapper = colorMenu.findViewById(R.id.colors);

            for (int i = 0; i < colors.length(); i++) {
                View coloBox = LayoutInflater.from(editMenu.getContext().getApplicationContext()).inflate(R.layout.video_control_color_element, null);
                ImageView colorElement = coloBox.findViewById(R.id.color_element);
                // A missing or invalid entry falls back to black.
                int color = colors.getColor(i, Color.BLACK);
                ImageViewCompat.setImageTintList(colorElement, ColorStateList.valueOf(color));
                colorWrapper.addView(coloBox);

                ViewGroup finalColorMenu = colorMenu;
                AppUtils.setClickListenerWithLog(colorElement, "VCECMCc" + color, view ->
                {
                    // Choosing a color saves it, updates the pen for the next stroke, and closes
                    // the color menu.
                    Preferences.setVidRecPencilColor(view.getContext(), color);
                    this.pencilState.color = color;
                    finalColorMenu.setVisibility(View.GONE);
                });
            }
            // Each listener captured its int color, so recycling the array after the loop does not
            // affect them.
            colors.recycle();
        }

        colorMenu.setVisibility(View.VISIBLE);
        ViewGroup finalColorMenu1 = colorMenu;
        AppUtils.setClickListenerWithLog(colorMenu.findViewById(R.id.back), "VCECMCback", view -> finalColorMenu1.setVisibility(View.GONE));
    }

    /**
     * Empties the shared stroke list and redraws the drawing view if present.
     */
    public void clearStrokes(View button) {
        this.strokes.clear();
        if (this.pencilView != null) {
            pencilView.invalidate();
        }
    }

    /**
     * Drops only the latest stroke; an empty list is left alone, but the view still redraws.
     */
    public void undoStroke(View button) {
        if (this.strokes.size() > 0) {
            this.strokes.remove(this.strokes.size() - 1);
        }
        if (this.pencilView != null) {
            pencilView.invalidate();
        }
    }


    /**
     * Removes the touch layer, then the drawing view, each only if attached, clearing the field
     * after a removal attempt even if it threw.
     */
    public final void removePencilViews(Context context) {
        try {
            if (this.pencilLayerView != null && this.pencilLayerView.isAttachedToWindow()) {
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeView(this.pencilLayerView);
                    }
                } catch (Exception ignored) {
                }
                this.pencilLayerView = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (this.pencilView != null) {
                // A detached drawing view returns here with pencilView still assigned.
                if (!this.pencilView.isAttachedToWindow()) return;
                try {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    if (wm != null) {
                        wm.removeView(this.pencilView);
                    }
                } catch (Exception ignored) {
                }
                this.pencilView = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the pencil windows: removes old ones, adds a full-screen drawing view over the
     * shared strokes, then a full-screen touch layer that stays hidden until the edit menu shows
     * it. Permission refusal from the window manager is only logged.
     */
    @SuppressLint("InflateParams")
    public final void showVideoControls(Context context) {
        try {
            removePencilViews(context);
            this.pencilLayerView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.floating_pencil_layer, null);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Returning here leaves the new layer inflated but not added to any window.
            if (wm == null) return;

            this.pencilView = new ShapeOverlayView(context, this.strokes);

            WindowManager.LayoutParams layoutParams;
            int permissionWindowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // The drawing view is not touchable, so touches pass through it to whatever is below.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    permissionWindowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            wm.addView(this.pencilView, layoutParams);

            // Unlike the drawing view this window is touchable, since it receives the pen input.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    permissionWindowType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            wm.addView(this.pencilLayerView, layoutParams);
            if (this.pencilLayerView != null) {
                // GONE until showEditMenu shows it, so touches reach the apps underneath until
                // drawing is turned on.
                this.pencilLayerView.setVisibility(View.GONE);
                this.pencilLayerView.setOnTouchListener(new PencilTouchListener(this.pencilView, this.pencilState, this.strokes));
            }
        } catch (WindowManager.BadTokenException ignored) {
            // Sometimes the Window Manager stops the addView as we don't have permission to show the overlay
            Analytics.logDebug(context, "No video control since no perm");
        }
    }
}
