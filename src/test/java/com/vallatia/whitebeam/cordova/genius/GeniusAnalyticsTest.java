/*
 * Drives the GeniusAnalytics plugin through AppDriver against a local MonitoringServer and checks
 * the requests that server records: logins, config fetches, event posts, heartbeat and location
 * reports, debug logs and logouts. Before each test, startServer clears two static singletons of
 * the agent, points the JVM trust store at the server's, then starts the app; stopServer stops
 * monitoring and closes the server. Helpers settle the app until a condition holds, filter
 * recorded requests by substring, count rows in the agent's event table and fire the scheduled
 * alarms that target a given component class.
 */
package com.vallatia.whitebeam.cordova.genius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vallatia.osn.go.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class GeniusAnalyticsTest {
	/**
	 * The line listener passed to the driver ignores every line it is given.
	 */
	private final AppDriver app = new AppDriver(line -> { });
	private MonitoringServer server;

	@Before
	public void startServer() throws Exception {
		// the agent's process-wide singletons would still hold the previous test's app
		for (String c : new String[] {"AgentPreferences", "MonitorStorage"}) {
			// Uses reflection to set each class's static field named instance to null, so no
			// instance from an earlier test carries over.
			ReflectionHelpers.setStaticField(Class.forName("tv.qualelor.agent." + c), "instance", null);
		}
		server = new MonitoringServer();
		// These must be set before the JVM builds its default SSL context, because that context
		// reads them only once, so they come before app.start.
		System.setProperty("javax.net.ssl.trustStore", MonitoringServer.trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", MonitoringServer.trustStorePassword);
		app.start(null);
	}

	@After
	public void stopServer() throws Exception {
		// Runs before server.close so the plugin is stopped while the server can still answer it.
		app.exec("GeniusAnalytics", "stopMonitoring", "[]");
		server.close();
	}

	/** Starts monitoring and waits for the login again with the encoded user id and its first event. */
	private void startMonitoring() {
		app.exec("GeniusAnalytics", "startMonitoring", "[{\"mirimon_server\":\"" + server.address
				+ "\",\"gd_operator_code\":\"12\",\"user_id\":\"user-7\",\"app_id\":\"osn\"}]");
		until(() -> !received("m=ME2&di=377&").isEmpty());
	}

	private void until(BooleanSupplier done) {
		// Settles at most 100 times and stops as soon as done holds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			app.settle();
		}
		// done is checked once more here, so a condition met on the last settle still passes; on
		// failure the message lists every recorded request, one per line.
		assertTrue(String.join("\n", server.received), done.getAsBoolean());
	}

	private List<String> received(String part) {
		return server.received.stream().filter(r -> r.contains(part)).collect(Collectors.toList());
	}

	private long storedEvents() {
		// Flags 0 opens the agent's database file read-write, outside the agent's own code.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.main().getDatabasePath("QualeLorMonitorStorage").getPath(), null, 0);
		try {
			return DatabaseUtils.queryNumEntries(db, "events");
		} finally {
			// Closed in finally so a failed count does not leave the file open for the next test.
			db.close();
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.main().getSystemService(Context.ALARM_SERVICE));
	}

	private void fire(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			// An alarm is matched by the class name in the component of the intent saved in its
			// pending intent; every matching alarm fires, and the app settles once afterwards.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				alarms().fireAlarm(alarm);
			}
		}
		app.settle();
	}

	@Test
	public void startMonitoringLogsInSavesConfigLogsInAgainWithEncodedUserIdAndPostsEvents() throws Exception {
		startMonitoring();
		List<String> logins = received("a=login");
		assertEquals(2, logins.size());
		// The first login has no user_id; the second carries it in encoded form, which
		// decodeUserId turns back into the plain id.
		assertNull(MonitoringServer.param(logins.get(0), "user_id"));
		assertEquals("user-7", server.decodeUserId(MonitoringServer.param(logins.get(1), "user_id")));
		assertEquals(2, received("GET /mirimon/config/agent.xml").size());
		assertEquals(1, received("a=logout&m=ME1").size());
		SharedPreferences prefs = app.main().getSharedPreferences("com.vallatia.osn.go.qualelor.agent", 0);
		assertEquals(server.address + "/debug", prefs.getString("debug_server", null));
		assertEquals(600000, prefs.getLong("holdoff_limit", 0));
		// the configuration's direct element carries no code list
		assertEquals("", prefs.getString("direct_event_code_list", ""));

		// stored events go out over HTTPS; no debug log while the configuration keeps it off
		assertEquals(1, received("https POST /mirimon/cgi-bin/sigevent.pl?a=se&m=ME1&di=377&").size());
		assertTrue(received("/debug/").isEmpty());
	}

	@Test
	public void alarmsSendHeartbeatAndLocationReports() throws Exception {
		LocationManager locations = (LocationManager) app.main().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.5);
		fix.setTime(1000);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ShadowTrafficStats.setTotalTxPackets(100);
		ShadowTrafficStats.setMobileTxPackets(10);
		startMonitoring();

		fire(tv.qualelor.agent.MonitoringService.class);
		// Between the two heartbeats, total packets grow by 150-100 = 50 and mobile packets by
		// 30-10 = 20; the sum is 70 = 0x46, the d0 checked below.
		ShadowTrafficStats.setTotalTxPackets(150);
		ShadowTrafficStats.setMobileTxPackets(30);
		fire(tv.qualelor.agent.MonitoringService.class);
		fire(tv.qualelor.agent.LocationService.class);
		until(() -> !received("di=90&").isEmpty());
		assertTrue(received("di=90&").get(0).contains("&d0=1eb246c0&d1=d64758c0&"));
		assertEquals(2, received("di=80&").size());
		assertEquals(2, received("di=116&").size());
		// packets sent since the first report: all interfaces plus mobile
		assertTrue(received("di=194&").get(0).contains("&d0=00000046&"));
	}

	@Test
	public void loginReplyWithoutConfigIsRetriedUntilOneCarriesIt() {
		// One login reply without a config makes the agent log in again, so three logins are
		// expected here instead of the usual two.
		server.loginsWithoutConfig.set(1);
		startMonitoring();
		assertEquals(3, received("a=login").size());
	}

	@Test
	public void debugLogReachesTheDebugUrlWhenTheConfigurationTurnsItOn() throws Exception {
		server.debug = true;
		startMonitoring();
		until(() -> !received("https GET /debug/").isEmpty());
		// The log text is matched in URL-encoded form because it travels inside the request URL.
		assertTrue(received("https GET /debug/").stream()
				.anyMatch(r -> r.contains(URLEncoder.encode("[info] Starting heartbeat", StandardCharsets.UTF_8))));
	}

	@Test
	public void refusedEventStaysStoredAndComesBackOutWhenTheNetworkReturns() {
		startMonitoring();
		// MAX_VALUE keeps every post refused until the count is reset below.
		server.eventsRefused.set(Integer.MAX_VALUE);
		// This baseline lets the next assertion see the post that was refused.
		int posts = received("sigevent.pl").size();
		fire(tv.qualelor.agent.MonitoringService.class);
		assertTrue(received("sigevent.pl").size() > posts);
		// A refused event is not dropped and stays as a row in the table.
		assertTrue(storedEvents() > 0);
		// the network goes and comes back: after the settle delay the receiver sends what is stored
		server.eventsRefused.set(0);
		ConnectivityManager network = (ConnectivityManager) app.main().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// The network is dropped and then restored, with a broadcast for each change, so the
		// receiver sees both a loss and a return.
		shadowOf(network).setActiveNetworkInfo(null);
		app.main().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(network).setActiveNetworkInfo(connected);
		app.main().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.settle();
		// Firing the receiver's alarm skips the settle delay; the wait that follows ends only once
		// the table is empty.
		fire(tv.qualelor.agent.ConnectivityChangeReceiver.class);
		until(() -> storedEvents() == 0);
		assertTrue(received("sigevent.pl").size() > posts + 2);
		assertFalse(received("di=80&").isEmpty());
	}

	@Test
	public void startMonitoringWithoutItsSettingsAnswersWithAnErrorAndLogsNothingIn() {
		// exec returns the callback id that the page's error line carries.
		String id = app.exec("GeniusAnalytics", "startMonitoring", "[{}]");
		until(() -> app.page.stream().anyMatch(line -> line.startsWith("callback " + id + " error")));
		assertTrue(received("a=login").isEmpty());
	}

	@Test
	public void stopMonitoringLogsOutAndCancelsTheAlarms() {
		startMonitoring();
		assertEquals(2, alarms().getScheduledAlarms().size());
		app.exec("GeniusAnalytics", "stopMonitoring", "[]");
		// The m=ME2 logout is expected here, unlike the m=ME1 logout seen during startMonitoring.
		until(() -> !received("a=logout&m=ME2").isEmpty());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
