package app.overlay;

import android.content.Context;
import android.graphics.Color;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalnonia.dalnonia.EditorProto$EditorPreferences;
import com.dalnonia.dalnonia.R;

/**
 * Editor preferences are kept as serialized protobuf bytes under the class-name key. Every setter
 * saves at once.
 */
public class EditorPreferencesStore {
    public static final String PREFS_KEY = EditorProto$EditorPreferences.class.getName();
    public final Context context;
    public EditorProto$EditorPreferences.Builder builder = null;

    public EditorPreferencesStore(Context context) {
        this.context = context;


        byte[] prefsBytes = Preferences.getEditorPrefs(context, PREFS_KEY);
        if (prefsBytes != null) {
            try {
                builder = EditorProto$EditorPreferences
                        .newBuilder(EditorProto$EditorPreferences.parseFrom(prefsBytes));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }

        // Defaults are used when nothing is stored or the stored bytes fail to parse.
        if (builder == null) {

            builder = EditorProto$EditorPreferences.newBuilder();
            builder.f();
            ((EditorProto$EditorPreferences) builder.e).setStrokeColor(Color.BLACK);
            builder.f();
            ((EditorProto$EditorPreferences) builder.e).setPencilType(PencilType.PENCIL_TYPE_SIMPLE);
            builder.f();
            ((EditorProto$EditorPreferences) builder.e).setStrokeWidth(10);
            builder.f();
            ((EditorProto$EditorPreferences) builder.e).setFillColor(Color.TRANSPARENT);
            Context ctx = context;
            builder.f();
            ((EditorProto$EditorPreferences) builder.e).setText(ctx.getString(R.string.edit_sample_text));
        }
    }

    public int getStrokeColor() {
        return builder.e.getStrokeColor();
    }

    public PencilType getPencilType() {
        return builder.e.getPencilType();
    }

    public int getStrokeWidth() {
        return builder.e.getStrokeWidth();
    }

    public void setStrokeColor3(int colorInt) {
        builder.f();
        ((EditorProto$EditorPreferences) builder.e).setStrokeColor(colorInt);
        save();
    }

    public void setFillColor3(int colorInt) {
        builder.f();
        ((EditorProto$EditorPreferences) builder.e).setFillColor(colorInt);
        save();
    }


    /**
     * Writes the whole message each time, replacing the previous bytes.
     */
    public final void save() {
        Preferences.setEditorPrefs(this.context, PREFS_KEY, builder.d().toByteArray());
    }
}
