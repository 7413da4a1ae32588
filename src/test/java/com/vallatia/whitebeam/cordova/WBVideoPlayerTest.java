/*
 * Drives WBVideoPlayer.play end to end: startApp serves a subtitle file, its cue image and two
 * fake streams over loopback, then each test plays a playlist, steps the clock with waitFor and
 * checks the player activity's views, its player field and the callbacks and events on the page.
 * DRMAgentDelegate.agent is shared static state: startApp clears it, and the DRM tests set a fresh
 * agent before each play that needs one. Clear content opens PlayMediaActivity, while Smooth
 * Streaming with an agent opens PlayMediaExoPlayerActivity.
 */
package com.vallatia.whitebeam.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelia.drmagent.v2.internal.DrmTestSupport;
import com.vallatia.osn.go.AppDriver;
import com.vallatia.osn.go.MainActivity;
import com.vallatia.whitebeam.cordova.obmelia.DRMAgentDelegate;
import com.vallatia.whitebeam.cordova.obmelia.activities.PlayMediaActivity;
import com.vallatia.whitebeam.cordova.obmelia.activities.PlayMediaExoPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class WBVideoPlayerTest {
	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final AppDriver app = new AppDriver(line -> { });
	private String url;

	@Before
	public void startApp() throws Exception {
		// One timed cue from 1 to 9 s whose image is cue.png in the same folder.
		Files.writeString(new File(media.getRoot(), "subs.xml").toPath(),
				"<TimedImages><I s=\"1\" e=\"9\" x=\"10\" y=\"500\" h=\"40\" w=\"200\" i=\"cue.png\"/></TimedImages>");
		Files.copy(new File("src/main/res/drawable/play_normal.png").toPath(), new File(media.getRoot(), "cue.png").toPath());
		url = AppDriver.serve(media.getRoot());
		// A 2 s advert and a 10 s main asset at the served address; the timings in the tests below
		// rest on these lengths.
		AppDriver.media(url + "ad.mp4", 2000);
		AppDriver.media(url + "main.mp4", 10000);
		// Runs before start so each test begins without an agent, whatever an earlier test left
		// there.
		DRMAgentDelegate.agent = null; // as the app starts: no agent until its credentials make one
		app.start(null);
	}

	/**
	 * Short form with the licence path on the served address and no audio choices.
	 */
	private void play(String playlist, boolean clear, String cellularSetting) {
		play(playlist, "$lic", clear, cellularSetting, "null");
	}

	/**
	 * The arguments are written with single quotes and $; the replace turns each ' into " and each
	 * $ into the served URL, so '$subs.xml' becomes that address plus subs.xml. The advert text,
	 * the asset title, the cellular prompt's texts and the cellular setting each show up in the
	 * checks below.
	 */
	private void play(String playlist, String licenseUrl, boolean clear, String cellularSetting, String audioChoices) {
		app.exec("WBVideoPlayer", "play", ("[" + playlist + ",'" + licenseUrl + "',false," + clear
				+ ",{'choices':[{'display_name':'English','location':'$subs.xml','selected':true},{'display_name':'Off','location':'','selected':false}]}"
				+ "," + audioChoices + ",true,'" + cellularSetting + "','Advert playing',{'asset_title':'Big Film'},-1"
				+ ",{'message':'Use cellular?','ok':'Yes','cancel':'No'},null,{'show':'The Show','contentId':'c1'}]")
				.replace("'", "\"").replace("$", url));
	}

	/**
	 * Resolves the id name in the top activity, so it follows whichever activity is showing.
	 */
	private View view(String id) {
		Activity top = app.top();
		return top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName()));
	}

	@Test
	public void clearContentPlaysAfterItsAdvertWithSubtitlesAndReturnsThePosition() {
		play("[{'url':'$ad.mp4','advert':true},{'url':'$main.mp4','advert':false}]", true, "on");
		assertTrue(app.top() instanceof PlayMediaActivity);
		assertEquals("Big Film", ((TextView) view("contentTitle")).getText().toString());
		assertEquals(View.VISIBLE, view("AdvertisingTextView").getVisibility());
		assertEquals("Advert playing", ((TextView) view("AdvertisingTextView")).getText().toString());

		app.waitFor(3500); // the advert ends at 2 s; the main asset is 1.5 s in
		assertEquals(View.GONE, view("AdvertisingTextView").getVisibility());
		// At 1.5 s into the main asset the 1 to 9 s cue is on screen.
		assertNotNull(((ImageView) view("SubtitleImage")).getDrawable());
		assertEquals(1f, view("SubtitleButton").getAlpha(), 0f);
		view("SubtitleButton").performClick();
		app.pick(1); // subtitles off
		assertEquals(View.INVISIBLE, view("SubtitleImage").getVisibility());
		view("PlayPauseButton").performClick(); // pause
		app.settle();
		// The pause leaves a progress event whose time is 1000 to 2999 ms.
		assertTrue(app.page.get(app.page.size() - 1).matches("js: cordova.fireDocumentEvent\\('vpProgress', \\{time: [12]\\d\\d\\d,.*"));

		view("doneButton").performClick();
		app.settle();
		List<String> last = app.page.subList(app.page.size() - 2, app.page.size());
		// start_from is the main asset's position, in the same range as the progress time.
		assertTrue(last.get(0), last.get(0).matches("callback WBVideoPlayer1 success \\{\"start_from\":[12]\\d\\d\\d}"));
		// The cellular setting passed in, on, is written back at completion.
		assertEquals("js: cordova.fireDocumentEvent('vpComplete');App.Settings.set('cellular', 'on');", last.get(1));
	}

	@Test
	public void thePlayerShowsInLandscapeWhereADragOnItsSeekBarSeeks() {
		play("[{'url':'$main.mp4'}]", true, "on");
		app.waitFor(1000);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, app.top().getResources().getConfiguration().orientation);
		// A drag to 0.6 across the bar lands past 5 s of the 10 s stream.
		app.drag(view("SeekBar"), 0.6f);
		MediaPlayer main = ReflectionHelpers.getField(app.top(), "nonDrmPlayer");
		assertTrue(String.valueOf(main.getCurrentPosition()), main.getCurrentPosition() > 5000);
		// past the subtitle's end (9 s) and back into it: the subtitle shows again
		app.drag(view("SeekBar"), 0.86f);
		app.waitFor(300);
		assertNull(((ImageView) view("SubtitleImage")).getDrawable());
		app.drag(view("SeekBar"), 0.5f);
		app.waitFor(1000);
		assertNotNull(((ImageView) view("SubtitleImage")).getDrawable());
		view("doneButton").performClick();
		app.settle();
		// Leaving the player returns MainActivity to portrait.
		assertEquals(Configuration.ORIENTATION_PORTRAIT, app.main().getResources().getConfiguration().orientation);
	}

	@Test
	public void cellularPromptAsksOnceAndTheChoiceReachesThePage() {
		// With the cellular setting null the player asks when the network turns cellular;
		// answering No ends playback with error code 8 and saves off.
		play("[{'url':'$main.mp4'}]", true, "null");
		app.waitFor(500);
		app.network("cellular");
		assertEquals("Use cellular?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		app.confirm(false);
		app.waitFor(500);
		assertTrue(app.page.toString(), app.page.get(app.page.size() - 1).contains("App.Settings.set('cellular', 'off');"));
		assertTrue(app.page.get(app.page.size() - 2).startsWith("callback WBVideoPlayer1 error {\"code\":\"8\""));
	}

	@Test
	public void phoneCallPausesPlayback() {
		play("[{'url':'$main.mp4'}]", true, "on");
		app.waitFor(1500);
		PlayMediaActivity player = (PlayMediaActivity) app.top();
		// Ringing pauses the player; back at idle the controls show but playback stays paused.
		app.phone("ringing");
		MediaPlayer main = ReflectionHelpers.getField(player, "nonDrmPlayer");
		assertFalse(main.isPlaying());
		app.phone("idle");
		assertEquals(View.VISIBLE, view("ControlPanel").getVisibility());
		assertFalse(main.isPlaying());
	}

	@Test
	public void protectedContentStopsWithoutTheAppsCredentials() {
		// With clear false and no agent the play ends at once and MainActivity is back on top,
		// with vpStart, success and vpComplete as the only page lines.
		play("[{'url':'$stream.ism/manifest'}]", false, "on");
		assertTrue(app.top() instanceof MainActivity);
		assertEquals(List.of("js: cordova.fireDocumentEvent('vpStart');", "callback WBVideoPlayer1 success sOK",
				"js: cordova.fireDocumentEvent('vpComplete');App.Settings.set('cellular', 'on');"), app.page);
	}

	@Test
	public void verifyAnswersOneAndAPlayWithoutMainAssetIsRefused() {
		// verifyReturnValue answers the number 1; a playlist holding only an advert is refused,
		// and vpStart follows the error line.
		app.exec("WBVideoPlayer", "verifyReturnValue", "[]");
		play("[{'url':'$ad.mp4','advert':true}]", true, "on");
		assertEquals(List.of("callback WBVideoPlayer1 success n1", "callback WBVideoPlayer2 error sPlease specify a main asset URL",
				"js: cordova.fireDocumentEvent('vpStart');"), app.page);
	}

	/** A Smooth Streaming manifest of one 20 s chunk a stream (DrmTestSupport's), served with its fragments. */
	private void smooth(String name, String protection) throws Exception {
		// Each fragment file holds its own path as text: two video quality levels plus English and
		// French audio, matching the en and fr audio choices.
		File dir = new File(media.getRoot(), name);
		dir.mkdirs();
		Files.writeString(new File(dir, "Manifest").toPath(), DrmTestSupport.smooth(200000000, "<c d=\"200000000\"/>", protection));
		for (String fragment : new String[] {"QualityLevels(400000)/Fragments(video=0)", "QualityLevels(1200000)/Fragments(video=0)",
				"QualityLevels(128000)/Fragments(audio_en=0)", "QualityLevels(128000)/Fragments(audio_fr=0)"}) {
			File file = new File(dir, fragment);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), fragment);
		}
	}

	@Test
	public void withTheAppsCredentialsSmoothStreamingPlaysInTheDrmPlayerAndARefusedLicenseIsAnError() throws Exception {
		// Records each licence request it receives in received.
		LicenseServer licenses = new LicenseServer();
		smooth("clear", "");
		String licenseUrl = licenses.address + "rightsmanager.asmx";
		smooth("protected", DrmTestSupport.protection("<KID>AAECAwQFBgcICQoLDA0ODw==</KID><LA_URL>" + licenseUrl + "</LA_URL>"));
		String audio = "{'choices':[{'display_name':'English','name':'en','selected':true},{'display_name':'French','name':'fr','selected':false}]}";
		// behind the credential check: the agent that the app makes with its credentials
		DRMAgentDelegate.agent = DrmTestSupport.exoplayerAgent(config -> { });
		// The clear manifest needs no licence, so it plays in PlayMediaExoPlayerActivity with the
		// subtitle showing after 1.5 s.
		play("[{'url':'$clear/Manifest'}]", "$lic", false, "on", audio);
		app.waitFor(1500);
		assertTrue(app.top() instanceof PlayMediaExoPlayerActivity);
		assertNotNull(((ImageView) view("SubtitleImage")).getDrawable());
		view("AudioButton").performClick();
		app.pick(1); // French
		com.obmelia.drmagent.v2.mediaplayer.MediaPlayer player = ReflectionHelpers.getField(app.top(), "drmMediaPlayer");
		assertEquals("fr", player.getAudioTrack().language);
		app.waitFor(500);
		view("doneButton").performClick();
		app.settle();
		// start_from is between 1000 and 9999 ms.
		assertTrue(app.page.get(app.page.size() - 2).matches("callback WBVideoPlayer1 success \\{\"start_from\":[1-9]\\d\\d\\d}"));

		// A new agent for the second play, since the first player released its agent when done.
		DRMAgentDelegate.agent = DrmTestSupport.exoplayerAgent(config -> { });
		play("[{'url':'$protected/Manifest'}]", licenseUrl, false, "on", audio);
		app.waitFor(1000);
		// One request reached the licence server, and its refusal returns code 0 with start_from
		// -1 as the second callback.
		licenses.close();
		assertEquals(1, licenses.received.size());
		assertEquals("callback WBVideoPlayer2 error {\"code\":\"0\",\"start_from\":-1}", app.page.get(app.page.size() - 2));
	}

	@Test
	public void withTheAppsCredentialsTheFastForwardKeyAndTheSeekBarMoveTheDrmPlayersPosition() throws Exception {
		smooth("clear", "");
		DRMAgentDelegate.agent = DrmTestSupport.exoplayerAgent(config -> { });
		play("[{'url':'$clear/Manifest'}]", "$lic", false, "on", "null");
		app.waitFor(1500);
		com.obmelia.drmagent.v2.mediaplayer.MediaPlayer player = ReflectionHelpers.getField(app.top(), "drmMediaPlayer");
		// wallClock is read together with from so that played and moved cover the same span.
		long from = player.getCurrentPosition(), wallClock = System.currentTimeMillis();
		app.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		app.waitFor(600); // ticks at 0 and 500 ms, 4 s each
		app.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		long played = System.currentTimeMillis() - wallClock; // the SDK player's clock is the wall clock
		long moved = player.getCurrentPosition() - from;
		// Two 4 s ticks put moved about 8 s ahead of played; the check asks for more than 3 s.
		assertTrue(moved + " ms in " + played, moved > played + 3000);
		view("surface").performClick(); // the controls show again
		app.drag(view("SeekBar"), 0.2f); // back to about 4 s of the 20
		assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() < 8000);
		view("doneButton").performClick(); // the player ends and releases the agent
		app.settle();
	}
}
