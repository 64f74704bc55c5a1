/*
 * Holds the editing state of one page's drawing overlay: an ordered list of render items (freehand
 * strokes, shapes and text) drawn over an image, the stroke in progress, the current tool mode and
 * the current selection. Touches arrive through onTouch, which either grows a pending stroke or
 * selects items, while toolbox buttons reach the controller through ToolboxClickListener instances
 * that bindMenuClicks stores in the menu views. Any change that must persist ends in saveEdits,
 * which serializes the whole item list into an Edits proto, hands it to EditsRelay at once and
 * schedules a delayed dispatch task. Batches arriving from the relay come back through onEdits,
 * which rebuilds the item list and invalidates every view registered through addRenderView. The
 * constructor registers this object as a weak listener for the document and queues the stored
 * bytes for a background EditsWorker, so it must run before anything else uses the relay.
 */
package app.overlay;

import com.dalnonia.dalnonia.EditorProto$Edit;
import com.dalnonia.dalnonia.EditorProto$Edits;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.DalnoniaMenuButtonsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives edit batches as an EditsRelay listener; the relay's list holds it only through a
 * WeakReference, so it keeps receiving onEdits only while some other object holds a strong
 * reference to it.
 */
public class PageSettings implements EditsRelay.EditsListener {
    /**
     * Values of toolMode and of showToolbox's mode argument; each picks which toolbox layout gets
     * inflated.
     */
    private static final int PENCIL_MODE = 0;
    private static final int SHAPES_MODE = 1;
    private static final int TEXT_MODE = 2;
    public float maxZoom = 10;
    /**
     * Half the side of the square hit box that selectAt tests; with 10, a tap at (100, 100) tests
     * the box from (90, 90) to (110, 110).
     */
    public float touchSlop = 10;
    /**
     * zoomScale multiplies the widths of the selection outline in draw; selectionPadding is the
     * side of each square handle hit box and handleRadius the radius of the drawn handle circles.
     */
    public float zoomScale = 1.0F, selectionPadding = 0.0F, handleRadius = 0.0F;
    public int toolMode = PENCIL_MODE;
    public final EditorPreferencesStore session;
    /**
     * Drawn in list order, so later items paint over earlier ones; undo removes the last entry and
     * saveEdits serializes them in this same order.
     */
    public final List<RenderItem> items = new ArrayList<>();
    public final Handler mainHandler;
    /**
     * Page area set by fitImageToView; new shapes and new text items are laid out inside it.
     */
    public final RectF editRect = new RectF();
    /**
     * Maps editRect onto the view, centred with uniform scale; inverseFitMatrix is recomputed from
     * it on every fit so both stay in step.
     */
    public final Matrix fitMatrix = new Matrix();
    public final Matrix inverseFitMatrix = new Matrix();
    public final RectF viewRect = new RectF();
    public final RectF imageRect = new RectF();
    public final Rect cropRect = new Rect();
    public final float[] tmpPoint = new float[2];
    /**
     * Stroke currently being drawn; draw paints it above the items, but it joins items only when
     * the finger lifts with a non-empty stroke.
     */
    public RenderItem pendingItem = null;

    public final PointF downPoint = new PointF();
    public final PointF lastPoint = new PointF();
    public long lastTouchTime = 0;
    /**
     * Weak so the controller does not keep its view alive; invalidateView silently does nothing
     * once the view is collected.
     */
    public final WeakReference<View> viewRef;
    public final PointF startPoint = new PointF();
    public ScalePageAnimation animation;
    public ScalePageAnimation.Listener animationListener;
    public ViewGroup toolboxContainer = null;
    public ViewGroup actionsContainer = null;
    public final EditsRelay storage;
    /**
     * Guarded by lock in every method shown here, since addRenderView, removeRenderView and
     * onEdits all walk or change it.
     */
    public final List<View> registeredViews = new ArrayList<>();
    public final Lock lock = new ReentrantLock();
    /**
     * At most one pending task that hides the line width indicator; each new one cancels the
     * previous so rapid presses keep the indicator up.
     */
    public TimerTask hideTask = null;
    /**
     * Vertical offset applied by draw when cropped is set; it is written into and read back from
     * the Edits proto with the items.
     */
    public int thumbnailCropTop = 0;
    public boolean cropped = false;
    /**
     * Timestamp from markEditTime; onEdits ignores a batch whose timestamp equals it, and
     * saveEdits passes it along to dispatchEdits.
     */
    public long lastEditTime = 0L;
    public boolean selectionMode = false;
    public final List<RenderItem> selectedItems = new ArrayList<>();
    public boolean redrawPending = false;
    public int touchedIndex = -1;
    public final RectF selectionBounds = new RectF();
    public final Paint selectionPaint = new Paint();
    /**
     * Hit boxes of the four selection corner handles, created lazily and refreshed by every draw
     * in the order top-left, top-right, bottom-left, bottom-right.
     */
    public final RectF[] handleRects = new RectF[4];
    public ColorPickerDialog colorPicker = null;
    /**
     * True when the stroke colour picker was the last one opened, false after the fill picker.
     */
    public boolean pickingStrokeColor = false;
    public final boolean[] busyFlag = new boolean[]{false};
    /**
     * Optional callbacks run on every setSelectionMode call, including calls that leave the mode
     * unchanged.
     */
    public Runnable onSelectionStart = null;
    public Runnable onSelectionEnd = null;

    /**
     * Common contract for everything kept in items: drawing, serialization to an Edit, bounds and
     * hit testing, and the edits a selection can apply to its members.
     */
    public interface RenderItem {
        void draw(Canvas canvas);

        EditorProto$Edit toProto();

        RectF getBounds();

        void onDragStart(float x, float y);

        /**
         * The rotation argument is in radians; TextItem converts it to degrees before handing it
         * to Matrix.
         */
        void applyTransform(float deltaScaleX, float deltaScaleY, float rotation, float pivotX, float pivotY);

        void resetScale();

        void setStrokeWidth(int strokeWidth);

        /**
         * clipRect limits the move: an item whose bounds would no longer touch it stays where it
         * is.
         */
        void moveBy(float dx, float dy, RectF clipRect);

        void setPencilType(PencilType type);

        boolean intersects(float left, float top, float right, float bottom);

        boolean isEmpty();

        void unionBounds(RectF bounds);

        void setFillColor(int fillColor);

        void setStrokeColor(int strokeColor);

        int getStrokeWidth();
    }

    /**
     * Text drawn at a fixed size of 60 from a baseline origin at position, with transform applied
     * on top; bounds caches the transformed, axis-aligned box that hit testing and selection use.
     */
    public static class TextItem implements RenderItem {
        public final PointF position = new PointF();
        public String text;
        public int strokeColor, fillColor;
        public int strokeWidth = 0;
        public final Rect textBounds = new Rect();
        public final Paint textPaint = new Paint();
        public final RectF bounds = new RectF();
        public float scaleX = 1, scaleY = 1;
        public final Matrix transform = new Matrix(), inverseTransform = new Matrix();
        public final Path textPath = new Path();

