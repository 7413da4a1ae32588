/*
 * Static helpers that the agent calls to persist events and to start or stop periodic work.
 * storeEvent writes one row to the local events table and trims the table to the limit from
 * AgentPreferences. It then starts the event-sending service when the LoginManager reports a
 * login. startMonitoring schedules the MonitoringService alarm at the heartbeat interval,
 * scheduleLocation schedules or runs location reports, and the two start...Service methods cancel
 * the alarm and the location updates.
 */
package tv.qualelor.agent;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

final class MonitoringTasks {

    public static final String logTag = MonitoringTasks.class.getSimpleName();

    private MonitoringTasks() {
    }

    static void init() {
    }

    static void storeEvent(Context context, EventRecord event) {
        MonitorStorage monitorStorage = MonitorStorage.getInstance();
        // The limit comes from preferences as a long and is cast to int for the OFFSET in the
        // delete below.
        int recordsToKeep = (int)AgentPreferences.getInstance(context).getLimitValue();
        SQLiteDatabase db = monitorStorage.openDatabase();

        // Every event field gets its own column, and the properties map is stored as JSON text.
        ContentValues values = new ContentValues();
        values.put("name", event.getName());
        values.put("timestamp", event.getTimestamp());
        values.put("properties", JsonUtils.mapToJson(event.getProperties()).toString());
        values.put("event_id", event.getEventId());
        values.put("flags", event.getFlags());
        values.put("dt", event.getDateTime());
        values.put("dms", event.getDurationMs());
        values.put("d0", event.getMetric0());
        values.put("d1", event.getMetric1());
        values.put("d2", event.getMetric2());
        values.put("d3", event.getMetric3());
        values.put("r0", event.getRank0());
        values.put("r1", event.getRank1());
        values.put("r2", event.getRank2());
        values.put("r3", event.getRank3());
        values.put("dlt", event.getDelta());
        values.put("sq", event.getSequence());
        values.put("md", event.getMode());

        db.insert("events", null, values);

        // The subquery finds the timestamp of the last row within the limit in newest-first order,
        // and only strictly older rows are deleted. With a limit of 100, rows tied with the 100th
        // newest survive, so the table can exceed 100 rows. With fewer than 100 rows the subquery
        // is empty, the comparison is NULL, and nothing is deleted.
        String rawQueryToDeleteOldRecords = "timestamp<(SELECT timestamp FROM events ORDER BY timestamp DESC LIMIT 1 OFFSET " + (recordsToKeep - 1) + ")";
        db.delete("events", rawQueryToDeleteOldRecords, null);
        monitorStorage.closeDatabase();

        // starting event sending while logged in
        if (AnalyticsAgent.getInstance().getSender().isLoggedIn()) {
            EventServiceLauncher.startEventServiceIfIdle(context);
        }
    }

    static void startMonitoring(Context context) {
        // These checks only decide which lines are logged; the alarm is scheduled at the heartbeat
        // interval whatever they return.
        if (AgentPreferences.getInstance(context).isHeartbeatActive())
            EventLogger.info(context, "Starting heartbeat");

        if (AgentPreferences.getInstance(context).isCpuActive())
            EventLogger.info(context, "Starting load average check");

        if (AgentPreferences.getInstance(context).isMemoryActive())
            EventLogger.info(context, "Starting memory usage check");

        if (AgentPreferences.getInstance(context).isNetworkActive())
            EventLogger.info(context, "Starting network stats check");

        MonitoringService.scheduleAlarm(context, AgentPreferences.getInstance(context).getHeartbeatInterval());
    }

    static void startMonitoringService(Context context) {
        // Cancels the MonitoringService alarm; logout calls this so periodic reports stop.
        MonitoringService.cancelAlarm(context);
    }


    static void scheduleLocation(Context context) {
        final long locationInterval = AgentPreferences.getInstance(context).getLocationInterval();
        // A positive interval schedules repeating updates, zero reports the location once right
        // away, and a negative interval does nothing.
        if (0 < locationInterval) {
            EventLogger.info(context, "Periodic location check (" + locationInterval + " ms)");
            LocationService.scheduleUpdates(context, locationInterval);
        } else if (0 == locationInterval) {
            EventLogger.info(context, "Single location check");
            AnalyticsAgent.getInstance().reportLocation(context);
        }
    }

    static void startLocationService(Context context) {
        // Cancels location updates; logout calls this.
        LocationService.cancelUpdates(context);
    }
}
