package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;

/**
 * Runnable that applies recognized text to the target through ThumbnailRequest.applyRecognizedText, so the
 * work can be posted to another thread.
 */
public final class RecognizedTextTask implements Runnable {
    public final ThumbnailRequest.ScreenshotListener target;
    public final ScreenInfoProto$RecognizedText text;

    public RecognizedTextTask(ThumbnailRequest.ScreenshotListener target, ScreenInfoProto$RecognizedText text) {
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        ThumbnailRequest.applyRecognizedText(target, text);
    }
}
