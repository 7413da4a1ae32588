/*
 * A full-screen Android video player activity that plays through MediaPlayer on a SurfaceView and
 * leaves the player logic to subclasses through listener hooks. onResume reads playback settings
 * from the launch intent, registers connectivity and phone-state receivers and shows a loading
 * animation. setupViews wires the controls, seek bar and titles from metadata JSON. Subclasses
 * call createPositionUpdater, then startPlayback, and a 500 ms loop on uiHandler drives the seek
 * bar and status text. Exits through onBackPressed, finishWithError or finish return a result
 * intent carrying startFrom. Fast forward and rewind media keys produce 500 ms ticks, and a Timer
 * steps their speed.
 */
package com.vallatia.whitebeam.cordova.obmelia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.vallatia.whitebeam.cordova.Connectivity;
import com.vallatia.whitebeam.cordova.ConnectivityCallback;
import com.vallatia.whitebeam.cordova.ConnectivityMessage;
import com.vallatia.whitebeam.cordova.MyConnectivityDelegate;
import com.vallatia.whitebeam.cordova.chromecast.ChromeCastManager;
import com.vallatia.whitebeam.cordova.event.EventHandler;
import com.vallatia.whitebeam.cordova.event.PlayerEvent;
import com.vallatia.whitebeam.cordova.gles.EglCore;
import com.vallatia.whitebeam.cordova.gles.WindowSurface;
import com.vallatia.whitebeam.cordova.obmelia.Constants;
import com.vallatia.whitebeam.cordova.obmelia.DRMContentInfo;
import com.vallatia.whitebeam.cordova.obmelia.Tools;
import com.vallatia.whitebeam.cordova.phone.PhoneCallListener;
import com.vallatia.whitebeam.cordova.phone.PhoneCallReceiver;
import com.vallatia.whitebeam.cordova.subtitles.SubtitledActivity;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @file PlayActivity.java
 * @brief Play Activity class for the project
 */
public class PlayActivity extends SubtitledActivity implements SurfaceHolder.Callback {
	protected Intent startIntent;
	protected URI streamUri;
	protected String advertisingMessage;
	protected ArrayList<String> preMedia;
	/**
	 * Set to -1 in onResume when the intent has no resume point. Any value of 0 or more drops
	 * pre-media, and onDurationKnown seeks to a positive value once and then zeroes it.
	 */
	protected Integer startFrom;
	protected String deviceIdHash;
	protected DRMContentInfo contentInfo;
	protected String assetType;
	protected String metadata;
	protected String assetInfo;


	protected boolean isCasting;
	protected boolean isDrmContent;
	protected boolean stopOnHdmi;
	protected String cookie;
	protected String contentId;
	/**
	 * While true, back and error exits report a position of -1 instead of a point inside the
	 * advert.
	 */
	protected boolean inAdvert = false;
	protected boolean ffwRwdActive = false;
	/**
	 * Gates seek bar updates in the position updater; resetState and endPlayback clear it.
	 */
	protected boolean seekBarReady = false;
	/**
	 * Both are reset to 0 by resetState.
	 */
	protected int pendingSeekX;
	protected int pendingSeekY;
	protected TextView contentTitleView;
	private Dialog dialog;
	private ImageView loadingView = null;
	private AnimationDrawable loadingAnimation;
	private BroadcastReceiver connectivityReceiver = null;
	private PhoneCallReceiver phoneCallReceiver = null;
	protected boolean enabled = true;
	protected boolean cellularEnabled = false;
	protected int errorCode = 0;
	protected JSONObject cellularMessage = null;
	/**
	 * Set when a drag starts; cleared when the drag ends, or when the updater first sees playback
	 * pass 1000 ms.
	 */
	protected boolean scrubPending = false;
	protected int scrubProgress = 0;
	/**
	 * Set when a seek bar drag starts; while true, the position updater neither reads the player
	 * nor moves the seek bar.
	 */
	protected boolean seeking = false;
	protected boolean isLive;
	protected boolean downloadAndPlay;
	protected long currentPosition;
	/**
	 * Stays 0 until onDurationKnown runs; the position updater calls onDurationKnown on each tick
	 * while this is 0 or less.
	 */
	protected long duration = 0;
	protected boolean hasPreMedia = false;
	/**
	 * Defaults to 30; onResume also replaces a zero or missing extra with 30.
	 */
	protected Integer heartbeatIntervalSeconds = 30;
	protected boolean personalisationEnabled = false;
	/**
	 * Forwarded unchanged in the playback-time broadcast.
	 */
	protected Integer graceFactor = Constants.maxRetries;
	protected boolean startFromBeginning = true;
	/**
	 * When true, finish returns startFrom 0 whatever the current position, and takes precedence
	 * over newAssetUrl.
	 */
	protected boolean startOver = false;
	/**
	 * When set and startOver is false, finish returns this URL with the position and current
	 * choices so the caller can relaunch on it.
	 */
	protected String newAssetUrl = null;

	protected String audioChoices;
	protected JSONObject audioChoicesJson = null;
	protected JSONObject metadataJson = null;
	protected JSONObject assetInfoJson = null;
	protected RelativeLayout controlPanel;
	protected RelativeLayout titleBar;
	/**
	 * Cleared the first time the updater sees the position pass 1000 ms, which also hides the
	 * loading animation.
	 */
	protected boolean loadingPending = true;

	protected TextView durationTextView;
	protected TextView advertisingTextView;
	protected TextView statusTextView;
	protected SeekBar seekBar;
	protected ImageButton playPauseButton;
	protected ImageButton doneButton;
	protected boolean controlsAutoHide = true;

	protected Runnable hideControlsRunnable;
	protected Runnable seekRunnable;
	protected Runnable positionUpdater;

  /**
   * Handlers created at field initialisation use the looper of the thread that constructs the
   * activity.
   */
  protected Handler ffwHandler = new Handler();
  protected Handler rwdHandler = new Handler();