        @Override
        public void draw(Canvas canvas) {
            // save and restore keep transform from leaking into later items drawn on the same
            // canvas.
            canvas.save();
            canvas.concat(this.transform);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setColor(strokeColor);
            this.textPaint.setTextSize(60.0F);
            // Fill pass: a non-transparent fill colour paints the glyph outlines solid before the
            // outline pass draws over them.
            if (this.fillColor != Color.TRANSPARENT) {
                this.textPaint.setColor(this.fillColor);
                this.textPaint.setStyle(Paint.Style.FILL);
                this.textPath.reset();
                this.textPaint.getTextPath(this.text, 0, this.text.length(), this.position.x, this.position.y, this.textPath);
                this.textPath.close();
                canvas.drawPath(this.textPath, this.textPaint);
            }
            // With no fill, FILL_AND_STROKE makes the glyphs solid in the stroke colour; with a
            // fill, only the outline is stroked so the fill shows inside.
            this.textPaint.setStyle(this.fillColor == Color.TRANSPARENT? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            this.textPaint.setColor(strokeColor);
            // Never above 5, because setStrokeWidth caps it.
            this.textPaint.setStrokeWidth(this.strokeWidth);
            this.textPath.reset();
            this.textPaint.getTextPath(this.text, 0, this.text.length(), this.position.x, this.position.y, this.textPath);
            this.textPath.close();
            canvas.drawPath(this.textPath, this.textPaint);
            canvas.restore();
        }

        @Override
        public EditorProto$Edit toProto() {
            EditorProto$Edit.Builder builder = EditorProto$Edit.newBuilder();
            builder.setEditType(EditorProto$Edit.EditType.EDIT_TYPE_TEXT);
            builder.setStrokeColor(strokeColor);
            builder.setFillColor(this.fillColor);
            builder.setText(text);
            builder.setTextX(position.x);
            builder.setTextY(position.y);
            final float[] transformVals = new float[9];
            this.transform.getValues(transformVals);
            for (final float transformVal : transformVals) {
                builder.addTextMatrix(transformVal);
            }

            return builder.build();
        }

        @Override
        public RectF getBounds() {
            return this.bounds;
        }

        @Override
        public void onDragStart(float x, float y) {

        }

        @Override
        public void applyTransform(float deltaScaleX, float deltaScaleY, float rotation, float pivotX, float pivotY) {
            this.transform.preScale(this.scaleX, this.scaleY, pivotX, pivotY);
            this.transform.preScale(deltaScaleX, deltaScaleY, pivotX, pivotY);
            this.transform.preRotate((float)(rotation * 180.0F / Math.PI), pivotX, pivotY);
            this.scaleX = 1.0F / deltaScaleX;
            this.scaleY = 1.0F / deltaScaleY;
            updateBounds();
        }

        @Override
        public void resetScale() {
            this.scaleX = this.scaleY = 1.0F;
        }

        @Override
        public void setStrokeWidth(int newWidth) {
            // Caps the width at 5 with no lower bound; a step from 5 up to 6 through
            // clampStrokeWidth ends as 5.
            this.strokeWidth = Math.min(5, newWidth);
        }

        @Override
        public int getStrokeWidth() {
            return this.strokeWidth;
        }

        @Override
        public void moveBy(float dx, float dy, RectF clipRect) {
            // Reads the angle and per-axis scale out of transform and maps the drag delta through
            // a rotation by that angle and a scale by the reciprocal factors, because position
            // lies in the item's pre-transform space while the drag is measured after it.
            final float[] matrixVals = new float[9];
            this.transform.getValues(matrixVals);
            final float rotation = (float)(Math.atan2(matrixVals[Matrix.MSKEW_X], matrixVals[Matrix.MSCALE_X]) * 180.0 / Math.PI);
            // Scale of each axis as the length of its matrix column; an unrotated item scaled by 2
            // gives MSCALE_X 2 and MSKEW_Y 0, so 2.
            final float scaleX = (float)Math.sqrt(matrixVals[Matrix.MSCALE_X] * matrixVals[Matrix.MSCALE_X] + matrixVals[Matrix.MSKEW_Y] * matrixVals[Matrix.MSKEW_Y]);
            final float scaleY = (float)Math.sqrt(matrixVals[Matrix.MSCALE_Y] * matrixVals[Matrix.MSCALE_Y] + matrixVals[Matrix.MSKEW_Y] * matrixVals[Matrix.MSKEW_Y]);
            this.inverseTransform.reset();
            this.inverseTransform.setRotate(rotation);
            this.inverseTransform.preScale(1 / scaleX, 1 / scaleY);
            final float[] tmpArr = new float[2];
            tmpArr[0] = dx;
            tmpArr[1] = dy;
            this.inverseTransform.mapPoints(tmpArr);
            // Bounds are moved first as a trial, so the clip test below sees where the item would
            // land.
            this.bounds.offset(tmpArr[0], tmpArr[1]);
            // A move that would leave no overlap with clipRect is reverted and position is never
            // touched.
            if(!clipRect.intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                this.bounds.offset(-tmpArr[0], -tmpArr[1]);
            } else {
                this.position.offset(tmpArr[0], tmpArr[1]);
                updateBounds();
            }
        }

        @Override
        public void setPencilType(PencilType type) {

        }

        @Override
        public boolean intersects(float left, float top, float right, float bottom) {
            return this.bounds.intersects(left, top, right, bottom);
        }

        @Override
        public boolean isEmpty() {
            // Always false, so a text item never counts as an empty stroke.
            return false;
        }

        @Override
        public void unionBounds(RectF bounds) {
            bounds.union(this.bounds);
        }

        @Override
        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
        }

        @Override
        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        /**
         * Measures the text at size 60, places that box at position, maps its four corners through
         * transform and keeps their extremes, so bounds stays axis aligned even for rotated text.
         * It must run after any change to text, position or transform, or hit tests and the
         * selection frame use a stale box.
         */
        public final void updateBounds() {
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setColor(strokeColor);
            this.textPaint.setTextSize(60.0F);
            // getTextBounds is relative to the baseline origin, so its top is normally negative
            // and the box sits above position.y.
            this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
            this.bounds.set(this.textBounds);
            this.bounds.offset(this.position.x, this.position.y);
            final float[] boundPoints = new float[8];
            boundPoints[0] = this.bounds.left;
            boundPoints[1] = this.bounds.top;
            boundPoints[2] = this.bounds.right;
            boundPoints[3] = this.bounds.top;
            boundPoints[4] = this.bounds.right;
            boundPoints[5] = this.bounds.bottom;
            boundPoints[6] = this.bounds.left;
            boundPoints[7] = this.bounds.bottom;
            this.transform.mapPoints(boundPoints);
            this.bounds.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
            // The corners are stored as x, y pairs, so even indices update left and right and odd
            // ones top and bottom.
            for (int a = 0; a < 8; ++a) {
                if ((a & 1) == 0) {
                    this.bounds.left = Math.min(this.bounds.left, boundPoints[a]);
                    this.bounds.right = Math.max(this.bounds.right, boundPoints[a]);
                } else {
                    this.bounds.top = Math.min(this.bounds.top, boundPoints[a]);
                    this.bounds.bottom = Math.max(this.bounds.bottom, boundPoints[a]);
                }
            }
        }

