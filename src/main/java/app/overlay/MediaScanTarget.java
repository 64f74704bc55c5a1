/*
 * Adapts FileHelper's payload callback to a media scan: the handler, path and application context
 * captured at construction go to FileHelper.postMediaScan together with the saved payload's MIME
 * type.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;

/**
 * A file copied to the gallery: once its bytes are written, the media scan for it is posted to
 * the handler.
 */
public class MediaScanTarget implements FileHelper.PayloadCallback {
    public final Handler handler;
    public final String path;
    public final Context appContext;

    public MediaScanTarget(Handler handler, String path, Context appContext) {
        this.handler = handler;
        this.path = path;
        this.appContext = appContext;
    }

    @Override
    public void onPayloadSaved(String mimeType) {
        FileHelper.postMediaScan(handler, path, appContext, mimeType);
    }
}
