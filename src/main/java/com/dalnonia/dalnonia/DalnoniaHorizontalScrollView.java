/*
 * Lays out a horizontally scrolling row of screenshot cards. The scroll view's single child is a
 * container, and each of its children holds a card_view with a CroppedScreenshotCardView
 * thumbnail. onLayout hands its edges to a LayoutRunnable, which runs at once or is posted
 * depending on layoutDone. layoutCards sizes every thumbnail from its rect after rotation, through
 * computeThumbnailSize. The size, cardRect, cardBounds and rotationMatrix fields are scratch state
 * reused for each card, so calls of layoutCards must not overlap.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import app.overlay.LayoutRunnable;

public class DalnoniaHorizontalScrollView extends HorizontalScrollView {
  
  /**
   * Output of computeThumbnailSize for the card being laid out; it is overwritten on each loop
   * pass in layoutCards.
   */
  public final Point size = new Point();  
  public final RectF cardRect = new RectF();  
  public final Rect cardBounds = new Rect();  
  public final Matrix rotationMatrix = new Matrix();  
  public boolean hasFirstThumbnail = false;
  public boolean layoutDone = false;

  public boolean getHasFirstThumbnail() {
    return hasFirstThumbnail;
  }

  public void setHasFirstThumbnail(boolean hasFirstThumbnail) {
    this.hasFirstThumbnail = hasFirstThumbnail;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Every thumbnail in the row is invalidated as well as the scroll view itself; the early
    // return covers the time before the container child exists.
    ViewGroup childContainer = (ViewGroup) getChildAt(0);
    
    if (childContainer == null) return;
    
    for (int child_i = 0; child_i < childContainer.getChildCount(); child_i++) {
      final View childContainerViewParent = childContainer.getChildAt(child_i);
      final View cardView = childContainerViewParent.findViewById(R.id.card_view);
      final CroppedScreenshotCardView thumbnail = (CroppedScreenshotCardView) cardView.findViewById(R.id.card_thumbnail_in_card);
      thumbnail.invalidate();
    }
  }

  /**
   * Walks the cards in order and returns the first thumbnail whose selected flag is set. With no
   * selected card it returns the first card's thumbnail, and an empty container gives null.
   */
  public CroppedScreenshotCardView getCurrentSelection() {
    final ViewGroup childContainer = (ViewGroup) getChildAt(0);
    CroppedScreenshotCardView selectedThumbnail = null;

    if (childContainer.getChildCount() == 0) {
      return null;
    }
    for (int child_i = 0; child_i < childContainer.getChildCount(); child_i++) {
      final View childContainerViewParent = childContainer.getChildAt(child_i);
      final View cardView = childContainerViewParent.findViewById(R.id.card_view);
      selectedThumbnail = (CroppedScreenshotCardView) cardView.findViewById(R.id.card_thumbnail_in_card);
      if (selectedThumbnail.selected) break;
    }
    // no selection? use first screenshot.
    if (!selectedThumbnail.selected) {
      final View childContainerViewParent = childContainer.getChildAt(0);
      final View cardView = childContainerViewParent.findViewById(R.id.card_view);
      selectedThumbnail = (CroppedScreenshotCardView) cardView.findViewById(R.id.card_thumbnail_in_card);
    }

    return selectedThumbnail;
  }

  public final void computeThumbnailSize(int containerWidth, int containerHeight, Rect cardBounds, Point outSize) {
    // Very wide cards are limited to a third of the container width; otherwise the full height is used.
    int width;
    float height;
    // Wide case, for example bounds 400x100 (400 > 300) in a 900x200 container: the candidate
    // width is min(400*200/100 = 800, 900/3 = 300) = 300. So height = 100*300/400 = 75, then
    // capped at 200.
    if (cardBounds.width() > cardBounds.height()*3) {
        float heightScale = Math.min((float) (cardBounds.width() * containerHeight) / cardBounds.height(),
                containerWidth/3f);
        height = (cardBounds.height() * heightScale) / cardBounds.width();
        height = Math.min(height, containerHeight);
    } else {
        height = containerHeight;
    }
    // Width follows from the chosen height at the card's aspect ratio. The wide example gives
    // 400*75/100 = 300. Bounds 200x100 in a 200-high container give 400x200.
    width = (int) (((float) cardBounds.width() * height) / cardBounds.height());
    outSize.set(width, (int) height);
  }

  /**
   * Sizes each card thumbnail to fit the given area, keeping the aspect ratio of its rotated rect.
   */
  public void layoutCards(int width, int padLeft, int height, int padBottom) {
    final ViewGroup childContainer = (ViewGroup) getChildAt(0);
    int left = 0;

    for (int child_i = 0; child_i < childContainer.getChildCount(); child_i++) {
      final View childContainerViewParent = childContainer.getChildAt(child_i);
      final View cardView = childContainerViewParent.findViewById(R.id.card_view);
      final CroppedScreenshotCardView thumbnail = (CroppedScreenshotCardView) cardView.findViewById(R.id.card_thumbnail_in_card);
      cardRect.set(thumbnail.getRect());

      // mapRect replaces cardRect with the axis-aligned box around the rotated rect, so a
      // 90-degree rotation of a 300x100 rect yields 100x300 bounds.
      rotationMatrix.reset();
      rotationMatrix.setRotate(thumbnail.getRotationDegrees());
      rotationMatrix.mapRect(cardRect);

      cardBounds.set((int) cardRect.left, (int) cardRect.top,
          (int) cardRect.right, (int) cardRect.bottom);

      computeThumbnailSize(width - padLeft, height - padBottom, cardBounds, size);

      // Minimums are only set when they differ, because setMinimumWidth and setMinimumHeight
      // request a new layout on every call.
      if (thumbnail.getMinimumWidth() != size.x) {
        thumbnail.setMinimumWidth(size.x);
      }
      if (thumbnail.getMinimumHeight() != size.y) {
        thumbnail.setMinimumHeight(size.y);
      }

      // Only once layoutDone is set are children measured and placed here. Each goes at the
      // running left offset with top 0, and left then advances by its measured width, so cards sit
      // edge to edge.
      if (layoutDone) {
        childContainer.getChildAt(child_i).measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.UNSPECIFIED));
        childContainer.getChildAt(child_i).layout(left, 0,
            left + childContainer.getChildAt(child_i).getMeasuredWidth(),
            childContainer.getChildAt(child_i).getMeasuredHeight());
        childContainer.getChildAt(child_i).setLeft(left);
        left += childContainer.getChildAt(child_i).getMeasuredWidth();
      }
    }
   }

   @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    LayoutRunnable runLayoutCards = new LayoutRunnable(this, right, left, bottom, top);

    // Once layoutDone is set, the runnable runs inside this layout pass; before that it is posted
    // to the view's message queue and runs after the current pass.
    if (layoutDone) {
      runLayoutCards.run();
    } else {
      post(runLayoutCards);
    }
  }


  public DalnoniaHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
