/*
 * AbstractCursor keeps the position and handles moves; this class supplies the row count, the
 * column names and typed getters that read the stored objects at the current position. Values keep
 * their Java types: the numeric getters convert Numbers, parse anything else from its string and
 * return 0 for null, while getType reports a type from the value's class.
 */
package app.overlay;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.Arrays;

/**
 * A cursor over rows held in memory. The rows are stored one after the other in {@link #data},
 * {@link #columnCount} values per row; {@link #rowCount} rows are in use.
 */
public class FixedRowCursor extends AbstractCursor {
    public final String[] columnNames;
    public final int columnCount;
    public int rowCount;
    /**
     * Its length is always a multiple of columnCount and at least rowCount * columnCount; slots
     * past the last row stay null until addRow fills them.
     */
    public Object[] data;

    /**
     * @param columnNames the names of the columns, in order
     * @param initialCapacity the number of rows to make room for; more rows still fit
     */
    public FixedRowCursor(String[] columnNames, int initialCapacity) {
        this.columnNames = columnNames;
        this.columnCount = columnNames.length;
        this.rowCount = 0;
        // Room for at least one row, so a capacity of 0 with 3 columns still gives 3 slots.
        this.data = new Object[columnCount * Math.max(initialCapacity, 1)];
    }

    /**
     * Copies the rows of another in-memory cursor; the copy starts before the first row.
     */
    public FixedRowCursor(FixedRowCursor other) {
        this.columnNames = other.columnNames;
        this.columnCount = other.columnCount;
        this.rowCount = other.rowCount;
        // Only the array is copied; the values themselves, such as byte arrays, are shared with
        // the other cursor.
        this.data = Arrays.copyOf(other.data, other.data.length);
    }

    /**
     * Appends a row; missing trailing values stay null and extra values are ignored.
     */
    public void addRow(Object[] values) {
        int start = rowCount * columnCount;
        int end = start + columnCount;
        // Grows by doubling, or to exactly the needed size if that is larger: with 3 columns and 6
        // slots, the third row needs 9 and the array grows to 12.
        if (end > data.length) {
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        System.arraycopy(values, 0, data, start, Math.min(values.length, columnCount));
        rowCount++;
    }

    /**
     * Returns a copy of the values of the row the cursor is on.
     */
    public Object[] getCurrentRow() {
        // The cursor must be on a row; before the first row the position is -1 and the copy
        // throws.
        int start = getPosition() * columnCount;
        return Arrays.copyOfRange(data, start, start + columnCount);
    }

    /**
     * Replaces the values of the row the cursor is on.
     */
    public void setCurrentRow(Object[] values) {
        // Unlike the getters, this does not check the position against rowCount, so the cursor
        // must be on one of the rows.
        System.arraycopy(values, 0, data, getPosition() * columnCount, Math.min(values.length, columnCount));
    }

    private Object get(int column) {
        if (column < 0 || column >= columnCount) {
            throw new IndexOutOfBoundsException("Requested column: " + column + ", # of columns: " + columnCount);
        }
        int position = getPosition();
        if (position < 0 || position >= rowCount) {
            throw new IndexOutOfBoundsException("Position " + position + " out of " + rowCount + " rows");
        }
        return data[position * columnCount + column];
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getString(int column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
        Object value = get(column);
        if (value == null) return 0;
        // Numbers are narrowed as by a cast, so a Long of 70000 reads as 4464; a string that is
        // not a number throws NumberFormatException.
        if (value instanceof Number) return ((Number) value).shortValue();
        return Short.parseShort(value.toString());
    }

    @Override
    public int getInt(int column) {
        Object value = get(column);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString());
    }

    @Override
    public long getLong(int column) {
        Object value = get(column);
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int column) {
        Object value = get(column);
        if (value == null) return 0.0f;
        if (value instanceof Number) return ((Number) value).floatValue();
        return Float.parseFloat(value.toString());
    }

    @Override
    public double getDouble(int column) {
        Object value = get(column);
        if (value == null) return 0.0d;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString());
    }

    @Override
    public byte[] getBlob(int column) {
        // null gives null; a value that is not a byte array throws ClassCastException.
        return (byte[]) get(column);
    }

    @Override
    public int getType(int column) {
        Object value = get(column);
        if (value == null) {
            return Cursor.FIELD_TYPE_NULL;
        } else if (value instanceof byte[]) {
            return Cursor.FIELD_TYPE_BLOB;
        } else if (value instanceof Float || value instanceof Double) {
            return Cursor.FIELD_TYPE_FLOAT;
        } else if (value instanceof Long || value instanceof Integer
                || value instanceof Short || value instanceof Byte) {
            return Cursor.FIELD_TYPE_INTEGER;
        } else {
            // Boolean, Character, BigInteger and any other class report FIELD_TYPE_STRING,
            // matching getString, which uses toString.
            return Cursor.FIELD_TYPE_STRING;
        }
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }
}
