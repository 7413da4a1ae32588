package com.vallatia.osn.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the device's and the web page's part around the app under Robolectric: starts
 * MainActivity from the manifest's launcher entry, reports page start and finish as the WebView
 * would, sends the page's cordova.exec calls over Cordova's bridge and reads back what reaches the
 * page. It launches the app's own activities that the app starts and hands their results back;
 * an intent for an outside app is kept until {@link #answer} answers it.
 */
public class AppDriver {
	public final List<String> page = new ArrayList<>();
	public final List<Intent> outside = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Consumer<String> out;
	private CordovaBridge bridge;
	private int secret;
	private int callbackId;

	public AppDriver(Consumer<String> out) {
		this.out = out;
	}

	/** Starts the launcher activity, with the URI as a link that opens the app would give it. */
	public MainActivity start(String uri) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (uri != null) intent.setData(Uri.parse(uri));
		launch(intent);
		String url = shadowOf(webView()).getLastLoadedUrl();
		out.accept("launch URL: " + url);
		// The WebView's part: the page starts, cordova.js opens the bridge, the page finishes.
		webView().getWebViewClient().onPageStarted(webView(), url, null);
		bridge = ReflectionHelpers.getField(engine(), "bridge");
		secret = Integer.parseInt(bridge.promptOnJsPrompt(url, "", "gap_init:0"));
		webView().getWebViewClient().onPageFinished(webView(), url);
		settle();
		return main();
	}

	public MainActivity main() {
		return (MainActivity) stack.get(0).get();
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	public CordovaWebViewImpl appView() {
		return ReflectionHelpers.getField(main(), "appView");
	}

	public PluginManager plugins() {
		return appView().getPluginManager();
	}

	public WebView webView() {
		return (WebView) appView().getView();
	}

	private SystemWebViewEngine engine() {
		return (SystemWebViewEngine) appView().getEngine();
	}

	/** What the page's cordova.exec(service, action, args) does; returns the callback id. */
	public String exec(String service, String action, String args) {
		String id = service + (++callbackId);
		try {
			receive(bridge.jsExec(secret, service, action, id, args));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		settle();
		return id;
	}

	/** An intent that opens the running app (a link tapped elsewhere). */
	public void open(String uri) {
		stack.get(0).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		settle();
	}

	/** Answers the oldest pending outside-app intent as that app would. */
	public void answer(int resultCode, Intent data) {
		shadowOf(top()).receiveResult(outside.remove(0), resultCode, data);
		settle();
	}

	/** Lets time pass on the app's clock, with the background threads running and due alarms firing. */
	public void waitFor(long ms) {
		long wallClock = System.currentTimeMillis() + ms;
		for (long step = Math.min(ms, 100); ms > 0; ms -= step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms)));
			settle();
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime <= (rtc ? wallClock : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(alarm);
				settle();
			}
		}
	}

	/** Runs the main looper and lets background work land, then does the OS's part. */
	public void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (bridge != null) {
				try {
					receive(bridge.jsRetrieveJsMessages(secret, false));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (stack.isEmpty() || RuntimeEnvironment.getApplication().getPackageName()
						.equals(next.getComponent() == null ? null : next.getComponent().getPackageName())) {
					launch(next);
				} else {
					out.accept("outside intent: " + next + " " + next.getExtras());
					outside.add(next);
				}
			}
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				runService(next);
			}
			while (stack.size() > 1 && top().isFinishing()) {
				finishTop();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (!stack.isEmpty()) {
			out.accept("activity: " + cls.getSimpleName());
			stack.get(stack.size() - 1).pause();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** The OS's part for a started service: an IntentService handles the intent, another is started. */
	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void finishTop() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		Activity child = done.get();
		done.pause();
		out.accept("finished: " + child.getClass().getSimpleName() + " result "
				+ shadowOf(child).getResultCode());
		try {
			shadowOf(top()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
					shadowOf(child).getResultIntent());
		} catch (RuntimeException notForResult) {
			// started without a request code: nothing to hand back
		}
		stack.get(stack.size() - 1).resume();
		done.stop().destroy();
	}

	/** Splits Cordova's packed native-to-JS messages ("len payload" each) and reports them. */
	private void receive(String packed) {
		while (packed != null && !packed.isEmpty() && !packed.equals("*")) {
			int space = packed.indexOf(' ');
			int len = Integer.parseInt(packed.substring(0, space));
			String msg = packed.substring(space + 1, space + 1 + len);
			packed = packed.substring(space + 1 + len);
			if (msg.charAt(0) == 'J') {
				msg = "js: " + msg.substring(1);
			} else {
				String[] p = msg.split(" ", 3);
				msg = "callback " + p[1] + (p[0].charAt(0) == 'S' ? " success " : " error ") + p[2];
			}
			page.add(msg);
			out.accept("page <- " + msg);
		}
	}
}
