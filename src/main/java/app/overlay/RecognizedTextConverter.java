/*
 * Converts text found by the vision library into a proto with three levels, blocks holding lines
 * holding words, and flattens such a proto into one space-separated string. Within toProto, only
 * the word rectangles pass through the given inverse matrix.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecognizedTextConverter {
    public static ScreenInfoProto$RecognizedText toProto(SparseArray<TextBlock> blocks, Matrix invTransformationMatrix) {
        ScreenInfoProto$RecognizedText.Builder protoBuilder = ScreenInfoProto$RecognizedText.newBuilder();
        // One scratch rect serves every word, and it is overwritten before each mapping.
        RectF temp = new RectF();
        // Blocks are read in the SparseArray's ascending key order, and that order is kept in the
        // proto.
        for (int i = 0; i < blocks.size(); ++i) {
            TextBlock blockKey = blocks.valueAt(i);
            ScreenInfoProto$TextBlock.Builder blockProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
            // The language used by most lines of the block ("und" when none).
            String lang = blockKey.getLanguage();
            blockProtoBuilder.setLanguage(lang);
            blockProtoBuilder.setRect(AppUtils.toProtoRect(blockKey.getBoundingBox()));
            for (Text line : blockKey.getComponents()) {
                ScreenInfoProto$TextBlock.Builder lineProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
                lineProtoBuilder.setRect(AppUtils.toProtoRect(line.getBoundingBox()));
                for (Text word : line.getComponents()) {
                    ScreenInfoProto$TextBlock.Builder wordProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
                    temp.set(word.getBoundingBox());
                    invTransformationMatrix.mapRect(temp);
                    ScreenInfoProto$Rect.Builder rectProtoBuilder = ScreenInfoProto$Rect.newBuilder();
                    // The int cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
                    rectProtoBuilder.setLeft((int) temp.left);
                    rectProtoBuilder.setTop((int) temp.top);
                    rectProtoBuilder.setRight((int) temp.right);
                    rectProtoBuilder.setBottom((int) temp.bottom);
                    wordProtoBuilder.setRect(rectProtoBuilder.build());
                    wordProtoBuilder.setText(word.getValue());
                    // Adding a builder stores its built message at this point, so the word's rect
                    // and text must be set before this call.
                    lineProtoBuilder.addComponent(wordProtoBuilder);
                }
                blockProtoBuilder.addComponent(lineProtoBuilder);
            }
            protoBuilder.addTextBlock(blockProtoBuilder);
        }
        return protoBuilder.build();
    }

    /**
     * Gives each block's own text when it is non-empty, then every word of every line, with one
     * space between pieces; words "Hi" and "there" give "Hi there". toProto sets no block text, so
     * its output yields only word texts.
     */
    public static String toPlainText(ScreenInfoProto$RecognizedText text) {
        StringBuilder resultBuilder = new StringBuilder();
        for (ScreenInfoProto$TextBlock block : text.getTextBlockList()) {
            if (!block.getText().isEmpty()) {
                if (resultBuilder.length() > 0) {
                    resultBuilder.append(" ");
                }
                resultBuilder.append(block.getText());
            }
            for (ScreenInfoProto$TextBlock line : block.getComponentList()) {
                for (ScreenInfoProto$TextBlock word : line.getComponentList()) {
                    if (resultBuilder.length() > 0) {
                        resultBuilder.append(" ");
                    }
                    resultBuilder.append(word.getText());
                }
            }
        }
        return resultBuilder.toString();
    }
}
