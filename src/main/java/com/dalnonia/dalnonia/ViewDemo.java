/*
 * Draws a looping, animated miniature of a phone screen in which a hand picks an entry in a
 * chooser bar and then accepts a screen capture permission dialog. The constructor inflates the
 * chooser and dialog into an off-screen LinearLayout and measures and lays it out once at a fixed
 * size. onDraw runs a step counter keyed on milliseconds since startTime; each step may aim the
 * hand at a child view through moveToView and setTarget, or start a press through holdFor. Each
 * frame then moves the hand along a straight line, draws the scaled content, hand and tap marker,
 * and calls invalidate to keep the loop going. Calling setVisibility with VISIBLE restarts the
 * sequence, and the view must sit in a ConstraintLayout because onDraw casts its layout params.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.content.res.AppCompatResources;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.overlay.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This is a view that animates a demo of completing the action using the app
 * and granting the screen capture permission
 */
public class ViewDemo extends View {

    /**
     * Everything the animation reads is prepared here, so onDraw only switches visibility and
     * colors on views that already exist and have measured positions.
     */
    public ViewDemo(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // demoMode defaults to 0, which plays the full sequence; any other value makes step 2
        // restart the loop right after the first tap.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ViewDemo,
                0,
                0
        );

        new StringBuilder("ViewDemo attrs = ").append(typedArray.toString());

        try {
            mode = typedArray.getInteger(R.styleable.ViewDemo_demoMode, 0);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even if reading the
            // attribute throws.
            typedArray.recycle();
        }

        fingerDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_finger_black_24dp);
        fingerWaitingDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_finger_waiting_24dp);
        doneIcon = AppCompatResources.getDrawable(context, R.drawable.ic_done_green_24dp);

        bottomMarginPx = getResources().getDimensionPixelSize(R.dimen.bottom_margin_for_demo_to_show_hand);

        fakeWidth = getResources().getDimensionPixelSize(R.dimen.fake_width_layout_demo_animation);
        fakeHeight = getResources().getDimensionPixelSize(R.dimen.fake_height_layout_demo_animation);

        tapPaint.setColor(Color.RED);
        tapPaint.setStyle(Paint.Style.FILL);
        tapPaint.setAntiAlias(true);

        // This is overwritten on the first frame, because step 0 resets startTime before any
        // timing is used.
        startTime = System.currentTimeMillis();

        // The layout is never attached to a window, so its root has no parent; absoluteLeft and
        // absoluteTop depend on that to stop climbing at this root.
        contentLayout = new LinearLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View.inflate(context, R.layout.layout_for_demo_complete_action_using_app, contentLayout);

        completeBar = contentLayout.findViewById(R.id.dalnonia_complete_using_bar);
        useOnceText = (TextView) contentLayout.findViewById(R.id.activity_resolver_use_once);
        useAlwaysText = (TextView) contentLayout.findViewById(R.id.activity_resolver_use_always);

        permissionDialog = contentLayout.findViewById(R.id.media_projection_permission_dialog);

        rememberText = contentLayout.findViewById(R.id.media_projection_remember_text);
        startNowButton = contentLayout.findViewById(R.id.media_projection_start_now);

        final TextView textAboutPermission = (TextView) contentLayout.findViewById(R.id.text_asking_media_projection_permission);

        // The app name is wrapped in strong tags before going through Html.fromHtml, so only the
        // name is bold inside the formatted dialog text.
        textAboutPermission.setText(Html.fromHtml(
                getResources().getString(
                        R.string.media_projection_dialog_text,
                        "<strong>" +
                                getResources().getString(R.string.app_name) +
                        "</strong>")));

        final Calendar calendar = Calendar.getInstance();
        // The fake status bar shows the wall-clock time when the view was built, and it does not
        // change while the animation runs.
        final String currentTime = SimpleDateFormat.getTimeInstance().format(calendar.getTime());

        final TextView textHour = (TextView) contentLayout.findViewById(R.id.top_bar_hour);

        textHour.setText(currentTime);

        final boolean hasNavigationBar;

        // On older platforms, or when no window manager is returned, the demo assumes there is no
        // navigation bar and shows the bottom frame outline instead of soft buttons.
        if (Build.VERSION.SDK_INT >= 19 && context != null) {

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            if (windowManager != null) {
                final Display display = windowManager.getDefaultDisplay();
                final DisplayMetrics realDisplayMetrics = new DisplayMetrics();

                display.getRealMetrics(realDisplayMetrics);

                final int realHeight = realDisplayMetrics.heightPixels;
                final int realWidth = realDisplayMetrics.widthPixels;

                final DisplayMetrics displayMetrics = new DisplayMetrics();

                display.getMetrics(displayMetrics);

                final int displayHeight = displayMetrics.heightPixels;
                final int displayWidth = displayMetrics.widthPixels;

                // The real metrics include system decoration and the plain metrics exclude it. For
                // example, a real height of 1920 against a usable height of 1794 means a
                // navigation bar is present.
                hasNavigationBar = realWidth > displayWidth || realHeight > displayHeight;
            } else {
                hasNavigationBar = false;
            }
        } else {
            hasNavigationBar = false;
        }

        softButtonsVisible = hasNavigationBar;

        // This flag also chooses the first hand target in step 0 and whether onDraw draws the
        // bottom frame outline.
        if (softButtonsVisible) {
            contentLayout.findViewById(R.id.soft_buttons).setVisibility(View.VISIBLE);
        } else {
            contentLayout.findViewById(R.id.soft_buttons).setVisibility(View.GONE);
        }

        // These bounds inset the demo by 5 % on each side. With fakeWidth 400 they are demoLeft 20
        // and demoRight 380, which gives the 0.9 scale used by moveToView and when drawing the
        // content.
        demoLeft = fakeWidth * .05f;
        demoTop = fakeHeight * .05f;
        demoRight = fakeWidth * .95f;
        demoBottom = fakeHeight * .95f;

        demoRect.set(0, 0, fakeWidth, fakeHeight);

        // Measuring and laying out once here gives the inflated children the sizes and offsets
        // that moveToView reads later, since no window will ever lay this tree out.
        contentLayout.measure(fakeWidth, fakeHeight);

        contentLayout.layout(0, 0, fakeWidth, fakeHeight);
    }

    //Start and end coordinates of the hand movement
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private Drawable handDrawable = null;
    private Drawable fingerWaitingDrawable = null;
    private Drawable fingerDrawable = null;

    //Start time of the animation in milliseconds
    private long startTime = 0;
    //Draw position of hand
    private float handX = 0;
    private float handY = 0;
    //Matrix used to draw the view on parent
    private final Matrix matrix = new Matrix();
    //Layout containing all views used to represent usage in demo
    private LinearLayout contentLayout = null;
    private View completeBar = null;
    private TextView useOnceText = null;
    private TextView useAlwaysText = null;
    private View permissionDialog = null;
    private View rememberText = null;
    private View startNowButton = null;
    //Rect used for map points
    private final RectF srcRect = new RectF();
    private final RectF dstRect = new RectF();

    /**
     * While holding is true, the hand is drawn at the smaller pressed scale; it clears in onDraw
     * once holdDuration milliseconds have passed since holdStart.
     */
    private boolean holding = false;
    private long holdStart = 0;
    private long holdDuration = 0;

    private boolean showDone = false;

    private float doneScale = 0;

    private Drawable doneIcon = null;

    /**
     * This is the index of the current animation phase in onDraw's switch. Steps advance when the
     * elapsed time passes fixed marks, and step 0 re-initializes everything.
     */
    private int step = 0;

    /**
     * Both are times in milliseconds relative to startTime, not durations. The hand is
     * interpolated between them, so toTime 5000 means arrival at 5 s into the loop.
     */
    private long fromTime = 0;
    private long toTime = 0;

    private boolean softButtonsVisible = false;

    /**
     * While the waiting finger is shown, this fraction from 0 to 1 sets the sweep of the red tap
     * pie.
     */
    private float tapProgress = 0;

    private long stepStart = 0;

    private final RectF tapArc = new RectF();

    private final Paint tapPaint = new Paint();

    private final Point screenSize = new Point();

    private final RectF demoRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Paint framePaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    /**
     * This holds the demoMode attribute; only 0 goes past the first tap.
     */
    private int mode = 0;
    private final RectF phoneRect = new RectF();
    private final RectF phoneSrcRect = new RectF();

    private int bottomMarginPx = 0;

    /**
     * These are the fixed pixel size of the virtual phone screen. All demo coordinates, hand sizes
     * and the content layout use this space, which is later mapped onto the real view size.
     */
    private int fakeWidth = 0;
    private int fakeHeight = 0;

    private float demoLeft;
    private float demoTop;
    private float demoRight;
    private float demoBottom;

    /**
     * Moves are chained: the previous end point becomes the new start, so each target continues
     * from where the last move was aimed.
     */
    private void setTarget(
            final int x,
            final int y,
            final long fromTime,
            final long toTime
    ) {
        this.fromTime = fromTime;
        this.toTime = toTime;

        this.startX = this.endX;
        this.startY = this.endY;

        this.endX = x;
        this.endY = y;
    }

    /**
     * A new hold is ignored while one is active, so repeated calls during a hold do not lengthen
     * or restart it.
     */
    private void holdFor(
            final long fromTime,
            final int duration
    ) {
        if (!holding) {
            holding = true;
            holdStart = fromTime;
            this.holdDuration = duration;
        }
    }

    /**
     * This adds each ancestor's x up to the parentless root, giving the view's offset inside
     * contentLayout, with fractions truncated at each level.
     */
    private int absoluteLeft(final View view) {
        final int relativeLeft = (int) view.getX();

        if (view.getParent() != null) {
            return relativeLeft + absoluteLeft((View) view.getParent());
        }

        return relativeLeft;
    }

    private int absoluteTop(final View view) {
        final int relativeTop = (int) view.getY();

        if (view.getParent() != null) {
            return relativeTop + absoluteTop((View) view.getParent());
        }

        return relativeTop;
    }

    private void moveToView(
            final View view,
            final int demoLeft,
            final int demoRight,
            final long fromTime,
            final long toTime,
            final ConstraintLayout.LayoutParams layoutParams
    ) {
        // With the 5 % insets this ratio is 0.9. A view at x 100 and width 40 has its center at
        // 120, which scales to 108 and, after adding demoLeft 20 and a zero margin, lands at 128.
        final float ratio = (demoRight - demoLeft) / demoRect.width();

        final float x = (absoluteLeft(view) + (view.getWidth() * .5f)) * ratio;
        final float y = (absoluteTop(view) + (view.getHeight() * .5f)) * ratio;

        // The y value gets the top margin but no demoTop offset, unlike x, which also gets
        // demoLeft.
        setTarget(
                Math.round(demoLeft + layoutParams.leftMargin + x),
                Math.round(layoutParams.topMargin + y),
                fromTime, toTime);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(final Canvas canvas) {

        // Time is measured from startTime, which step 0 resets, so every step threshold below
        // counts from the start of the current loop.
        long currentDrawTime = System.currentTimeMillis() - startTime;

        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();

        final float layoutWidth = fakeWidth;
        final float height = fakeHeight;

        final float phoneLeft = 0;
        final int phoneRight = (int) layoutWidth;
        final float x = (phoneLeft + layoutWidth) * .5f;
        // The frame outline and the first hand position sit at 97.5 % of the virtual height,
        // raised by the view's bottom margin.
        final float y = (height * .975f) - layoutParams.bottomMargin;
        final float frameWidth = layoutWidth * .3f;
        final float frameHeight = height * .035f;

        frameRect.set(x - (frameWidth * .5f), y - (frameHeight * .5f),
                x + (frameWidth * .5f), y + (frameHeight * .5f));

        backgroundPaint.setColor(Color.BLACK);

        backgroundPaint.setAntiAlias(true);

        // The hand is a square as large as the virtual height; it is shrunk at draw time by
        // pressScale.
        final float handWidth = fakeHeight;
        final float handHeight = fakeHeight;

        switch (step) {
            //Place hand at right of screen, down
            case 0:
                // Step 0 puts the demo back to its starting look: chooser and dialog hidden, bar
                // transparent, pale text, box unchecked and the done icon small and hidden.
                holding = false;
                handDrawable = fingerDrawable;
                startX = fakeWidth;
                startY = 0;
                endX = x;
                endY = y;
                showDone = false;
                doneScale = .3f;
                tapProgress = 0;
                matrix.reset();

                // Restarting the clock here makes currentDrawTime about 0, so the move targets
                // below, which end at 1000, are absolute times in the new loop.
                startTime = System.currentTimeMillis();
                currentDrawTime = System.currentTimeMillis() - startTime;

                contentLayout.findViewById(R.id.media_projection_permission_dialog).setVisibility(View.INVISIBLE);

                contentLayout.findViewById(R.id.layout_complete_action_using).setVisibility(View.INVISIBLE);
                completeBar.setBackgroundColor(Color.TRANSPARENT);
                useOnceText.setTextColor(0xffbde4e0);
                useAlwaysText.setTextColor(0xffbde4e0);

                permissionDialog.setVisibility(View.INVISIBLE);
                ((CheckBox)rememberText).setChecked(false);

                step++;

                //Move hand to home or complete bar
                if (softButtonsVisible) {
                    final View homeButton = contentLayout.findViewById(R.id.home_button);

                    moveToView(homeButton, (int) demoLeft, (int) demoRight, currentDrawTime, 1000, layoutParams);

                } else {
                    // setTarget copies endX and endY, just set to this point, into the start.
                    // Without soft buttons, start and end are the same point, so the hand stays
                    // there until the next target.
                    setTarget(
                            (int) x,
                            (int) y,
                            currentDrawTime,
                            1000
                    );
                }
                break;

            //Waiting + tap
            case 1:
                // After one second the hand switches to the waiting finger and holds until about
                // the 2000 ms mark. For example, a frame at 1016 gives a hold of 984.
                if (currentDrawTime >= 1000) {
                    step++;
                    holdFor(currentDrawTime, (int) ((long) 2000 - currentDrawTime));
                    handDrawable = fingerWaitingDrawable;
                    stepStart = currentDrawTime;
                }
                break;
            case 2:
                // This value is replaced later in the same frame, where the waiting-finger branch
                // advances tapProgress by a fixed step instead.
                tapProgress = (currentDrawTime - stepStart) / (float) 1000;
                if (currentDrawTime >= 2000) {
                    // Only mode 0 goes on to show the chooser bar; any other mode starts over from
                    // step 0 on the next frame.
                    if (mode == 0) {
                        step++;
                        contentLayout.findViewById(R.id.layout_complete_action_using).setVisibility(View.VISIBLE);
                        handDrawable = fingerDrawable;

                        final float completeBarHeight = 1f * contentLayout.findViewById(R.id.layout_complete_action_using).getHeight() / contentLayout.getHeight();
                        final float completeBarHeightInDemo = demoBottom - completeBarHeight * (demoBottom - demoTop);

                        //Map points to content height
                        srcRect.set(demoLeft, completeBarHeightInDemo, demoRight, demoBottom);

                        final float finalHeight = contentLayout.getHeight() * (demoRight - demoLeft) / layoutWidth;
                        final float finalTop = .05f * finalHeight;
                        final float finalBottom = .95f * finalHeight;
                        final float finalLeft = 50;
                        final float finalRight = layoutWidth - 50;
                        dstRect.set(finalLeft, finalTop, finalRight, finalBottom);

                    } else {
                        step = 0;
                    }
                }
                break;

            //Complete bar visible
            case 3:
                // Steps 3 and 4 only wait, so the chooser stays in view until the hand starts
                // moving at 4000.
                if (currentDrawTime >= 3000) {
                    step++;
                }
                break;

            //Slide up bar
            case 4:
                if (currentDrawTime >= 4000) {
                    step++;

                    // This aims the hand at the chooser bar's center and arrives at 5000 ms, when
                    // step 5 adds a short press.
                    moveToView(completeBar, (int) demoLeft, (int) demoRight, currentDrawTime, 5000, layoutParams);
                }
                break;

            //Wait complete bar to be in the top of screen
            case 5:
                if (currentDrawTime >= 5000) {
                    step++;
                    holdFor(currentDrawTime, 200);
                }
                break;

            //Transform menu complete bar
            case 6:
                // Step 6 passes straight away on the next frame and sends the hand to the "always"
                // option, arriving at 7000.
                step++;

                moveToView(useAlwaysText, (int) demoLeft, (int) demoRight, currentDrawTime, 7000, layoutParams);
                break;
            case 7:
                if (currentDrawTime < 7000) {
                    // The alpha grows by one per millisecond after 5000 and stops at 255. At 5100
                    // the bar alpha is 100, and from 5255 on it is fully opaque.
                    final int transparency = (int) Math.min(255, currentDrawTime - 5000);
                    completeBar.setBackgroundColor((transparency << 24) | 0x00dfdfdf);
                    useOnceText.setTextColor(0xff009688);
                    useAlwaysText.setTextColor(0xff009688);
                } else {
                    holdFor(currentDrawTime, 200);
                    step++;
                }
                break;
            case 8:
                // The strict comparison with 7200 lets the 200 ms press from step 7 show before
                // the chooser is swapped for the permission dialog.
                if (currentDrawTime > 7200) {
                    permissionDialog.setVisibility(View.VISIBLE);
                    contentLayout.findViewById(R.id.media_projection_permission_dialog).setVisibility(View.VISIBLE);
                    contentLayout.findViewById(R.id.layout_complete_action_using).setVisibility(View.INVISIBLE);

                    step++;
                }
                break;

            //Move to remember link
            case 9:
                // This moves to the remember checkbox between 8000 and 10000 ms.
                if (currentDrawTime >= 8000) {
                    step++;

                    moveToView(rememberText, (int) demoLeft, (int) demoRight, currentDrawTime, 10000, layoutParams);

                    final float contentHeight = contentLayout.getHeight();
                    final float demoHeight  = demoBottom - demoTop;
                    final float demoHeightInPhone = demoHeight;
                    final float heightRatio = demoHeightInPhone / contentHeight;

                    new StringBuilder("Maprect left = ").append(absoluteLeft(permissionDialog))
                            .append(" top = ").append(absoluteTop(permissionDialog))
                            .append(" right = ").append(absoluteLeft(permissionDialog) + permissionDialog.getWidth())
                            .append(" bottom = ").append(permissionDialog.getBottom() + permissionDialog.getHeight());

                    final float top = demoTop + (absoluteTop(permissionDialog) * heightRatio);
                    final float permissionHeight = permissionDialog.getHeight() * heightRatio;
                    final float bottom = top + permissionHeight;

                    final float contentWidth = contentLayout.getWidth();
                    final float demoWidth  = demoRight - demoLeft;
                    final float demoWidthInPhone = demoWidth;
                    final float remWidth = demoWidthInPhone / contentWidth;
                    final float left = demoLeft + (absoluteLeft(permissionDialog) * remWidth);
                    final float right = left + (permissionDialog.getWidth() * remWidth);

                    final float finalLeft = left - 50;
                    final float finalRight = right + 50;
                    final float finalTop = top - 50;
                    final float finalBottom = bottom + 50;

                    srcRect.set(finalLeft, finalTop, finalRight, finalBottom);

                    final float finalWidth = (right - left) - 100;

                    final float finalPermissionHeight = layoutWidth / finalWidth * permissionHeight;
                    final float finalPermissionTop = 0;
                    final float finalPermissionBottom = finalPermissionTop + finalPermissionHeight;

                    dstRect.set(0, finalPermissionTop, layoutWidth, finalPermissionBottom);

                    new StringBuilder("Maprect src = ").append(srcRect).append(" dst = ").append(dstRect)
                            .append(" permissionHeight = ").append(permissionHeight)
                            .append(" finalHeight = ").append(finalPermissionHeight)
                            .append(" phoneRight = ").append(phoneRight);
                }
                break;

            //Move to start button, tap and press it
            case 10:
                if (currentDrawTime >= 10000) {
                    step++;

                    // The hand heads for the start button by 11000 ms, and the checkbox is ticked
                    // as the press on it starts.
                    moveToView(startNowButton, (int) demoLeft, (int) demoRight, currentDrawTime, 11000, layoutParams);
                    holdFor(currentDrawTime, 200);
                    ((CheckBox)rememberText).setChecked(true);
                }
                break;
            case 11:
                if (currentDrawTime >= 11000) {
                    step++;
                    holdFor(currentDrawTime, 200);
                }
                break;
            case 12:
                if (currentDrawTime >= 12000) {
                    step++;
                }
                break;
            case 13:
                // The done icon grows by 0.001 per frame from 0.3 up to 1, so its speed depends on
                // the frame rate. At 14000 ms the loop returns to step 0.
                if (currentDrawTime < 14000) {
                    showDone = true;
                    doneScale = Math.min(1, doneScale + .001f);
                } else {
                    step = 0;
                }
                break;
        }

        // The hand moves in a straight line. For example, with fromTime 0, toTime 1000, startX 400
        // and endX 200, a frame at 500 gives 300. Once toTime has passed, the hand keeps the last
        // position computed.
        if (currentDrawTime < toTime) {
            handX = startX + (currentDrawTime - fromTime) * (endX - startX) / (toTime - fromTime);
            handY = startY + (currentDrawTime - fromTime) * (endY - startY) / (toTime - fromTime);
        }

        // The hold ends on the first frame after its duration, which puts the hand back at the
        // unpressed scale.
        if (holding && currentDrawTime - holdStart > holdDuration) {
            holding = false;
        }

        //Shifting demo up a little to show hand

        canvas.translate(0, -bottomMarginPx);

        // This is the drawable area of the view inside its layout margins. The virtual screen is
        // mapped onto it after the whole canvas has been raised by bottomMarginPx.
        final float width = canvas.getWidth() - layoutParams.leftMargin - layoutParams.rightMargin;
        final float finalHeight = canvas.getHeight() - layoutParams.topMargin - layoutParams.bottomMargin;

        phoneRect.set(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.leftMargin + width,
                layoutParams.topMargin + finalHeight
        );

        demoRect.set(0, 0, layoutWidth, height);

        // The source slice has the same aspect ratio as the target, so the scale stays uniform and
        // only the bottom of the virtual screen shows. For example, a target of 300 by 150 over a
        // 400-wide demo gives a slice 200 tall.
        final float phoneSrcHeight = finalHeight * demoRect.width() / width;
        final float top = demoRect.bottom - phoneSrcHeight;
        phoneSrcRect.set(0, top, demoRect.right, demoRect.bottom);

        matrix.setRectToRect(
                phoneSrcRect,
                phoneRect,
                Matrix.ScaleToFit.FILL
        );

        canvas.concat(matrix);

        final float demoRadius = 20;

        canvas.drawRoundRect(demoRect, demoRadius, demoRadius, backgroundPaint);

        // The outline stands in for a hardware home button and is drawn only on devices where no
        // navigation bar was found.
        if (!softButtonsVisible) {
            final float sensorWidth = 3;

            framePaint.setColor(0xffe0e1e1);

            framePaint.setStyle(Paint.Style.STROKE);

            framePaint.setStrokeWidth(sensorWidth);

            framePaint.setAntiAlias(true);

            canvas.drawRoundRect(frameRect, sensorWidth, sensorWidth, framePaint);
        }

        if (contentLayout.getVisibility() == View.VISIBLE) {
            canvas.save();

            // Scaling by the same 0.9 ratio about the canvas center keeps the content inside the 5
            // % insets that moveToView assumes.
            final float scale = (demoRight - demoLeft) / demoRect.width();

            final float pivotX = canvas.getWidth() / 2f;
            final float pivotY = canvas.getHeight() / 2f;

            canvas.scale(scale, scale, pivotX, pivotY);
            contentLayout.draw(canvas);
            canvas.restore();
        }

        //Actual hand is pointing the item
        final float handX = this.handX - (handWidth * .47916666f);
        final float handY = this.handY - (handHeight * .0625f);

        canvas.save();

        // The hand is drawn smaller while a hold is active to look pressed. It is scaled about the
        // fingertip so the tip stays on its target.
        final float pressScale = holding ? .084f : .122f;

        canvas.translate(-layoutParams.leftMargin, -layoutParams.topMargin);

        canvas.scale(pressScale, pressScale, this.handX - layoutParams.leftMargin, this.handY - layoutParams.topMargin);

        handDrawable.setBounds(Math.round(handX), Math.round(handY), Math.round(handX + handWidth), Math.round(handY + handHeight));
        handDrawable.draw(canvas);

        if (handDrawable.equals(fingerWaitingDrawable)) {
            final float tapX = this.handX + (handWidth * .041666657f);
            final float tapY = this.handY + (handHeight * .6666667f);
            final float tapSize = handWidth * .125f;

            tapArc.set(tapX, tapY, tapX + tapSize, tapY + tapSize);
            // The pie sweep grows by 0.005 per frame, a full turn every 200 frames, and then
            // starts again from zero.
            tapProgress = (float) (tapProgress + .005);
            if (tapProgress > 1) {
                tapProgress = 0;
            }
            canvas.drawArc(tapArc, 0, tapProgress * 360, true, tapPaint);
        }

        canvas.restore();

        if (showDone) {
            canvas.save();

            // The check icon fills a square as tall as the canvas, centered horizontally, and
            // grows from the canvas center as doneScale rises.
            canvas.scale(doneScale, doneScale, canvas.getWidth() / 2, canvas.getHeight() / 2);

            final int doneWidth = canvas.getHeight();
            final int doneStart = (canvas.getWidth() - doneWidth) / 2;
            doneIcon.setBounds(doneStart, 0, doneStart + doneWidth, canvas.getHeight());
            doneIcon.draw(canvas);
            canvas.restore();
        }

        // Requesting a new frame on every draw keeps the animation running without a timer, for as
        // long as the view is drawn.
        invalidate();
    }

    @Override
    protected void onLayout(final boolean changed,
                            final int left, final int top,
                            final int right, final int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // On every layout pass the window manager and screenSize are passed to
        // AppUtils.getRealMetrics.
        AppUtils.getRealMetrics(
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE),
                screenSize
        );
    }

    @Override
    public void setVisibility(final int visibility) {

        super.setVisibility(visibility);

        // Resetting to step 0 makes the next frame restart the loop: the clock is reset, the views
        // are restored and the hand is repositioned.
        if (visibility == View.VISIBLE) {
            step = 0;
        }
    }
}
