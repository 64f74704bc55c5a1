/*
 * Holds thumbnail rows copied into a FixedRowCursor, along with an optional set of selected row
 * ids. Each getter finds its column by name and moves the one shared cursor to the requested row
 * before reading. So results never depend on an earlier position, but reads share the cursor's
 * state. The "tmblt" column packs four 16-bit values that getProperties turns into edges and
 * sizes, and getThumbnailFile reads a file name out of the protobuf-encoded "tmb" blob.
 */
package app.overlay;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.dalnonia.dalnonia.DataContentProvider;

import androidx.collection.ArraySet;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

/**
 * An in-memory copy of thumbnail rows in {@link #cursor},
 * with an optional set of selected row ids.
 */
public class ThumbnailCursor {
	@SuppressWarnings({"FieldNameHidesFieldInSuperclass", "WeakerAccess"})
	public final byte[]			emptyBlob	=
			new byte[0];

	@SuppressWarnings("ConstantConditions")
	public final FixedRowCursor cursor;
	@SuppressWarnings("WeakerAccess")
	public final Set<Long> selectedIds;

	/**
	 * Copies those rows of a cursor whose "_id" is in the given set.
	 *
	 * @param srcCursor The cursor to copy rows from.
	 * @param selIds The row ids to copy.
	 */
	public ThumbnailCursor(ThumbnailCursor srcCursor, Set<Long> selIds) {
		if (srcCursor == null) {
			cursor		=
				null;

			selectedIds	=
				null;
		} else {
			// The selection set is shared by reference with the source, not taken from selIds.
			selectedIds	=
				srcCursor.selectedIds;

			// Sized by selIds. Rows are copied in source order, but only those whose _id is
			// actually present in the source.
			cursor	=
				new FixedRowCursor(srcCursor.cursor.columnNames, selIds.size());

			for (int i =
				0;

				 i < srcCursor.cursor.rowCount;
				 ++i
			) {
				int	idx	=
					srcCursor.cursor.getColumnIndex("_id");

				srcCursor.cursor.moveToPosition(i);

				// selIds must not be null.
				if (selIds.contains(srcCursor.cursor.getLong(idx))) {
					cursor.addRow(srcCursor.cursor.getCurrentRow());
				}
			}
		}
	}

