package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for mediarouter-v7's MediaRouter (not served), under the names the app calls: a() the
 * routes, a(route) selects one, b() the default route, RouteInfo.u() the route's extras. It keeps
 * the list of routes of this app (the phone's own default route first); a cast device appearing
 * on the network is added with addCastDevice (the start's "castdevice NAME", tests). Selecting a
 * route tells the callbacks whose selector the old route matches that it is unselected (b), then
 * those whose selector the new route matches that it is selected (a).
 */
public final class MediaRouter {
	private static MediaRouter router;
	private final Context app;
	private final List<RouteInfo> routes = new ArrayList<>();
	private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<>();
	private RouteInfo selected;

	private MediaRouter(Context app) {
		this.app = app;
		selected = new RouteInfo("Phone", "android.media.intent.category.LIVE_VIDEO", new Bundle());
		routes.add(selected);
	}

	/** One router per application (so a new application, as in each test, starts with none). */
	public static MediaRouter getInstance(Context context) {
		if (router == null || router.app != context.getApplicationContext()) {
			router = new MediaRouter(context.getApplicationContext());
		}
		return router;
	}

	public static List<RouteInfo> a() {
		return new ArrayList<>(router.routes);
	}

	public static RouteInfo b() {
		return router.routes.get(0);
	}

	public static void a(RouteInfo route) {
		RouteInfo old = router.selected;
		if (old == route) return;
		router.selected = route;
		for (Map.Entry<Callback, MediaRouteSelector> c : new ArrayList<>(router.callbacks.entrySet())) {
			if (old.matchesSelector(c.getValue())) c.getKey().b(old);
		}
		for (Map.Entry<Callback, MediaRouteSelector> c : new ArrayList<>(router.callbacks.entrySet())) {
			if (route.matchesSelector(c.getValue())) c.getKey().a(route);
		}
	}

	public RouteInfo getSelectedRoute() {
		return selected;
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		callbacks.put(callback, selector);
	}

	public void removeCallback(Callback callback) {
		callbacks.remove(callback);
	}

	/** A cast device named name appears on the network; returns its route. */
	public RouteInfo addCastDevice(String name) {
		Bundle extras = new Bundle();
		extras.putParcelable(CastDevice.EXTRA, new CastDevice(name, name));
		RouteInfo route = new RouteInfo(name, CastDevice.CATEGORY_CAST, extras);
		routes.add(route);
		for (Callback c : new ArrayList<>(callbacks.keySet())) c.onRoutesChanged();
		return route;
	}

	public abstract static class Callback {
		/** The route is selected. */
		public void a(RouteInfo route) {
		}

		/** The route is unselected. */
		public void b(RouteInfo route) {
		}

		/** A route appeared or went. */
		public void onRoutesChanged() {
		}
	}

	public static final class RouteInfo {
		private final String name;
		private final String category;
		private final Bundle extras;

		RouteInfo(String name, String category, Bundle extras) {
			this.name = name;
			this.category = category;
			this.extras = extras;
		}

		public String getName() {
			return name;
		}

		public Bundle u() {
			return extras;
		}

		/** A category matches itself and its sub-categories ("CATEGORY/app id"). */
		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String wanted : selector.categories) {
				if (wanted.equals(category) || wanted.startsWith(category + "/")) return true;
			}
			return false;
		}
	}
}
