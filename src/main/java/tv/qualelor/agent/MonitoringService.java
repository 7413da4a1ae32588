/*
 * Runs periodic monitoring as an alarm-driven BroadcastReceiver. Each alarm firing schedules the
 * next one-shot alarm from the heartbeat interval, then runs each report that preferences enable:
 * heartbeat, CPU, memory and network. scheduleAlarm and cancelAlarm build matching PendingIntents,
 * so a zero or negative interval cancels the chain.
 */
package tv.qualelor.agent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class MonitoringService extends BroadcastReceiver {
	public static final String  LOG_TAG = MonitoringService.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {	
		// Rescheduling comes before the reports, so the chain continues even if a report throws.
		scheduleAlarm(context, AgentPreferences.getInstance(context).getHeartbeatInterval());
				
		if (AgentPreferences.getInstance(context).isHeartbeatActive()) {
			AnalyticsAgent.getInstance().reportHeartbeat(context);
		}
		if (AgentPreferences.getInstance(context).isCpuActive()) {
			AnalyticsAgent.getInstance().reportCpuLoad(context);
		}
		if (AgentPreferences.getInstance(context).isMemoryActive()) {
			AnalyticsAgent.getInstance().reportMemoryUsage(context);
		}
		if (AgentPreferences.getInstance(context).isNetworkActive()) {
			AnalyticsAgent.getInstance().reportNetworkStats(context);
		}
	}
	
	static void scheduleAlarm(Context context, long updateIntervalMills) {
		new StringBuilder("scheduled (interval=").append(updateIntervalMills).append(")");

		if (0L < updateIntervalMills) {
			AlarmManager serviceScheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, MonitoringService.class);
			// The request code and intent match cancelAlarm's, and FLAG_CANCEL_CURRENT replaces
			// any earlier PendingIntent, so at most one alarm is pending.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 654138898, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// From KitKat on, set may be deferred, so setExact is used. With RTC, an alarm due
			// while the device sleeps is delivered when it next wakes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// With an interval of 60000, the alarm fires about one minute after now.
				serviceScheduler.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + updateIntervalMills, pendingIntent);
			} else {
				serviceScheduler.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + updateIntervalMills, pendingIntent);
			}
		} else {
			Log.w(LOG_TAG, "Wrong update interval " + updateIntervalMills + ". Service will be stopped");
			cancelAlarm(context);
		}
	}

	static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, MonitoringService.class);
		// AlarmManager.cancel matches alarms by intent equality, so this intent mirrors the one
		// scheduleAlarm registers.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 654138898, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager serviceScheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		serviceScheduler.cancel(pendingIntent);
		context.stopService(intent);
	}
}
