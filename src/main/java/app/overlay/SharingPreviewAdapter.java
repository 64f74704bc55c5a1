/*
 * Lists the ways a set of images can be shared, one card per option, in a RecyclerView. The
 * constructor picks the options from the note-title data of the best thumbnail and stores them as
 * caption-type codes. Each bound card gets a caption label, a visible progress bar, a click action
 * and a background load task started at high priority. The flyer option works on the whole
 * thumbnail list; every other option works on the single best thumbnail.
 */
package app.overlay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnonia.dalnonia.DataContentProvider;
import com.dalnonia.dalnonia.R;
import com.dalnonia.dalnonia.ScreenInfoProto$NotesTitle;

import java.util.Arrays;
import java.util.List;

class SharingPreviewAdapter extends RecyclerView.Adapter {

	private final ShareController owner;
	private final List<DataContentProvider.BasicThumbnailProperties> thumbnails;
	/**
	 * Adapter positions index this array directly, so its order is the order of the cards.
	 */
	final int[] captionTypes;
	private final ThumbnailViewHolder.BitmapHolderOwner holderFactory = new ThumbnailViewHolder.BitmapHolderOwner();

	SharingPreviewAdapter(ShareController owner, List<DataContentProvider.BasicThumbnailProperties> thumbnails) {
		this.owner = owner;
		this.thumbnails = thumbnails;
		final DataContentProvider.BasicThumbnailProperties originalThumbnail = ThumbnailViewHolder.pickBestProperties(thumbnails);
		int index = 0;
		// Room for six codes, one more than the five that can be added before trimming.
		int[] captionTypes = new int[6];
		// 0: original, 1: top title, 2: bottom title, 3: both titles, 7: all notes, 8: flyer
		captionTypes[index++] = 0;
		// A failure while reading the title data stops further codes from being added; if it
		// happens at the parse, only the original option stays, giving [0, 8].
		try {
			ScreenInfoProto$NotesTitle noteTitle = ScreenInfoProto$NotesTitle.parseFrom(originalThumbnail.noteTitle);
			if (noteTitle.getHasNotes()) {
				captionTypes[index++] = 7;
			}
			if (!noteTitle.getTopTitle().isEmpty() && !noteTitle.getBottomTitle().isEmpty()) {
				captionTypes[index++] = 3;
			}
			if (!noteTitle.getTopTitle().isEmpty()) {
				captionTypes[index++] = 1;
			}
			if (!noteTitle.getBottomTitle().isEmpty()) {
				captionTypes[index++] = 2;
			}
		} catch (Exception e) {
		}
		// Trimmed to the codes actually added, then grown by one slot for the flyer; with notes
		// and only a top title the result is [0, 7, 1, 8].
		captionTypes = Arrays.copyOf(captionTypes, index);
		// The flyer option is always last.
		captionTypes = Arrays.copyOf(captionTypes, captionTypes.length + 1);
		captionTypes[captionTypes.length - 1] = 8;
		this.captionTypes = captionTypes;
	}

	@Override
	public int getItemCount() {
		return captionTypes.length;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
		final View previewLayout = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.sharing_mode_preview, null);
		// Every view holder is given the same holder object from holderFactory.
		return new ThumbnailViewHolder(previewLayout, holderFactory.holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holderRef, int position) {
		final ThumbnailViewHolder holder = (ThumbnailViewHolder) holderRef;

		final ShareController owner = this.owner;
		final List<DataContentProvider.BasicThumbnailProperties> thumbnails = this.thumbnails;

		final int captionType = captionTypes[position];
		final TextView captionView = (AppCompatTextView) holder.cardView.findViewById(R.id.text_caption);
		switch (captionType) {
			case 0:
				captionView.setText(R.string.share_choosing_caption_original_images);
				break;
			case 3:
				captionView.setText(R.string.share_choosing_caption_images_with_titles);
				break;
			case 1:
				captionView.setText(R.string.share_choosing_caption_images_top_title_only);
				break;
			case 2:
				captionView.setText(R.string.share_choosing_caption_images_bottom_title_only);
				break;
			case 7:
				captionView.setText(R.string.share_choosing_caption_images_all_notes);
				break;
			case 8:
				captionView.setText(R.string.share_choosing_caption_images_flyer);
				break;
		}

		final ProgressBar progressBar = (ProgressBar) holder.cardView.findViewById(R.id.preview_generator_progress_bar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// The saver is built with the caption type, so each card renders its own variant.
		final ImageSaver saver = new ImageSaver(holder.cardView.getContext(), captionType);

		final BackgroundTask loadTask;
		// Each bind creates a new task and stores it on the holder, replacing whatever a recycled
		// holder held.
		if (captionType != 8) {
			holder.cardView.setOnClickListener(
					v -> holder.applyWithAdapter(owner, thumbnails, saver, v)
			);
			holder.thumbnailTask = new ThumbnailViewHolder.ThumbnailTask(holder.cardView, saver, ThumbnailViewHolder.pickBestProperties(thumbnails), holder.holder);
			loadTask = holder.thumbnailTask;

		} else {
			holder.cardView.setOnClickListener(
					v -> holder.applyList(owner, thumbnails, v)
			);
			holder.previewTask = new ThumbnailViewHolder.PreviewTask(holder.cardView.getContext(),
					thumbnails, holder.cardView);
			loadTask = holder.previewTask;
		}
		TaskRunner.executeOnHighPriority(loadTask);
	}
}
