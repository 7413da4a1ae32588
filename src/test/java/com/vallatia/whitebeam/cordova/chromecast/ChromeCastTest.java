/*
 * Plays a clear stream with subtitles, makes a cast device appear, taps the route button to move
 * the video and subtitle cue onto a presentation on a second display, then taps it again to bring
 * playback back to the phone.
 */
package com.vallatia.whitebeam.cordova.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.media.MediaRouter;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.vallatia.osn.go.AppDriver;
import com.vallatia.whitebeam.cordova.obmelia.activities.PlayMediaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChromeCastTest {
	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final AppDriver app = new AppDriver(s -> { });

	/**
	 * Finds a view by id name under the given root, which may be the phone's window or the
	 * presentation's.
	 */
	private static View view(Activity a, View root, String name) {
		return root.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	@Test
	public void theTappedCastDeviceShowsThePlayerUntilTappedAgain() throws Exception {
		// One cue from 1 to 5 s at 180,500, 360 by 36.
		Files.writeString(new File(media.getRoot(), "subs.xml").toPath(),
				"<TimedImages><I s=\"1\" e=\"5\" x=\"180\" y=\"500\" h=\"36\" w=\"360\" i=\"cue.png\"/></TimedImages>");
		Files.copy(new File("src/main/res/drawable/play_normal.png").toPath(), new File(media.getRoot(), "cue.png").toPath());
		String url = AppDriver.serve(media.getRoot());
		AppDriver.media(url + "main.mp4", 10000);
		app.start(null);
		app.exec("WBVideoPlayer", "play", ("[[{'url':'$main.mp4'}],'$lic',false,true,{'choices':[{'display_name':'English',"
				+ "'location':'$subs.xml','selected':true},{'display_name':'Off','location':'','selected':false}]},null,true,'on','',{},-1,{}]")
				.replace("'", "\"").replace("$", url));
		PlayMediaActivity player = (PlayMediaActivity) app.top();
		View phone = player.getWindow().getDecorView();
		View button = view(player, phone, "media_route_button");
		// With no cast device on the network the route button is not visible.
		assertNotEquals(View.VISIBLE, button.getVisibility());

		MediaRouter.getInstance(player).addCastDevice("Lounge TV");
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		app.settle();
		assertTrue(ChromeCastManager.isRemoteDisplayActive());
		// The latest dialog is the presentation, shown on a display other than the default one.
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		Display tv = presentation.getWindow().getWindowManager().getDefaultDisplay();
		assertNotEquals(Display.DEFAULT_DISPLAY, tv.getDisplayId());
		// the 1280x720 video fills the TV, the phone shows the packshot, the cue goes to the TV
		assertEquals(1280, view(player, presentation.getWindow().getDecorView(), "videoSurfaceView").getLayoutParams().width);
		assertEquals(View.VISIBLE, view(player, phone, "packshotImageView").getVisibility());
		// At 1.5 s the 1 to 5 s cue is active, so its image is set on the TV's subtitle view.
		app.waitFor(1500);
		ImageView cue = (ImageView) view(player, presentation.getWindow().getDecorView(), "subtitleImageView");
		assertNotNull(cue.getDrawable());
		// a 360x36 cue at 180,500 of the 720x576 frame, fitted to 1280x720: scale 1.25, centred 190 px in
		assertEquals(450, cue.getLayoutParams().width);
		assertEquals(415f, cue.getX(), 0f);

		// The second tap ends remote display, closes the presentation and hides the packshot on
		// the phone.
		button.performClick();
		app.settle();
		assertFalse(ChromeCastManager.isRemoteDisplayActive());
		assertFalse(presentation.isShowing());
		assertNotEquals(View.VISIBLE, view(player, phone, "packshotImageView").getVisibility());
	}
}
