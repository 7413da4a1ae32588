/*
 * Reads the current volume of the Android music stream through a static call that needs only a
 * Context and uses no instance state.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.media.AudioManager;

public class VolumeHelper {
    public static final String TAG = VolumeHelper.class.getSimpleName();
    private static VolumeHelper instance = null;
    private int lastVolume = -1;

    public static int getMusicVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService("audio");
        int musicVolume = audioManager.getStreamVolume(3);
        return musicVolume;
    }
}