	protected boolean ffwRunning = false;
	protected boolean rwdRunning = false;
	/**
	 * UpdateFfwRwdSpeedTask runs on a Timer thread and posts through this handler, so the speed
	 * fields change on the handler's thread.
	 */
	protected final Handler timerHandler = new Handler();
	/**
	 * One of 4000, 8000, 16000 or 32000, chosen by UpdateFfwRwdSpeedTask from ffwRwdStep; reset to
	 * 4000.
	 */
	protected int ffwRwdSpeedMs = 4000;

	/**
	 * Non-null while a speed-step timer is pending; a press during that window moves ffwRwdStep up
	 * instead of restarting at 0.
	 */
	protected Timer ffwRwdTimer;
	protected int ffwRwdStep;

	protected MediaRouteButton mediaRouteButton;

	// Chromecast
	protected ChromeCastManager chromeCastManager;
	protected CastDevice castDevice;

	/**
	 * Shared event sink; every postEvent call in this class targets it.
	 */
	protected EventHandler eventHandler = EventHandler.getInstance();
	private MyConnectivityDelegate connectivityDelegate = new MyConnectivityDelegate();

	private View videoFrame;
	private ImageView noAudioImageView;
	private ImageView packshotImageView;


	/**
	 * Video view
	 */
	protected SurfaceView surfaceView;
	protected SurfaceHolder surfaceHolder;
	protected MediaPlayer mediaPlayer;

