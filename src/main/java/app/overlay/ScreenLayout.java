package app.overlay;

import android.graphics.Rect;
import android.util.Pair;

import com.dalnonia.dalnonia.ScreenInfoProto;

import java.util.Vector;

/**
 * Pairs recognised text blocks with rectangles, each tagged by an integer.
 */
public class ScreenLayout {
  public Vector<ScreenInfoProto.TextBlock> textBlocks;
  public Vector<Pair<Rect, Integer>> rectangles;
}
