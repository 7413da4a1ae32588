/*
 * Turns tagged log messages into TrackedEvent records stamped with the current time, and also
 * offers small string helpers for keys and caller names. Every logging entry point prefixes its
 * message with a category tag and goes through recordEvent. recordEvent stores the event through
 * MonitorStorage only while AgentPreferences holds a non-empty user ID, and when debug mode is on
 * it also hands a readable copy to DebugNetworkService.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;

final class EventLogger {

    static void info(Context context, String message) {
        info(context, message, new String[] {});
    }

    static void info(Context context, String message, String... payload) {
        EventLogger.recordEvent(context, new TrackedEvent("[info] " + message, System.currentTimeMillis(), payload));
    }

    static void event(Context context, String message, String... payload) {
        EventLogger.recordEvent(context, new TrackedEvent("[EVENT] " + message, System.currentTimeMillis(), payload));
    }

    static void event(Context context, String message) {
        event(context, message, new String[] {});
    }

    static void comms(Context context, String message, String... payload) {
        EventLogger.recordEvent(context, new TrackedEvent("[comms] " + message, System.currentTimeMillis(), payload));
    }

    static void apiCall(Context context, String message) {
        apiCall(context, message, new String[] {});
    }

    static void apiCall(Context context, String message, String... payload) {
        EventLogger.recordEvent(context, new TrackedEvent("API CALL: " + message, System.currentTimeMillis(), payload));
    }

    /**
     * Events are dropped while the stored user ID is null or empty: they are neither stored nor
     * sent to the debug service. The limit value read from AgentPreferences is passed with each
     * insert, narrowed to int.
     */
    private static void recordEvent(Context context, TrackedEvent logEvent) {
        String devLog = logEvent.getName() + ", props:" + Arrays.toString(logEvent.getProperties());
        String userId = AgentPreferences.getInstance(context).getUserId();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        MonitorStorage.getInstance().insertEvent(logEvent, (int) AgentPreferences.getInstance(context).getLimitValue());

        if(AgentPreferences.getInstance(context).isDebugActive()) {
            // The debug copy carries event type 9 with the user ID and a text built from the name
            // and the payload array, for example info(context, "Logout") gives "[info] Logout,
            // props:[]".
            Intent intent = new Intent(context, DebugNetworkService.class);
            intent.putExtra("event_type", 9);
            intent.putExtra("event_param_1", userId);
            intent.putExtra("event_param_2", devLog);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
        }
     }

    /**
     * Builds a colon-separated key from the first four metric indices.
     *
     * @param  event  an EventRecord
     * @return key
     */
    static String formatFirstKey(EventRecord event) {
        // For example metrics 3, 0, 12 and 7 give "3:0:12:7", with no separator after the last
        // value.
        return event.getMetric0() + ":" + event.getMetric1() + ":" +
            event.getMetric2() + ":" + event.getMetric3();
    }

    /**
     * Builds a colon-separated key from the first four ranks.
     *
     * @param  event  an EventRecord
     * @return key
     */
    static String formatSecondKey(EventRecord event) {
        return event.getRank0() + ":" + event.getRank1() + ":" +
            event.getRank2() + ":" + event.getRank3();
    }

    // Returns the calling method's name, converted from camelCase to lower snake_case.
    public static String callerMethodName() {
        String fullName = "";
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Returns an empty string when the stack has no frame at index 3, or when that frame's
        // method name is empty.
        if (trace.length > 3) {
            fullName = trace[3].getMethodName();
            if (!TextUtils.isEmpty(fullName)) {
                // Splitting before each uppercase letter and joining the lowercased parts with
                // underscores turns "sendReport" into "send_report". Consecutive capitals become
                // separate parts, so "getURL" gives "get_u_r_l".
                String[] parts = fullName.split("(?=\\p{Upper})");
                StringBuilder out = new StringBuilder();
                for(String part : parts) {
                    if (out.length() != 0) {
                        out.append("_");
                    }
                    out.append(part.toLowerCase());
                }
                fullName = out.toString();
            }
        }
        return fullName;
    }
}
