package com.vallatia.osn.go;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import standin.MonitoringServer;

/**
 * The app's start: runs MainActivity under Robolectric as Android would from the launcher, then
 * reads on standard input what the web page would send, one line each:
 * <pre>
 *   SERVICE ACTION [json array]   cordova.exec(SERVICE, ACTION, args)
 *   cookie URL NAME=VALUE         a cookie set for URL, as the page's server would
 *   answer CODE [json extras]     the oldest outside app's intent returns CODE
 *   open URI                      a link opens the running app
 *   install PACKAGE               installs an outside app that takes shared text
 *   pick N                        taps item N (from 0) of the open popup menu, else row N
 *                                 of the open dialog's list
 *   confirm ok|cancel             taps the open dialog's positive or negative button
 *   castdevice NAME               a cast device named NAME appears on the network
 *   serve DIR                     serves DIR's files over HTTP on loopback: $MEDIA in a line
 *   media URL MS                  the device can play the stream at URL, a 1280x720 video lasting MS
 *   network wifi|cellular|none    the active network changes
 *   phone ringing|offhook|idle    the phone's call state changes
 *   press IDNAME | back           taps a view of the top activity (by id name, else by class
 *                                 name: the first such view, e.g. AdView) | the back key
 *   drag IDNAME FRACTION          a finger drag on that view, from its left padding to that
 *                                 fraction of its width
 *   key CODE                      a key pressed and released on the top activity (90 fast
 *                                 forward, 89 rewind, 85 play/pause)
 *   wait MS                       lets MS milliseconds pass
 *   screenshot FILE.png           the top activity's window as PNG
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		if (args.length > 0) System.setProperty("start.uri", args[0]);
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver(System.out::println);
		MonitoringServer monitor = new MonitoringServer(); // the analytics agent's server: $MONITOR in a line
		System.setProperty("javax.net.ssl.trustStore", MonitoringServer.trustStore);
		System.setProperty("javax.net.ssl.trustStorePassword", MonitoringServer.trustStorePassword);
		monitor.log = request -> System.out.println("monitor <- " + request);
		System.out.println("monitoring server: " + monitor.address);
		app.start(System.getProperty("start.uri"));
		String media = ""; // the files that `serve` serves: $MEDIA in a line
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().replace("$MONITOR", monitor.address).replace("$MEDIA", media).split("\\s+", 3);
			String rest = w.length > 2 ? w[2] : "";
			try {
				switch (w[0]) {
					case "": break;
					case "quit": return;
					case "cookie": CookieManager.getInstance().setCookie(w[1], rest); break;
					case "answer": app.answer(Integer.parseInt(w[1]), extras(rest)); break;
					case "open": app.open(w[1]); break;
					case "install": app.install(w[1]); break;
					case "pick": app.pick(Integer.parseInt(w[1])); break;
					case "confirm": app.confirm(w[1].equals("ok")); break;
					case "castdevice": MediaRouter.getInstance(app.main()).addCastDevice((w[1] + " " + rest).trim()); break;
					case "serve": System.out.println("serving " + w[1] + " at " + (media = AppDriver.serve(new java.io.File(w[1])))); break;
					case "media": AppDriver.media(w[1], Integer.parseInt(rest)); break;
					case "network": app.network(w[1]); break;
					case "phone": app.phone(w[1]); break;
					case "back": app.top().onBackPressed(); app.settle(); break;
					case "press": view(app, w[1]).performClick(); app.settle(); break;
					case "drag": app.drag(view(app, w[1]), Float.parseFloat(rest)); break;
					case "key": app.key(Integer.parseInt(w[1])); break;
					case "wait": app.waitFor(Long.parseLong(w[1])); break;
					case "screenshot": screenshot(app.top().getWindow().getDecorView(), w[1]); break;
					default: app.exec(w[0], w[1], rest.isEmpty() ? "[]" : rest);
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
	}

	private static View view(AppDriver app, String idName) {
		int id = app.top().getResources().getIdentifier(idName, "id", app.top().getPackageName());
		return id != 0 ? app.top().findViewById(id) : byClass(app.top().getWindow().getDecorView(), idName);
	}

	private static View byClass(View v, String name) {
		if (v.getClass().getSimpleName().equals(name)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byClass(((ViewGroup) v).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	private static Intent extras(String json) throws Exception {
		Intent data = new Intent();
		JSONObject o = new JSONObject(json.isEmpty() ? "{}" : json);
		for (Iterator<String> k = o.keys(); k.hasNext(); ) {
			String key = k.next();
			data.putExtra(key, o.getString(key));
		}
		return data;
	}

	private static void screenshot(View root, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screenshot: " + file);
	}
}