	/**
	 * Toggles on the player's live state: posts USER_PLAY or USER_PAUSE with the last stored
	 * currentPosition before changing state. It then swaps the icon and content description and
	 * restarts the controls hide timer.
	 */
	protected View.OnClickListener playPauseClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			new StringBuilder("Opening URL: ").append(streamUri);
			if (!mediaPlayer.isPlaying()) {
				postEvent(eventHandler,
						PlayerEvent.Type.USER_PLAY,
						new String[] {Long.toString(currentPosition)});
				mediaPlayer.start();
				playPauseButton.setImageDrawable(getResources().getDrawable(getPauseDrawableId()));
				playPauseButton.setContentDescription("mp pause");
			} else {
				postEvent(eventHandler,
						PlayerEvent.Type.USER_PAUSE,
						new String[] {Long.toString(currentPosition)});
				mediaPlayer.pause();
				playPauseButton.setImageDrawable(getResources().getDrawable(getPlayDrawableId()));
				playPauseButton.setContentDescription("mp play");
			}
			resetControlsTimer();
		}
	};

	// repeats every 500 ms while fast forwarding
	Runnable ffwRunnable = new Runnable() {
		@Override
		public final void run() {
			ffwHandler.postDelayed(ffwRunnable, 500);
			fastForwardRewindListener.onFastForwardTick();
		}
	};

	// repeats every 500 ms while rewinding
	Runnable rwdRunnable = new Runnable() {
		@Override
		public final void run() {
			rwdHandler.postDelayed(rwdRunnable, 500);
			fastForwardRewindListener.onRewindTick();
		}
	};


	/**
	 * Called when the activity is created
	 *
	 * @param icicle
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		// Resolves the layout and views by resource name within the package. The seek bar,
		// controls and labels are bound later, in setupViews.
		super.onCreate(icicle);

		// Set view layout
		currentPosition = 0;
		this.setContentView(this.getResources().getIdentifier("video", "layout", this.getPackageName()));
		// No visible effect here, because loadingView is only looked up in onResume; showLoading
		// is called again there.
		showLoading();
		// Keeps the screen on for the whole life of the window, not only while the player is
		// running.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// do not sleep while playing video
		surfaceView = (SurfaceView) this.findViewById(this.getSurfaceViewId());
		surfaceHolder = surfaceView.getHolder();
		// The surface callbacks here are empty; registering the activity lets subclasses override
		// them.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoFrame = findViewById(this.getResources().getIdentifier("frameLayout", "id", this.getPackageName()));
		mediaRouteButton = (MediaRouteButton) findViewById(this.getResources().getIdentifier("media_route_button", "id", this.getPackageName()));
	}


	@Override
	protected void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		boolean screenOn;
		// isInteractive exists from API 20; older devices fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			screenOn = pm.isInteractive();
		} else {
			screenOn = pm.isScreenOn();
		}
		if (screenOn) {
			endPlayback();
			// Skips a second finish when the activity is already closing; finish also sets the
			// result and stops the remote display.
			if (!this.isFinishing()) {
				finish();
			}
		} else {
			// True when there is no cast manager or the remote display is not active.
			if (chromeCastManager == null || (chromeCastManager != null && !ChromeCastManager.isRemoteDisplayActive())) {
				// screen turned off and not chrome casting
				endPlayback();
				finish();
			}
		}
	}

	/**
	 * Tears down everything onResume and playback set up. Receivers are nulled so the next
	 * onResume registers fresh ones, ff/rw ticks and the speed timer stop, and the position loop
	 * is removed from uiHandler.
	 */
	private void endPlayback() {
		if (chromeCastManager != null) {
			ChromeCastManager.stopRemoteDisplayService();
		}
		seekBarReady = false;
		unregisterReceivers();
		resetState();
		stopSeekFeedback();
		cancelPositionUpdates();
	}


	@Override
	protected void onResume() {
		super.onResume();

		if (!ChromeCastManager.isRemoteDisplayActive()) {
			startIntent = this.getIntent();
			Bundle bundle = startIntent.getExtras();
			// CUSTOM_URL must be present and a valid URI; URI.create throws otherwise.
			URI location = URI.create(bundle.getString("CUSTOM_URL"));
			audioChoices = bundle.getString("AUDIO_CHOICES");
			metadata = bundle.getString("METADATA");
			assetInfo = bundle.getString("ASSETINFO");
			new StringBuilder("METADATA string: ").append(metadata);
			new StringBuilder("ASSETINFO string: ").append(assetInfo);
			preMedia = bundle.getStringArrayList("preMedia");
			advertisingMessage = bundle.getString("ADVERTISING_MESSAGE");
			deviceIdHash = bundle.getString("deviceIdHash");
			personalisationEnabled = bundle.getBoolean("personalisationServicesEnabled", false);
			graceFactor = bundle.getInt("graceFactor", Constants.maxRetries);
			// getInt returns 0 for a missing key, which the next line turns into the 30 second
			// default.
			heartbeatIntervalSeconds = bundle.getInt("heartbeatIntervalSeconds");
			if (heartbeatIntervalSeconds == 0)
				heartbeatIntervalSeconds = 30;
			this.cellularEnabled = bundle.getBoolean("CELLULAR_ENABLED", false);
			startFrom = bundle.getInt("startFrom", -1);
			isLive = bundle.getBoolean("IS_LIVE", false);
			cookie = bundle.getString("COOKIE");
			// Only the presence of the extra matters; any string value turns downloadAndPlay on.
			String dap = startIntent.getStringExtra("DOWNLOAD_AND_PLAY");
			downloadAndPlay = (dap != null);
			String cellularMessaging = bundle.getString("CELLULAR_MESSAGING");
			try {
				// A parse failure leaves cellularMessage at its previous value; checkConnectivity then
				// builds the dialog with null labels.
				cellularMessage = new JSONObject(cellularMessaging);
			} catch (JSONException e) {
			}
			new StringBuilder("Cellular setting: ").append(Connectivity.cellularSetting);
			new StringBuilder("Starting from ").append(startFrom);
			// Example: startFrom 120000 or even 0 drops pre-roll. The -1 default keeps it only if
			// the preMedia list has at least one entry.
			if (startFrom >= 0) {
				// don't do pre-roll if we're not watching the main asset from the beginning
				hasPreMedia = false;
				preMedia = null;
			} else
				hasPreMedia = (preMedia != null) && (preMedia.size() > 0);
			new StringBuilder("Has pre media: ").append(hasPreMedia);
			new StringBuilder("Cellular enabled: ").append(cellularEnabled);
			streamUri = location;

			IntentFilter intentFilter = new IntentFilter();
			// The connectivity receiver is created and registered only when none is held;
			// unregisterReceivers nulls it so a later resume registers again.
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			if (connectivityReceiver == null) {
				connectivityReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						checkConnectivity();
					}
				};
				registerReceiver(connectivityReceiver, intentFilter);
			}
			IntentFilter phoneIntentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
			if (phoneCallReceiver == null) {
				// The receiver is built with whatever phoneCallListener holds at this moment, so
				// setPhoneCallListener must be called before this first runs.
				phoneCallReceiver = new PhoneCallReceiver(phoneCallListener);
			}
			registerReceiver(phoneCallReceiver, phoneIntentFilter);
			// Looked up once here rather than in onCreate, so showLoading and hideLoading do
			// nothing until the first resume.
			if (loadingView == null) {
				loadingView = (ImageView) findViewById(getResources().getIdentifier("Player_Loading", "id", this.getPackageName()));
				loadingView.setBackgroundResource(getResources().getIdentifier("loading_animation", "anim", this.getPackageName()));
				loadingAnimation = (AnimationDrawable) loadingView.getBackground();
			}
			castDevice = bundle.getParcelable("CASTDEVICE");
			isCasting = bundle.getBoolean("IS_CASTING", false);
			// Audio and subtitle buttons start disabled and dimmed; a subclass has to re-enable
			// them once choices are known.
			int audioButtonId = getAudioButtonId();
			ImageButton audioButton = (ImageButton) findViewById(audioButtonId);
			audioButton.setEnabled(false);
			audioButton.setAlpha(0.5f);
			disableSubtitleButton();
			showLoading();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 1:
				result = dialog;
				break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	private void unregisterReceivers() {
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		if (phoneCallReceiver != null) {
			unregisterReceiver(phoneCallReceiver);
			phoneCallReceiver = null;
		}
	}

	/**
	 * Does nothing before onResume has resolved the loading view.
	 */
	protected final void hideLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.INVISIBLE);
			loadingAnimation.stop();
		}
	}

	protected final void showLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}

	/**
	 * The base version only clears seek state; subclasses extend it to build their players.
	 */
	protected void preparePlayers() {
		resetState();
	}

	/**
	 * Builds the cellular prompt labels, then defers the decision to the delegate, whose callbacks
	 * go to cellularListener or finishWithError.
	 */
	protected final void checkConnectivity() {
		ConnectivityMessage connectivityMessage = new ConnectivityMessage();
		String okMessage = null;
		String cancelMessage = null;
		String message = null;
		// Each key is read on its own, so a missing "ok" leaves only that label null while
		// "message" and "cancel" still load.
		if (cellularMessage != null) {
			try {
				message = cellularMessage.getString("message");
			} catch (JSONException e) {
			}
			;
			try {
				okMessage = cellularMessage.getString("ok");
			} catch (JSONException e) {
			}
			;
			try {
				cancelMessage = cellularMessage.getString("cancel");
			} catch (JSONException e) {
			}
			;
		}
		connectivityMessage.setMessage(message);
		connectivityMessage.setOkLabel(okMessage);
		connectivityMessage.setCancelLabel(cancelMessage);
		// The callbacks dereference cellularListener, so setCellularListener must run before any
		// connectivity broadcast arrives.
		connectivityDelegate.checkConnectivity(this, cellularEnabled, connectivityMessage, new ConnectivityCallback() {
			@Override
			public void showDialog(AlertDialog cellularAlertDialog) {
				PlayActivity.this.cellularListener.onCellularDialogShown(cellularAlertDialog);
			}

			@Override
			public void onError(int err) {
				PlayActivity.this.finishWithError(err);
			}

			@Override
			public void onCellularAllowed() {
				PlayActivity.this.cellularListener.onCellularAccepted();
			}

			@Override
			public void onCellularDenied() {
				PlayActivity.this.cellularListener.onCellularDeclined();
			}
		});
	}

	/**
	 * Stores the code and hops to the UI thread, so callers on any thread can end the activity.
	 */
	protected final void finishWithError(int errorCode) {
		this.errorCode = errorCode;
		runOnUiThread(new Runnable() {
			public final void run() {
				finishWithError();
			}
		});
	}

	protected final void finishWithError() {
		new StringBuilder("AN ERROR OCCURED: ").append(this.errorCode);
		// Inside an advert the returned position becomes -1 rather than a position within the
		// advert.
		if (inAdvert)
			currentPosition = -1;
		Intent result = new Intent();
		result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		result.putExtra("ERROR_CODE", this.errorCode);
		result.putExtra("startFrom", (int) currentPosition);
		new StringBuilder("NATIVE PLAYER ERROR. START FROM: ").append(currentPosition);
		// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0). The finish override
		// runs after this and replaces the result if startOver or newAssetUrl is set.
		setResult(2, result);
		postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[] {Integer.toString(errorCode)});
		finish();
	}

	protected final void cancelControlsHide() {
		// Removes only the pending hide; controls already fading out keep fading.
		uiHandler.removeCallbacks(this.hideControlsRunnable);
	}

	protected final void scheduleControlsHide() {
		// Controls hide 3000 ms after the last call unless cancelled.
		uiHandler.postDelayed(hideControlsRunnable, 3000);
	}

	protected final void resetControlsTimer() {
		// Removing first keeps a single pending hide; without it, repeated calls would queue
		// several hides and the earliest would fire too soon.
		cancelControlsHide();
		scheduleControlsHide();
	}

	/**
	 * Visibility is switched on at animation start so the fade-in is seen. Both views share one
	 * animation instance, and the hide timer restarts.
	 */
	protected final void showControls() {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(500);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public final void onAnimationRepeat(Animation animation) {
			}

			public final void onAnimationStart(Animation animation) {
				controlPanel.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			}

			public final void onAnimationEnd(Animation animation) {
			}
		});
		controlPanel.startAnimation(fadeIn);
		titleBar.startAnimation(fadeIn);
		resetControlsTimer();
	}

	/**
	 * Hooks for a touch on the control panel going down and up.
	 */
	protected void onControlsTouched() {
	}

	protected void onControlsReleased() {
	}

	protected boolean isPlaybackActive() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Keeps the controls up while playback is not active; they hide on their timer otherwise.
	 */
	protected final void refreshControls() {
		if (!isPlaybackActive()) {
			cancelControlsHide();
		}
	}

	protected final void showSubtitleButton() {
		findViewById(getSubtitleButtonId()).setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing before setupViews has bound the panel or when it is already invisible. Views go
	 * invisible only at animation end so the fade plays, and the pending hide is dropped since the
	 * hide is already under way.
	 */
	protected final void hideControls() {
		if ((controlPanel != null) && (controlPanel.getVisibility() != View.INVISIBLE)) {
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setDuration(500);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				public final void onAnimationStart(Animation animation) {
				}

				public final void onAnimationRepeat(Animation animation) {
				}

				public final void onAnimationEnd(Animation animation) {
					controlPanel.setVisibility(View.INVISIBLE);
					titleBar.setVisibility(View.INVISIBLE);
				}
			});
			controlPanel.startAnimation(fadeOut);
			titleBar.startAnimation(fadeOut);
			uiHandler.removeCallbacks(hideControlsRunnable);
		}
	}

	/**
	 * Must run after onCreate and before any show, hide, seek bar or ad banner call, since those
	 * use the views bound here. A tap on the surface toggles the controls.
	 */
	protected final void setupViews() {
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final SurfaceView view = (SurfaceView) this.findViewById(this.getSurfaceViewId());
		view.setClickable(true);
		controlPanel = (RelativeLayout) findViewById(this.getResources().getIdentifier("ControlPanel",
				"id",
				this.getPackageName()));
		controlPanel.setVisibility(View.VISIBLE);
		titleBar = (RelativeLayout) findViewById(this.getResources().getIdentifier("titleBar",
				"id",
				this.getPackageName()));
		titleBar.setVisibility(View.VISIBLE);
		contentTitleView = (TextView) findViewById(this.getResources().getIdentifier("contentTitle",
				"id",
				this.getPackageName()));
		controlPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The listener returns true, so the panel consumes each touch it receives and only
				// reports down and up to the hooks.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					onControlsTouched();
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					onControlsReleased();
				}
				return true;
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View view) {
				if (controlPanel.isShown()) {
					hideControls();
				} else {
					showControls();
				}
			}
		});
		playPauseButton = (ImageButton) findViewById(this.getResources().getIdentifier("PlayPauseButton",
				"id",
				this.getPackageName()));
		playPauseButton.setContentDescription("mp play");
		playPauseButton.setImageDrawable(getResources().getDrawable(this.getPlayDrawableId()));
		doneButton = (ImageButton) findViewById(this.getResources().getIdentifier("doneButton",
				"id",
				this.getPackageName()));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fade starts and onBackPressed runs straight away, which reports the position
				// and closes the activity.
				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				fadeOut.setDuration(500);
				v.startAnimation(fadeOut);
				onBackPressed();
			}
		});
		statusTextView = (TextView) findViewById(this.getResources().getIdentifier("StatusTextView",
				"id",
				this.getPackageName()));
		durationTextView = (TextView) findViewById(this.getResources().getIdentifier("DurationTextView",
				"id",
				this.getPackageName()));
		advertisingTextView = (TextView) findViewById(this.getResources().getIdentifier("AdvertisingTextView",
				"id",
				this.getPackageName()));
		noAudioImageView = (ImageView) findViewById(this.getResources().getIdentifier("noAudioImageView",
				"id",
				this.getPackageName()));
		packshotImageView = (ImageView) findViewById(this.getResources().getIdentifier("packshotImageView",
				"id",
				this.getPackageName()));
		noAudioImageView.setImageDrawable(getResources().getDrawable(this.getResources().getIdentifier("audio_only_3color",
				"drawable",
				this.getPackageName())));
		new StringBuilder("PackshotImageview: ").append(this.packshotImageView);
		noAudioImageView.setVisibility(View.INVISIBLE);
		packshotImageView.setVisibility(View.INVISIBLE);
		ChromeCastManager.setPackshotImageView(packshotImageView);
		seekBar = (SeekBar) findViewById(this.getResources().getIdentifier("SeekBar",
				"id",
				this.getPackageName()));
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		// Max 0 means the duration is unknown; onDurationKnown sets it, and the position updater
		// sets it as a fallback while it is still 0.
		seekBar.setMax(0);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		if (metadata != null) {
			try {
				metadataJson = new JSONObject(metadata);
				// A missing "contentId" key throws before the show title is read, leaving the title unset.
				contentId = metadataJson.getString("contentId");
				String showTitle = metadataJson.getString("show");
				contentTitleView.setText(showTitle);
			} catch (JSONException e) {
				//Do nothing
			}
		}
		// Parsed after metadata, so a present asset_title overwrites the show title set above.
		if (assetInfo != null) {
			try {
				assetInfoJson = new JSONObject(assetInfo);
				String assetTitle = assetInfoJson.getString("asset_title");
				contentTitleView.setText(assetTitle);
				final String mPackshotImageURL = assetInfoJson.getString("airplay_packshot");

				final Point screenSize = new Point();
				// Created on the thread running setupViews, so the packshot is passed to
				// ChromeCastManager on that thread while the network fetch runs on a worker
				// thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Drawable d = (Drawable) msg.obj;
						ChromeCastManager.setPackshot(d);
					}
				};
				// A missing airplay_packshot throws before this point, so no fetch runs, but the
				// asset title has already been set.
				new Thread() {
					@Override
					public void run() {
						try {
							Drawable d = fetchDrawable(mPackshotImageURL);
							Message msg = handler.obtainMessage(1, d);
							handler.sendMessage(msg);
						} catch (IOException e) {
							Log.e("PlayActivity", "Could not fetch Packshot image");
							e.printStackTrace();
						}
					}
				}.start();
			} catch (JSONException e) {
				//Do nothing
			}
		}
	}

	/**
	 * During adverts the seek bar is disabled and removed from layout. The text is replaced only
	 * when a message was supplied; otherwise the view shows what it already held.
	 */
	protected final void showAdBanner() {
		seekBar.setEnabled(false);
		seekBar.setVisibility(View.GONE);
		if (advertisingMessage != null) {
			new StringBuilder("Setting advertising message to ").append(advertisingMessage);
			advertisingTextView.setText(advertisingMessage);
		}
		advertisingTextView.setVisibility(View.VISIBLE);
	}

	protected final void hideAdBanner() {
		seekBar.setEnabled(true);
		seekBar.setVisibility(View.VISIBLE);
		advertisingTextView.setVisibility(View.GONE);
	}

	/**
	 * Fits the video inside videoFrame while keeping its aspect ratio. Example: a 1920x1080 frame
	 * and 720x576 video give ratios 2.667 and 1.875, so height is 1080 and width 1080*1.25=1350. A
	 * 1280x720 video in the same frame gives equal ratios, so it fills 1920x1080.
	 */
	protected final void scaleVideo(int videoWidthParam, int videoHeightParam) {
		int videoFrameWidth = videoFrame.getWidth();
		int videoFrameHeight = videoFrame.getHeight();
		float videoWidth = videoWidthParam;
		float videoHeight = videoHeightParam;
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		if (videoWidth > 0 && videoHeight > 0) {
			float ratioWidth = videoFrameWidth / videoWidth;
			float ratioHeight = videoFrameHeight / videoHeight;
			float aspectRatio = videoWidth / videoHeight;
			new StringBuilder("scaleVideo: {videoFrameWidth:").append(videoFrameWidth).append(", videoFrameHeight:").append(videoFrameHeight).append(", videoWidth:").append(videoWidth).append(", videoHeight:").append(videoHeight).append(", ratioWidth:").append(ratioWidth).append(", ratioHeight:").append(ratioHeight).append(", aspectRatio:").append(aspectRatio).append("}");
			if (ratioWidth > ratioHeight) {
				layoutParams.width = (int) (videoFrameHeight * aspectRatio);
				layoutParams.height = videoFrameHeight;
			} else {
				layoutParams.width = videoFrameWidth;
				layoutParams.height = (int) (videoFrameWidth / aspectRatio);
			}
		} else {
			layoutParams.width = 0;
			layoutParams.height = 0;
		}
		surfaceView.setLayoutParams(layoutParams);
	}

	/**
	 * Replaces any earlier loop, so only one updater runs. startPlayback posts positionUpdater, so
	 * this must be called first. The runnable uses the player passed in, not the field, and
	 * reposts every 500 ms while that player is non-null.
	 */
	protected final void createPositionUpdater(final MediaPlayer mediaPlayer) {
		cancelPositionUpdates();
		positionUpdater = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					new StringBuilder("Seek bar attempting to update with mSeeking = ").append(PlayActivity.this.seeking);
					if (!seeking) {
						if (mediaPlayer.isPlaying()) {
							currentPosition = mediaPlayer.getCurrentPosition();
							setStatusText(Tools.formatDuration(currentPosition));
							new StringBuilder("Updating time to ").append(currentPosition);
							if (duration <= 0) {
								onDurationKnown(mediaPlayer);
							}
							if (seekBarReady) {
								seekBar.setProgress((int) currentPosition);
								if (seekBar.getMax() == 0)
									seekBar.setMax(mediaPlayer.getDuration());
								// Example: the first tick reading 1200 ms hides the loading
								// animation and clears loadingPending, so later ticks skip this.
								if (loadingPending && (currentPosition > 1000)) {
									hideLoading();
									loadingPending = false;
									scrubPending = false;
								}
							}
						}
					}
					uiHandler.postDelayed(positionUpdater, 500);
				}
			}

		};

	}

	protected final void onDurationKnown(MediaPlayer mediaPlayer) {
		// Duration is taken from the player; a non-positive value leaves the seek bar disabled.
		duration = mediaPlayer.getDuration();
		seekBar.setMax((int) duration);
		if (duration > 0) {
			seekBar.setEnabled(true);
			new StringBuilder("DURATION IS: ").append(duration);
			// The resume seek runs once, on the mediaPlayer field rather than the parameter, and
			// is held back during adverts. Example: startFrom 90000 seeks to 90 s and then becomes
			// 0.
			if (!inAdvert && (startFrom > 0)) {
				this.mediaPlayer.seekTo(startFrom);
				startFrom = 0;
			}
		} else {
			seekBar.setEnabled(false);
		}
		durationTextView.setText(" / " + Tools.formatDuration(duration));
		new StringBuilder("DURATION: ").append(duration);
	}

	protected final void startMainAsset(MediaPlayer mp) {
		startPlayback(mp, false);
	}

	/**
	 * Starts the player if needed and calls onDurationKnown only if it then reports playing. The
	 * icon change is posted at the front of the queue so it runs ahead of other pending UI work,
	 * and the first position tick comes after 1000 ms.
	 */
	protected final void startPlayback(MediaPlayer mediaPlayer, boolean preMedia) {
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
		hideLoading();
		if (mediaPlayer.isPlaying()) {
			onDurationKnown(mediaPlayer);
		}
		uiHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				playPauseButton.setImageDrawable(getResources().getDrawable(getPauseDrawableId()));
				playPauseButton.setContentDescription("mp pause");
			}
		});
		resetControlsTimer();
		uiHandler.postDelayed(positionUpdater, 1000);
		// Subtitles are read from the launch intent and loaded only for the main asset, not for
		// pre-media.
		if (preMedia == false) {
			initSubtitles(getIntent().getStringExtra("SUBTITLE_CHOICES"));
			loadSelectedSubtitle();
		}
	}

	/**
	 * Only IOException is caught and printed; the caller continues with the player in whatever
	 * state the failed call left it. Other exceptions propagate.
	 */
	protected static void setDataSourceQuietly(String mediaUrl, MediaPlayer mediaPlayer) {
		try {
			mediaPlayer.setDataSource(mediaUrl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * the "playback-time-update" action.
	 */
	protected final void broadcastPlaybackTime(long time) {
		Intent intent = new Intent("playback-time-update");
		intent.putExtra("currentTime", time);
		intent.putExtra("deviceIdHash", deviceIdHash);
		intent.putExtra("personalisationServicesEnabled", personalisationEnabled);
		intent.putExtra("graceFactor", graceFactor);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	private void resetState() {
		pendingSeekX = 0;
		pendingSeekY = 0;
		seekBarReady = false;
		ffwRwdActive = false;
	}

	/**
	 * Does nothing before createPositionUpdater has made an updater.
	 */
	protected final void cancelPositionUpdates() {
		if (positionUpdater != null) {
			uiHandler.removeCallbacks(positionUpdater);
		}
	}


	@Override
	public void onBackPressed() {
		ChromeCastManager.stopRemoteDisplayService();
		if (inAdvert) {
			currentPosition = -1;
			postEvent(eventHandler,
					PlayerEvent.Type.ADVERTS_END,
					new String[] {Long.toString(currentPosition)});
		} else {
			postEvent(eventHandler,
					PlayerEvent.Type.MAIN_ASSET_PLAY_END,
					new String[] {Long.toString(currentPosition)});
		}
		Intent result = new Intent();
		result.putExtra("startFrom", (int) currentPosition);
		new StringBuilder("START FROM: ").append(currentPosition);
		setResult(Activity.RESULT_OK, result);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		Intent result;
		if (startOver) {
			result = new Intent();
			result.putExtra("startFrom", 0);
			new StringBuilder("START FROM WAS: ").append(currentPosition);
			setResult(Activity.RESULT_OK, result);
		} else if (newAssetUrl != null) {
			// The position is broadcast before leaving, so listeners see it even though the
			// activity will be relaunched on another asset.
			broadcastPlaybackTime(Long.valueOf(currentPosition));
			result = new Intent();
			result.putExtra("startFrom", (int) currentPosition);
			result.putExtra("NEW_ASSET_URL", newAssetUrl);
			new StringBuilder("START FROM: ").append(currentPosition);
			new StringBuilder("AUDIO: switching to ").append(newAssetUrl);
			if (this.subtitleChoices != null)
				result.putExtra("SUBTITLE_CHOICES", this.subtitleChoices.toString());
			if (audioChoicesJson != null)
				result.putExtra("AUDIO_CHOICES", audioChoicesJson.toString());
			// This branch dereferences chromeCastManager, so it must be set whenever a remote
			// display is active.
			if (ChromeCastManager.isRemoteDisplayActive()) {
				result.putExtra("IS_CASTING", true);
				if (chromeCastManager.getSelectedDevice() != null)
					result.putExtra("CASTDEVICE", chromeCastManager.getSelectedDevice());
			}
			setResult(Activity.RESULT_OK, result);
		}
		if (chromeCastManager != null) {
			ChromeCastManager.stopRemoteDisplayService();
		}
		super.finish();
	}


	/**
	 * Posted to uiHandler so any thread can call it. Failures are printed instead of thrown, for
	 * example a null statusTextView before setupViews.
	 */
	public final void setStatusText(final String strMsg) {
		uiHandler.post(new Runnable() {
			public final void run() {
				try {
					statusTextView.setText(strMsg);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	@Override
	protected final Rect getPlayerSurfaceFrame() {
		return surfaceHolder.getSurfaceFrame();
	}

	/**
	 * getIdentifier returns 0 when no resource has that name, and findViewById(0) then yields
	 * null.
	 */
	protected final int getSurfaceViewId() {
		return this.getResources().getIdentifier("surface", "id", this.getPackageName());
	}

	protected final int getAudioButtonId() {
		return this.getResources().getIdentifier("AudioButton", "id", this.getPackageName());
	}

	protected final int getPlayDrawableId() {
		return this.getResources().getIdentifier("play_selector", "drawable", this.getPackageName());
	}

	protected final int getPauseDrawableId() {
		return this.getResources().getIdentifier("pause_selector", "drawable", this.getPackageName());
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	}

	/**
	 * Names LicenseAcquisitionActivity as the class to use for license acquisition.
	 */
	protected static Class getLicenseActivityClass() {
		return LicenseAcquisitionActivity.class;
	}

	/**
	 * Clears the flag and removes the queued tick; a tick that is already executing still
	 * finishes.
	 */
	private void cancelFastForward() {
		ffwRunning = false;
		ffwHandler.removeCallbacks(ffwRunnable);
	}

	private void cancelRewind() {
		rwdRunning = false;
		rwdHandler.removeCallbacks(rwdRunnable);
	}

	/**
	 * Used when playback ends: hides the controls, stops both tick loops and drops the pending
	 * speed step.
	 */
	final void stopSeekFeedback() {
		hideControls();
		cancelRewind();
		cancelFastForward();
		resetFfwRwdSpeed();
	}

	/**
	 * Cancels and drops the pending speed timer so the next press starts again at step 0 and 4000
	 * ms.
	 */
	private void resetFfwRwdSpeed() {
		ffwRwdStep = 0;
		ffwRwdSpeedMs = 4000;
		if (ffwRwdTimer != null) {
			ffwRwdTimer.cancel();
		}
		ffwRwdTimer = null;
	}

	// a repeated press before the previous timer fired moves to the next speed step
	private void scheduleFfwRwdTimer() {
		// Example: presses at 0, 0.5 s and 0.9 s give step 2; the timer fires 1 s after the last
		// press and sets 16000 ms.
		if (ffwRwdTimer != null) {
			ffwRwdStep++;
			ffwRwdTimer.cancel();
		} else {
			ffwRwdStep = 0;
			ffwRwdSpeedMs = 4000;
		}
		// Each call replaces the timer, so only the task of the latest press ever changes the
		// speed.
		ffwRwdTimer = new Timer();
		ffwRwdTimer.schedule(new UpdateFfwRwdSpeedTask(), 1000);
	}

	/**
	 * Changing direction stops the other loop and resets the speed first, so the new direction
	 * starts at step 0. A repeat in the same direction moves the speed up a step.
	 */
	private void startSeeking(boolean forward) {
		if (forward) {
			if (rwdRunning) {
				cancelRewind();
				resetFfwRwdSpeed();
			}
			scheduleFfwRwdTimer();
			// Removes any queued tick so the direct run below leaves exactly one repeating loop
			// rather than two.
			cancelFastForward();
			ffwRunning = true;
			// Runs synchronously, so the first tick happens at once and the runnable queues the
			// next one 500 ms later.
			ffwRunnable.run();
		} else {
			if (ffwRunning) {
				cancelFastForward();
				resetFfwRwdSpeed();
			}
			scheduleFfwRwdTimer();
			cancelRewind();
			rwdRunning = true;
			rwdRunnable.run();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
				result = true;
				startSeeking(true);
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_REWIND: {
				result = true;
				startSeeking(false);
				break;
			}
			case 85: {
				result = true;
				showControls();
				fastForwardRewindListener.onSeekStopped();
				break;
			}
		}
		if (result) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * params are positional and depend on type. Play-start and advert-start need seven entries in
	 * the order id, name, duration, time, width, height, language; fewer throw
	 * ArrayIndexOutOfBoundsException. Types not listed are posted with empty data. The result is
	 * OK even for PLAYBACK_ERROR, whose code goes in the event's error field.
	 */
	protected static void postEvent(EventHandler handler, PlayerEvent.Type type, String[]params) {

		new StringBuilder("postEvent. Type: ").append(type);
		PlayerEvent event = new PlayerEvent();
		event.setResult(PlayerEvent.Result.OK);
		event.setType(type);
		HashMap<String, String> data = new HashMap<String, String>();
		if (type.equals(PlayerEvent.Type.MAIN_ASSET_PLAY_START) || (type.equals(PlayerEvent.Type.ADVERTS_START))) {
			data.put(PlayerEvent.DataType.ASSET_IDENTIFIER.getKey(), params[0]);
			data.put(PlayerEvent.DataType.ASSET_NAME.getKey(), params[1]);
			data.put(PlayerEvent.DataType.VIDEO_DURATION.getKey(), params[2]);
			data.put(PlayerEvent.DataType.PLAYBACK_TIME.getKey(), params[3]);
			data.put(PlayerEvent.DataType.VIDEO_WIDTH.getKey(), params[4]);
			data.put(PlayerEvent.DataType.VIDEO_HEIGHT.getKey(), params[5]);
			data.put(PlayerEvent.DataType.LANGUAGE.getKey(), params[6]);
		} else if ((type.equals(PlayerEvent.Type.MAIN_ASSET_PLAY_END)) || (type.equals(PlayerEvent.Type.ADVERTS_END)) ||
				(type.equals(PlayerEvent.Type.USER_PAUSE)) || (type.equals(PlayerEvent.Type.USER_PLAY)) ||
				(type.equals(PlayerEvent.Type.USER_SCRUB))) {
			data.put(PlayerEvent.DataType.PLAYBACK_TIME.getKey(), params[0]);
		} else if (type.equals(PlayerEvent.Type.PLAYBACK_ERROR)) {
			event.setErrorCode(params[0]);
		} else if (type.equals(PlayerEvent.Type.SUBTITLES_TOGGLED)) {
			data.put(PlayerEvent.DataType.PLAYBACK_TIME.getKey(), params[0]);
			data.put(PlayerEvent.DataType.LANGUAGE.getKey(), params[1]);
		} else if (type.equals(PlayerEvent.Type.PLAYBACK)) {
			data.put(PlayerEvent.DataType.CLIENT_ID.getKey(), params[0]);
			data.put(PlayerEvent.DataType.PLAYBACK_TIME.getKey(), params[1]);
			data.put(PlayerEvent.DataType.VIDEO_DURATION.getKey(), params[2]);
			data.put(PlayerEvent.DataType.OBSERVED_BITRATE.getKey(), params[3]);
		}
		event.setParameters(data);
		handler.post(event);
	}

	/**
	 * Returns "en" when the player is null, the device is below API 21 (where getSelectedTrack
	 * appeared) or no audio track is selected. Otherwise it returns the language of the selected
	 * track.
	 */
	protected static String getAudioLanguage(MediaPlayer mediaplayer) {
		String defaultReturn = "en";
		if ((mediaplayer != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			int audioTrack = mediaplayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
			if (audioTrack >= 0) {
				MediaPlayer.TrackInfo[] tracks = mediaplayer.getTrackInfo();
				return tracks[audioTrack].getLanguage();
			}
		}
		return defaultReturn;
	}


	/**
	 * Paints the surface with a throwaway EGL context so no old frame stays on it, and returns
	 * early for a null or invalid surface. From API 17 it clears to transparent and releases
	 * everything in finally. The older path clears to opaque black on a window surface built from
	 * surfaceView rather than targetSurface.
	 */
	protected final void clearSurface(Surface targetSurface) {

		if ((targetSurface == null) || (targetSurface.isValid() == false)) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			EglCore core = new EglCore();
			WindowSurface ws = null;
			try {
				ws = new WindowSurface(core, targetSurface);
				ws.makeCurrent();
				GLES20.glClearColor(0, 0, 0, 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				ws.swapBuffers();
			} finally {
				if (ws != null) ws.release();
				core.release();
			}
		} else {
			final EGL10 ___egl = (EGL10) EGLContext.getEGL();
			EGLSurface ___surface;
			EGLContext ___ctx;
			EGLDisplay ___display = ___egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			___egl.eglInitialize(___display, null);

			// set display configuration: 8888
			int[] configAttrs = {
					EGL10.EGL_RED_SIZE, 8,
					EGL10.EGL_GREEN_SIZE, 8,
					EGL10.EGL_BLUE_SIZE, 8,
					EGL10.EGL_ALPHA_SIZE, 8,
					EGL10.EGL_RENDERABLE_TYPE, 4,
					EGL10.EGL_NONE, 0,
					EGL10.EGL_NONE
			};

			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];

			// Only one config is asked for, and the first match is used.
			___egl.eglChooseConfig(___display, configAttrs, configs, 1, numConfigs);
			EGLConfig config = configs[0];
			int[] contextAttrs = {
					0x3098, 2, // EGL_CONTEXT_CLIENT_VERSION
					EGL10.EGL_NONE
			};

			___ctx = ___egl.eglCreateContext(___display, config, EGL10.EGL_NO_CONTEXT, contextAttrs);
			___surface = ___egl.eglCreateWindowSurface(___display, config, this.surfaceView, new int[] {EGL10.EGL_NONE});
			// The context must be current on this thread before the GLES20 calls below take
			// effect.
			___egl.eglMakeCurrent(___display, ___surface, ___surface, ___ctx);
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			___egl.eglSwapBuffers(___display, ___surface);
			// Cleanup goes in reverse order of creation: the surface is destroyed, the context
			// unbound and destroyed, then the display terminated.
			___egl.eglDestroySurface(___display, ___surface);
			___egl.eglMakeCurrent(___display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			___egl.eglDestroyContext(___display, ___ctx);
			___egl.eglTerminate(___display);
		}

	}


	/**
	 * Progress changes from user drags and from the updater's setProgress both update
	 * currentPosition and the status text; only drags record scrubProgress and restart the hide
	 * timer.
	 */
	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			new StringBuilder("Progress changed: ").append(progress).append(" (").append(fromUser ? "tracking)" : "not tracking)");
			currentPosition = progress;
			setStatusText(Tools.formatDuration(progress));
			if (fromUser) {
				scrubProgress = progress;
				resetControlsTimer();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
			scrubPending = true;
			// Removing first keeps a single pending seekRunnable, which fires 200 ms after the
			// latest touch.
			uiHandler.removeCallbacks(seekRunnable);
			uiHandler.postDelayed(seekRunnable, 200);
			resetControlsTimer();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reports the last dragged position, since each progress change already copied it into
			// currentPosition; setSeekBarTrackingListener must have run before the first drag
			// ends.
			PlayActivity.postEvent(eventHandler,
					PlayerEvent.Type.USER_SCRUB,
					new String[] {Long.toString(currentPosition)});
			scrubPending = false;
			seekBarTrackingListener.onScrubEnd();
			resetControlsTimer();

		}
	}

	/**
	 * Receives the outcomes of checkConnectivity: the prompt being shown, and the user accepting
	 * or declining cellular playback.
	 */
	protected interface CellularListener {
		void onCellularAccepted();

		void onCellularDeclined();

		void onCellularDialogShown(AlertDialog cellularAlertDialog);
	}

	protected final void setCellularListener(CellularListener cellularListener) {
		this.cellularListener = cellularListener;
	}

	private CellularListener cellularListener;

	protected interface SeekBarTrackingListener {
		void onScrubEnd();
	}

	protected final void setSeekBarTrackingListener(SeekBarTrackingListener trackingListener) {
		this.seekBarTrackingListener = trackingListener;
	}

	private SeekBarTrackingListener seekBarTrackingListener;

	private PhoneCallListener phoneCallListener;

	private FastForwardRewindListener fastForwardRewindListener;

	/**
	 * onSeekStopped comes from the play/pause key; the two tick methods are called every 500 ms
	 * while the matching direction runs.
	 */
	protected interface FastForwardRewindListener {
		void onSeekStopped();

		void onFastForwardTick();

		void onRewindTick();
	}

	protected final void setFastForwardRewindListener(FastForwardRewindListener listener) {
		this.fastForwardRewindListener = listener;
	}

	protected final void setPhoneCallListener(PhoneCallListener listener) {
		this.phoneCallListener = listener;
	}


	// doubles the speed for each step up to the fourth, then starts over
	protected class UpdateFfwRwdSpeedTask extends TimerTask {
		/**
		 * scheduleFfwRwdTimer assigns the new Timer before building this task, so owner is the
		 * timer that runs it.
		 */
		private final Timer owner = ffwRwdTimer;

		@Override
		public void run() {
			// run executes on the Timer thread; the body is posted to timerHandler so the speed
			// fields change on that handler's thread.
			timerHandler.post(new Runnable() {
				public final void run() {
					// Clears the field only if no newer press has replaced the timer, so a newer
					// pending step is not lost.
					if (owner != null && ffwRwdTimer == owner) {
						owner.cancel();
						ffwRwdTimer = null;
					}
					// Step 0 gives 4000, 1 gives 8000, 2 gives 16000 and 3 gives 32000; five quick
					// presses reach step 4, which wraps back to step 0 at 4000.
					if (PlayActivity.this.ffwRwdStep == 0) {
						ffwRwdSpeedMs = 4000;
					} else if (ffwRwdStep == 1) {
						ffwRwdSpeedMs = 8000;
					} else if (ffwRwdStep == 2) {
						ffwRwdSpeedMs = 16000;
					} else if (ffwRwdStep == 3) {
						ffwRwdSpeedMs = 32000;
					} else {
						ffwRwdStep = 0;
						ffwRwdSpeedMs = 4000;
					}
				}
			});
		}
	}

}
