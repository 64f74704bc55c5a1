package com.dalnonia.dalnonia;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import app.overlay.Preferences;
import app.overlay.CardThumbnailLayout;
import app.overlay.ImportProgressController;
import app.overlay.RemoteConfigManager;
import app.overlay.StatusIconLoader;
import app.overlay.TaskRunner;
import app.overlay.ViewSlot;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.xmlpull.v1.XmlPullParser;

/**
 * A {@link CardView} holding a card thumbnail and a wrapper for big cards. The
 * measured width can be multiplied by {@link #widthMultiplier} to stretch the card.
 */
public class CardViewWithFullWidthSupport extends CardView {
  public static final String TAG = CardViewWithFullWidthSupport.class.getSimpleName();
  private static final boolean SHOW_INDICES_FOR_CARDS_WITHOUT_THUMBNAIL = true;
  
  public final ViewGroup wrapper;
  // Multiplier applied to the width measure spec.
  public int widthMultiplier = 1;
  public ViewSlot flipCallback = null;
  
  /**
   * Constructs a card view with all the standard resources obtained from resources.
   */
  public CardViewWithFullWidthSupport(Context ctx, AttributeSet attr)
      throws InterruptedException, ExecutionException {
    // Blocks the constructing thread until the status icons are loaded; a failed load passes a
    // null map on.
    this(ctx, attr, loadStatusIconMap(ctx), SHOW_INDICES_FOR_CARDS_WITHOUT_THUMBNAIL,
        ctx.getResources().getDimensionPixelSize(R.dimen.card_text_padding),
        ctx.getResources().getDimension(R.dimen.card_text_size));
  }
  
  /**
   * Loads the status icons on the shared thread pool and waits for them. Returns
   * {@code null} if loading fails.
   */
  private static Map<Integer, Drawable> loadStatusIconMap(final Context ctx) {
    Map<Integer, Drawable> statusIconMap;
    try {
      final FutureTask<Map<Integer, Drawable>> statusIconLoader =
          new FutureTask<Map<Integer, Drawable>>(new Callable<Map<Integer, Drawable>>() {
        @Override public Map<Integer, Drawable> call() throws Exception {
          return StatusIconLoader.loadStatusIcons(ctx);
        }
      });
      TaskRunner.fixedThreadPool.submit(statusIconLoader);
      // get() waits for the task to finish on the pool; any exception it throws makes this method
      // return null.
      statusIconMap = statusIconLoader.get();
    } catch (Exception e) {
      statusIconMap = null;
    }
    return statusIconMap;
  }
  
  /**
   * Constructs a card view using the passed options.
   */
  public CardViewWithFullWidthSupport(Context ctx, AttributeSet attr,
      Map<Integer, Drawable> statusIconMap, boolean showIndiceForNoThumbnail, int textPadding,
      float textSize) {
    super(ctx, attr);
    CardThumbnailLayout cardThumbnail = new CardThumbnailLayout(ctx, null, statusIconMap,
        showIndiceForNoThumbnail, textPadding, textSize, getRadius());
    cardThumbnail.setId(R.id.card_thumbnail);
    cardThumbnail.setClickable(true);
    cardThumbnail.setFocusable(true);
    addView(cardThumbnail);
    wrapper = new FrameLayout(ctx, null);
    wrapper.setId(R.id.wrapper_for_big_cards);
    addView(wrapper);
  }
  