	@SuppressWarnings("javadoc")
	public boolean	sameContent(ThumbnailCursor other) {
		if (other == null) {
			return false;
		}

		if (other.cursor.rowCount != cursor.rowCount) {
			return false;
		}

		if (other.cursor.rowCount == cursor.rowCount) {
			if (other.cursor.columnCount != cursor.columnCount) {
				return false;
			}

			if (!Arrays.equals(other.cursor.columnNames, cursor.columnNames)) {
				return false;
			}

			if (!Arrays.equals(other.cursor.data, cursor.data)) {
				return false;
			}
		}

		if (selectedIds != null || other.selectedIds != null) {
			if (selectedIds == null || !selectedIds.equals(other.selectedIds)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Example: tmblt 0x000A00140064_00C8 read as four fields gives top field 10, height field 20,
	 * left field 100 and width field 200. So left=10, top=20, right=100, bottom=200, width=90 and
	 * height=180.
	 */
	public DataContentProvider.BasicThumbnailProperties	getProperties(Context ctx, int index) {
		DataContentProvider.BasicThumbnailProperties	props	=
			new DataContentProvider.BasicThumbnailProperties();

		props.docId	=
			getDocId(index);

		props.rowSelId	=
			getId(index);

		props.width	=
			getThumbLeft(index) - getThumbTop(index);

		props.height	=
			getThumbWidth(index) - getThumbHeight(index);

		props.left	=
			getThumbTop(index);

		props.top	=
			getThumbHeight(index);

		props.right	=
			getThumbLeft(index);

		props.bottom	=
			getThumbWidth(index);

		props.timestamp	=
			getTimestamp(index);

		props.dirtyCounter	=
			getDirtyTime(index);

		props.uploadedCounter	=
			getUploadedTime(index);

		int	idx	=
			cursor.getColumnIndex("lmodTimeDown");

		cursor.moveToPosition(index);
		props.lastModifiedTime	=
			cursor.getLong(idx);

		idx	=
			cursor.getColumnIndex("lmodTimeComments");

		cursor.moveToPosition(index);
		props.lastModifiedTimeComments	=
			cursor.getLong(idx);

		props.noteTitle	=
			getNoteTitleProto(index);

		props.globalId	=
			getGlobalId(index);

		idx	=
			cursor.getColumnIndex("globalDocId");

		cursor.moveToPosition(index);
		props.globalDocId	=
			cursor.getString(idx);

		props.ownerOrNullIfMe	=
			getSharedBy(index);

		File	fileSrc	=
			getThumbnailFile(ctx, index);

		// Without a thumbnail file, the path points at file_not_found.jpg in the app's files
		// directory.
		if (fileSrc == null) {
			fileSrc	=
				new File(ctx.getFilesDir(), "file_not_found.jpg");
		}

		props.filePath	=
			fileSrc.getPath();

		props.videoPath	=
			getVideo(index);

		return props;
	}

	/**
	 * @param idx The row where the "tmb" is.
	 * @return The thumbnail file named in the "tmb" blob.
	 */
	@SuppressWarnings("RedundantStringConstructorCall")
	public File	getThumbnailFile(Context ctx, int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("tmb");

		cursor.moveToPosition(idx);

		byte[]	blob	=
			cursor.getBlob(columnIndex);

		boolean	hasWindowSize	=
			false;

		// Field 2 of the root message
		int	outer	=
			ProtoWireReader.skipToField(blob, 0, 2);

		// inner is the position one varint past the field-2 offset. Fields 6 and 5 are looked up
		// from there, and both stay unset when field 2 is absent.
		int	inner	=
			outer == -1 ? -1 : ProtoWireReader.skipVarint(blob, outer);

		if (inner != -1) {
			int	hdr	=
				ProtoWireReader.skipToField(blob, inner, 6);

			// A nonzero field-6 varint sets hasWindowSize.
			if (hdr != -1 && ProtoWireReader.readVarint(blob, hdr) != 0) {
				hasWindowSize	=
					true;
			}
		}

		String	name	=
			null;

		if (inner != -1) {
			int	hdr	=
				ProtoWireReader.skipToField(blob, inner, 5);									// Filename

			if (hdr != -1) {
				// Field 5 gives a varint length, and the name bytes begin right after that varint.
				int	len	=
					ProtoWireReader.readVarint(blob, hdr);

				// Offset in the high half, length in the low half
				long	offLen	=
					(long) ProtoWireReader.skipVarint(blob, hdr) << 32 | len;

				// Example: offset 12 and length 9 pack to 12<<32|9. Shifting gives 12 back, and
				// the int cast gives 9. The bytes are decoded with the platform default charset.
				name	=
					new String(blob, (int) (offLen >> 32), (int) offLen);
			}
		}

		// name stays null when field 5 is missing.
		return FileHelper.findPayloadFile(ctx, name, hasWindowSize);
	}

	/**
	 * Copies the given cursor into memory.
	 *
	 * @param cursor The open and ready cursor.
	 * @param selectedIds Which rows have been selected.
	 */
	@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
	public ThumbnailCursor(Cursor cursor, Set<Long> selectedIds) {
		// Rows are copied through AppUtils.toMemoryCursor. selectedIds is kept by reference.
		SystemClock.elapsedRealtime();
		this.cursor	=
			AppUtils.toMemoryCursor(cursor);

		SystemClock.elapsedRealtime();
		this.selectedIds	=
			selectedIds;
	}

	/**
	 * @param other To clone.
	 */
	public ThumbnailCursor(ThumbnailCursor other) {
		cursor	=
			AppUtils.toMemoryCursor(other.cursor);

		// The copy gets its own ArraySet, so later selection changes don't cross between
		// instances.
		if (other.selectedIds != null) {
			selectedIds	=
				new ArraySet<>(other.selectedIds);
		} else {
			selectedIds	=
				null;
		}
	}

	/**
	 * An instance without a cursor or selection.
	 */
	public ThumbnailCursor() {
		cursor		=
			null;

		selectedIds	=
			null;
	}

	/**
	 * The low 16 bits of tmblt, read as 0 to 65535.
	 */
	public final int	getThumbWidth(int idx) {
		@SuppressWarnings("ConstantConditions")
		int	colIdx	=
			cursor.getColumnIndex("tmblt");

		cursor.moveToPosition(idx);

		return (int) cursor.getLong(colIdx) & 0xFFFF;
	}

	public long	getDirtyTime(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("ltDirty");

		cursor.moveToPosition(idx);

		return cursor.getLong(columnIndex);
	}

	public long	getDocId(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("docid");

		cursor.moveToPosition(idx);

		return cursor.getLong(columnIndex);
	}

	@SuppressWarnings("javadoc")
	public String	getGlobalId(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("globalId");

		cursor.moveToPosition(idx);

		return cursor.getString(columnIndex);
	}
	
	public boolean	isSelected(int idx) {
		// False whenever there is no selection set.
		return selectedIds != null && selectedIds.contains(getId(idx));
	}

	/**
	 * Bits 48 to 63 of tmblt.
	 */
	public final int	getThumbTop(int idx) {
		@SuppressWarnings("ConstantConditions")
		int	colIdx	=
			cursor.getColumnIndex("tmblt");

		cursor.moveToPosition(idx);

		return (int) (cursor.getLong(colIdx) >> 48) & 0xFFFF;
	}

	/**
	 * Bits 32 to 47 of tmblt.
	 */
	public final int	getThumbHeight(int idx) {
		@SuppressWarnings("ConstantConditions")
		int	colIdx	=
			cursor.getColumnIndex("tmblt");

		cursor.moveToPosition(idx);

		return (int) (cursor.getLong(colIdx) >> 32) & 0xFFFF;
	}

	public byte[]	getNoteTitleProto(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("noteTitleProto");

		cursor.moveToPosition(idx);

		return cursor.getBlob(columnIndex);
	}

	public String	getSharedBy(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("sharedBy");

		cursor.moveToPosition(idx);

		return cursor.getString(columnIndex);
	}

	/**
	 * Bits 16 to 31 of tmblt.
	 */
	public final int	getThumbLeft(int idx) {
		@SuppressWarnings("ConstantConditions")
		int	colIdx	=
			cursor.getColumnIndex("tmblt");

		cursor.moveToPosition(idx);

		return (int) (cursor.getLong(colIdx) >> 16) & 0xFFFF;
	}

	public long	getId(int idx) {
		@SuppressWarnings("ConstantConditions")
		int	columnIndex	=
			cursor.getColumnIndex("_id");

		cursor.moveToPosition(idx);

		return cursor.getLong(columnIndex);
	}

	public long	getTimestamp(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("ts");

		cursor.moveToPosition(idx);

		return cursor.getLong(columnIndex);
	}

	public long	getUploadedTime(int idx) {
		int	columnIndex	=
			cursor.getColumnIndex("ltUploaded");

		cursor.moveToPosition(idx);

		return cursor.getLong(columnIndex);
	}

	public String	getVideo(int idx) {
		String	ret	=
			null;

		int	columnIndex	=
			cursor.getColumnIndex("video");

		cursor.moveToPosition(idx);

		byte[]	blob	=
			cursor.getBlob(columnIndex);

		// A null or empty blob gives null. Otherwise the bytes are decoded with the default
		// charset.
		if (blob != null && blob.length != 0) {
			ret	=
				new String(blob);
		}

		return ret;
	}

	/**
	 * The same differences as in getProperties, crossed: getExtraWidth gives its height and
	 * getExtraHeight its width. The callers pass them in that crossed order.
	 */
	public int	getExtraWidth(int idx) {
		// With the getProperties example, getExtraWidth gives 180 and getExtraHeight gives 90.
		return getThumbWidth(idx) - getThumbHeight(idx);
	}
	
	public int	getExtraHeight(int idx) {
		return getThumbLeft(idx) - getThumbTop(idx);
	}
}
