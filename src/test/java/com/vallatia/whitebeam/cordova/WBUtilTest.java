/*
 * Calls the WBUtil plugin through the driver and checks its callbacks against cookies set for one
 * URL, the Build values and the input method state.
 */
package com.vallatia.whitebeam.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.vallatia.osn.go.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WBUtilTest {
	private static final String URL = "http://example.test/";
	private final AppDriver app = new AppDriver(line -> { });

	@Before
	public void startApp() {
		app.start(null);
	}

	/**
	 * Takes the callback line off the end of the page list so each check sees only this call's
	 * result; the callback id still rises with every exec, which is why the ids below run from
	 * WBUtil1 to WBUtil6.
	 */
	private String call(String action, String args) {
		app.exec("WBUtil", action, args);
		return app.page.remove(app.page.size() - 1);
	}

	@Test
	public void removeLoginCookiesKeepsTheOthers() {
		// Of these four cookies only keep=2 is left after removeLoginCookies for this URL.
		for (String c : new String[] {"LoginCookieX=1", "keep=2", "ClientCookieY=3", "ASP.NET_SessionId=4"}) {
			CookieManager.getInstance().setCookie(URL, c);
		}
		assertEquals("callback WBUtil1 success sOK", call("removeLoginCookies", "[\"" + URL + "\"]"));
		assertEquals("keep=2", CookieManager.getInstance().getCookie(URL));
		// With no URL in the array the call fails with that message.
		assertEquals("callback WBUtil2 error sPlease supply a base URL to check against",
				call("removeLoginCookies", "[]"));
	}

	@Test
	public void countryCodeAndDeviceInfo() {
		String args = "[\"" + URL + "\"]";
		// With no IPC_Country cookie the code is empty and the device info ends with none.
		assertEquals("callback WBUtil1 success s", call("getCountryCode", args));
		assertTrue(call("getDeviceInfo", args).endsWith(", none"));
		CookieManager.getInstance().setCookie(URL, "IPC_Country=GB");
		assertEquals("callback WBUtil3 success sGB", call("getCountryCode", args));
		assertTrue(call("getDeviceInfo", args).endsWith(", 15 (35), robolectric, robolectric, GB"));
		// Without a URL the device info again ends with none even though the cookie is set.
		assertTrue(call("getDeviceInfo", "[]").endsWith(", none"));
		// A value of BLOCKED gives an empty code.
		CookieManager.getInstance().setCookie(URL, "IPC_Country=BLOCKED");
		assertEquals("callback WBUtil6 success s", call("getCountryCode", args));
	}

	@Test
	public void softKeyboardShowsAndHides() {
		InputMethodManager imm = (InputMethodManager) app.main().getSystemService(Context.INPUT_METHOD_SERVICE);
		call("showSoftKeyboard", "[]");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		call("hideSoftKeyboard", "[]");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
