/*
 * Pages over an array of long ids plus two extra pages, each page a RecentsTabHost from
 * RecentsTabHost.newInstance(this, position). updateResults and loadResults swap the ids, refresh
 * the count label and notify, after which getItemPosition decides which fragments survive. A
 * fragment kept in selected is returned for position 1 and, while in list mode with a live view,
 * is not destroyed.
 */
package app.overlay;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.GeneratedMessageLite;
import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.ScreenInfoProto$ThumbnailInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ThumbnailPagerAdapter extends FragmentStatePagerAdapter {

    public final Context context;
    public int offset;
    public long[] results = null;
    public RecentsTabHost.ThumbnailsActionListener itemHandler;
    public final WeakReference<TextView> countView;
    public Runnable onChanged;
    public boolean autoUpdate = true;
    public String query = "";
    public RecentsTabHost selected = null;

    @Override
    public int getCount() {
        // Null results still give two pages; five ids give seven.
        int count = (results != null ? results.length : 0) + 2;
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        return RecentsTabHost.newInstance(this, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 2);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning selected bypasses the base class lookup for that slot.
        if (position == 1 && selected != null) {
            return selected;
        }
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        RecentsTabHost hostView = (RecentsTabHost) object;
        // A list-mode fragment that still has an activity and a view is kept by returning early;
        // once it lacks either, selected is cleared and it is destroyed normally.
        if (hostView.isListMode()) {
            if (hostView.getActivity() == null || hostView.getView() == null) {
                selected = null;
            } else {
                return;
            }
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // -1 and -2 are POSITION_UNCHANGED and POSITION_NONE, so notifyDataSetChanged keeps
        // list-mode fragments and rebuilds the rest.
        return ((RecentsTabHost) object).isListMode()
                ? -1
                : -2;
    }

    @Override
    public Parcelable saveState() {
        super.saveState();
        Bundle emptyBundle = (Bundle) super.saveState();
        if (emptyBundle != null) {
            emptyBundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return emptyBundle;
    }

    public ThumbnailPagerAdapter(Context context,
                                 FragmentManager manager,
                                 RecentsTabHost.ThumbnailsActionListener listener,
                                 TextView textView,
                                 Runnable changedListener) {

        super(manager);
        this.context = context;
        offset = 0;
        itemHandler = listener;
        // countView holds the passed text view weakly, so updateCountText can refresh its text.
        countView = new WeakReference<>(textView);
        onChanged = changedListener;
    }

    public void updateResults(long[] newResults) {
        int length = newResults.length;
        // newResults must be non-null. A null field never equals an array, so the first call
        // always updates, while an equal array triggers nothing. The copy shields the adapter from
        // later changes to the caller's array.
        if (!Arrays.equals(newResults, results)) {
            results = Arrays.copyOf(newResults, newResults.length);
            updateCountText();
            notifyDataSetChanged();
        }
    }

    public void loadResults(String query, int offset, long[] results) {
        this.query = query;
        this.offset = offset;
        // This always notifies, and stores the array returned by
        // DataContentProvider.getSelectionIds as is.
        this.results = DataContentProvider.getSelectionIds(context, query, results);
        updateCountText();
        notifyDataSetChanged();
    }

    public int indexOf(ScreenInfoProto$ThumbnailInfo item) {
        int currentIndex = -1;
        if (results != null && item != null) {
            // Makes one content resolver lookup per id until protobuf equals matches, and gives
            // the first matching index, or -1 for a null item, null results or no match.
            for (int index = 0; index < results.length; ++index) {
                GeneratedMessageLite info = DataContentProvider.getThumbnailInfoById(
                        context.getContentResolver(), results[index]);
                if (info != null && info.equals(item)) {
                    currentIndex = index;
                    break;
                }
            }
        }
        return currentIndex;
    }

    public final void updateCountText() {
        TextView text = countView.get();
        if (text != null) {
            // Example: three ids show "(3)" and null results show "(0)"; a collected view is left
            // alone.
            text.setText("(" + String.valueOf(results == null ? 0 : results.length) + ")");
        }
    }
}
