/*
 * Drives the MSFSocial Cordova plugin through AppDriver as a page would. Each exec gets the next
 * callback id, such as MSFSocial1, and results land in the driver's page list, while dialogs and
 * activities go to out. The share tests install apps that take shared text, pick one in the
 * dialog, inspect the intent held for it and answer with a result code.
 */
package com.vallatia.msf.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.vallatia.osn.go.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSFSocialTest {
	/**
	 * Every line AppDriver reports, such as dialogs and started activities, collects here for the
	 * contains checks.
	 */
	private final List<String> out = new ArrayList<>();
	private final AppDriver app = new AppDriver(out::add);

	/**
	 * Starts the app without a link and installs four apps that take shared text; the expected
	 * chooser lists three of them, sorted by package, and leaves out org.other.notes.
	 */
	private void installSharers() {
		app.start(null);
		for (String pkg : new String[] {"org.other.notes", "com.twitter.android", "com.android.email", "com.facebook.katana"}) {
			app.install(pkg);
		}
	}

	@Test
	public void shareListsTheSharersAndSendsTheChosenOneMessageAndUrl() {
		installSharers();
		app.exec("MSFSocial", "share", "[\"hi\", \"http://x.test/\", \"Title\"]");
		assertTrue(out.contains("dialog: Share with... | com.android.email | com.facebook.katana | com.twitter.android"));
		// Row 2 of that sorted list is com.twitter.android.
		app.pick(2);
		Intent sent = app.outside.get(0);
		assertEquals("com.twitter.android", sent.getComponent().getPackageName());
		assertEquals("hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("hi\nhttp://x.test/", sent.getStringExtra(Intent.EXTRA_TEXT));
		app.answer(Activity.RESULT_OK, null);
		assertEquals(List.of("callback MSFSocial1 success sCOMPLETE"), app.page);
	}

	@Test
	public void shareToFacebookSendsTheUrlAndShareToTwitterMessageAndUrl() {
		installSharers();
		app.exec("MSFSocial", "shareToFacebook", "[\"hi\", \"http://x.test/\"]");
		assertTrue(out.contains("dialog: Share with... | com.facebook.katana"));
		app.pick(0);
		assertEquals("http://x.test/", app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT));
		app.answer(Activity.RESULT_CANCELED, null);
		app.exec("MSFSocial", "shareToTwitter", "[\"hi\", \"http://x.test/\"]");
		assertTrue(out.contains("dialog: Share with... | com.twitter.android"));
		app.pick(0);
		assertEquals("hi\nhttp://x.test/", app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT));
		app.answer(Activity.RESULT_FIRST_USER, null);
		// Going by these results, RESULT_CANCELED still ends in success with CANCELED, while
		// RESULT_FIRST_USER ends in an error.
		assertEquals(List.of("callback MSFSocial1 success sCANCELED",
				"callback MSFSocial2 error sSomething went wrong with sharing"), app.page);
	}

	@Test
	public void shareWithoutMessageUrlOrSharerGivesErrors() {
		app.start(null);
		app.install("com.android.email");
		app.exec("MSFSocial", "share", "[]");
		app.exec("MSFSocial", "shareToFacebook", "[\"hi\"]");
		app.exec("MSFSocial", "shareToTwitter", "[\"hi\", \"http://x.test/\"]");
		// Each call fails its own check: share has no message, shareToFacebook has no URL, and
		// shareToTwitter has both but only com.android.email is installed.
		assertEquals(List.of("callback MSFSocial1 error sPlease supply a message to share",
				"callback MSFSocial2 error sPlease supply a URL to share",
				"callback MSFSocial3 error {\"code\":\"NO_SHARER\",\"sharer\":\"twitter\"}"), app.page);
	}

	@Test
	public void facebookSignInNeedsInitThenOpensTheSdkLoginWhichFailsWithoutNetwork() {
		app.start(null);
		app.exec("MSFSocial", "facebookConnect", "[]");
		app.exec("MSFSocial", "isLoggedToFacebook", "[]");
		app.exec("MSFSocial", "facebookInit", "[\"1234\"]");
		app.exec("MSFSocial", "facebookConnect", "[\"email\"]");
		app.exec("MSFSocial", "isLoggedToFacebook", "[]");
		assertTrue(out.contains("activity: LoginActivity"));
		assertTrue(out.stream().anyMatch(l -> l.startsWith("dialog: web page https://m.facebook.com/v2.2/dialog/oauth?")
				&& l.contains("client_id=1234")));
		// Callbacks 1 and 2 fail before init. After init with 1234, connect opens LoginActivity
		// and an oauth dialog that AppDriver fails with no network, so callback 4 errors and the
		// later status is unknown.
		assertEquals(List.of("callback MSFSocial1 error sMust call init before login.",
				"callback MSFSocial2 error sMust call init before getLoginStatus.",
				"callback MSFSocial3 success sOK",
				"callback MSFSocial4 error {\"errorMessage\":\"Facebook error: Session was closed and was not closed normally\"}",
				"callback MSFSocial5 success {\"status\":\"unknown\"}"), app.page);
	}
}
