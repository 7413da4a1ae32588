package com.vallatia.osn.go;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plays the device's and the web page's part around the app under Robolectric: starts
 * MainActivity from the manifest's launcher entry, reports page start and finish as the WebView
 * would, sends the page's cordova.exec calls over Cordova's bridge and reads back what reaches the
 * page. It launches the app's own activities that the app starts and hands their results back,
 * creates the services it starts (one instance each while running) and the surfaces of the
 * SurfaceViews that show; an intent for an outside app is kept until {@link #answer} answers it.
 * It reports each dialog as it opens. The screen turns to the orientation that the top activity
 * asks for.
 */
public class AppDriver {
	public final List<String> page = new ArrayList<>();
	public final List<Intent> outside = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<View> surfaces = new HashSet<>();
	private final Consumer<String> out;
	private CordovaBridge bridge;
	private Dialog shownDialog;
	private int secret;
	private int callbackId;

	public AppDriver(Consumer<String> out) {
		this.out = out;
	}

	/** Starts the launcher activity, with the URI as a link that opens the app would give it. */
	public MainActivity start(String uri) {
		Application app = RuntimeEnvironment.getApplication();
		// granted at install, as the manifest's normal permissions are on a device
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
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

	/** Installs an outside app that takes shared text (ACTION_SEND text/plain), as on a device. */
	public void install(String pkg) {
		ComponentName share = new ComponentName(pkg, pkg + ".Share");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(share);
		pm.addIntentFilterForActivity(share, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
	}

	/** Taps item N of the open popup menu, else row N of the open dialog's list. */
	public void pick(int row) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		if (popup != null && shadowOf(popup).isShowing()) {
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(row));
			popup.dismiss();
			settle();
			return;
		}
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		settle();
	}

	/** Taps the open dialog's OK (positive) or other (negative) button. */
	public void confirm(boolean ok) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	/** A finger drag on the view at its place on the screen: down at its left padding, moves, up at that fraction of its width. */
	public void drag(View view, float fraction) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float from = at[0] + view.getPaddingLeft(), to = at[0] + fraction * view.getWidth(), y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from + (to - from) * i / 4, y, 0);
			top().dispatchTouchEvent(event);
			event.recycle();
			settle();
		}
	}

	/** A key pressed and released on the top activity, e.g. a remote's fast-forward (90). */
	public void key(int code) {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** Answers the oldest pending outside-app intent as that app would. */
	public void answer(int resultCode, Intent data) {
		shadowOf(top()).receiveResult(outside.remove(0), resultCode, data);
		settle();
	}

	/** The device's media decoders know the stream at url, a 1280x720 video lasting ms (Android's MediaPlayer). */
	public static void media(String url, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1280);
			ReflectionHelpers.setField(shadow, "videoHeight", 720);
		});
	}

	/** The active network becomes wifi, cellular or none, and the change is broadcast. */
	public void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) main().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
				kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		main().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** The phone's call state becomes ringing, offhook or idle, as the telephony broadcast says. */
	public void phone(String state) {
		main().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state.toUpperCase()));
		settle();
	}

	/** Serves the files under dir over HTTP on loopback, as the page's media server would. */
	public static String serve(File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			File f = new File(dir, ex.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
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
			for (ActivityController<? extends Activity> a : stack) createSurfaces(a.get().getWindow().getDecorView());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing()) createSurfaces(d.getWindow().getDecorView());
			}
			while (stack.size() > 1 && top().isFinishing()) {
				finishTop();
			}
			if (!stack.isEmpty()) orient(top());
			dialog();
		}
	}

	/** Reports a dialog as it opens; a web page it loads fails, as with no network here. */
	private void dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || dialog == shownDialog || !dialog.isShowing()) return;
		shownDialog = dialog;
		List<String> texts = new ArrayList<>();
		WebView web = walk(dialog.getWindow().getDecorView(), texts);
		String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
		boolean remote = url != null && url.startsWith("http");
		if (remote) texts.add("web page " + url + " (no network here)");
		out.accept("dialog: " + String.join(" | ", texts));
		if (remote) {
			web.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
		}
	}

	/** Collects the texts shown under v; returns a web view there, if any. */
	private static WebView walk(View v, List<String> texts) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) texts.add(((TextView) v).getText().toString());
		WebView web = v instanceof WebView ? (WebView) v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = walk(((ViewGroup) v).getChildAt(i), texts);
			if (web == null) web = w;
		}
		return web;
	}

	/** The OS's part for a SurfaceView: its surface is created once it shows. */
	private void createSurfaces(View view) {
		if (view instanceof SurfaceView && view.isShown() && surfaces.add(view)) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				c.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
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
		ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent);
		orient(started.get());
		// the OS tells a started activity which one started it
		if (!stack.isEmpty()) shadowOf(started.get()).setCallingActivity(top().getComponentName());
		// as on a device, an activity that finishes in onCreate goes no further than that
		if (!started.create().get().isFinishing()) started.start().postCreate(null).resume().visible().topActivityResumed(true);
		stack.add(started);
	}

	/**
	 * The device's part: the screen turns to the orientation that the activity asks for (by
	 * setRequestedOrientation, else its manifest entry), and the activities get the new configuration.
	 */
	private void orient(Activity activity) {
		int asked = activity.getRequestedOrientation();
		if (asked == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			try {
				asked = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
		}
		int wanted;
		switch (asked) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				wanted = Configuration.ORIENTATION_LANDSCAPE;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				wanted = Configuration.ORIENTATION_PORTRAIT;
				break;
			default:
				return;
		}
		if (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == wanted) return;
		RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
		for (ActivityController<? extends Activity> a : stack) a.configurationChange();
	}

	/** The OS's part for a started service: an IntentService handles the intent, another is started. */
	/** Runs an IntentService's work; keeps one instance of another service while it runs. */
	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		Class<? extends Service> cls = serviceClass(intent);
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
			return;
		}
		ServiceController<? extends Service> running = services.get(intent.getComponent());
		if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
			services.put(intent.getComponent(), running = Robolectric.buildService(cls, intent).create());
		}
		running.startCommand(0, 1);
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
		if (!top().isFinishing()) stack.get(stack.size() - 1).resume();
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