  /**
   * Returns the attributes of the root element of the card view spec layout.
   */
  public static AttributeSet loadCardAttributes(Context ctx) {
    final XmlPullParser parser = ctx.getResources().getLayout(R.layout.card_view_spec);
    try {
      // Steps from the document start to the root element's start tag, skipping whitespace, so the
      // returned set holds that element's attributes. A failure is only printed, and the parser is
      // used where it stopped.
      parser.next();
      parser.nextTag();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return Xml.asAttributeSet(parser);
  }
  
  /**
   * If a {@link ViewSlot} was provided previously with {@link #setupForFlippableCard},
   * then initiates the card flipping animation, or attaches the callback's view directly
   * if this card is not laid out yet.
   */
  public final void flip() {
    if (flipCallback == null) {
      return;
    }
    // A card that is not laid out has nothing to animate, so the callback's view is attached at
    // once.
    if (isLaidOut()) {
      Animation flipping = AnimationUtils.loadAnimation(getContext(), R.anim.card_flip_first_anim);
      flipping.setAnimationListener(new FirstFlipListener(this, flipCallback));
      startAnimation(flipping);
    } else {
      flipCallback.onViewAttached(this);
    }
  }
  
  /**
   * Registers the {@link ViewSlot} that is used when flipping. The first time this is
   * done for the import card, the card's first-time handling is run and remembered.
   */
  public void setupForFlippableCard(ViewSlot flipCallback) {
    this.flipCallback = flipCallback;
    // The callback must be an ImportProgressController.ImportCardHolder; any other ViewSlot throws
    // ClassCastException after the field has already been assigned.
    ImportProgressController.ImportCardHolder cardHolder =
        (ImportProgressController.ImportCardHolder) flipCallback;
    // Lets the slot start the flip later.
    flipCallback.pendingAction = this::flip;
    if (RemoteConfigManager.showFirstTimeCards.get()) {
      String firstTime = Preferences.getPref(cardHolder.appContext, "first_time_imp_card");
      // A missing value counts as the first time.
      if (firstTime == null || Boolean.parseBoolean(firstTime)) {
        cardHolder.onFirstShown();
        // Storing "false" means later registrations skip onFirstShown.
        Preferences.setSharedPrefValue(cardHolder.appContext, "first_time_imp_card", String.valueOf(false),
            false, false);
      }
    }
  }
  
  /**
   * Cancels any running animation.
   */
  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    clearAnimation();
  }
  
  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final long start = SystemClock.elapsedRealtime();
    // Only the size is scaled and the mode is kept, so a multiplier of 2 turns EXACTLY 540 into
    // EXACTLY 1080.
    final int newWidthSpec = MeasureSpec.makeMeasureSpec(
        widthMultiplier * MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.getMode(widthMeasureSpec));
    super.onMeasure(newWidthSpec, heightMeasureSpec);
    final long tillMeasureSpec = SystemClock.elapsedRealtime();
    // For debugging:
    final int dbgWidth = getMeasuredWidth();
    final int dbgHeight = getMeasuredHeight();
    final int dbgChildCount = getChildCount();
  }
  
  /**
   * Attaches the callback's view after the first half of the flip and starts the second half.
   */
  public static final class FirstFlipListener implements Animation.AnimationListener {
    /**
     * Weak so a pending animation does not keep a detached card alive; if the view has been
     * collected, the flip stops without attaching.
     */
    public final WeakReference<View> viewRef;
    public final ViewSlot callback;
    public final Animation secondAnimation;
    
    public FirstFlipListener(View view, ViewSlot callback) {
      this.viewRef = new WeakReference<View>(view);
      this.callback = callback;
      this.secondAnimation = AnimationUtils.loadAnimation(view.getContext(),
          R.anim.card_flip_second_anim);
    }
    
    @Override public void onAnimationEnd(Animation animation) {
      View view = viewRef.get();
      if (view == null) {
        return;
      }
      // The view is attached before the second half starts, so that half plays with the callback's
      // view in place.
      callback.onViewAttached(view);
      view.startAnimation(secondAnimation);
      secondAnimation.setAnimationListener(new SecondFlipListener(view, callback));
      view.startAnimation(secondAnimation);
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
  }
  
  /**
   * Notifies the callback once the second half of the flip has ended.
   */
  public static final class SecondFlipListener implements Animation.AnimationListener {
    /**
     * Weak for the same reason as in FirstFlipListener; onViewFullyAttached is skipped if the view
     * has been collected.
     */
    public final WeakReference<View> viewRef;
    public final ViewSlot callback;
    
    public SecondFlipListener(View view, ViewSlot callback) {
      this.viewRef = new WeakReference<View>(view);
      this.callback = callback;
    }
    
    @Override public void onAnimationEnd(Animation animation) {
      if (viewRef.get() == null) {
        return;
      }
      callback.onViewFullyAttached();
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
  }
}
