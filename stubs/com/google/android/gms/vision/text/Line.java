// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): text.Line, a line of words. The
// value is the words joined by spaces and the box encloses them. The public constructor is the stand-in's.
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Line implements Text {
    private final List<Element> elements;
    private final String language;

    public Line(List<Element> elements, String language) {
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String getValue() {
        StringBuilder value = new StringBuilder();
        for (Element element : elements) {
            if (value.length() > 0) value.append(' ');
            value.append(element.getValue());
        }
        return value.toString();
    }

    @Override
    public Rect getBoundingBox() {
        return TextBlock.unionOf(elements);
    }

    @Override
    public Point[] getCornerPoints() {
        return TextBlock.cornersOf(getBoundingBox());
    }

    @Override
    public List<? extends Text> getComponents() {
        return elements;
    }

    /**
     * Always 0 here, whereas the library gives the angle of the recognized line.
     */
    public float getAngle() {
        return 0f;
    }

    /**
     * Always false here; the library reports whether the line was read as vertical text.
     */
    public boolean isVertical() {
        return false;
    }
}
