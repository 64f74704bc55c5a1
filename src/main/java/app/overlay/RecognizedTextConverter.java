package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.ScreenInfoProto$Rect;
import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.SparseArray;

import b.f.b.c.r.d.c_2;
import b.f.b.c.r.d.d_2;
import b.f.b.c.r.d.f_2;

import com.google.android.gms.internal.vision.zzah;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecognizedTextConverter {
    public static ScreenInfoProto$RecognizedText toProto(SparseArray<d_2> blocks, Matrix invTransformationMatrix) {
        ScreenInfoProto$RecognizedText.Builder protoBuilder = ScreenInfoProto$RecognizedText.newBuilder();
        RectF temp = new RectF();
        for (int i = 0; i < blocks.size(); ++i) {
            d_2 blockKey = blocks.valueAt(i);
            ScreenInfoProto$TextBlock.Builder blockProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
            // The language is cached on the block, so later conversions of the same block skip the
            // vote.
            String lang = blockKey.d;
            if (lang == null) {
                // Pick the language used by most lines of the block.
                Map<String, Integer> langMap = new HashMap<>();
                for (zzah line : blockKey.a) {
                    // A line with a null language is counted under the null key.
                    int langCount = langMap.containsKey(line.j) ? langMap.get(line.j) : 0;
                    langMap.put(line.j, langCount + 1);
                }
                // Ties are broken by the f_2 comparator. Example: lines en, en, de give en.
                blockKey.d = Collections.max(langMap.entrySet(), new f_2()).getKey();
                // A winning null or empty language is stored as "und".
                if (blockKey.d == null || blockKey.d.isEmpty()) {
                    blockKey.d = "und";
                }
                lang = blockKey.d;
            }
            blockProtoBuilder.setLanguage(lang);
            // Block and line rects are stored as given; only word rects pass through the inverse
            // matrix.
            blockProtoBuilder.setRect(AppUtils.toProtoRect(blockKey.b()));
            for (c_2 line : blockKey.getComponents()) {
                ScreenInfoProto$TextBlock.Builder lineProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
                lineProtoBuilder.setRect(AppUtils.toProtoRect(line.b()));
                for (c_2 word : line.getComponents()) {
                    ScreenInfoProto$TextBlock.Builder wordProtoBuilder = ScreenInfoProto$TextBlock.newBuilder();
                    temp.set(word.b());
                    // Maps word bounds back into the original coordinate space; casting then
                    // truncates toward zero.
                    invTransformationMatrix.mapRect(temp);
                    ScreenInfoProto$Rect.Builder rectProtoBuilder = ScreenInfoProto$Rect.newBuilder();
                    rectProtoBuilder.setLeft((int) temp.left);
                    rectProtoBuilder.setTop((int) temp.top);
                    rectProtoBuilder.setRight((int) temp.right);
                    rectProtoBuilder.setBottom((int) temp.bottom);
                    wordProtoBuilder.setRect(rectProtoBuilder.build());
                    wordProtoBuilder.setText(word.getValue());
                    lineProtoBuilder.addComponent(wordProtoBuilder);
                }
                blockProtoBuilder.addComponent(lineProtoBuilder);
            }
            protoBuilder.addTextBlock(blockProtoBuilder);
        }
        return protoBuilder.build();
    }

    public static String toPlainText(ScreenInfoProto$RecognizedText text) {
        StringBuilder resultBuilder = new StringBuilder();
        for (ScreenInfoProto$TextBlock block : text.getTextBlockList()) {
            if (!block.getText().isEmpty()) {
                // A space is added only between non-empty parts, so the result never starts with a
                // space.
                if (resultBuilder.length() > 0) {
                    resultBuilder.append(" ");
                }
                resultBuilder.append(block.getText());
            }
            // Block text and every word are both appended, so a block carrying its own text is
            // followed by its words again.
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
