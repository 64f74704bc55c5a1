/*
 * Draws a rounded handle along the right side of the screen in portrait, or along the bottom in
 * landscape, beside a floating button held by an EdgeButtonController. applySettings reads the
 * handle's settings from Preferences when the view is attached and whenever the content observer
 * sees a change under the configuration URI, then requests a layout or a redraw. onMeasure derives
 * the sizes from those settings and the display density, onDraw grows the handle from minSize to
 * maxSize over one second after each animation start, and onLayout writes the on-screen position
 * back to Preferences. Hiding waits for the next draw pass, which sets the view gone and runs a
 * stored callback.
 */
package app.overlay

import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import com.dalnonia.dalnonia.DataContentProvider
import java.lang.ref.WeakReference

/**
 * Edge handle drawn beside the floating button.
 * Its size, colour and shape follow the edge settings.
 */

open class FloatingEdgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : View(context, null) {

    var settingsObserver: ContentObserver? = null
    var edgeThickness: Int = 0
    /**
     * Default is half-transparent black; applySettings replaces it with an opaque colour whenever
     * edge_color is set.
     */
    var edgeColor: Int = 0x7F000000
    var edgeLength: Int = 0
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val edgePath = Path()
    var hiding: Boolean = false
    /**
     * Held weakly so the view does not keep the controller alive; get() may return null, and every
     * use checks for it.
     */
    var buttonRef: WeakReference<EdgeButtonController> = WeakReference(null)
    val metrics = DisplayMetrics()
    val launchRect = Rect()
    val screenLocation = IntArray(2)
    /**
     * When true, onDraw treats elapsed animation time as zero, so the handle stays at minSize and
     * is drawn with the non-bar colour.
     */
    var obMode: Boolean = false
    /**
     * lastAnimTime is the newest edge_must_animate timestamp seen; animStartTime is when the
     * current grow animation began.
     */
    var lastAnimTime: Long = 0
    var animStartTime: Long = 0
    /**
     * Handle thickness in pixels at the start and end of the grow animation, both set in
     * onMeasure.
     */
    var minSize: Int = 0
    var maxSize: Int = 0
    var edgeSize: Int = 0
    var themeColor: Int = 0
    val sharedPos = FloatArray(3) // x,y absolute position and height
    /**
     * Inward bend of the rounded corners in pixels: index 0 is used in portrait, index 1 in
     * landscape.
     */
    var deformation = FloatArray(2)

    val windowLocation = IntArray(2)
    var indicatorHeight: Int = 0

    /**
     * Set when applySettings finds no new animation request, so the layout pass it triggers does
     * not restart the animation in onMeasure.
     */
    var skipNextMeasure: Boolean = false

    val density: Float = resources.displayMetrics.density
    val strokeWidth: Float = density
    /**
     * Corner radius of ten density units; e.g. at density 2 the stroke is 2 px and the radius 20
     * px.
     */
    val edgeRadius: Float = strokeWidth * 10f

    // Run once the view has been hidden
    var pendingCallback: Runnable? = null

    init {
        // Stores now as an animation request, so the first applySettings sees a timestamp newer
        // than lastAnimTime (0) and starts the grow animation.
        Preferences.setEdgeMustAnimate(context, SystemClock.elapsedRealtime())
    }

