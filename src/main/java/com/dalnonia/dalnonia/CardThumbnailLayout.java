/*
 * Shows one thumbnail card: its date and alarm indicator, title and subtitle text, cloud backup
 * icon, processing spinner and selection check mark. It also sizes the thumbnail image to the
 * stored picture's aspect ratio. The fields position, properties and contentObserver are filled in
 * by other code in the package. The observer is unregistered when the view detaches. The spinner
 * and check mark are looked up under the nearest ancestor with id card_view, not inside this
 * layout. While properties is null the layout counts as unbound: onMeasure skips image sizing, and
 * getRowSelId must not be called.
 */
package com.dalnonia.dalnonia;

import android.content.Context;
import android.database.ContentObserver;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class CardThumbnailLayout extends ConstraintLayout {

    int position =0;
    /**
     * Null until the card is bound; onMeasure and CardThumbnailObserver both test it before using
     * row data.
     */
    DataContentProvider.BasicProperties properties =null;
    ContentObserver contentObserver = null;

    public CardThumbnailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The null check covers a constructor run in which the indicator is not found among this
        // layout's children.
        AppCompatImageView alarmIndicator = (AppCompatImageView)findViewById(R.id.alarm_indicator);
        if(alarmIndicator!=null) {
            alarmIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requires this layout to sit inside a view with id card_view; the loop has no stop other than
     * finding that id.
     */
    private View getRootWrapper(){
        View view = (View) this.getParent();
        while(view.getId() != R.id.card_view){
            view=(View) view.getParent();
        }
        return view;
    }

    final void updateDateAndAlarm(long datetime, boolean alarmImminent){
        final TextView textBelowThumbnailDate = (TextView) findViewById(R.id.text_below_thumbnail_date);
        // Formats the epoch-millisecond value as a short date in the default locale.
        final java.text.DateFormat datetimeFormat = DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        final String datetimeString = datetimeFormat.format(new Date(datetime));
        textBelowThumbnailDate.setText(datetimeString);

        final AppCompatImageView alarmIndicator = (AppCompatImageView)findViewById(R.id.alarm_indicator);
        if(alarmIndicator!=null) {
            // An imminent alarm shows the icon and starts its animation; otherwise the icon is
            // hidden and any running animation is cleared.
            alarmIndicator.setVisibility(alarmImminent ? View.VISIBLE : View.INVISIBLE);
            if (alarmImminent) {
                alarmIndicator.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alarm_indicator_animation));
            }else{
                alarmIndicator.clearAnimation();
            }
        }
    }

    final void updateTitles(NotesProtos.ImageNotes imagenotes){
        TextView textAboveThumbnail = (TextView) findViewById(R.id.text_above_thumbnail);
        TextView textBelowThumbnailBelowTitle = (TextView) findViewById(R.id.text_below_thumbnail_below_title);
        TextView textBelowThumbnailDate = (TextView) findViewById(R.id.text_below_thumbnail_date);

        AppCompatImageView imageview = (AppCompatImageView) findViewById(R.id.icon_notes_title);

        // With no notes object, or with no notes, title or subtitle, only the date is shown and
        // the title area collapses.
        if(imagenotes == null || !(imagenotes.hasNotes || !imagenotes.title.isEmpty() || !imagenotes.subtitle.isEmpty())){
            textAboveThumbnail.setVisibility(GONE);
            textBelowThumbnailBelowTitle.setVisibility(GONE);
            textBelowThumbnailDate.setVisibility(VISIBLE);
            imageview.setVisibility(INVISIBLE);
        }else {
            // Starts false, so the first test depends only on an empty title combined with notes
            // being present.
            boolean setNudgedIcon=false;

            // without a title but with notes only the notes icon is shown
            if(!setNudgedIcon && (imagenotes.title.isEmpty() && imagenotes.hasNotes)) {
                textAboveThumbnail.setText("");
                setNudgedIcon=true;
                imageview.setVisibility(VISIBLE);
            }
            // Otherwise the title text is shown and the icon hidden; the title may be empty when
            // only a subtitle exists.
            if(!setNudgedIcon){
                imageview.setVisibility(INVISIBLE);
                textAboveThumbnail.setText(imagenotes.title);
            }
            textAboveThumbnail.setVisibility(VISIBLE);

            // A subtitle takes the date's place; INVISIBLE keeps the hidden view's space, unlike
            // the GONE used in the branch above.
            if(!imagenotes.subtitle.isEmpty()) {
                textBelowThumbnailBelowTitle.setVisibility(VISIBLE);
                textBelowThumbnailDate.setVisibility(INVISIBLE);
                textBelowThumbnailBelowTitle.setText(imagenotes.subtitle);
            }else {
                textBelowThumbnailDate.setVisibility(VISIBLE);
                textBelowThumbnailBelowTitle.setVisibility(INVISIBLE);
            }
        }
    }

    void setOnTitleClickListener(OnClickListener clickListener){
        // Both listener setters attach to the title text view, not to the whole card.
        final TextView textAboveThumbnail = findViewById(R.id.text_above_thumbnail);
        textAboveThumbnail.setOnClickListener(clickListener);
    }

    void setOnTitleLongPressListener(OnLongClickListener longClickListener){
        final TextView textAboveThumbnail = findViewById(R.id.text_above_thumbnail);
        textAboveThumbnail.setOnLongClickListener(longClickListener);
    }

    /**
     * @return returns basic properties of this card thumbnail layout which is tracked for changes by contentObserver
     */
    public DataContentProvider.BasicProperties getBasicProperties() {
        return properties;
    }

    public AppCompatImageView getImageView() {
        return (AppCompatImageView) findViewById(R.id.thumbnail_saved_screenshot);
    }

    int getPosition() {
        return position;
    }

    boolean getProcessingIndicator(){
        final View processingIndicator = getRootWrapper().findViewById(R.id.progress_bar_processing);
        // False also when the card_view ancestor has no spinner.
        return processingIndicator!=null && processingIndicator.getVisibility() == VISIBLE;
    }

    long getRowSelId(){
        // Requires properties to be set; there is no null check here.
        return properties.rowSelId;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (contentObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(contentObserver);
            new StringBuilder("Unregistering content observer for ").append(properties != null ? properties.rowSelId : "null");
            contentObserver = null;
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(properties==null) {
            return;
        }

        // The first measure gives the card width. The image is then set to that width, with a
        // height that keeps the stored aspect ratio, capped at twice the width. E.g. width 500
        // with a stored 1080x2400 gives 1111, capped to 1000. A stored width of 0 gives infinity,
        // so the cap applies; if the height is also 0, the result is NaN and casts to 0.
        AppCompatImageView imageView = (AppCompatImageView) findViewById(R.id.thumbnail_saved_screenshot);
        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
        imageLayoutParams.width=getMeasuredWidth();
        final float screenplayHeightProportionalToWidth = (float) properties.height * getMeasuredWidth() / properties.width;
        imageLayoutParams.height= (int) Math.min((screenplayHeightProportionalToWidth), 2 * getMeasuredWidth());
        // Measures again so the children are laid out with the image's new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProcessingIndicator(boolean processing){
        final View processingIndicator = getRootWrapper().findViewById(R.id.progress_bar_processing);
        if(processingIndicator !=null) {
            // Not processing hides the spinner with GONE, so it takes no space.
            processingIndicator.setVisibility(processing ? VISIBLE : GONE);
        }
    }

    public void setCheckMarkVisible(boolean visible){
        // No null check here: the card_view ancestor must contain the check-mark layout. The
        // animation runs on the direct parent, not on this layout.
        getRootWrapper().findViewById(R.id.layout_check_mark_for_thumbnail).setVisibility(visible ? VISIBLE : GONE);

        if(visible){
            Animation shakeRotateScale = android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.selected_indicator_animation);
            ((View) getParent()).startAnimation(shakeRotateScale);
        }else{
            ((View) getParent()).clearAnimation();
        }
    }

    void setProcessingState(long rowParentSelId){
        // Processing is looked up for the parent row id passed in, not for this card's own row.
        final boolean isProcessing = DataContentProvider.isProcessing(getContext().getContentResolver(), rowParentSelId);
        setProcessingIndicator(isProcessing);
    }

    /**
     * Update cloud indicator
     */
    void setStateOfCloudBackup(DataContentProvider.BasicProperties baseProperties){
        // All three cloud icons are hidden first, so each branch below leaves exactly one visible.
        View viewCloudCheck = findViewById(R.id.cloud_done);
        viewCloudCheck.setVisibility(View.INVISIBLE);
        View viewCloudClock = findViewById(R.id.cloud_pending);
        viewCloudClock.setVisibility(View.INVISIBLE);
        View viewCloudOff = findViewById(R.id.cloud_off);
        viewCloudOff.setVisibility(View.INVISIBLE);

        // Equal cloud and local versions count as backed up; otherwise the icon shows off when
        // backup is unavailable and pending when it is available.
        boolean isSaved = baseProperties.cloudVersion == baseProperties.localVersion;
        if(isSaved){
            viewCloudCheck.setVisibility(View.VISIBLE);
        }else {
            boolean canSaveNow = AppUtils.isCloudBackupAvailable(getContext());
            if(!canSaveNow){
                viewCloudOff.setVisibility(View.VISIBLE);
            }else {
                viewCloudClock.setVisibility(View.VISIBLE);
            }
        }
    }
}
