/*
 * Keeps the editor's drawing settings in a protobuf builder, loaded in the constructor from bytes
 * stored under the class-name key, with defaults when nothing is stored or the bytes do not parse.
 * Each setter changes the builder and writes the whole message back; getters only read the
 * builder.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.EditorProto$EditorPreferences;
import com.dalnonia.dalnonia.R;

public class EditorPreferencesStore {
    public static final String PREFS_KEY = EditorProto$EditorPreferences.class.getName();
    public final Context context;
    /**
     * Non-null once the constructor returns.
     */
    public EditorProto$EditorPreferences.Builder preferences = null;

    public EditorPreferencesStore(Context context) {
        this.context = context;


        byte[] prefsBytes = Preferences.getEditorPrefs(context, PREFS_KEY);
        if (prefsBytes != null) {
            try {
                preferences = EditorProto$EditorPreferences
                        .newBuilder(EditorProto$EditorPreferences.parseFrom(prefsBytes));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        if (preferences == null) {

            // These defaults stay in memory until a setter calls save.
            preferences = EditorProto$EditorPreferences.newBuilder();
            preferences.setStrokeColor(Color.BLACK);
            preferences.setPencilType(PencilType.PENCIL_TYPE_SIMPLE);
            preferences.setStrokeWidth(10);
            preferences.setFillColor(Color.TRANSPARENT);
            Context ctx = context;
            preferences.setText(ctx.getString(R.string.edit_sample_text));
        }
    }

    public int getStrokeColor() {
        return preferences.getStrokeColor();
    }

    public PencilType getPencilType() {
        return preferences.getPencilType();
    }

    public int getStrokeWidth() {
        return preferences.getStrokeWidth();
    }

    public void setStrokeColor(int colorInt) {
        preferences.setStrokeColor(colorInt);
        save();
    }

    public void setFillColor(int colorInt) {
        preferences.setFillColor(colorInt);
        save();
    }


    public final void save() {
        // Serializes the full message and overwrites the stored bytes.
        Preferences.setEditorPrefs(this.context, PREFS_KEY, preferences.build().toByteArray());
    }
}
