/*
 * Supplies ViewPager pages, each a DalnoniaRenderer that shows one screenshot taken from a
 * RecentsAdapter. Positions below the source's in-memory item count map to those items, and the
 * rest map to rows of its cursor. instantiateItem caches each renderer in renderers by position
 * and reuses it until destroyItem removes and releases it. A RecentsObserver registered in the
 * constructor turns source changes into notifyDataSetChanged. getItemPosition then keeps only page
 * 0, and only while it still shows the first item, so the pager rebuilds every other page.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.ScreenInfoProto$RecognizedText;
import com.dalnonia.dalnonia.DalnoniaRenderer;
import com.dalnonia.dalnonia.ViewPagerWithPagingControl;

import java.lang.ref.WeakReference;
import java.util.Map;

public class DalnoniaAdapter extends PagerAdapter {
   /**
    * When true, getCount reports 0 whatever the source holds.
    */
   public boolean frozen;
   @SuppressLint("UseSparseArrays")
   public final Map<Integer, DalnoniaRenderer> renderers = new ArrayMap<>();
   /**
    * Held weakly, so activityRef.get() in instantiateItem may return null and the renderer then
    * gets a null text-actions listener.
    */
   public final WeakReference<FastTrackActivity> activityRef;
   public final Context context;
   public final RecentsAdapter pagerSource;

   public DalnoniaAdapter(FastTrackActivity activity, Context context, RecentsAdapter pagerSource) {
      activityRef = new WeakReference<>(activity);
      this.context = context;
      this.pagerSource = pagerSource;
      // The observer holds this adapter only weakly, so registering with the source does not keep
      // the adapter reachable.
      RecentsObserver observer = new RecentsObserver(this);
      pagerSource.registerAdapterDataObserver(observer);
   }

   @Override
   public void destroyItem(ViewGroup group, int position, Object object) {
      // Page 0 is not removed or released while it shows the first item, and stays cached in
      // renderers.
      if (position != 0 || getItemPosition(object) != -1) {
         // The renderer is detached from the pager before rendering stops and its resources are
         // released.
         DalnoniaRenderer renderer = renderers.get(position);
         if (renderer != null) {
            group.removeView(renderer);
            renderer.stopRendering();
            renderer.releaseResources();
         }
         // The key is removed even when no renderer was cached, so the map never keeps a
         // null-valued entry for that position.
         renderers.remove(Integer.valueOf(position));
      }
   }

   @Override
   public int getCount() {
      // Cursor rows plus in-memory items, for example 5 rows and 3 items give 8 pages. With no
      // data source only the items count, and when frozen it is 0.
      boolean frozen = this.frozen;
      int count = 0;
      if (!frozen) {
         RecentsAdapter source = pagerSource;
         ThumbnailCursor dataSource = source.dataSource;
         if (dataSource != null) {
            count = dataSource.cursor.rowCount;
         }
         count += source.items.size();
      }
      return count;
   }

   @Override
   public Object instantiateItem(ViewGroup group, int position) {
      ViewPagerWithPagingControl pager = (ViewPagerWithPagingControl) group;
      // A cached renderer is returned as is, without being added to the group a second time.
      DalnoniaRenderer existing = renderers.get(position);
      if (existing != null) {
         return existing;
      }
      ScreenInfoProto$RecognizedText text = null;
      DalnoniaRenderer renderer = new DalnoniaRenderer(context, null);
      renderer.setEmbeddedMode(true);
      Rect bitmapRect = new Rect();
      // getItemAt fills bitmapRect along with returning the screenshot, and that rect is then
      // handed to the renderer.
      renderer.setCurrentScreenshot(pagerSource.getItemAt(context, position, bitmapRect));
      renderer.setCurrentBitmapRect(bitmapRect);
      renderer.setRotation(0.0F);
      renderer.setBackgroundColor(-1);
      renderer.setTouchEnabled(true);
      RecentsAdapter source = pagerSource;
      Context sourceContext = context;
      // Every in-memory position gets the same source.recognizedText. Cursor positions are shifted
      // past the items, so with 3 items position 5 reads cursor index 2.
      if (position < source.items.size()) {
         text = source.recognizedText;
      } else if (source.dataSource != null) {
         int index = position - source.items.size();
         text = ThumbnailLoader.loadRecognizedText(sourceContext, source.dataSource.getId(index));
      }
      if (text != null) {
         renderer.setRecognizedText(text);
      }
      renderer.setOnTextActionsListener(activityRef.get());
      renderer.resetTransform();
      renderer.invalidateRender();
      renderer.setOnRenderListener(new DalnoniaRenderer.OnRenderListener() {
         @Override
         public boolean onTap(float x, float y) {
            return false;
         }

         @Override
         public void onViewportChanged(int first, int second) {
         }

         @Override
         public void onUserTouchChanged(boolean touching) {
            // Paging is turned off while a finger is on the renderer, so pan and zoom gestures are
            // not taken as page swipes.
            pager.setPagingEnabled(!touching);
         }

         @Override
         public void onCenterScaleChanged(RectF bounds, Matrix matrix) {
         }
      });
      // The returned object is the renderer view itself, which isViewFromObject relies on.
      group.addView(renderer);
      renderers.put(position, renderer);
      return renderer;
   }

   @Override
   public int getItemPosition(Object object) {
      // -1 keeps page 0 while it still shows the first in-memory item; -2 removes any other page
      // so the pager recreates it from fresh data.
      DalnoniaRenderer first = renderers.get(0);
      // The screenshot is compared by identity with the first item's screenshot, not by content.
      return object == first && !pagerSource.items.isEmpty() && first.screenshot == pagerSource.items.get(0).first ? -1 : -2;
   }

   @Override
   public boolean isViewFromObject(View view, Object object) {
      // Matches because instantiateItem returns the page view as its key object.
      return view.equals(object);
   }

   public DalnoniaRenderer getRenderer(int position) {
      // Returns null when no page is cached at that position.
      return renderers.containsKey(Integer.valueOf(position)) ? renderers.get(Integer.valueOf(position)) : null;
   }

   public static final class RecentsObserver extends RecyclerView.AdapterDataObserver {
      /**
       * A weak reference, so onChanged does nothing once the adapter has been collected.
       */
      public final WeakReference<DalnoniaAdapter> adapterRef;

      @Override
      public void onChanged() {
         DalnoniaAdapter adapter = adapterRef.get();
         if (adapter == null) {
            return;
         }
         // The pager destroys the pages whose data may have changed (getItemPosition), which
         // drops them from the cache, then re-instantiates them from fresh data.
         adapter.notifyDataSetChanged();
      }

      public RecentsObserver(DalnoniaAdapter adapter) {
         adapterRef = new WeakReference<>(adapter);
      }
   }
}
