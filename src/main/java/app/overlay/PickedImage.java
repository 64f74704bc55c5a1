/*
 * Holds one chosen image's URI with its position and the selection's total count.
 */
package app.overlay;

import android.net.Uri;

public class PickedImage {
    public final int position;
    public final int count;
    public final Uri uri;

    public PickedImage(int position, int count, Uri uri) {
        this.position = position;
        this.count = count;
        this.uri = uri;
    }
}
