// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): text.Element, one word. The
// public constructor is the stand-in's (tests build the results a TextRecognizer hands back).
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Element implements Text {
    private final String value;
    private final Rect boundingBox;
    private final String language;

    public Element(String value, Rect boundingBox, String language) {
        this.value = value;
        this.boundingBox = new Rect(boundingBox);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    @Override
    public Point[] getCornerPoints() {
        return TextBlock.cornersOf(boundingBox);
    }

    @Override
    public List<? extends Text> getComponents() {
        return Collections.emptyList();
    }
}