        /**
         * Places the baseline origin one third across and one third down the rect; for a rect from
         * (0, 0) to (900, 600) that is (300, 200). The width goes through setStrokeWidth so the
         * cap of 5 applies, and the item starts with no fill.
         */
        public TextItem(final RectF rect, final int strokeColor, final int strokeWidth, final String text) {
            final float centerX = rect.left + rect.width() * 1.0F / 3.0F;
            final float centerY = rect.top + rect.height() * 1.0F / 3.0F;
            this.text = text;
            this.position.set(centerX, centerY);
            this.setStrokeWidth(strokeWidth);
            this.strokeColor = strokeColor;
            this.fillColor = Color.TRANSPARENT;
            this.updateBounds();
        }

        /**
         * Restores colours, text and origin; transform stays identity unless the proto carries
         * exactly nine matrix values.
         */
        public TextItem(final EditorProto$Edit edit) {
            this.strokeColor = edit.getStrokeColor();
            this.fillColor = edit.getFillColor();
            this.text = edit.getText();
            this.position.set(edit.getTextX(), edit.getTextY());
            if (edit.getTextMatrixCount() == 9) {
                final float[] transformVals = new float[edit.getTextMatrixCount()];
                for (int a = 0; a < edit.getTextMatrixCount(); ++a) {
                    transformVals[a] = edit.getTextMatrix(a);
                }
                this.transform.setValues(transformVals);
            }
            updateBounds();
        }
    }

    /**
     * A PathItem whose points are generated from a preset outline instead of a finger, reported
     * with the shape edit type so it is rebuilt as a ShapeItem.
     */
    public static class ShapeItem extends PathItem {
        @Override
        public EditorProto$Edit.EditType getEditType() {
            return EditorProto$Edit.EditType.EDIT_TYPE_SHAPE;
        }

        /**
         * type 0 draws a rectangle, 1 a circle and 2 an arrow, as ToolboxClickListener passes
         * them; any other value adds no vertices here. Each vertex goes both into the inherited
         * points list and through addPoint.
         */
        public ShapeItem(final RectF rect, final int strokeColor, final PencilType pencilType, final int strokeWidth, int type) {
            super(rect.left, rect.top, strokeColor, pencilType, strokeWidth);
            final float left = rect.left;
            final float top = rect.top;
            // Shapes fill the middle third of rect; for rect (0, 0, 900, 600) the rectangle spans
            // (300, 200) to (600, 400).
            final float dx1 = rect.width() * 1.0F / 3.0F;
            final float dy1 = rect.height() * 1.0F / 3.0F;
            final float dx2 = rect.width() * 2.0F / 3.0F;
            final float dy2 = rect.height() * 2.0F / 3.0F;
            switch (type) {
                case 0: {
                    this.closed = false;
                    final float x1 = left + dx1;
                    final float y1 = top + dy1;
                    final float x2 = left + dx2;
                    final float y2 = top + dy2;
                    this.points.clear();
                    // Five points, the last repeating the first, so the outline closes even though
                    // closed is false.
                    final float[] rectPoints = new float[]{x1, y1, x2, y1, x2, y2, x1, y2, x1, y1};
                    for (int n = 0; n < rectPoints.length; n += 2) {
                        final float x = rectPoints[n];
                        final float y = rectPoints[n + 1];
                        this.points.add(new PointF(x, y));
                        addPoint(x, y);
                    }
                    break;
                }
                case 1: {
                    this.closed = false;
                    final float cx = left + rect.width() / 2.0F;
                    final float cy = top + rect.height() / 2.0F;
                    // The radius is a third of the shorter side, so the circle fits the rect with
                    // margin.
                    final float radius = Math.min(rect.width(), rect.height()) / 3.0F;
                    final int n = 200;
                    this.points.clear();
                    // Top half from left to right at 201 evenly spaced x values, then the bottom
                    // half back from right to left for 200 more, ending on the leftmost point
                    // again: 401 points in all. With radius 200, a = 0 gives dx = −200 and a = 100
                    // gives dx = 0, the top at cy − 200.
                    for (int a = 0; a <= n; ++a) {
                        float dx = 2F * a * radius / n - radius;
                        float x = cx + dx;
                        // max with zero keeps rounding at the two ends from taking the square root
                        // of a tiny negative number.
                        float y = cy - (float)Math.sqrt(Math.max(0.0F, radius * radius - dx * dx));
                        points.add(new PointF(x, y));
                        addPoint(x, y);
                    }
                    for (int a = n - 1; a >= 0; --a) {
                        float dx = 2F * a * radius / n - radius;
                        float x = cx + dx;
                        float y = cy + (float)Math.sqrt(Math.max(0.0F, radius * radius - dx * dx));
                        points.add(new PointF(x, y));
                        addPoint(x, y);
                    }
                    break;
                }
                case 2: {
                    this.closed = false;
                    final float x1 = left + dx1;
                    final float y1 = top + dy1;
                    final float x2 = left + dx2;
                    final float y2 = top + dy2;
                    this.points.clear();
                    // dx is a quarter of the middle third's width; with x1 = 300 and x2 = 600 it
                    // is 75 and mx is 450, so the tip is at (450, y1), the head corners at 375 and
                    // 525 on y1 + 75, and the shaft 75 wide reaching down to y2.
                    final float dx = (x2 - x1) / 4F;
                    final float mx = x1 + (x2 - x1) / 2F;
                    // Nine points: the outline returns to the tip and then repeats the right head
                    // corner, so the stroke also covers the first segment again.
                    final float[] arrowPoints = new float[]{mx, y1, mx + dx, y1 + dx, mx + dx / 2, y1 + dx, mx + dx / 2, y2, mx - dx / 2, y2, mx - dx / 2, y1 + dx, mx - dx, y1 + dx, mx, y1, mx + dx, y1 + dx};
                    for (int n = 0; n < arrowPoints.length; n += 2) {
                        final float x = arrowPoints[n];
                        final float y = arrowPoints[n + 1];
                        this.points.add(new PointF(x, y));
                        addPoint(x, y);
                    }
                    break;
                }
            }
        }
        /**
         * A shape from a proto is never closed, like one built from a preset.
         */
        public ShapeItem(EditorProto$Edit edit) {
            super(edit);
            closed = false;
        }
    }

