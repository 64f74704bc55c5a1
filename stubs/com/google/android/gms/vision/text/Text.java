// Stand-in for Mobile Vision (com.google.android.gms:play-services-vision): text.Text, a recognized text
// item (block, line or element).
package com.google.android.gms.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public interface Text {
    Rect getBoundingBox();

    Point[] getCornerPoints();

    String getValue();

    List<? extends Text> getComponents();
}
