package nu.draranor.inbrowser.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Wraps an activity's base context so the audio service is taken from the application context and
 * does not keep the activity alive.
 */
public class AudioServiceActivityLeak extends ContextWrapper {

    private AudioServiceActivityLeak(Context base) {
        super(base);
    }

    public static Context preventLeakOf(Context base) {
        return new AudioServiceActivityLeak(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