    /**
     * Registers the listener weakly in the relay's per-document list, creating the list for the
     * first listener of that document, all under listenersLock.
     */
    public PageSettings(final EditorPreferencesStore session,
                        final EditsRelay storage,
                        final View view) {
        this.session = session;

        this.storage = storage;
        final WeakReference<EditsRelay.EditsListener> weakRef = new WeakReference<EditsRelay.EditsListener>(this);
        EditsRelay.listenersLock.lock();
        try {
            List<WeakReference<EditsRelay.EditsListener>> listeners = EditsRelay.listeners.get(storage.docId);
            if(listeners == null) {
                listeners = new ArrayList<>();
                EditsRelay.listeners.put(storage.docId, listeners);
            }

            listeners.add(weakRef);
        } finally {
            EditsRelay.listenersLock.unlock();
        }

        // Queues the document's stored bytes for processing and wakes a waiting worker.
        final EditsRelay.PendingEdits pushedEdits = new EditsRelay.PendingEdits(storage, storage.docId, storage.bytes);
        EditsRelay.pendingLock.lock();
        try {
            EditsRelay.pendingEdits.add(pushedEdits);
            EditsRelay.pendingCond.signal();
            // A worker is started only while the counter reads 0, and it is counted while
            // pendingLock is still held, so two constructors cannot both see 0 here.
            if (EditsRelay.counter[0] == 0) {
                TaskRunner.executeOnLowPriority(new EditsRelay.EditsWorker(storage.context, EditsRelay.pendingEdits, EditsRelay.pendingLock, EditsRelay.pendingCond, EditsRelay.counter));
                EditsRelay.counter[0] += 1;
            }
        } finally {
            EditsRelay.pendingLock.unlock();
        }
        this.viewRef = new WeakReference<View>(view);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onEdits(final EditorProto$Edits edits, long timestamp) {
        if (this.lastEditTime != timestamp) {
            if(edits != null) {
                this.items.clear();
                for (final EditorProto$Edit edit : edits.getEditList()) {
                    RenderItem item = null;
                    switch (edit.getEditType().ordinal()) {
                        case 0:
                            item = new PathItem(edit);
                            break;

                        case 1:
                            item = new ShapeItem(edit);
                            break;

                        case 2:
                            item = new TextItem(edit);
                            break;
                    }
                    this.items.add(item);
                }
                // The crop offset travels with the items and is restored together with them.
                thumbnailCropTop = edits.getThumbnailCropRectTop();
            }

            // Stamps the current clock time, not the batch's timestamp.
            markEditTime();

            lock.lock();
            try {
                // Every registered view is redrawn, not just the one behind viewRef.
                for (final View v : this.registeredViews) {
                    if (v != null) {
                        v.invalidate();
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Click handler stored in a menu button slot; it keeps only weak references to the controller
     * and to the layout it was bound with, and does nothing once either is gone. menuId and
     * buttonId together choose the action.
     */
    public static final class ToolboxClickListener implements View.OnClickListener {
        public final WeakReference<PageSettings> controllerRef;
        public final WeakReference<View> viewRef;
        public final int menuId;
        public final int buttonId;

        @Override
        public void onClick(View v) {
            final PageSettings controller = controllerRef.get();
            final View view = viewRef.get();
            if (controller == null || view == null) {
                return;
            }

            final Context context = v.getContext();
            switch (menuId) {
                case R.id.menu_edit_actions:
                    switch (buttonId) {
                        case R.id.pencil_button:
                            // These buttons need actionsContainer because showToolbox highlights
                            // the tool button inside it.
                            if (controller.actionsContainer == null) {
                                return;
                            }

                            Analytics.logAnalyticsClick(context, "pencil_mode");
                            controller.showToolbox(PENCIL_MODE, controller.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.pencil_button);
                            break;
                        case R.id.shapes_button:
                            if (controller.actionsContainer == null) {
                                return;
                            }

                            Analytics.logAnalyticsClick(context, "shapes_mode");
                            controller.showToolbox(SHAPES_MODE, controller.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.shapes_button);
                            break;
                        case R.id.text_button:
                            if (controller.actionsContainer == null) {
                                return;
                            }

                            Analytics.logAnalyticsClick(context, "text_mode");
                            controller.showToolbox(TEXT_MODE, controller.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.text_button);
                            break;
                        case R.id.delete_selected:
                            Analytics.logAnalyticsClick(context, "pencil_delete_sel");
                            // Items are removed before setSelectionMode(false) below, which clears
                            // selectedItems.
                            for (final RenderItem selected: controller.selectedItems) {
                                controller.items.remove(selected);
                            }

                            controller.invalidateView();
                            controller.saveEdits();
                            controller.setSelectionMode(false, null);
                            break;
                        case R.id.undo_pencil:
                            Analytics.logAnalyticsClick(context, "pencil_undo_btn");
                            // Removes the newest committed item; an empty list is left alone and
                            // nothing is saved. pendingItem is not affected.
                            if (controller.items.size() > 0) {
                                controller.items.remove(controller.items.size() - 1);
                                controller.invalidateView();
                                controller.saveEdits();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.pencil_toolbox_menu:
                    switch (buttonId) {
                        case R.id.pencil_type_simple:
                            Analytics.logAnalyticsClick(context, "pencil_simple_btn");
                            controller.setPencilType(PencilType.PENCIL_TYPE_SIMPLE);
                            break;
                        case R.id.pencil_type_marker:
                            Analytics.logAnalyticsClick(context, "pencil_marker_btn");
                            controller.setPencilType(PencilType.PENCIL_TYPE_MARKER);
                            break;
                        case R.id.pencil_type_spray:
                            Analytics.logAnalyticsClick(context, "pencil_spray_btn");
                            controller.setPencilType(PencilType.PENCIL_TYPE_SPRAY);
                            break;
                        case R.id.minus_line_width:
                            Analytics.logAnalyticsClick(context, "pencil_wminus_btn");
                            // The pencil toolbox goes through onStrokeWidthButton, which also
                            // shows the width indicator; the text toolbox uses adjustStrokeWidth,
                            // which shows none.
                            controller.onStrokeWidthButton(view, -1);
                            break;
                        case R.id.plus_line_width:
                            Analytics.logAnalyticsClick(context, "pencil_wplus_btn");
                            controller.onStrokeWidthButton(view, +1);
                            break;
                        case R.id.color_selection:
                            Analytics.logAnalyticsClick(context, "pencil_color_btn");
                            controller.pickStrokeColor(v.getContext());
                            break;
                        case R.id.color_fill_selection:
                            Analytics.logAnalyticsClick(context, "pencil_color_fill_btn");
                            controller.pickFillColor(v.getContext());
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.text_toolbox_menu:
                    switch (buttonId) {
                        case R.id.minus_line_width:
                            Analytics.logAnalyticsClick(context, "text_wminus_btn");
                            controller.adjustStrokeWidth(-1);
                            break;
                        case R.id.plus_line_width:
                            Analytics.logAnalyticsClick(context, "text_wplus_btn");
                            controller.adjustStrokeWidth(+1);
                            break;
                        case R.id.color_selection:
                            Analytics.logAnalyticsClick(context, "text_color_btn");
                            controller.pickStrokeColor(v.getContext());
                            break;
                        case R.id.color_fill_selection:
                            Analytics.logAnalyticsClick(context, "text_color_fill_btn");
                            controller.pickFillColor(v.getContext());
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.shape_toolbox_menu:
                    final ShapeItem shape;
                    switch (buttonId) {
                        case R.id.rectangle_shape:
                            Analytics.logAnalyticsClick(context, "rectangle_shape_btn");
                            // Every shape takes the current session stroke settings and is laid
                            // out in editRect.
                            shape = new ShapeItem(controller.editRect, controller.session.getStrokeColor(), controller.session.getPencilType(), controller.session.getStrokeWidth(), 0);
                            break;
                        case R.id.circle_shape:
                            Analytics.logAnalyticsClick(context, "circle_shape_btn");
                            shape = new ShapeItem(controller.editRect, controller.session.getStrokeColor(), controller.session.getPencilType(), controller.session.getStrokeWidth(), 1);
                            break;
                        case R.id.arrow_shape:
                            Analytics.logAnalyticsClick(context, "arrow_shape_btn");
                            shape = new ShapeItem(controller.editRect, controller.session.getStrokeColor(), controller.session.getPencilType(), controller.session.getStrokeWidth(), 2);
                            break;
                        default:
                            // An unknown button returns before anything is added or saved.
                            return;
                    }

                    controller.items.add(shape);
                    // Selecting it as new switches to the pencil toolbox and leaves the shape as
                    // the only selected item.
                    controller.selectItem(shape, true);
                    controller.saveEdits();
                    controller.invalidateView();
                    break;
                default:
                    break;
            }
        }

        public ToolboxClickListener(final PageSettings controller, final View view, final int menuId, final int buttonId) {
            this.controllerRef = new WeakReference<>(controller);
            this.viewRef = new WeakReference<>(view);
            this.menuId = menuId;
            this.buttonId = buttonId;
        }
    }

    /**
     * Keeps the text in preferences in step with the text toolbox's EditText and, when exactly one
     * text item is selected, rewrites that item's text and saves.
     */
    public static final class TextEditWatcher implements TextWatcher {
        public final WeakReference<Context> contextRef;
        public final WeakReference<PageSettings> controllerRef;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            final PageSettings controller = controllerRef.get();
            if (controller == null) {
                return;
            }

            Analytics.logAnalyticsClick(context, "text_edit_changed");

            // Stored before the selection check, so the next new text item starts from this text
            // even when nothing is selected.
            controller.session.preferences.setText(s.toString());
            controller.session.save();

            if (controller.selectedItems.size() == 1) {
                final RenderItem selected = controller.selectedItems.get(0);
                if (selected instanceof TextItem) {
                    Analytics.logAnalyticsClick(context, "text_edit_replaced");
                    final TextItem textItem = (TextItem) selected;
                    final String text = s.toString();
                    // an empty string would leave the item without bounds
                    textItem.text = text.isEmpty() ? " " : text;
                    textItem.updateBounds();
                    controller.invalidateView();
                    controller.saveEdits();
                }
            }
        }


        public TextEditWatcher(final Context context, final PageSettings controller) {
            this.contextRef = new WeakReference<>(context);
            this.controllerRef = new WeakReference<>(controller);
        }
    }

    /**
     * Redraws only the view given to the constructor; views in registeredViews are not touched.
     */
    public final void invalidateView() {
        final View view = this.viewRef.get();
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Clears the selection first so the item becomes the only one selected. The pencil toolbox
     * switch may end an earlier selection and save before the new one starts.
     */
    public final void selectItem(final RenderItem item, final boolean isNew) {
        this.selectedItems.clear();
        if (this.actionsContainer != null && isNew) {
            showToolbox(PENCIL_MODE, this.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.pencil_button);
        }

        setSelectionMode(true, item);
    }

    /**
     * The pencil toolbox is shown first, which ends any current selection. The first item in list
     * order whose bounds touch the touchSlop box is selected, so with overlapping items the one
     * drawn lowest wins.
     */
    public final void selectAt(final float x, final float y) {
        if (this.actionsContainer != null) {
            showToolbox(PENCIL_MODE, this.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.pencil_button);
        }
        RenderItem selected = null;
        for (final RenderItem item: this.items) {
            if (item.intersects(x - this.touchSlop, y - this.touchSlop, x + this.touchSlop, y + this.touchSlop)) {
                setSelectionMode(true, (selected = item));
                break;
            }
        }
        // A single selected text item switches to the text toolbox; since something is selected,
        // showToolbox creates no new text item and keeps the selection.
        if (this.selectedItems.size() == 1 && selected instanceof TextItem) {
            if (this.actionsContainer != null) {
                showToolbox(TEXT_MODE, this.actionsContainer.findViewById(R.id.menu_edit_actions), R.id.text_button);
            }
        }
    }

    /**
     * Draws items in list order, then the pending stroke, then the selection frame and handles,
     * all inside save and restore so the crop translation stays local.
     */
    public void draw(final Canvas canvas) {
        canvas.save();
        if (this.cropped) {
            canvas.translate(0, -this.thumbnailCropTop);
        }
        for(final RenderItem item: this.items) {
            item.draw(canvas);
        }
        if (this.pendingItem != null) {
            this.pendingItem.draw(canvas);
        }
        if (this.selectionMode) {
            // Starting from these values makes RectF.union treat the rect as empty, so the first
            // union simply copies that item's bounds and later ones enlarge it.
            this.selectionBounds.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);
            for (final RenderItem item: this.selectedItems) {
                item.unionBounds(this.selectionBounds);
            }

            // A wide black frame with a thin white one over it; both widths scale with zoomScale.
            this.selectionPaint.setStyle(Paint.Style.STROKE);
            this.selectionPaint.setColor(Color.BLACK);
            this.selectionPaint.setStrokeWidth(5 * zoomScale);
            canvas.drawRect(this.selectionBounds, this.selectionPaint);
            this.selectionPaint.setColor(Color.WHITE);
            this.selectionPaint.setStrokeWidth(zoomScale);
            canvas.drawRect(this.selectionBounds, this.selectionPaint);


            // Corner order here is top-left, top-right, bottom-left, bottom-right, which fixes the
            // order of handleRects.
            final float[] coords = new float[8];
            coords[0] = this.selectionBounds.left;
            coords[1] = this.selectionBounds.top;
            coords[2] = this.selectionBounds.right;
            coords[3] = this.selectionBounds.top;
            coords[4] = this.selectionBounds.left;
            coords[5] = this.selectionBounds.bottom;
            coords[6] = this.selectionBounds.right;
            coords[7] = this.selectionBounds.bottom;

            this.selectionPaint.setStyle(Paint.Style.FILL);
            this.selectionPaint.setColor(Color.BLACK);
            for (int k = 0; k < 8; k += 2) {
                canvas.drawCircle(coords[k], coords[k+1], this.handleRadius, this.selectionPaint);
            }

            // White rings at half the handle radius; this stroke width is a fixed 5 and does not
            // follow zoomScale.
            this.selectionPaint.setStyle(Paint.Style.STROKE);
            this.selectionPaint.setStrokeWidth(5);
            this.selectionPaint.setColor(Color.WHITE);
            for (int k = 0; k < 8; k += 2) {
                canvas.drawCircle(coords[k], coords[k+1], this.handleRadius / 2.0F, this.selectionPaint);
            }

            // Handle hit boxes are squares of side selectionPadding centred on each corner, in
            // item coordinates before the crop translation, and they reflect the last frame drawn.
            for (int n = 0; n < 8; n += 2) {
                RectF it = this.handleRects[n / 2];
                if (it == null) {
                    it = this.handleRects[n / 2] = new RectF();
                }
                it.left = coords[n] - this.selectionPadding / 2.0F;
                it.right = coords[n] + this.selectionPadding / 2.0F;
                it.top = coords[n + 1] - this.selectionPadding / 2.0F;
                it.bottom = coords[n + 1] + this.selectionPadding / 2.0F;
            }
        }
        canvas.restore();
    }

    /**
     * Serializes every committed item each time, not just the latest change; pendingItem is not
     * included.
     */
    public final void saveEdits() {
        new StringBuilder("save mImageEditStorage = ").append(this.storage).append(" mRenderItems.size = ").append(this.items.size())
                .append(" mThumbnailCropTop = ").append(this.thumbnailCropTop).toString();
        if (this.storage != null) {
            final EditorProto$Edits.Builder builder = EditorProto$Edits.newBuilder();
            builder.setThumbnailCropRectTop(this.thumbnailCropTop);
            for (final RenderItem item: this.items) {
                final EditorProto$Edit renderItem = item.toProto();
                builder.addEdit(renderItem);
            }
            final EditsRelay storage = this.storage;
            final EditorProto$Edits edits = builder.build();
            final long editTime = this.lastEditTime;
            // Only the newest snapshot keeps a scheduled task; each call cancels the one before.
            if (storage.timerTask != null) {
                storage.timerTask.cancel();
            }
            // persisting is delayed so that quick successive edits are written once
            storage.timerTask = new EditsRelay.EditsDispatchTask(storage.handler, storage.context, storage.docId, edits);
            // 3000 ms delay on the shared timer.
            TimerService.timer.schedule(storage.timerTask, 3000L);
            // The relay also gets the snapshot immediately, tagged with lastEditTime as it stood
            // when this call started.
            EditsRelay.dispatchEdits(storage, edits, editTime);
        }
    }

    /**
     * The chosen colour becomes the session default and goes to the pending stroke; selected items
     * are recoloured and saved only in selection mode. The dialog opens on the current session
     * stroke colour and is kept in colorPicker.
     */
    public final void pickStrokeColor(final Context context) {
        this.pickingStrokeColor = true;
        final ColorPickerDialog newPicker = new ColorPickerDialog(context, (color) -> {
            this.session.setStrokeColor(color);
            Analytics.logAnalyticsClick(context.getApplicationContext(), "pencil_color_changed");
            if (this.pendingItem != null) {
                this.pendingItem.setStrokeColor(color);
            }
            if (this.selectionMode) {
                for (final RenderItem item: this.selectedItems) {
                    item.setStrokeColor(color);
                }
                invalidateView();
                saveEdits();
            }
        }, this.session.getStrokeColor());

        colorPicker = newPicker;
        AppUtils.showDialogSafe(newPicker, null);
    }

    /**
     * Same flow as pickStrokeColor but for fill colours, starting from the saved fill colour.
     */
    public final void pickFillColor(final Context context) {
        this.pickingStrokeColor = false;
        final ColorPickerDialog newPicker = new ColorPickerDialog(context, (color) -> {
            this.session.setFillColor(color);
            Analytics.logAnalyticsClick(context.getApplicationContext(), "pencil_fill_color_changed");
            if (this.pendingItem != null) {
                this.pendingItem.setFillColor(color);
            }
            if (this.selectionMode) {
                for (final RenderItem item: this.selectedItems) {
                    item.setFillColor(color);
                }
                invalidateView();
                saveEdits();
            }
        }, this.session.preferences.getFillColor(), true);

        colorPicker = newPicker;
        AppUtils.showDialogSafe(newPicker, null);
    }

    public final void showToolbox(final int mode, final View menuView, final int buttonId) {
        // Any mode but text ends the selection and saves first; text mode keeps a selection so a
        // selected text item can be edited.
        if (this.selectionMode && mode != TEXT_MODE) {
            setSelectionMode(false, null);
            saveEdits();
        }
        this.toolMode = mode;
        if (this.toolboxContainer != null) {
            // The previous toolbox is cleared and its pending indicator hide task cancelled before
            // the new layout is inflated.
            this.toolboxContainer.removeAllViews();
            if (this.hideTask != null) {
                this.hideTask.cancel();
            }

            View layoutView;
            switch(this.toolMode) {
                case PENCIL_MODE:
                    layoutView = LayoutInflater.from(this.toolboxContainer.getContext()).inflate(R.layout.editor_tool_box, this.toolboxContainer, true);
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                        if (this.actionsContainer != null) {
                            // Re-binds the action buttons each time the pencil toolbox appears, so
                            // undo, delete and the tool buttons reach this controller.
                            bindMenuClicks(this.actionsContainer, R.id.menu_edit_actions, new int[] {
                                    R.id.undo_pencil,
                                    R.id.delete_selected,
                                    R.id.pencil_button,
                                    R.id.shapes_button,
                                    R.id.text_button
                            });
                        }
                        bindMenuClicks(layoutView, R.id.pencil_toolbox_menu, new int[] {
                                R.id.color_selection,
                                R.id.color_fill_selection,
                                R.id.pencil_type_simple,
                                R.id.pencil_type_marker,
                                R.id.pencil_type_spray,
                                R.id.minus_line_width,
                                R.id.plus_line_width
                        });
                    }
                    break;
                case SHAPES_MODE:
                    layoutView = LayoutInflater.from(this.toolboxContainer.getContext()).inflate(R.layout.editor_shapes_toolbox, this.toolboxContainer, true);
                    if (layoutView != null) {
                        layoutView.setVisibility(View.VISIBLE);
                        bindMenuClicks(layoutView, R.id.shape_toolbox_menu, new int[] {
                                R.id.rectangle_shape,
                                R.id.circle_shape,
                                R.id.arrow_shape
                        });
                    }
                    break;
                case TEXT_MODE:
                    layoutView = LayoutInflater.from(this.toolboxContainer.getContext()).inflate(R.layout.editor_text_toolbox, this.toolboxContainer, true);
                    if (layoutView != null) {
                        final EditText textView = (EditText)layoutView.findViewById(R.id.text);
                        // The text is set before the watcher is attached below, so restoring it
                        // does not rewrite preferences or the selected item.
                        textView.setText(this.session.preferences.getText());
                        textView.requestFocus();
                        layoutView.setVisibility(View.VISIBLE);
                        // With nothing selected, opening the text tool creates a new text item
                        // from the remembered text in editRect and selects it; isNew is false so
                        // selecting it does not switch back to the pencil toolbox.
                        if (this.selectedItems.size() == 0) {
                            final InputMethodManager inputManager = (InputMethodManager)textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputManager != null) {
                                inputManager.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                            }

                            final RectF textRect = this.editRect;
                            final int strokeColor = this.session.getStrokeColor();
                            this.session.getPencilType();
                            final int strokeWidth = this.session.getStrokeWidth();
                            final TextItem item = new TextItem(textRect, strokeColor, strokeWidth, textView.getText().toString());
                            this.items.add(item);
                            selectItem(item, false);
                            saveEdits();
                            invalidateView();
                        }

                        bindMenuClicks(layoutView, R.id.text_toolbox_menu, new int[] {
                                R.id.color_selection,
                                R.id.color_fill_selection,
                                R.id.minus_line_width,
                                R.id.plus_line_width
                        });
                        final EditText edit = layoutView.findViewById(R.id.text);
                        final Context appContext = edit.getContext().getApplicationContext();
                        // A fresh watcher is attached each time this layout is inflated; it holds
                        // the application context, not the view's.
                        edit.addTextChangedListener(new TextEditWatcher(appContext, this));
                    }
                    break;
            }
        }

        // Resets all three tool buttons to normal size, then enlarges the chosen one to 1.5.
        // menuView must be a DalnoniaMenuButtonsView holding all three ids, because of the cast
        // and the array indexing. This runs even when toolboxContainer is null.
        final int[] toolButtons = new int[] { R.id.pencil_button, R.id.shapes_button, R.id.text_button };
        for (int n = 0; n < 3; ++n) {
            final int button = toolButtons[n];
            final DalnoniaMenuButtonsView menu = (DalnoniaMenuButtonsView) menuView;
            final int index = menu.indexOfId(button);
            menu.targetScale[index] = 1.0F;
            menu.animStates[index] = 0;
            menu.postInvalidate();
        }
        final DalnoniaMenuButtonsView menu = (DalnoniaMenuButtonsView) menuView;
        final int index = menu.indexOfId(buttonId);
        menu.targetScale[index] = 1.5F;
        menu.animStates[index] = 0;
        menu.postInvalidate();
    }

    /**
     * Each listener carries the layout it was bound with, which onStrokeWidthButton later uses to
     * find the width indicator and its text.
     */
    public final void bindMenuClicks(final View layout, final int menuId, final int[] buttons) {
        for (final int button: buttons) {
            final DalnoniaMenuButtonsView menu = (DalnoniaMenuButtonsView) layout.findViewById(menuId);
            final ToolboxClickListener listener = new ToolboxClickListener(this, layout, menuId, button);
            menu.clickListeners[menu.indexOfId(button)] = listener;
        }
    }

    /**
     * The indicator and the type and colour buttons swap: a VISIBLE state hides those five buttons
     * as INVISIBLE, which keeps their space, and any other state shows them.
     */
    public static void setLineWidthVisibility(final View layout, final int state) {
        final int[] buttons = new int[] { R.id.pencil_type_simple, R.id.pencil_type_marker, R.id.pencil_type_spray, R.id.color_selection, R.id.color_fill_selection };
        for (int n = 0; n < 5; ++n) {
            final int button = buttons[n];
            ((DalnoniaMenuButtonsView)layout.findViewById(R.id.pencil_toolbox_menu)).setButtonVisibility(button, state == View.VISIBLE? View.INVISIBLE: View.VISIBLE);
        }

        layout.findViewById(R.id.line_width_indicator).setVisibility(state);
    }

    /**
     * In selection mode each selected item steps its own width and the result is saved; otherwise
     * only the session default changes. Text items still cap at 5 inside setStrokeWidth.
     */
    public final void adjustStrokeWidth(final int dir) {
        if (selectionMode) {
            for (final RenderItem item: selectedItems) {
                final int oldWidth = item.getStrokeWidth();
                item.setStrokeWidth(clampStrokeWidth(oldWidth, dir));
            }
            saveEdits();
            invalidateView();
            return;
        }
        final int currentWidth = this.session.getStrokeWidth();
        int newWidth = clampStrokeWidth(currentWidth, dir);

        this.session.preferences.setStrokeWidth(newWidth);
        this.session.save();
    }

    public final void setPencilType(final PencilType type) {
        // A pending stroke is appended to items and saved before the type changes.
        if (this.pendingItem != null) {
            this.items.add(this.pendingItem);
            saveEdits();
        }
        this.session.preferences.setPencilType(type);
        this.session.save();

        // Selected items take the new type too; TextItem ignores it.
        if (selectionMode) {
            for (final RenderItem item : selectedItems) {
                item.setPencilType(type);
            }
            invalidateView();
            saveEdits();
        }
    }

    /**
     * Same stepping as adjustStrokeWidth; outside selection mode it also shows the indicator with
     * the new value and hides it after one second.
     */
    public final void onStrokeWidthButton(final View layout, final int dir) {
        if (selectionMode) {
            for (final RenderItem item: selectedItems) {
                final int oldWidth = item.getStrokeWidth();
                item.setStrokeWidth(clampStrokeWidth(oldWidth, dir));
            }
            saveEdits();
            invalidateView();
            return;
        }
        setLineWidthVisibility(layout, View.VISIBLE);
        final int currentValue = this.session.getStrokeWidth();
        int newValue = clampStrokeWidth(currentValue, dir);
        final TextView widthText = (TextView)layout.findViewById(R.id.text_stroke_width);
        if (widthText != null) {
            widthText.setText(layout.getResources().getString(R.string.line_width, newValue));
        }
        this.session.preferences.setStrokeWidth(newValue);
        this.session.save();
        // Replacing the earlier task makes each press restart the one-second timer.
        if (this.hideTask != null) {
            this.hideTask.cancel();
        }
        this.hideTask = new HideIndicatorTask(this.mainHandler, layout);
        TimerService.timer.schedule(this.hideTask, 1000L);
    }

    /**
     * Runs on the timer's thread, so it posts the hiding to the handler's looper, the main looper
     * as constructed in this class, because views must be changed on the UI thread.
     */
    public static class HideIndicatorTask extends TimerTask {
        public final Handler handler;
        public final WeakReference<View> viewRef;

        @Override
        public void run() {
            HideIndicatorTask.this.handler.post(() -> {
                final View layout = HideIndicatorTask.this.viewRef.get();
                if (layout != null) {
                    hideLineWidthIndicator(layout, View.INVISIBLE);
                }
            });
        }

        public HideIndicatorTask(final Handler handler, final View layout) {
            this.handler = handler;
            this.viewRef = new WeakReference<>(layout);
        }
    }

    /**
     * Steps by 1 up to 10 and by 10 above it, then clamps to 1..300. From 9 up gives 10, from 10
     * up gives 20, from 10 down gives 9, from 20 down gives 10, from 15 down gives 5, and from 1
     * down gives 0, clamped to 1.
     */
    public final int clampStrokeWidth(final int currentWidth, final int delta) {
        final int newWidth = currentWidth + ((delta < 0 && currentWidth <= 10)||(delta > 0 && currentWidth < 10)? delta: 10 * delta);
        return Math.max(Math.min(newWidth, 300), 1);
    }

    /**
     * elapsedRealtime counts milliseconds since boot and is not changed by wall-clock adjustments.
     */
    public final void markEditTime() {
        this.lastEditTime = SystemClock.elapsedRealtime();
    }

    /**
     * A touch on the page while editing, at x, y in page coordinates. In pencil mode a drag draws
     * a stroke, kept and saved when the finger lifts; in the other modes a tap selects the item
     * under it.
     */
    public boolean onTouch(final int action, final float x, final float y) {
        switch (action) {
            case android.view.MotionEvent.ACTION_DOWN:
                this.downPoint.set(x, y);
                // A stroke starts only in pencil mode with no selection active.
                if (this.toolMode == PENCIL_MODE && !this.selectionMode) {
                    this.pendingItem = new PathItem(x, y, this.session.getStrokeColor(), this.session.getPencilType(), this.session.getStrokeWidth());
                }
                break;
            case android.view.MotionEvent.ACTION_MOVE:
                // The instanceof test is also false for null, so moves without a pending stroke do
                // nothing.
                if (this.pendingItem instanceof PathItem) {
                    ((PathItem) this.pendingItem).addPoint(x, y);
                    invalidateView();
                }
                break;
            case android.view.MotionEvent.ACTION_UP:
                // A non-empty stroke is committed and saved. An empty pending stroke is dropped
                // without selecting anything. With no pending stroke, a tap ends an active
                // selection or else tries to select under the finger.
                if (this.pendingItem != null && !this.pendingItem.isEmpty()) {
                    this.items.add(this.pendingItem);
                    this.pendingItem = null;
                    markEditTime();
                    saveEdits();
                } else if (this.pendingItem == null) {
                    if (this.selectionMode) {
                        setSelectionMode(false, null);
                    } else {
                        selectAt(x, y);
                    }
                }
                // Cleared on every lift, so a stroke never outlives its gesture.
                this.pendingItem = null;
                invalidateView();
                break;
            case android.view.MotionEvent.ACTION_CANCEL:
                this.pendingItem = null;
                invalidateView();
                break;
        }
        // Always reports the event as consumed.
        return true;
    }

    /**
     * Adding the same view twice keeps one entry.
     */
    public void addRenderView(final View view) {
        lock.lock();
        try {
            if (!registeredViews.contains(view)) {
                this.registeredViews.add(view);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tests committed items first, then the pending stroke; the last two arguments are passed to
     * intersects in its right and bottom positions.
     */
    public boolean hitTest(final float x, final float y, final float width, final float height) {
        for(final RenderItem item: this.items) {
            if (item.intersects(x, y, width, height)) {
                return true;
            }
        }
        if (this.pendingItem != null) {
            return this.pendingItem.intersects(x, y, width, height);
        }

        return false;
    }

    /**
     * A null view clears every registration.
     */
    public void removeRenderView(final View view) {
        lock.lock();
        try {
            if (view == null) {
                this.registeredViews.clear();
            } else {
                registeredViews.remove(view);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * With mode true and an item: a second or later click on an already selected item removes it,
     * but only when more than one item is selected; otherwise the item is appended. Mode false
     * clears the selection. The undo and delete buttons swap visibility with the mode.
     */
    public final void setSelectionMode(final boolean mode, final RenderItem point) {
        this.selectionMode = mode;
        if (mode) {
            if (onSelectionStart != null) {
                onSelectionStart.run();
            }
        } else {
            if (onSelectionEnd != null) {
                onSelectionEnd.run();
            }
        }
        if (this.actionsContainer != null) {
            ((DalnoniaMenuButtonsView)this.actionsContainer.findViewById(R.id.menu_edit_actions)).setButtonVisibility(R.id.undo_pencil, mode? View.GONE: View.VISIBLE);
            ((DalnoniaMenuButtonsView)this.actionsContainer.findViewById(R.id.menu_edit_actions)).setButtonVisibility(R.id.delete_selected, mode? View.VISIBLE: View.GONE);
        }
        if (mode) {
            if (point != null) {
                if (this.selectedItems.size() > 1 && this.selectedItems.contains(point)) {
                    this.selectedItems.remove(point);
                } else {
                    this.selectedItems.add(point);
                }
            }
        } else {
            this.selectedItems.clear();
        }
        invalidateView();
    }

    public static void hideLineWidthIndicator(final View layout, final int hideVal) {
        setLineWidthVisibility(layout, hideVal);
    }

    /**
     * A null bitmap rect leaves all rects and matrices as they were. CENTER scales the page
     * uniformly to fit inside the view and centres it: a 1000 × 500 page in a 500 × 500 view
     * scales by 0.5 to 500 × 250 and shifts down by 125.
     */
    public void fitImageToView(final RectF pageRect, final int viewWidth, final int viewHeight, final Rect bmpRect) {
        if (bmpRect == null) {
            return;
        }

        this.cropRect.set(bmpRect);
        this.editRect.set(pageRect);
        this.viewRect.set(0, 0, viewWidth, viewHeight);
        this.imageRect.set(bmpRect);
        this.fitMatrix.setRectToRect(this.editRect, this.viewRect, Matrix.ScaleToFit.CENTER);
        this.fitMatrix.invert(this.inverseFitMatrix);
    }
}
