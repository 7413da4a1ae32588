/*
 * Reads the current battery charge as a whole percentage from the system's sticky battery
 * broadcast.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryHelper {
    public static final String LOG_TAG = BatteryHelper.class.getSimpleName();

    private BatteryHelper() {
    }

    private static BatteryHelper instance = null;
    private int batteryLevel = -1;

    public static int getBatteryPercent(Context context){
         IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer division truncates, so level 7 on scale 10 gives 70, and level 1 on scale 3
        // gives 33.
        return level * 100 / scale;
    }
}