    /**
     * Applies the changed edge settings
     */
    fun applySettings() {
        val oldDeformX = deformation[0]
        val oldDeformY = deformation[1]
        var boundsChanged = false

        val deform = Preferences.getPrefFlagged(context, "edge_deformation")
        deformation[0] = 0f
        deformation[1] = 0f

        if (deform != null) {
            // Expects "x,y"; trailing empty parts are dropped, any other count leaves both values
            // at 0, and text that is not a float throws.
            val deformArray = deform.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (deformArray.size == 2) {
                deformation[0] = java.lang.Float.parseFloat(deformArray[0])
                deformation[1] = java.lang.Float.parseFloat(deformArray[1])
            }
        }

        // A change in deformation alone needs only a redraw, not a new layout.
        if (deformation[0] != oldDeformX || deformation[1] != oldDeformY) {
            invalidate()
        }

        val obModePref = Preferences.getPrefFlagged(context, "edge_ob_mode")
        obMode = obModePref != null && java.lang.Boolean.parseBoolean(obModePref)

        // A missing value counts as the current time, which is always newer, so the animation
        // restarts.
        val newAnimTime = Preferences.getPrefFlagged(context, "edge_must_animate")?.toLong() ?: SystemClock.elapsedRealtime()
        if (newAnimTime > lastAnimTime) {
            lastAnimTime = newAnimTime
            animStartTime = SystemClock.elapsedRealtime()
            invalidate()
        } else {
            // Without this flag, a requestLayout below would reach onMeasure and reset
            // animStartTime; the flag makes that one measure pass skip the reset.
            skipNextMeasure = true
        }

        val colorHex = Preferences.getPref(context, "edge_color")
        // The stored value is parsed as a decimal Int and its alpha forced to 0xFF, so a set
        // colour is always opaque; e.g. 255 becomes 0xFF0000FF.
        val color = if (colorHex == null) 0x7F000000 else colorHex.toInt() or -0x1000000
        if (color != edgeColor) {
            edgeColor = color
            boundsChanged = true
        }

        // The value from getEdgeYPos is kept in themeColor; when it changes, the button is
        // repositioned by it, but only while its view is attached and its window manager exists.
        val newThemeColor = Preferences.getEdgeYPos(context)
        if (themeColor != newThemeColor) {
            themeColor = newThemeColor
            val button = buttonRef.get()

            if (button != null) {
                val btn = button.floatingButton
                if (btn != null && btn.isAttachedToWindow && button.windowManager != null) {
                    button.positionByPercent(newThemeColor)
                }
            }

            boundsChanged = true
        }

        // Unset values default to size 60 and thickness 100; set values must parse as decimal
        // Ints.
        val newEdgeSize = Preferences.getPref(context, "edge_size")?.toInt() ?: 60
        if (edgeSize != newEdgeSize) {
            edgeSize = newEdgeSize
            boundsChanged = true
        }

        val newEdgeThickness = Preferences.getPref(context, "edge_thickness")?.toInt() ?: 100
        if (edgeThickness != newEdgeThickness) {
            edgeThickness = newEdgeThickness
            boundsChanged = true
        }

        // A new colour, position, size or thickness changes what is measured or drawn, so both a
        // layout and a redraw are requested.
        if (boundsChanged) {
            requestLayout()
            invalidate()
        }
    }

    /**
     * Draw the stroke of the edge
     */
    fun drawStroke(canvas: Canvas, bar: Boolean, fractionAlpha: Float) {
        // bar is true once the grow animation is done; until then the handle is drawn white (-1).
        val color = if (bar) edgeColor else -1
        // Opaque outline: each channel inverted and kept below 0x80
        paint.color = ((((color shr 16) and 0xFF).inv() and 0x7F) shl 16) or
                -0x1000000 or
                ((((color shr 8) and 0xFF).inv() and 0x7F) shl 8) or
                ((color and 0xFF).inv() and 0x7F)
        // Example: black channels each map to 0x7F, giving a grey outline, and white maps to
        // black; the forced 0xFF alpha is then scaled, so fractionAlpha 0.6 gives 153.
        paint.alpha = (paint.alpha * fractionAlpha).toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        canvas.drawPath(edgePath, paint)
    }

