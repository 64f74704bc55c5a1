/*
 * Keeps one stroke as a list of points and rebuilds the Android Path from them on each draw, so
 * moves and transforms only have to change the points. It round-trips through EditorProto$Edit:
 * toProto writes the points as parallel x and y lists, and the second constructor reads them back.
 * Hit tests use the bounds and a segment-against-rectangle clip. The paint, path, bounds and
 * matrix belong to the item and are reused, so getBounds returns a shared rectangle that later
 * calls overwrite. draw picks one of three styles from pencilType.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.dalnonia.dalnonia.EditorProto$Edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A free-hand stroke: the points of one pencil line, drawn in the pencil type's style. Shapes
 * (PageSettings.ShapeItem) are strokes whose points are laid out by the shape.
 */
public class PathItem implements PageSettings.RenderItem {
    /** Number of dots a spray pencil draws around each point. */
    private static final int SPRAY_DOTS = 12;

    /**
     * Order matters: segments join consecutive points, and point 0 starts the path and seeds the
     * spray pattern.
     */
    public final List<PointF> points = new ArrayList<>();
    /** When set, the outline is closed back to the first point. */
    public boolean closed = false;
    public int strokeColor;
    public int fillColor = Color.TRANSPARENT;
    public int strokeWidth;
    public PencilType pencilType;
    /**
     * Factors that the next applyTransform multiplies in to undo the previous call's delta; 1 when
     * no gesture is under way.
     */
    public float scaleX = 1, scaleY = 1;
    public final Path path = new Path();
    /**
     * Shared by every draw, which sets style, color and width each time, so a previous style does
     * not carry over.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Matrix transform = new Matrix();

    /**
     * Starts a stroke at (x, y).
     */
    public PathItem(final float x, final float y, final int color, final PencilType pencilType, final int strokeWidth) {
        this.strokeColor = color;
        this.pencilType = pencilType;
        this.strokeWidth = strokeWidth;
        // A stroke made here always has its starting point; later points come through addPoint.
        addPoint(x, y);
    }

    public PathItem(final EditorProto$Edit edit) {
        this.strokeColor = edit.getStrokeColor();
        this.fillColor = edit.getFillColor();
        this.strokeWidth = (int) edit.getStrokeWidth();
        this.pencilType = edit.getPencilType();
        // Points are read as pairs from two parallel lists, and the longer list's extra values are
        // dropped: 5 x values and 4 y values give 4 points.
        final int count = Math.min(edit.getPointXCount(), edit.getPointYCount());
        for (int a = 0; a < count; ++a) {
            this.points.add(new PointF(edit.getPointX(a), edit.getPointY(a)));
        }
    }

    public EditorProto$Edit.EditType getEditType() {
        return EditorProto$Edit.EditType.EDIT_TYPE_PENCIL;
    }

    /**
     * Appends a point to the stroke. A point equal to the last one is not added twice, so a
     * caller that already put it in points can still call this.
     */
    public void addPoint(final float x, final float y) {
        // Only the last point is compared: (3, 4) added right after (3, 4) changes nothing, but
        // (3, 4), (5, 6), (3, 4) keeps all three.
        if (!this.points.isEmpty()) {
            final PointF last = this.points.get(this.points.size() - 1);
            if (last.x == x && last.y == y) {
                return;
            }
        }
        this.points.add(new PointF(x, y));
    }

