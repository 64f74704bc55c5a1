/*
 * Hands each saved-payload path reported by FileHelper to FileHelper.postMediaScan, together with
 * the handler, tag and context stored at construction.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;

public final class MessageForwarder implements FileHelper.PayloadCallback {
    public final Handler handler;
    public final String tag;
    public final Context context;

    public MessageForwarder(final Handler handler, final String tag, final Context context) {
        this.handler = handler;
        this.tag = tag;
        this.context = context;
    }

    @Override
    public final void onPayloadSaved(final String path) {
        FileHelper.postMediaScan(handler, tag, context, path);
    }
}
