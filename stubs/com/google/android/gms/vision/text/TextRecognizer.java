// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): text.TextRecognizer and its
// Builder. There is no OCR engine: detect() recognizes no text (an empty array) unless a test handed the
// recognizer blocks to return with the static setBlocksForTesting.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TextRecognizer {
    private static volatile List<TextBlock> testBlocks = Collections.emptyList();

    private boolean released;

    private TextRecognizer() {
    }

    /** Test hook (not in the library): the blocks every detect() call returns; null for none. */
    public static void setBlocksForTesting(List<TextBlock> blocks) {
        testBlocks = blocks == null ? Collections.emptyList() : new ArrayList<>(blocks);
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        if (frame == null) throw new IllegalArgumentException("No frame supplied.");
        SparseArray<TextBlock> result = new SparseArray<>();
        if (released) return result;
        List<TextBlock> blocks = testBlocks;
        for (int i = 0; i < blocks.size(); i++) result.append(i, blocks.get(i));
        return result;
    }

    /**
     * Here this is true until release(); the library reports whether its text detection code is
     * available on the device.
     */
    public boolean isOperational() {
        return !released;
    }

    public void release() {
        released = true;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