    public final void buildPath() {
        // Starts from an empty path each time, so the path always matches the current points.
        this.path.reset();
        for (int a = 0; a < this.points.size(); ++a) {
            final PointF p = this.points.get(a);
            if (a == 0) {
                this.path.moveTo(p.x, p.y);
            } else {
                this.path.lineTo(p.x, p.y);
            }
        }
        if (this.closed) {
            this.path.close();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        if (this.points.isEmpty()) {
            return;
        }
        buildPath();
        // The fill goes first, so the outline is drawn over it; a transparent fill color means no
        // fill at all.
        if (this.fillColor != Color.TRANSPARENT) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.fillColor);
            canvas.drawPath(this.path, this.paint);
        }
        this.paint.setColor(this.strokeColor);
        this.paint.setStrokeWidth(this.strokeWidth);
        if (this.pencilType == PencilType.PENCIL_TYPE_SPRAY) {
            // Dots are scattered within the stroke width around each point. The generator is
            // seeded from the first point, so the pattern is the same on every draw.
            this.paint.setStyle(Paint.Style.FILL);
            final PointF first = this.points.get(0);
            // Two strokes that start at the same point get the same dot pattern.
            final Random random = new Random(Float.floatToIntBits(first.x) * 31L + Float.floatToIntBits(first.y));
            // Example: stroke width 20 scatters dots up to 20 away from each point, each dot with
            // radius 2; width 5 gives radius 1, the lower limit.
            final float radius = Math.max(1.0F, this.strokeWidth);
            final float dot = Math.max(1.0F, this.strokeWidth / 10.0F);
            for (final PointF p : this.points) {
                for (int n = 0; n < SPRAY_DOTS; ++n) {
                    final double angle = random.nextDouble() * 2 * Math.PI;
                    final double distance = random.nextDouble() * radius;
                    canvas.drawCircle(p.x + (float) (Math.cos(angle) * distance), p.y + (float) (Math.sin(angle) * distance), dot, this.paint);
                }
            }
            // Spray strokes never reach the path stroke below, so for them the built path serves
            // only the fill.
            return;
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        if (this.pencilType == PencilType.PENCIL_TYPE_MARKER) {
            // A marker is see-through with flat ends, so what is under it stays readable.
            this.paint.setStrokeCap(Paint.Cap.SQUARE);
            // setColor above restored the full alpha, so the halving does not compound across
            // draws: an alpha of 255 becomes 127 every time.
            this.paint.setAlpha(Color.alpha(this.strokeColor) / 2);
        } else {
            this.paint.setStrokeCap(Paint.Cap.ROUND);
        }
        // A single point makes an empty path, so it is drawn as a dot one stroke width across,
        // round or square by the cap.
        if (this.points.size() == 1) {
            final PointF p = this.points.get(0);
            canvas.drawPoint(p.x, p.y, this.paint);
        } else {
            canvas.drawPath(this.path, this.paint);
        }
    }

    @Override
    public EditorProto$Edit toProto() {
        final EditorProto$Edit.Builder builder = EditorProto$Edit.newBuilder();
        builder.setEditType(getEditType());
        builder.setStrokeColor(this.strokeColor);
        builder.setFillColor(this.fillColor);
        builder.setStrokeWidth(this.strokeWidth);
        // getNumber throws for UNRECOGNIZED, so that value and null are left out and the proto
        // keeps its default.
        if (this.pencilType != null && this.pencilType != PencilType.UNRECOGNIZED) {
            builder.setPencilType(this.pencilType);
        }
        for (final PointF p : this.points) {
            builder.addPointX(p.x);
            builder.addPointY(p.y);
        }
        return builder.build();
    }

    /**
     * The box around all points, grown by half the stroke width.
     */
    @Override
    public RectF getBounds() {
        // With no points the shared rectangle is emptied.
        if (this.points.isEmpty()) {
            this.bounds.setEmpty();
            return this.bounds;
        }
        // Starts inverted, so the first point sets all four edges. Example: points (10, 10) and
        // (30, 20) with stroke width 4 give (8, 8, 32, 22).
        this.bounds.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (final PointF p : this.points) {
            this.bounds.left = Math.min(this.bounds.left, p.x);
            this.bounds.top = Math.min(this.bounds.top, p.y);
            this.bounds.right = Math.max(this.bounds.right, p.x);
            this.bounds.bottom = Math.max(this.bounds.bottom, p.y);
        }
        final float half = this.strokeWidth / 2.0F;
        // A negative inset grows the box outwards.
        this.bounds.inset(-half, -half);
        return this.bounds;
    }

    @Override
    public void onDragStart(final float x, final float y) {

    }

    /**
     * Like TextItem.applyTransform: the reciprocal of the previous delta is applied first, so
     * the scale is the gesture's total since it started. The points are changed in place.
     */
    @Override
    public void applyTransform(final float deltaScaleX, final float deltaScaleY, final float rotation, final float pivotX, final float pivotY) {
        // Each call builds a fresh matrix: rotate by the radians converted to degrees, then scale
        // by the new delta, then by the stored reciprocal of the last delta, all about the same
        // pivot.
        this.transform.reset();
        this.transform.setRotate((float) (rotation * 180.0F / Math.PI), pivotX, pivotY);
        this.transform.postScale(deltaScaleX, deltaScaleY, pivotX, pivotY);
        this.transform.postScale(this.scaleX, this.scaleY, pivotX, pivotY);
        mapPoints(this.transform);
        // Example: deltas 2 and then 3 in one gesture. The first call scales by 2 and stores 0.5;
        // the second scales by 3 times 0.5, so the points end at 3 times their starting scale.
        this.scaleX = 1.0F / deltaScaleX;
        this.scaleY = 1.0F / deltaScaleY;
    }

