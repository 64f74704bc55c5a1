/*
 * Plain holder pairing recognized text blocks with rectangles, each rectangle carried together
 * with an integer in a Pair.
 */
package app.overlay;

import com.dalnonia.dalnonia.ScreenInfoProto$TextBlock;
import android.graphics.Rect;
import android.util.Pair;


import java.util.Vector;

public class ScreenLayout {
  public Vector<ScreenInfoProto$TextBlock> textBlocks;
  public Vector<Pair<Rect, Integer>> rectangles;
}
