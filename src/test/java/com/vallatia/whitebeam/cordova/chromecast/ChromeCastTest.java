package com.vallatia.whitebeam.cordova.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.cast.CastDevice;
import com.vallatia.osn.go.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChromeCastTest {
	private final AppDriver app = new AppDriver(s -> { });

	/** Drives ChromeCastManager as the player activities do (until they are in the build). */
	public static class Player extends Activity implements CastMediaPlayerI {
		SurfaceHolder display;
		SurfaceView surface;
		ImageView packshot;
		MediaRouteButton button;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			FrameLayout root = new FrameLayout(this);
			root.addView(surface = new SurfaceView(this));
			root.addView(packshot = new ImageView(this));
			root.addView(button = new MediaRouteButton(this));
			button.setId(getResources().getIdentifier("media_route_button", "id", getPackageName()));
			setContentView(root);
			ChromeCastManager manager = new ChromeCastManager(this, button);
			ChromeCastManager.setPackshotImageView(packshot);
			display = surface.getHolder();
			manager.setMediaPlayer(this, display);
			CastDevice device = getIntent().getParcelableExtra("CASTDEVICE");
			if (device != null) {
				manager.setSelectedDevice(device);
				manager.startRemoteDisplay();
			}
		}

		@Override
		public void setDisplay(SurfaceHolder holder) {
			display = holder;
		}

		@Override
		public float getVideoWidth() {
			return 640;
		}

		@Override
		public float getVideoHeight() {
			return 480;
		}
	}

	@Before
	public void start() {
		app.start(null);
	}

	private Player play(CastDevice lastDevice) {
		app.main().startActivity(new Intent(app.main(), Player.class).putExtra("CASTDEVICE", lastDevice));
		app.settle();
		return (Player) app.top();
	}

	private static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	@Test
	public void deviceAppearsIsSelectedAndPresentsUntilStopped() {
		Player player = play(null);
		assertEquals(View.INVISIBLE, player.button.getVisibility());

		MediaRouter.getInstance(player).addCastDevice("Lounge TV");
		assertEquals(View.VISIBLE, player.button.getVisibility());

		player.button.performClick();
		app.settle();
		assertTrue(ChromeCastManager.isRemoteDisplayActive());
		Dialog presentation = ShadowDialog.getLatestDialog();
		assertTrue(presentation.isShowing());
		Display tv = presentation.getWindow().getWindowManager().getDefaultDisplay();
		assertNotEquals(Display.DEFAULT_DISPLAY, tv.getDisplayId());
		// the video moves to the cast display's surface, the phone shows the packshot
		SurfaceView video = presentation.findViewById(id(player, "videoSurfaceView"));
		assertSame(video.getHolder(), player.display);
		assertEquals(960, video.getLayoutParams().width);
		assertEquals(View.VISIBLE, player.packshot.getVisibility());
		assertNotNull(player.packshot.getDrawable());
		// a 720x576 subtitle frame fitted to 1280x720: scale 1.25, centred 190 px in
		ChromeCastManager.showSubtitle(new ColorDrawable(), 360, 36, new Point(180, 500));
		ImageView subtitle = presentation.findViewById(id(player, "subtitleImageView"));
		assertEquals(View.VISIBLE, subtitle.getVisibility());
		assertEquals(450, subtitle.getLayoutParams().width);
		assertEquals(415f, subtitle.getX(), 0f);

		player.button.performClick();
		app.settle();
		assertFalse(ChromeCastManager.isRemoteDisplayActive());
		assertFalse(presentation.isShowing());
		assertSame(player.surface.getHolder(), player.display);
		assertEquals(View.INVISIBLE, player.packshot.getVisibility());
	}

	@Test
	public void lastDeviceResumesIfStillOnTheNetworkElseAnErrorShows() {
		play(new CastDevice("Bedroom TV", "Bedroom TV")).finish();
		assertEquals("Error starting the remote display", ShadowToast.getTextOfLatestToast());
		assertFalse(ChromeCastManager.isRemoteDisplayActive());
		app.settle();

		MediaRouter.getInstance(app.main()).addCastDevice("Lounge TV");
		Player player = play(new CastDevice("Lounge TV", "Lounge TV"));
		assertTrue(ChromeCastManager.isRemoteDisplayActive());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		player.button.performClick();
		assertFalse(ChromeCastManager.isRemoteDisplayActive());
	}
}
