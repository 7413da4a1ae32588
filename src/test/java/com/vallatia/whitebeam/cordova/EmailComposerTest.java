/*
 * Drives the EmailComposer plugin through exec and checks the mail intent it hands to outside
 * apps, then the page script and callback that follow its result.
 */
package com.vallatia.whitebeam.cordova;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.vallatia.osn.go.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailComposerTest {
	private final AppDriver app = new AppDriver(line -> { });

	@Test
	public void composerResultReachesThePage() {
		app.start(null);
		app.exec("EmailComposer", "showEmailComposer", "[\"a@b.test\", \"Hello\", \"Body\"]");
		Intent mail = app.outside.get(0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.test", mail.getDataString());
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(List.of(), app.page);

		// Answering the oldest outside intent with RESULT_OK, which is -1, gives the page's result
		// call and then the plugin's first callback.
		app.answer(Activity.RESULT_OK, null);
		assertEquals(List.of("js: EmailComposer._didFinishWithResult(-1)",
				"callback EmailComposer1 success sOK"), app.page);
	}

	@Test
	public void subjectIsRequired() {
		app.start(null);
		// With only an address in the arguments the call fails at once and no intent leaves the
		// app.
		app.exec("EmailComposer", "showEmailComposer", "[\"a@b.test\"]");
		assertEquals(List.of("callback EmailComposer1 error sEmailComposer: Please provide a subject"), app.page);
		assertEquals(List.of(), app.outside);
	}
}