    fun drawFill(canvas: Canvas, bar: Boolean, fractionAlpha: Float) {
        val color = if (bar) edgeColor else -1
        paint.color = color
        // Here the colour's own alpha is scaled, e.g. 0x7F stays 127 at fractionAlpha 1; the fill
        // is drawn after the stroke, over its inner half.
        paint.alpha = (paint.alpha * fractionAlpha).toInt()
        paint.style = Paint.Style.FILL
        canvas.drawPath(edgePath, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        settingsObserver = SettingsObserver(this, Handler(Looper.getMainLooper()))
        // The observer posts to the main looper, so applySettings runs on the UI thread; changes
        // to descendant URIs also notify it.
        context.contentResolver.registerContentObserver(DataContentProvider.CONFIGURATION_CHANGES_URI, true, settingsObserver!!)

        applySettings()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val button = buttonRef.get()

        if (button != null) {
            // Lets the controller recompute its position for the new configuration before the
            // handle is redrawn.
            button.refreshPosition()
        }

        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Set by setVisibilityAndCallbackWhenGone: this pass hides the view instead of drawing it,
        // then runs the pending callback once and clears it.
        if (hiding) {
            hiding = false
            visibility = View.GONE
            canvas.drawColor(0)

            if (pendingCallback != null) {
                pendingCallback!!.run()
                pendingCallback = null
            }

            return
        }

        super.onDraw(canvas)

        // Example: 400 ms after start, with minSize 20 and maxSize 30, indicatorSize is 10*0.4+20
        // = 24; from 1000 ms on it is maxSize and the bar colour is used.
        val animDuration: Long = if (obMode) 0 else SystemClock.elapsedRealtime() - animStartTime
        val animDurationSecs = animDuration / 1000f
        val indicatorVisible: Boolean = animDuration >= 1000
        val indicatorSize = if (indicatorVisible) maxSize.toFloat() else (maxSize - minSize) * animDurationSecs + minSize

        val fractionAlpha: Float

        if (isLandscape) {
            val left = (width - edgeLength) / 2f
            val top = height - indicatorSize
            val right = left + edgeLength
            val bottom = height.toFloat()

            edgePath.reset()
            // Deformation is capped at half the length so the two corners cannot cross; the
            // corners then use radius edgeRadius + deform.
            val deform = minOf(deformation[1], edgeLength / 2f)

            // The path runs up the right side, across the top with rounded corners and down the
            // left side, leaving the bottom screen edge open.
            edgePath.moveTo(right, bottom)
            edgePath.lineTo(right, top + edgeRadius - deform)
            edgePath.rQuadTo(0f, -(edgeRadius + deform), -(edgeRadius + deform), -(edgeRadius + deform))
            edgePath.rLineTo(-(edgeLength - 2 * (edgeRadius + deform)), 0f)
            edgePath.rQuadTo(-(edgeRadius + deform), 0f, -(edgeRadius + deform), (edgeRadius + deform))
            edgePath.lineTo(left, bottom)

            // Alpha fades by up to 80% as deformation nears its cap: deform 0 gives 1, a quarter
            // of the length gives 0.6, half the length gives 0.2.
            fractionAlpha = 1f - (deform / (edgeLength / 2f)) * 0.8f
        } else {
            val left = width - indicatorSize
            val top = (height - edgeLength) / 2f
            // Extending one stroke width past the view keeps the outline off the screen-edge side.
            val right = width + strokeWidth
            val bottom = top + edgeLength

            edgePath.reset()
            // Portrait mirror of the landscape path: from the top right across, down the left side
            // with rounded corners, and back to the bottom right.
            edgePath.moveTo(right, top)
            val deform = minOf(deformation[0], edgeLength / 2f)
            edgePath.lineTo(left + edgeRadius - deform, top)
            edgePath.rQuadTo(-(edgeRadius + deform), 0f, -(edgeRadius + deform), (edgeRadius + deform))
            edgePath.rLineTo(0f, edgeLength - 2 * (edgeRadius + deform))
            edgePath.rQuadTo(0f, (edgeRadius + deform), (edgeRadius + deform), (edgeRadius + deform))
            edgePath.lineTo(right, bottom)

            fractionAlpha = 1f - (deform / (edgeLength / 2f)) * 0.8f
        }

        drawStroke(canvas, indicatorVisible, fractionAlpha)
        drawFill(canvas, indicatorVisible, fractionAlpha)

        if (!indicatorVisible) {
            // Schedules the next frame about every 16 ms until the grow animation ends; in obMode
            // elapsed time is always 0, so the scheduling repeats.
            postInvalidateDelayed(16)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example at density 2 with the defaults: scale 60/25 = 2.4, maxScale 4.8, indicatorHeight
        // 528, edgeLength 480; thickness 100*0.009+0.1 = 1.0, so minSize and maxSize are both 20.
        val scale = Math.max(1f, edgeSize / 25f)
        val thickness = Math.max(0.1f, Math.min(1f, edgeThickness * 0.009f + 0.1f))
        val visibleSpace = getFloatPx(density).toInt()
        // The elvis binds before >=, so an unset edge_counter counts as 0; below 2 the view is
        // twice visibleSpace (20 px per density unit) thick, e.g. 80 px at density 2, and 40 px
        // otherwise.
        var size = visibleSpace * (if (Preferences.getPref(context, "edge_counter")?.toInt() ?: 0 >= 2) 1 else 2)

        val maxScale = scale * density

        indicatorHeight = (110f * maxScale).toInt()
        minSize = (BASE_DP_SIZE * density).toInt()
        maxSize = (thickness * density * BASE_DP_SIZE).toInt()

        edgeLength = (maxScale * 100).toInt();

        // Orientation here comes from the configuration, whereas onDraw decides landscape by
        // comparing the display's width and height.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setMeasuredDimension(size, indicatorHeight)
        } else {
            setMeasuredDimension(indicatorHeight, size)
        }

        // Each measure restarts the grow animation unless applySettings found no new request.
        if (skipNextMeasure) {
            skipNextMeasure = false
        } else {
            animStartTime = SystemClock.elapsedRealtime()
        }
    }

    private val displayHeight: Int
        get() {
            // Without a display these return 1, so callers get a non-zero size.
            if (display == null) return 1
            display.getMetrics(metrics)
            return metrics.heightPixels
        }

    private val displayWidth: Int
        get() {
            if (display == null) return 1
            display.getMetrics(metrics)
            return metrics.widthPixels
        }

    /**
     * Sets both axes directly and redraws; the next applySettings run overwrites them.
     */
    fun setDeformation(x: Float, y: Float) {
        deformation[0] = x
        deformation[1] = y

        invalidate()
    }

    val isLandscape: Boolean
        get() {
            // Returns false when there is no display, so the portrait layout is used.
            if (display == null) return false
            display.getMetrics(metrics)
            return metrics.widthPixels > metrics.heightPixels
        }

    /**
     * Returns a one-pixel-thick strip at the screen edge matching the handle's extent: along the
     * bottom under the view in landscape, along the right side beside it in portrait. The same
     * Rect is reused on every call.
     */
    fun getLaunchAnimRect(): Rect {
        if (display == null) {
            launchRect.setEmpty()
            return launchRect
        }

        getLocationOnScreen(screenLocation)

        if (isLandscape) {
            launchRect.set(screenLocation[0], displayHeight - 1, screenLocation[0] + width, displayHeight)
        } else {
            launchRect.set(displayWidth - 1, screenLocation[1], displayWidth, screenLocation[1] + height)
        }

        return launchRect
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Pairs with the registration in onAttachedToWindow, so a detached view stops receiving
        // settings changes.
        if (settingsObserver != null) {
            context.contentResolver.unregisterContentObserver(settingsObserver!!)
            settingsObserver = null
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Store the on-screen position and the height of the edge.
        getLocationOnScreen(windowLocation)

        sharedPos[0] = windowLocation[0].toFloat()
        sharedPos[1] = windowLocation[1].toFloat()
        sharedPos[2] = indicatorHeight.toFloat()

        // Stored after every layout pass, in screen pixels, with indicatorHeight as the third
        // value.
        Preferences.setEdgePos(context, sharedPos)
    }

    class SettingsObserver (edgeView: FloatingEdgeView, handler: Handler) : ContentObserver(handler) {

        /**
         * A weak reference so the registration does not keep the view alive; changes that arrive
         * after the view is collected are ignored.
         */
        val viewRef: WeakReference<FloatingEdgeView> = WeakReference(edgeView)

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)

            val edgeView = viewRef.get()
            edgeView?.applySettings()
        }
    }

