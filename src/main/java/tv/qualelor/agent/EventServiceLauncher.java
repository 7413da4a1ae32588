package tv.qualelor.agent;

import android.content.Context;
import android.content.Intent;

final class EventServiceLauncher {
    /***
     * Starts {@link EventNetworkService} with event type 2.
     * If sending already in progress - no any activity.
     *
     */
    static void startEventServiceIfIdle(Context context) {
        // The in-progress flag is set before the service starts, so later calls skip launching
        // until the flag is cleared.
        if (!AgentPreferences.getInstance(context).isSendingInProgress()) {
            AgentPreferences.getInstance(context).setSendingInProgress(true);
            Intent ongoingIntent = new Intent(context, EventNetworkService.class);
            ongoingIntent.putExtra("event_type", 2);
            context.startService(ongoingIntent);
        } else {
            String tag = EventNetworkService.TAG;

        }
    }
}
