package com.dalnonia.dalnonia;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ConstraintLayoutWithCenterHalfCircle extends ConstraintLayout {
  
  public ConstraintLayoutWithCenterHalfCircle(Context context,
    AttributeSet attrs) {
    super(context, attrs);
    // The outline provider gives the shadow the same lower-half shape that onDraw paints.
    setOutlineProvider(new HalfCircleOutlineProvider());
    // Layouts skip onDraw by default; this enables the white fill below.
    setWillNotDraw(false);
  }
  
  public final Path clipPath = new Path();
  
  // Covers the lower half of the view, extended by twice the elevation so the shadow is kept.
  public static void buildOutlinePath(View view, Path path) {
    path.reset();
    // Extending past the edges by twice the elevation keeps the shadow from being cut at the sides
    // and bottom.
    float margin = view.getElevation() * 2;
    float middle = view.getHeight() / 2f;
    path.moveTo(-margin, middle);
    path.lineTo(view.getWidth() + margin, middle);
    path.lineTo(view.getWidth() + margin, view.getHeight() + margin);
    path.lineTo(-margin, view.getHeight() + margin);
    path.lineTo(-margin, middle);
    path.close();
  }
  
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static class HalfCircleOutlineProvider extends ViewOutlineProvider {
    
    public final Path path = new Path();
    
    @Override
      public void getOutline(View view, Outline outline) {
      buildOutlinePath(view, path);
      // A rectangle is convex, so setConvexPath accepts it.
      outline.setConvexPath(path);
    }
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    canvas.save();
    buildOutlinePath(this, clipPath);
    // From API 28, Region ops other than INTERSECT and DIFFERENCE throw. The two-argument form is
    // used only below API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      canvas.clipPath(clipPath);
    } else {
      canvas.clipPath(clipPath, Region.Op.INTERSECT);
    }
    // Only the clipped lower half turns white; the upper half stays clear before children draw.
    canvas.drawColor(0xFFFFFFFF);
    canvas.restore();
    super.onDraw(canvas);
  }
}
