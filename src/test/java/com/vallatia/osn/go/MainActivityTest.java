/*
 * Starts MainActivity through AppDriver under different device setups and checks which bundled
 * page it loads, the orientation it asks for, and how an app-argument query value reaches the page
 * as one handleOpenURL call.
 */
package com.vallatia.osn.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Collects the driver's log lines; the tests read the launch URL from the first one.
	 */
	private final List<String> out = new ArrayList<>();
	private final AppDriver app = new AppDriver(out::add);

	@Test
	public void phoneGetsPhonePageInPortraitAndTheStartArgumentOnce() {
		// The percent-encoded argument decodes to say "hi", so the page call carries it with its
		// quotes escaped for JavaScript.
		MainActivity main = app.start("http://example.test/open?app-argument=say%20%22hi%22");
		assertEquals("launch URL: file:///android_asset/www/phone.html", out.get(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(List.of("js: handleOpenURL(\"say \\\"hi\\\"\");"), app.page);

		// a later page load does not send it again
		app.webView().getWebViewClient().onPageStarted(app.webView(), "x", null);
		app.webView().getWebViewClient().onPageFinished(app.webView(), "x");
		app.settle();
		assertEquals(1, app.page.size());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
	public void tabletGetsConfiguredPageAndNewIntentArgumentAtOnce() {
		app.start(null);
		assertEquals("launch URL: file:///android_asset/www/index.html", out.get(0));
		assertTrue(app.page.isEmpty());
		app.open("http://example.test/open?app-argument=42");
		assertEquals(List.of("js: handleOpenURL(\"42\");"), app.page);
		// A link without app-argument adds nothing to the page.
		app.open("http://example.test/open?other=1");
		assertEquals(1, app.page.size());
	}

	@Test
	public void amazonTelevisionGetsTelevisionPage() {
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("AFTMM");
		app.start(null);
		assertEquals("launch URL: file:///android_asset/www/television.html", out.get(0));
	}
}