    public final void mapPoints(final Matrix matrix) {
        // Points are packed as x0, y0, x1, y1 and so on for Matrix.mapPoints, and the results are
        // written back into the same PointF objects.
        final float[] pts = new float[this.points.size() * 2];
        for (int a = 0; a < this.points.size(); ++a) {
            pts[2 * a] = this.points.get(a).x;
            pts[2 * a + 1] = this.points.get(a).y;
        }
        matrix.mapPoints(pts);
        for (int a = 0; a < this.points.size(); ++a) {
            this.points.get(a).set(pts[2 * a], pts[2 * a + 1]);
        }
    }

    @Override
    public void resetScale() {
        // Without this reset, the next applyTransform would still undo the previous call's delta.
        this.scaleX = this.scaleY = 1.0F;
    }

    @Override
    public void setStrokeWidth(final int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * The move is rolled back when the stroke would leave clipRect completely.
     */
    @Override
    public void moveBy(final float dx, final float dy, final RectF clipRect) {
        // getBounds returns the shared rectangle, so it is copied before being offset.
        final RectF moved = new RectF(getBounds());
        moved.offset(dx, dy);
        // Example: bounds (0, 0, 10, 10) moved by (-20, 0) with a clip of (0, 0, 100, 100) would
        // end at (-20, 0, -10, 10), outside the clip, so no point moves.
        if (!clipRect.intersects(moved.left, moved.top, moved.right, moved.bottom)) {
            return;
        }
        for (final PointF p : this.points) {
            p.offset(dx, dy);
        }
    }

    @Override
    public void setPencilType(final PencilType type) {
        this.pencilType = type;
    }

    /**
     * True when a point or a segment of the stroke, widened by half the stroke width, touches
     * the rectangle.
     */
    @Override
    public boolean intersects(final float left, final float top, final float right, final float bottom) {
        final float half = this.strokeWidth / 2.0F;
        // Growing the query rectangle by half the width lets the stroke's thin centre line stand
        // for its full width.
        final RectF area = new RectF(left - half, top - half, right + half, bottom + half);
        for (int a = 0; a < this.points.size(); ++a) {
            final PointF p = this.points.get(a);
            if (area.contains(p.x, p.y)) {
                return true;
            }
            // A segment can cross the rectangle with both ends outside it, so checking the points
            // alone is not enough.
            if (a > 0 && segmentCrosses(this.points.get(a - 1), p, area)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clips the segment from a to b against rect (Liang-Barsky); any part left means they meet.
     */
    public static boolean segmentCrosses(final PointF a, final PointF b, final RectF rect) {
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        // p and q describe the left, right, top and bottom edges for the line a + t(b - a); t0 and
        // t1 narrow the range 0 to 1 down to the part that stays inside.
        final float[] p = {-dx, dx, -dy, dy};
        final float[] q = {a.x - rect.left, rect.right - a.x, a.y - rect.top, rect.bottom - a.y};
        float t0 = 0.0F, t1 = 1.0F;
        for (int i = 0; i < 4; ++i) {
            // A segment parallel to an edge is either wholly outside it (q below 0) or not limited
            // by it at all.
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                // Example: a (0, 5), b (10, 5), rect (2, 0, 4, 10). The left edge gives t0 = 0.2
                // and the right edge t1 = 0.4, the parallel edges pass, so the segment meets the
                // rect.
                final float t = q[i] / p[i];
                // A negative p means the line enters across this edge, so t raises t0; a positive
                // p means it leaves, so t lowers t1.
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                if (t0 > t1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A stroke needs at least two points to show as a line.
     */
    @Override
    public boolean isEmpty() {
        // A one-point stroke is still drawn as a dot by draw, but it counts as empty here.
        return this.points.size() < 2;
    }

    @Override
    public void unionBounds(final RectF bounds) {
        if (!this.points.isEmpty()) {
            bounds.union(getBounds());
        }
    }

    @Override
    public void setFillColor(final int fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public void setStrokeColor(final int strokeColor) {
        this.strokeColor = strokeColor;
    }

    @Override
    public int getStrokeWidth() {
        return this.strokeWidth;
    }
}
