/*
 * Reads thumbnail images, filter strings and recognized text. loadThumbnail decodes the file named
 * by the row's "tmb" blob and scales it through ThumbnailRequest. loadRecognizedText follows a
 * thumbnail id to its document's screen info.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$ScreenInfo;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * @see ThumbnailRequest
 */
public class ThumbnailLoader {
	@SuppressWarnings("javadoc")
	public static Bitmap	loadThumbnail(Context ctx, ThumbnailCursor cur, int idx, int backingWidth, int displayHeight, ThumbnailRequest.CancelCheck check) {
		File	fileSrc	=
			cur.getThumbnailFile(ctx, idx);
		if (fileSrc == null) {
			return null;
		}

		ByteArrayOutputStream	out	=
			ThumbnailRequest.decodeImageUriToBaos(ctx, Uri.fromFile(fileSrc));

		if (out == null) {
			return null;
		}
		
		// Argument order doesn't matter: 1080 and 1920 give min 1080 and max 1920 either way. A
		// missing file or a failed decode returns null first.
		int	minViewSize	=
			Math.min(backingWidth, displayHeight);

		int		maxViewSize	=
			Math.max(backingWidth, displayHeight);

		return ThumbnailRequest.decodeBitmapScaled(out.toByteArray(), minViewSize, maxViewSize, true, null, check);
	}
	
	/**
	 * Replaces every occurrence of $loc, $bt and $man. $bt becomes "pb" at native orientation and
	 * "vb" otherwise.
	 */
	public static String	expandPlaceholders(Context ctx, String filter) {
		if (filter.contains("$loc")) {
			filter	=
				filter.replace("$loc", ctx.getResources().getString(R.string.language));
		}
		
		if (filter.contains("$bt")) {
	        filter	=
	        		filter.replace("$bt", AppUtils.isDisplayAtNativeOrientation(ctx) ? "pb" : "vb");
		}

		if (filter.contains("$man")) {
			filter	=
				filter.replace("$man", Build.MANUFACTURER);
		}
		
		return filter;
	}
	
	@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
	public static ScreenInfoProto$RecognizedText	loadRecognizedText(Context ctx, long thumbnailId) {
		ScreenInfoProto$RecognizedText		ret	=
			null;
		
		// Returns null for id -1, a missing thumbnail info or missing screen info. Otherwise it
		// decompresses that screen info's screen text.
		if (thumbnailId == -1) {
			return ret;
		}
		
		ScreenInfoProto$ThumbnailInfo	thumbnailInfo	=
			DataContentProvider.getThumbnailInfoById(ctx.getContentResolver(), thumbnailId);
		
		if (thumbnailInfo == null) {
			return ret;
		}
		
		ScreenInfoProto$ScreenInfo	screenInfo	=
			DataContentProvider.getScreenInfo(ctx.getContentResolver(), thumbnailInfo.getDocid());
		
		if (screenInfo == null) {
			return ret;
		}
		
		ret	=
			ThumbnailRequest.decompressRecognizedText(screenInfo.getScreenText());

		return ret;
	}
}
