// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): text.TextBlock, a paragraph of
// lines. The value is the lines joined by newlines and the box encloses them; the language is the one most
// lines have ("und" when that is null or empty), as the library computes it. The public constructor is the
// stand-in's (tests build the results a TextRecognizer hands back).
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextBlock implements Text {
    private final List<Line> lines;
    private String language;

    public TextBlock(List<Line> lines) {
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    public String getLanguage() {
        if (language != null) return language;
        Map<String, Integer> counts = new HashMap<>();
        for (Line line : lines) {
            Integer count = counts.get(line.getLanguage());
            counts.put(line.getLanguage(), count == null ? 1 : count + 1);
        }
        String best = counts.isEmpty() ? null
                : Collections.max(counts.entrySet(), (a, b) -> a.getValue() - b.getValue()).getKey();
        language = (best == null || best.isEmpty()) ? "und" : best;
        return language;
    }

    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Line line : lines) {
            if (value.length() > 0) value.append('\n');
            value.append(line.getValue());
        }
        return value.toString();
    }

    @Override
    public Rect getBoundingBox() {
        return unionOf(lines);
    }

    @Override
    public Point[] getCornerPoints() {
        return cornersOf(getBoundingBox());
    }

    @Override
    public List<? extends Text> getComponents() {
        return lines;
    }

    static Rect unionOf(List<? extends Text> items) {
        Rect box = null;
        for (Text item : items) {
            if (box == null) box = item.getBoundingBox();
            else box.union(item.getBoundingBox());
        }
        return box == null ? new Rect() : box;
    }

    static Point[] cornersOf(Rect box) {
        return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
    }
}
