/*
 * Wraps a context so that lookups of the audio service go to the application context, while every
 * other system service is resolved through the wrapped base context.
 */
package app.overlay;

import android.content.Context;
import android.content.ContextWrapper;

public class AudioAwareContextWrapper extends ContextWrapper {
    public AudioAwareContextWrapper(final Context base) {
        super(base);
    }

    @Override
    public Object getSystemService(final String name) {
        return (Context.AUDIO_SERVICE.equals(name)) ?
                getApplicationContext().getSystemService(name) :
                super.getSystemService(name);
    }
}
