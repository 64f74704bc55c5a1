/*
 * Refreshes one card when the content it watches changes. A change is used only when the URI's
 * last path segment equals the bound row id. It then requeries that row, updates the cloud icon
 * and passes the new properties to the callback. After that it refreshes the titles from the
 * stored notes, the processing state, and the date and alarm. Changes that arrive after the
 * layout's properties are cleared are dropped.
 */
package com.dalnonia.dalnonia;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

final class CardThumbnailObserver extends ContentObserver {

    final CardThumbnailLayout layout;
    final CardThumbnailViewAdapter.PropertiesCallback callback;

    CardThumbnailObserver(CardThumbnailLayout layout, Handler handler, CardThumbnailViewAdapter.PropertiesCallback callback) {
        // onChange is delivered through the given handler, and it updates the layout's views
        // directly.
        super(handler);
        this.layout = layout;
        this.callback = callback;
    }
    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        if(layout.properties == null) {
            return; // too late - we are already unbinded
        }

        // The row id is compared as its decimal string against the URI's last segment, so changes
        // to other rows are skipped.
        if(!uri.getLastPathSegment().equals(String.valueOf(layout.properties.rowSelId))){
            new StringBuilder("Change was for a different rowSelId = ").append(uri.getLastPathSegment())
                    .append(" while was waiting for changes in ").append(layout.properties.rowSelId).append(" so ignoring it");
            return; //this is a change we are not interested in
        }

        new StringBuilder("onChange selfChange = ").append(selfChange).append(" uri = ").append(uri);

        DataContentProvider.BasicPropertiesList basicProperties = DataContentProvider.queryBasicProperties(layout.getContext().getContentResolver(), layout.properties.rowSelId);
        // A row that no longer exists leaves the card unchanged.
        if (basicProperties.count == 0) {
            return; //not found
        }
        final DataContentProvider.BasicProperties singleProperties = basicProperties.get(0);
        layout.setStateOfCloudBackup(singleProperties);

        callback.onPropertiesChanged(singleProperties);

        NotesProtos.ImageNotes draftNotes=null;
        // No stored notes leaves draftNotes null, so updateTitles takes its hidden-title path;
        // bytes that fail to parse are replaced by an empty ImageNotes.
        if (singleProperties.notes != null && singleProperties.notes.length != 0)
            try {
                draftNotes = NotesProtos.ImageNotes.parseFrom(singleProperties.notes);
            } catch (Exception iex){
                draftNotes = (NotesProtos.ImageNotes) NotesProtos.ImageNotes.newBuilder().build();
            }
        layout.updateTitles(draftNotes);

        // Uses the bound properties, not the freshly queried ones, for the parent row id and the
        // date.
        layout.setProcessingState(layout.properties.rowParentSelId);
        boolean alarmImminent = DataContentProvider.isAlarmImminent(layout.getContext().getContentResolver(), layout.properties.rowSelId);
        layout.updateDateAndAlarm(layout.properties.datetime, alarmImminent);
    }


}
