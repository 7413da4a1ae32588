/*
 * Exercises the banner plugin through Cordova calls: tests create a banner with createBannerView
 * and requestAd, find the resulting views among the web view's siblings, and check their size,
 * position, visibility and the document events written to the page. One test makes the calls off
 * the UI thread to check that a request sent before the banner exists is served once settle runs
 * the queued work.
 */
package com.vallatia.whitebeam.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.vallatia.osn.go.AppDriver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The banner plugin as Cordova creates it, on a phone of 320 x 470 dp at mdpi (1 px = 1 dp). */
@RunWith(RobolectricTestRunner.class)
public class WBGoogleAdMobTest {
	private static final String S = "WBGoogleAdMob";
	private final AppDriver app = new AppDriver(s -> { });

	@Before
	public void start() {
		app.start(null);
	}

	/**
	 * Builds the arguments as unit, size, position and the close-button flag, then requests an ad
	 * with a true argument; returns null if no AdView was added.
	 */
	private AdView banner(String size, String position, String unit, boolean close) {
		app.exec(S, "createBannerView", "[\"" + unit + "\",\"" + size + "\",\"" + position + "\"," + close + "]");
		app.exec(S, "requestAd", "[true]");
		return find(AdView.class);
	}

	/**
	 * Looks only at the direct children of the web view's parent, so a view nested deeper is not
	 * found; null means no view of that type is there.
	 */
	private <T extends View> T find(Class<T> type) {
		ViewGroup parent = (ViewGroup) app.webView().getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
		}
		return null;
	}

	private String event(String name) {
		return "js: cordova.fireDocumentEvent('" + name + "');";
	}

	private String last() {
		return app.page.get(app.page.size() - 1);
	}

	@Test
	public void eachSizeAtEachPositionIsReceivedOrRemovedWhenWiderThanTheScreen() {
		// For BANNER at inside-bottom the expected top is 470 - 50 - 5 = 415 on this 470 dp
		// screen; the last two sizes are 468 and 728 wide, more than the 320 dp screen, so they
		// end hidden.
		Object[][] cases = { // size, position, width, top, fits
				{"BANNER", "inside-bottom", 320, 470 - 50 - 5, true},
				{"IAB_MRECT", "inside-top", 300, 43, true},
				{"SMART_BANNER", "top", 320, 0, true},
				{"IAB_BANNER", "inside-top", 468, 43, false},
				{"IAB_LEADERBOARD", "inside-top", 728, 43, false}};
		for (Object[] c : cases) {
			// Marks where this case's page lines start so the noneMatch check looks only at them.
			int from = app.page.size();
			AdView ad = banner((String) c[0], (String) c[1], "ca-app-pub-0/1", false);
			assertEquals((String) c[0], c[2], ad.getWidth());
			if ((boolean) c[4]) {
				assertEquals((String) c[0], c[3], (int) ad.getY());
				assertEquals("js: cordova.fireDocumentEvent('onReceiveAd', {position: '" + c[1] + "'});", last());
				assertEquals(View.VISIBLE, ad.getVisibility());
			} else {
				assertEquals(event("onAdvertRemoved"), last());
				assertEquals(View.INVISIBLE, ad.getVisibility());
				assertTrue(app.page.subList(from, app.page.size()).stream().noneMatch(line -> line.contains("onReceiveAd")));
			}
			// Deletes the banner so the next case starts with no AdView in the layout.
			app.exec(S, "deleteBanner", "[]");
			assertNull(find(AdView.class));
		}
	}

	@Test
	public void requestSentBeforeTheViewIsBuiltIsServedOnceItIs() throws Exception {
		// On a device exec runs on the web view's bridge thread, so the banner is built later on
		// the UI thread.
		CordovaPlugin plugin = app.plugins().getPlugin(S);
		// Calls execute directly, with its own CallbackContext ids, on a separate thread rather
		// than through the driver.
		Thread bridge = new Thread(() -> {
			try {
				plugin.execute("createBannerView", new JSONArray("[\"u\",\"BANNER\",\"inside-top\",false]"),
						new CallbackContext("a", app.appView()));
				plugin.execute("requestAd", new JSONArray("[]"), new CallbackContext("b", app.appView()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		// join makes both calls finish before settle runs what they queued on the UI thread.
		bridge.join();
		app.settle();
		assertEquals(50, find(AdView.class).getHeight());
		assertEquals("js: cordova.fireDocumentEvent('onReceiveAd', {position: 'inside-top'});", last());
	}

	@Test
	public void hideShowMoveAndDeleteBanner() {
		AdView ad = banner("BANNER", "inside-top", "u", true);
		String hide = app.exec(S, "hideBanner", "[]");
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(View.GONE, find(ImageButton.class).getVisibility());
		String show = app.exec(S, "showBanner", "[]");
		assertEquals(View.VISIBLE, ad.getVisibility());
		String move = app.exec(S, "moveBanner", "[\"inside-bottom\"]");
		assertEquals(43, (int) ad.getY());
		String delete = app.exec(S, "deleteBanner", "[]");
		assertNull(find(AdView.class));
		assertNull(find(ImageButton.class));
		// Each exec returned its callback id, and each id got a success OK line.
		for (String id : List.of(hide, show, move, delete)) {
			assertTrue(id, app.page.contains("callback " + id + " success sOK"));
		}
		assertEquals(event("onAdvertRemoved"), last());
	}

	@Test
	public void adEventsAndCloseButtonReachThePage() {
		AdView ad = banner("BANNER", "inside-top", "u", true);
		// Tapping the ad opens AdActivity; tapping its content's first child then leaves the app
		// with a VIEW intent, and back closes it, each step firing one event.
		ad.performClick();
		app.settle();
		assertEquals(event("onPresentScreen"), last());
		assertTrue(app.top() instanceof AdActivity);
		((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0).performClick();
		app.settle();
		assertEquals(event("onLeaveApplication"), last());
		assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());
		app.top().onBackPressed();
		app.settle();
		assertEquals(event("onDismissScreen"), last());

		// The close button exists because the banner was made with close true; tapping it removes
		// the banner and then fires the dismissed event, in that order.
		find(ImageButton.class).performClick();
		app.settle();
		assertEquals(List.of(event("onAdvertRemoved"), event("onAdvertDismissed")),
				app.page.subList(app.page.size() - 2, app.page.size()));
		assertNull(find(AdView.class));

		// An empty ad unit makes the request fail.
		banner("BANNER", "inside-top", "", false);
		assertEquals("js: cordova.fireDocumentEvent('onFailedToReceiveAd', {'error': 'Invalid request'});", last());
	}
}
