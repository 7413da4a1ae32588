/*
 * A Cordova plugin that starts the native LicenseAcquisitionActivity to play a playlist and
 * reports back to JavaScript. initialize registers a verification key with WBSignatureVerifier and
 * puts into DRMAgentDelegate's static fields a provider that looks up raw resource IDs for key and
 * certificate files. The "play" action resets the per-play fields, reads positional arguments, and
 * splits the playlist into advert URLs and one main asset. On a pool thread it then builds an
 * Intent that also carries cookies for the license host, registers a progress receiver and starts
 * the activity for a result. Progress broadcasts become 'vpProgress' document events.
 * onActivityResult unregisters the receiver, answers the stored callback and fires 'vpComplete'.
 */
package com.vallatia.whitebeam.cordova;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.vallatia.whitebeam.cordova.cookies.CookieManager;
import com.vallatia.whitebeam.cordova.obmelia.Constants;
import com.vallatia.whitebeam.cordova.obmelia.DRMAgentDelegate;
import com.vallatia.whitebeam.cordova.obmelia.activities.LicenseAcquisitionActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WBVideoPlayer extends CordovaPlugin {

	
	/**
	 * onActivityResult compares against this, so results for other request codes are ignored.
	 */
	private static final int PLAYER_REQUEST_CODE = 195543262;

	private int retryCount = 0;
	/**
	 * Overwritten by each progress broadcast. Constants.maxRetries is used when the broadcast
	 * lacks the extra.
	 */
	private int graceFactor = Constants.maxRetries;
	
	/**
	 * onActivityResult acts only while this is false. Each play resets it.
	 */
	private boolean finished = false;
	
	/**
	 * Kept from play so that onActivityResult can answer the JavaScript call after the activity
	 * ends. A later play replaces it.
	 */
	public CallbackContext callbackContext;
	
	public DRMAgentDelegate.CertificateProvider certificateProvider;
	
	private String mainAssetUrl = null;
	private JSONArray playlist = null;
	private String alternateImage = null;
	private JSONObject subtitleChoices = null;
	private JSONObject audioChoices = null;
	private JSONObject assetInfo = null;
	private String licenseAcquisitionUrl = null;
	private String advertisingMessage = null;
	private ArrayList<String> preMediaPlaylist = null;
	private Boolean isLive = false;
	private Boolean isClearContent = false;
	private Boolean cellularEnabled = false;
	private String cellularSetting = null;
	private String pin = null;
	private int startTime = 0;
	private JSONObject cellularMessaging = null;
	private JSONObject metadata = null; 
	
	
	/**
	 * Registered just before the activity starts and unregistered in onActivityResult. For
	 * example, currentTime 42000 and hash "ab12" give cordova.fireDocumentEvent('vpProgress',
	 * {time: 42000, device_id_hash: 'ab12'}). A missing hash is concatenated as 'null', and a
	 * missing time defaults to 0.
	 */
	private BroadcastReceiver timeUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			long time = intent.getLongExtra("currentTime", 0);
			graceFactor = intent.getIntExtra("graceFactor", Constants.maxRetries);
			
			final String deviceIdHash = intent.getStringExtra("deviceIdHash");
			boolean personalisationServicesEnabled = intent.getBooleanExtra("personalisationServicesEnabled", false);
			new StringBuilder("Got time: ").append(time).append(" with device id hash: ").append(deviceIdHash);
			
			final long currentTime = time;
			// A final local copy, so that the anonymous Runnable can reach the web view.
			final CordovaWebView webView = WBVideoPlayer.this.webView;
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					webView.sendJavascript("cordova.fireDocumentEvent('vpProgress', {"
						+ "time: " + currentTime
						+ ", device_id_hash: '" + deviceIdHash + "'"
						+ "})");
				}
			};
			cordova.getActivity().runOnUiThread(runnable);
		}
	};

	@Override
	public void initialize(final CordovaInterface cordova,	final CordovaWebView webView) {
		super.initialize(cordova, webView);

		//figure out our resource ids
		final Activity activity = cordova.getActivity();
		final Resources resources = activity.getResources();

		try {
			// Any failure to register the key is ignored, and initialization carries on.
			WBSignatureVerifier.addPublicKey(
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8MlqmsDetJTqKX7CpbFhx8HZhC9afbjHWDF34mztSPqjvQulzHH3r/ZqvBMQH+D2dNuFzfcR7aGqBfBTLjl7UF9X7cxB7degKZF6bMaTBMloyyNCsw7h68XFYGj0bQW4ij8wFLZQUWUwWVs3ytr4q7Nb0d5SCP8krsAon0O7GIUQEjg/6p/jpriMzOp8K7k/zxo8LPgaHaXR3WED/A8et+fdR926S751nh3Eh6eEoVocLE8LHeqbj8nokqOntiAmi6hwlVdcvZpJ/AG5So+0FaAZIUbvuvoyEGni6rvTRnSsFXSI0ub4zLWQLFrwYOzX9xqXMPO026kv935gNMix5wIDAQAB",
					"com.vallatia.whitebeam.verify"
					);
		} catch (InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | SignatureException | UnsupportedEncodingException e1) {
			// Ignored
		}

		// Each getter resolves its raw resource by name when called. getIdentifier returns 0 when
		// no such resource exists.
		certificateProvider = new DRMAgentDelegate.CertificateProvider() {
			@Override
			public int getPrivateKeyResId() {
				return resources.getIdentifier("wm_privatekey", "raw", activity.getPackageName());
			}
			@Override
			public int getTemplateCertResId() {
				return resources.getIdentifier("wm_certificate", "raw", activity.getPackageName());
			}
			@Override
			public int getModelPrivateKeyResId() {
				return resources.getIdentifier("pr_privatekey", "raw", activity.getPackageName());
			}
			@Override
			public int getModelCertResId() {
				return resources.getIdentifier("pr_certificate", "raw", activity.getPackageName());
			}
			@Override
			public String toString() {
				return "WBVideoPlayer";
			}
			
		};
	
		// These are static fields, so the provider from the most recently initialized instance
		// applies to every user of DRMAgentDelegate.
		DRMAgentDelegate.certificateProvider = certificateProvider;
		DRMAgentDelegate.rawActivationResId = resources.getIdentifier("cae", "raw", activity.getPackageName());
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("verifyReturnValue".equals(action)) {
			// Always answers 1, whatever the arguments.
			callbackContext.success(1);
			return true;
		}
		else if ("play".equals(action)) {
			this.callbackContext = callbackContext;

			// Cleared so that values from a previous play cannot reach the new Intent.
			mainAssetUrl = null;
			playlist = null;
			alternateImage = null;
			subtitleChoices = null;
			audioChoices = null;
			licenseAcquisitionUrl = null;
			advertisingMessage = null;
			preMediaPlaylist = null;
			isLive = false;
			isClearContent = false;
			cellularEnabled = false;
			cellularSetting = null;
			pin = null;
			startTime = 0;
			cellularMessaging = null;
			metadata = null;

			finished = false;
			
			// The arguments are positional. 0 is the playlist, 1 the license URL, 2 live, 3 clear
			// content, 6 cellular enabled, 7 cellular setting, 8 advertising message, 9 asset
			// info, 10 start time and 11 cellular messaging. These throw JSONException out of
			// execute when absent, before any activity starts. Indexes 4, 5, 13 and 14 are
			// optional, and index 12 is not read.
			this.playlist = args.getJSONArray(0);
			new StringBuilder("PLAYLIST: ").append(this.playlist.toString());
			this.licenseAcquisitionUrl = args.getString(1);
			new StringBuilder("LICENSEACQUISITIONURL: ").append(this.licenseAcquisitionUrl);
			this.isLive = args.getBoolean(2);
			new StringBuilder("LIVE: ").append(this.isLive);
			this.isClearContent = args.getBoolean(3);
			new StringBuilder("CLEARCONTENT: ").append(this.isClearContent);

			try {
				// getJSONObject throws when the element is missing or not an object. The field
				// then stays null and no extra is sent.
				this.subtitleChoices = args.getJSONObject(4);
				new StringBuilder("SUBTITLECHOICES: ").append(this.subtitleChoices.toString());
			} catch (JSONException e) {
				// No subtitle choices
			}
			
			try {
				this.audioChoices = args.getJSONObject(5);
				new StringBuilder("AUDIOCHOICES: ").append(this.audioChoices.toString());
			} catch (JSONException e) {
				// No audio choices
			}
			
			this.cellularEnabled = args.getBoolean(6);
			new StringBuilder("CELLULARENABLED: ").append(this.cellularEnabled);
			this.cellularSetting = args.getString(7);
			new StringBuilder("CELLULARSETTING: ").append(this.cellularSetting);
			this.advertisingMessage = args.getString(8);
			new StringBuilder("ADVERTISINGMESSAGE: ").append(this.advertisingMessage);
			this.assetInfo = args.getJSONObject(9);
			new StringBuilder("ASSETINNFO: ").append(this.assetInfo.toString());
			this.startTime = args.getInt(10);
			new StringBuilder("STARTTIME: ").append(this.startTime);
			this.cellularMessaging = args.getJSONObject(11);
			new StringBuilder("CELLULARMESSAGING: ").append(this.cellularMessaging.toString());

			try {
				this.metadata = args.getJSONObject(13);
				new StringBuilder("METADATA: ").append(this.metadata);
			} catch (JSONException e) {
				// No metadata
				new StringBuilder("No METADATA passed: ").append(args.toString());
			}
			
			try {
				this.pin = args.getString(14);
				new StringBuilder("PIN: ").append(this.pin);
			} catch (JSONException e) {
				// No pin
				new StringBuilder("No PIN passed: ").append(args.toString());
			}

			
			preMediaPlaylist = new ArrayList<String>();

			// For example, [{url:"a", advert:true}, {url:"b", advert:false}] gives preMedia ["a"]
			// and main "b". When several items are not adverts, the last one wins. An item without
			// "advert" already has its url read when getBoolean throws, so it counts as the main
			// asset.
			for (int i=0; i<this.playlist.length(); i++) {
				String playlistItemUrl = null;

				JSONObject playlistItem = this.playlist.optJSONObject(i);

				boolean mainAsset = true;
				try {
					playlistItemUrl = playlistItem.getString("url");
					mainAsset = !playlistItem.getBoolean("advert");
				} catch (JSONException e) {
					// this shouldn't really happen
				}

				if (playlistItemUrl != null) {
					if (mainAsset) {
						mainAssetUrl = playlistItemUrl;
						new StringBuilder("Main asset is ").append(mainAssetUrl);
					} else {
						new StringBuilder("Adding ").append(playlistItemUrl).append(" to pre media playlist");
						preMediaPlaylist.add(playlistItemUrl);
					}
				}
			}

			if (mainAssetUrl != null) {
				final CordovaPlugin player = this;
				// The Intent is built and the activity started on Cordova's thread pool, so
				// execute returns before playback begins.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						// Make intent
						Intent laIntent = new Intent(cordova.getActivity(), LicenseAcquisitionActivity.class);
						laIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						laIntent.putExtra("CUSTOM_URL", mainAssetUrl);
						laIntent.putExtra("ALTERNATE_IMAGE", alternateImage);
						
						if (subtitleChoices != null) {
							laIntent.putExtra("SUBTITLE_CHOICES", subtitleChoices.toString());
						}

						if (audioChoices != null) {
							laIntent.putExtra("AUDIO_CHOICES", audioChoices.toString());
						}
						
						if (metadata != null) {
							new StringBuilder("METADATA string: ").append(metadata.toString());
							laIntent.putExtra("METADATA", metadata.toString());
						}

						if (assetInfo != null) {
							laIntent.putExtra("ASSETINFO", assetInfo.toString());
						}
						
						laIntent.putExtra("LICENSE_ACQUISITION_URL", licenseAcquisitionUrl);
						laIntent.putExtra("preMedia", preMediaPlaylist);
						laIntent.putExtra("IS_LIVE", isLive);
						laIntent.putExtra("IS_CLEAR_CONTENT", isClearContent);

						laIntent.putExtra("ADVERTISING_MESSAGE", advertisingMessage);

						laIntent.putExtra("CELLULAR_ENABLED", cellularEnabled);

						laIntent.putExtra("CELLULAR_SETTING", cellularSetting);

						// Never null here, because index 11 is read with the throwing
						// getJSONObject.
						laIntent.putExtra("CELLULAR_MESSAGING", cellularMessaging.toString());
						
						laIntent.putExtra("startFrom", startTime);
	
						URL parsedURL = parseUrl(licenseAcquisitionUrl);
						CookieManager.init();
						String cookieString = CookieManager.getCookies(parsedURL.getProtocol() + "://" + parsedURL.getHost(), webView);

						laIntent.putExtra("COOKIE", cookieString);
						
						if (pin != null) {
							laIntent.putExtra("PIN", pin);
						}

						new StringBuilder("Cellular setting: ").append(cellularSetting);
						new StringBuilder("Starting from: ").append(startTime);

			            // Registered before the activity starts, so progress from this play
			            // reaches JavaScript.
			            LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(timeUpdateReceiver, new IntentFilter("playback-time-update"));

						// Passing this plugin makes Cordova deliver the result to its
						// onActivityResult.
						cordova.startActivityForResult(player, laIntent, PLAYER_REQUEST_CODE);
					}
				});
			} else {
				// The call still returns true and fires vpStart below, even though no activity is
				// started.
				callbackContext.error("Please specify a main asset URL");
			}
			
			// Fired at once on the calling thread, usually before the pool task has started the
			// activity, and also when there is no main asset.
			webView.sendJavascript("cordova.fireDocumentEvent('vpStart');");
			

			return true;
		}

		return false;
	}

	/**
	 * Logs the failure and returns null for a malformed URL.
	 */
	private static URL parseUrl(String url) {
		URL urlResource = null;
		try {
			urlResource = new URL(url);
		} catch (MalformedURLException e) {
			Log.e("WBVideoPlayer", "MalformedURLException");
		}
		return urlResource;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (!finished && requestCode == PLAYER_REQUEST_CODE) {
			String jsString = "";

	        // The receiver is unregistered first, so no further vpProgress events follow a result.
	        LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(timeUpdateReceiver);

			// Go back to portrait on small and normal screens
			if (((cordova.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
					((cordova.getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
				cordova.getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			jsString += "cordova.fireDocumentEvent('vpComplete');";

			// Only "on" or "off" is forwarded to the web layer. Any other value adds nothing.
			if (Connectivity.cellularSetting != null) {
				// Notify web layer with the cellular setting the user has chosen ('on' or 'off')
				if (Connectivity.cellularSetting.equals("on")) {			
					jsString += "App.Settings.set('cellular', 'on');";
				} else if (Connectivity.cellularSetting.equals("off")) {		
					jsString += "App.Settings.set('cellular', 'off');";
				}
			}

			// For example, startFrom 120 and hash "ab" give
			// {"start_from":120,"device_id_hash":"ab"}. put with a null hash removes the key. A
			// null intent gives an empty object.
			if (resultCode == Activity.RESULT_OK) {
				JSONObject obj = new JSONObject();
				int startFrom = -1;
				String deviceIdHash;
				
				if (intent != null) {
					startFrom = intent.getIntExtra("startFrom", -1);
					deviceIdHash = intent.getStringExtra("deviceIdHash");
					try {
						obj.put("start_from", startFrom);
					}
					catch (JSONException e) {}
					try {
						obj.put("device_id_hash", deviceIdHash);
					}
					catch (JSONException e) {
						// Should never happen
					}
				}

				new StringBuilder("Setting startFrom to: ").append(startFrom).append(" and calling success");
				callbackContext.success(obj);
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				if (intent == null) {
					// A cancel without data counts as success with no payload.
					callbackContext.success();
				} else {
						JSONObject obj = new JSONObject();
						// The error code defaults to 0 and is sent as a string. start_from
						// defaults to 0 here, but to -1 in the OK branch.
						int errorCode = intent.getIntExtra("ERROR_CODE", 0);
						try {
							obj.put("code", Integer.toString(errorCode));
						}
						catch (JSONException e) {
							// never happens
						}
						int startFrom = intent.getIntExtra("startFrom", 0);
						try {
							obj.put("start_from", startFrom);
						}
						catch (JSONException e) {}
						String deviceIdHash = intent.getStringExtra("deviceIdHash");
						try {
							obj.put("device_id_hash", deviceIdHash);
						}
						catch (JSONException e) {
							// Should never happen
						}
						
						new StringBuilder("Calling error: ").append(Integer.toString(errorCode));
						callbackContext.error(obj);
				}
			}
			else {
				new StringBuilder().append(resultCode);
				// Any other result code reports the bare error value 0.
				callbackContext.error(0);
			}
			// Runs after the callback is answered and combines vpComplete with the optional
			// cellular update.
			webView.sendJavascript(jsString);			
		}
	}

}
