/*
 * Plain immutable value: the three fields are final and set once by the constructor, with no check
 * on the sizes or the uri.
 */
package app.overlay;

import android.net.Uri;

/**
 * One image of the flyer grid: its display size and the image it is decoded from.
 */
public class FlyerAsset {
    public final int width;
    public final int height;
    public final Uri uri;

    public FlyerAsset(int width, int height, Uri uri) {
        this.width = width;
        this.height = height;
        this.uri = uri;
    }
}