    fun setFloatingButtonOnTouchListener(button: EdgeButtonController) {
        // Only stores the controller weakly; applySettings and onConfigurationChanged use it to
        // reposition the button.
        buttonRef = WeakReference(button)
    }

    fun setVisibilityAndCallbackWhenGone(callback: Runnable) {
        // The view stays visible until the next draw, where onDraw hides it and runs the callback.
        pendingCallback = callback
        this.hiding = true
        invalidate()
    }

    companion object {
        val TAG = FloatingEdgeView::class.java.simpleName

        /**
         * Whether this is a Samsung device on which Slook reports
         * feature [SEM_PRIVATE_FEATURE_MULTI_WINDOW_CHN] as enabled.
         */
        val hasSlookFeature: Boolean = run {
            // Looked up once by reflection; any exception, including a missing class or method,
            // leaves the result false.
            var available = false
            if (AppUtils.isSamsungDevice()) {
                try {
                    val slookImpl = Class.forName("com.samsung.android.sdk.look.SlookImpl")
                    val isFeatureEnabled = slookImpl.getDeclaredMethod("isFeatureEnabled", Int::class.javaPrimitiveType)
                    available = isFeatureEnabled.invoke(null, SEM_PRIVATE_FEATURE_MULTI_WINDOW_CHN) as Boolean
                } catch (ignored: Exception) {
                }

            }
            available
        }

        private const val BASE_DP_SIZE = 10

        /**
         * Multiplies by 20; onMeasure passes the density, so the result is 20 px per density unit.
         */
        fun getFloatPx(dp: Float): Float {
            return DP_SCALE * dp
        }

        /* Feature id passed to SlookImpl.isFeatureEnabled */
        private const val SEM_PRIVATE_FEATURE_MULTI_WINDOW_CHN = 7

        /* Scale factor for DP units */
        private const val DP_SCALE = 20
    }
}
