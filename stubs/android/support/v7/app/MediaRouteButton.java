package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for mediarouter-v7's MediaRouteButton (not served): a button labelled "Cast" that shows
 * only while a route matching its selector is on the network (whatever visibility the app asks
 * for otherwise). A tap connects to the first such route, or, while one is selected, stops casting
 * (selects the default route) as the real button's dialogs would.
 */
public class MediaRouteButton extends Button {
	private MediaRouter router;
	private MediaRouteSelector selector;
	private int visibility = VISIBLE;
	private final MediaRouter.Callback refresh = new MediaRouter.Callback() {
		@Override
		public void a(MediaRouter.RouteInfo route) {
			refresh();
		}

		@Override
		public void b(MediaRouter.RouteInfo route) {
			refresh();
		}

		@Override
		public void onRoutesChanged() {
			refresh();
		}
	};

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Cast");
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		router = MediaRouter.getInstance(getContext());
		router.removeCallback(refresh);
		this.selector = selector;
		router.addCallback(selector, refresh, 0);
		refresh();
	}

	@Override
	public void setVisibility(int visibility) {
		this.visibility = visibility;
		refresh();
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (selector == null) return false;
		if (router.getSelectedRoute().matchesSelector(selector)) {
			MediaRouter.a(MediaRouter.b());
			return true;
		}
		for (MediaRouter.RouteInfo route : MediaRouter.a()) {
			if (route.matchesSelector(selector)) {
				MediaRouter.a(route);
				return true;
			}
		}
		return false;
	}

	private void refresh() {
		boolean available = false, casting = false;
		if (selector != null) {
			for (MediaRouter.RouteInfo route : MediaRouter.a()) available |= route.matchesSelector(selector);
			casting = router.getSelectedRoute().matchesSelector(selector);
		}
		setText(casting ? "Casting" : "Cast");
		super.setVisibility(visibility == VISIBLE && !available ? INVISIBLE : visibility);
	}
}
