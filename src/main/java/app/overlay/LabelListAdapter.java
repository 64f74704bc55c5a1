/*
 * Backs a checkbox list of labels read through DataContentProvider. reload fills labelIds and
 * labelCounts, then sorts the names into labelNames. The label with id 1 goes first and the last
 * used label second. reload also prunes selectedLabels to ids that still exist. The constructor
 * marks labels from the parents map as fully checked or partly applied. getView binds each row,
 * and toggleLabel writes clicks into selectedLabels and pendingRemovals, which are the caller's
 * own maps held by reference.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.FastTrackActivity;
import com.dalnonia.dalnonia.LabelCheckBox;
import com.dalnonia.dalnonia.R;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for the list of labels, each with a checkbox, and
 * depending on the setup a delete button or a create-alarm button.
 *
 * @see FastTrackActivity
 * @see DataContentProvider
 */
public class LabelListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	public static final String		TAG	=
			LabelListAdapter.class.getSimpleName();

	public final boolean							editable;

	public interface AlarmListener {
	}

	public final boolean deletable;
	/**
	 * Label name to id, filled by DataContentProvider.loadLabelIds in reload. getCount and getView
	 * index rows through it.
	 */
	@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
	public final Map<String, Long>					labelIds =
			new ArrayMap<>();
	/**
	 * Ids of labels that only some of the items carry. Their boxes show checked in protected mode,
	 * and they are kept out of pendingRemovals.
	 */
	public final Set<Long>							selectedIds =
			new ArraySet<>(0);

	/**
	 * Label id to the number of entries that fillSelectionIdsMap returned for it. Rebuilt on each
	 * reload and passed to formatCreatedByLabel.
	 */
	@SuppressLint("UseSparseArrays")
	@SuppressWarnings({"unused", "WeakerAccess"})
	public final Map<Long, Integer>			labelCounts =
			new ArrayMap<>();

	public final AlarmListener						alarmListener;

	/**
	 * Keys of labelIds in display order, rebuilt by reload. Row positions index into this array.
	 */
	public String[]								labelNames =
			null;

	public final Map<Long, String>					selectedLabels;

	@SuppressWarnings("FieldHasSetterButNoGetter")
	public final Map<Long, String>					pendingRemovals;

	/**
	 * Enables and fully shows the create-alarm button when true. When false, the button is drawn
	 * at 0.3 alpha and disabled.
	 */
	public boolean alarmsEnabled = false;

	public final Context									context;


	/**
	 * @param labels The checked labels, kept up to date as boxes are toggled
	 */
	public LabelListAdapter(Context context, boolean editable, boolean deletable, int quorum, Map<Long, String> labels, Map<Long, String> pendingRemovals, Map<Long, Long[]> parents, AlarmListener alarmListener) {
		this.context	=
			context;

		this.editable	=
			editable;

		this.deletable	=
			deletable;

		this.selectedLabels	=
			labels;

		this.pendingRemovals	=
			pendingRemovals;

		this.alarmListener	=
			alarmListener;

		// Must run before the parents scan, which iterates labelIds.
		reload();

		if (parents != null) {
			for (Map.Entry<String, Long> entry: labelIds.entrySet()) {
				Long[]	recs	=
					parents.get(entry.getValue());

				if (recs != null) {
					int	len	=
						recs.length;

					String	name	=
						entry.getKey();

					// Example with quorum 3: an id with 3 parents is checked, an id with 1 goes
					// into selectedIds, and an id with 0 is left alone.
					if (len == quorum) {
						selectedLabels.put(entry.getValue(), entry.getKey());
					} else {
						if (len > 0) {
							selectedIds.add(entry.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Only stores the id as the last used label. reload reads that value back to sort this label
	 * second.
	 */
	public void	deleteLabel(long id) {
		//noinspection AutoBoxing
		Preferences.setLastLabelUsed(context, id);
	}

	@Override
	public View	getView(final int position, View vLabels, ViewGroup parent) {
		// Reuses the given row view when there is one, otherwise inflates label_list_item.
		View	root	=
			vLabels != null ? vLabels : LayoutInflater.from(parent.getContext()).inflate(R.layout.label_list_item, parent, false);

		String	label	=
			labelNames[position];

		Long	lid	=
			labelIds.get(label);

		@SuppressWarnings("AutoUnboxing")
		long	id	=
			lid != null ? lid : -1;

		// Rows other than the one with id 1 get a delete button when the list is editable. The
		// id-1 row and every row of a read-only list take the else branch.
		if (id != 1 && editable) {
			root.findViewById(R.id.delete_label).setVisibility(deletable ? View.VISIBLE : View.GONE);
			root.findViewById(R.id.create_alarm).setVisibility(View.GONE);
			
			final TextView	text	=
				root.findViewById(R.id.label_text);
			
			// Reads the label from the text tag at click time, which is set further down in this
			// method. reload then refreshes the list through notifyDataSetChanged.
			root.findViewById(R.id.delete_label).setOnClickListener(view -> {
				DataContentProvider.deleteLabelByTag(context.getContentResolver(), (String) text.getTag());
				reload();
			});
		} else {
			// INVISIBLE rather than GONE keeps these rows aligned with deletable ones.
			root.findViewById(R.id.delete_label).setVisibility(deletable ? View.INVISIBLE : View.GONE);
			
			if (editable && alarmListener != null) {
				View	vCreate	=
					root.findViewById(R.id.create_alarm);
				
				vCreate.setEnabled(alarmsEnabled);
				vCreate.setAlpha(alarmsEnabled ? 1.0f : 0.3f);
				vCreate.setVisibility(View.VISIBLE);
				
				vCreate.setOnClickListener(some_view -> {
					FastTrackActivity	sl	=
						(FastTrackActivity) alarmListener;
					
					sl.createAlarm();
				});
			}
		}

		final TextView	text	=
				root.findViewById(R.id.label_text);

		// Re-read so a missing label becomes -1L for the database, bitmap and selection lookups
		// below.
		lid	=
			labelIds.get(label);

		if (lid == null) {
			lid	=
				-1L;
		}

		//noinspection AutoUnboxing
		text.setText(AppUtils.formatCreatedByLabel(context, label, lid, labelCounts));

		text.setTag(label);

		// Loads the label's dirty and uploaded counters to choose the cloud icon.
		ContentValues	props	=
			DataContentProvider.loadLabelRow(context.getContentResolver(), new String[] {"ltDirty", "ltUploaded"}, "_id=?", new String[] {String.valueOf(lid)});

		Drawable	object	=
			null;

		if (props != null) {
			int		res;

			//noinspection ConstantConditions
			long	dirty	=
				props.get("ltDirty") != null ? props.getAsLong("ltDirty") : 0;

			//noinspection ConstantConditions
			long	uploaded	=
				props.get("ltUploaded") != null ? props.getAsLong("ltUploaded") : 0;

			// A label changed after its last upload shows the plain cloud. Example: dirty 5,
			// uploaded 3 gives ic_cloud_black. Missing values count as 0, so both missing gives
			// the done icon.
			if (dirty > uploaded) {
				res	=
					R.drawable.ic_cloud_black_16dp;
			} else {
				res	=
					R.drawable.ic_cloud_done_white_16dp;
			}

			object	=
				AppCompatResources.getDrawable(context, res);

			// setCompoundDrawables draws with the drawable's own bounds, so intrinsic bounds are
			// set first to give the icon a size.
			if (object != null) {
				object.setBounds(0, 0, object.getIntrinsicWidth(), object.getIntrinsicHeight());
			}
		}

		text.setCompoundDrawables(null, null, object, null);

		((AppCompatImageView) root.findViewById(R.id.users_bitmap_preview)).setImageBitmap(DataContentProvider.getLabelFacesBitmap(context, lid));

		final AppCompatCheckBox	slot	=
			root.findViewById(R.id.checkbox_label);

		// A partly applied label shows checked in protected mode, and protectedChecked is then
		// cleared.
		if (selectedIds.contains(lid)) {
			((LabelCheckBox) slot).protectedMode	=
					true;

			slot.setChecked(true);

			((LabelCheckBox) slot).protectedChecked	=
					false;
		} else {
			slot.setChecked(selectedLabels.containsKey(lid));
		}

		// Every bound row that is neither checked nor partly applied is queued for removal.
		if (pendingRemovals != null && !selectedLabels.containsKey(lid) && !selectedIds.contains(lid)) {
			pendingRemovals.put(lid, label);
		}

		// Tapping the text clicks the box, so both paths end in toggleLabel.
		root.findViewById(R.id.label_text).setOnClickListener(some -> slot.performClick());

		slot.setOnClickListener(some -> {
			toggleLabel(text, some);
		});

		return root;
	}

	/**
	 * Order matters: counts and ids load first, then labelNames is sized, sorted and used to prune
	 * selectedLabels. The method ends in notifyDataSetChanged, so getView never sees a stale
	 * labelNames.
	 */
	public final void	reload() {
		if (labelCounts != null) {
			ArrayMap<Long, Long[]>	itemCountsTmp	=
				new ArrayMap<>();

			DataContentProvider.fillSelectionIdsMap(context, itemCountsTmp, null);

			labelCounts.clear();

			for (Map.Entry<Long, Long[]> x: itemCountsTmp.entrySet()) {
				//noinspection AutoBoxing,unchecked,rawtypes
				((Map) labelCounts).put(x.getKey(), x.getValue().length);
			}
		}

		DataContentProvider.loadLabelIds(context.getContentResolver(), labelIds);

		labelNames	=
			new String[labelIds.size()];

		int	run	=
			0;

		for (String tag: labelIds.keySet()) {
			labelNames[run]	=
				tag;

			++run;
		}

		String	lastLabelId	=
			Preferences.getPref(context, "lastLabelUsed");

		// With no stored preference, id 1 is used, so first and second name the same label. A
		// non-numeric stored value makes parseLong throw.
		long	id	=
			lastLabelId == null ? 1 : Long.parseLong(lastLabelId);

		String	first	=
			"";

		String	second	=
			"";

		// Example: Work=1, Home=4, art=7, with 4 last used, sorts as Work, Home, art.
		for (Map.Entry<String, Long> some: labelIds.entrySet()) {
			//noinspection AutoUnboxing
			if (some.getValue() == id) {
				first	=
					some.getKey();
			}

			if (some.getValue() == 1) {
				second	=
					some.getKey();
			}
		}

		final String	secondFinal	=
				second;

		final String	firstFinal	=
				first;

		/* The label with id 1 first, the last used label second,
		  the rest by name, ignoring case. */
		Arrays.sort(labelNames, (one, two) -> compareLabels(secondFinal, firstFinal,
				one, two));

		ArraySet<Long>	valid	=
			new ArraySet<>(0);

		valid.addAll(labelIds.values());

		// Keeps only entries whose id still exists, so selections of deleted labels are dropped.
		if (selectedLabels != null) {
			ArrayMap<Long, String>	copiedTags	=
				new ArrayMap<>();

			for (Map.Entry<Long, String> entry: selectedLabels.entrySet()) {
				if (valid.contains(entry.getKey())) {
					copiedTags.put(entry.getKey(), entry.getValue());
				}
			}

			selectedLabels.clear();
			selectedLabels.putAll(copiedTags);
		}

		notifyDataSetChanged();
	}

	/**
	 * The label named by second sorts before everything, then the label named by first. All other
	 * labels compare case-insensitively by their lowercased names.
	 */
	public static int	compareLabels(String second, String first, String one, String two) {
		if (second.equals(one)) {
			return -1;
		}

		if (second.equals(two)) {
			return 1;
		}

		if (first.equals(one)) {
			return -1;
		}

		if (first.equals(two)) {
			return 1;
		}

		return one.toLowerCase().compareTo(two.toLowerCase());
	}

	/**
	 * Finds the clicked label through the text view's tag, using -1 when it is unknown. The new
	 * box state then decides whether the label joins selectedLabels or is queued in
	 * pendingRemovals.
	 */
	public void	toggleLabel(TextView text, View view) {
		AppCompatCheckBox	slot	=
			(AppCompatCheckBox) view;

		String	label	=
			((String) text.getTag());

		Long	l	=
			labelIds.get(label);

		//noinspection AutoUnboxing
		long	id	=
			l != null ? l :
				-1;

		boolean	prevState	=
			((LabelCheckBox) slot).getProtectedCheckedState();

		// Records the label as last used, which only affects ordering on the next reload.
		deleteLabelById(id);

		if (((LabelCheckBox) slot).getProtectedCheckedState()) {
			selectedLabels.put(id, label);

			if (pendingRemovals != null) {
				pendingRemovals.remove(id);
			}
		} else {
			selectedLabels.remove(id);

			// Partly applied labels stay out of pendingRemovals when unchecked.
			if (pendingRemovals != null && !selectedIds.contains(id)) {
				pendingRemovals.put(id, label);
			}
		}
	}
	
	public void	refresh() {
		reload();
	}
	
	@Override
	public int	getCount() {
		return labelIds.size();
	}

	
	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	public Object	getItem(int position) {
		return null;
	}

	/**
	 * Returns the label's id when the position is valid, and the position itself otherwise.
	 */
	@Override
	public long	getItemId(int position) {
		if (position >= 0 && position < labelNames.length) {
			//noinspection AutoUnboxing
			Long	lid	=
				labelIds.get(labelNames[position]);

			return lid != null ? lid : position;
		} else {
			return position;
		}
	}

	@Override
	public int	getViewTypeCount() {
		return 1;
	}

	/**
	 * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not hand these rows back for
	 * reuse.
	 */
	@Override
	public int	getItemViewType(int position) {
		return -1;
	}

	public final void	deleteLabelById(Long id) {
		Preferences.setLastLabelUsed(context, id);
	}
}
