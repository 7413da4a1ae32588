/*
 * Reports whether a wired headset is plugged in, by reading the last headset-plug broadcast that
 * the system keeps; only the class itself can create an instance.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/* HeadsetState
 */
public class HeadsetState {

    public static final String TAG = HeadsetState.class.getSimpleName();

    private static HeadsetState instance = null;
    private boolean receiverRegistered = false;

    // reads the sticky headset plug broadcast without registering a receiver
    public static boolean isHeadsetPlugged(Context context) {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // With a null receiver this returns only the current sticky intent, or null if none
        // exists, which is reported as unplugged.
        Intent intent = context.registerReceiver(null, ifilter);

        if (intent != null) {
            // A missing state extra defaults to 0, so only an explicit 1 counts as plugged.
            boolean plugged = (intent.getIntExtra("state", 0) == 1);
            return plugged;
        }
        return false;
    }

    private HeadsetState() {
    }
}
