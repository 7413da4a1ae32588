/*
 * Sits between the caller and the player activity: it reads playback options from the launching
 * intent, opens the content descriptor on a background task, checks the rights that the DRM agent
 * reports, and then starts a player, runs license acquisition first, or finishes with an error
 * result. License acquisition uses two threads. One drives the agent through a handler subclass
 * whose callbacks record an outcome in the shared result field under a lock. The other waits on a
 * latch for up to 30 seconds and then posts that outcome to the UI handler. The player is started
 * with request code 1, and its result can finish this activity, report an error, or feed a new
 * asset URL back through the same intent handling.
 */
package com.vallatia.whitebeam.cordova.obmelia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;
import com.vallatia.whitebeam.cordova.Connectivity;
import com.vallatia.whitebeam.cordova.obmelia.Constants;
import com.vallatia.whitebeam.cordova.obmelia.ContentHandler;
import com.vallatia.whitebeam.cordova.obmelia.DRMAgentDelegate;
import com.vallatia.whitebeam.cordova.obmelia.DRMContentInfo;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LicenseAcquisitionActivity extends DRMActivity {
 
	/**
	 * Outcome of one acquisition attempt. NONE means undecided. Every writer below replaces the
	 * value only while it is null, NONE or LICENSE_ACKNOWLEDGEMENT_REQUESTED, so the first decided
	 * outcome wins.
	 */
	protected enum LicenseAcquisitionResult {
		NONE,
		SUCCESS,
		TIMEOUT,
		CANCELLED,
		ERROR,
		JOIN_DOMAIN_REQUIRED,
		JOIN_DOMAIN_SUCCESS,
		LICENSE_ACKNOWLEDGEMENT_REQUESTED
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that initialises this class. The
	 * waiting thread posts handleResult through it.
	 */
	public static final Handler uiHandler = new Handler();
	private Intent intent;
	private String subtitleChoices;
	private String audioChoices;
	private String metadata;
	private String assetInfo;
	private String advertisingMessage;
	private ArrayList<String> preMedia;
	private String cellularMessaging;
	private boolean personalisationServicesEnabled = false;
	/**
	 * Starts at Constants.maxRetries and is only forwarded to the player as an extra.
	 */
	private Integer graceFactor = Constants.maxRetries;
	/**
	 * Shared by the license threads and the UI thread. Callback writes take the lock below.
	 */
	LicenseAcquisitionResult result = LicenseAcquisitionResult.NONE;
	/**
	 * Set by the pre-checks, by server custom data, by SOAP errors or by the player's result. It
	 * is returned to the caller as ERROR_CODE.
	 */
	int errorCode = 0;
	Lock lock = new ReentrantLock();
	private boolean isClearContent = false;
	private boolean isLive = false;
	private boolean cellularEnabled = false;
	String pin = null;
	/**
	 * Cleared when a player is launched with request code 1 and set when its result arrives.
	 * onDestroy finishes request 1 only while this is false.
	 */
	private boolean playerRunning = false;
	private CastDevice castDevice;
	private boolean casting = false;
	private AsyncTask<Object, Object, DRMContentInfo> descriptorTask;
	private boolean drmAgentFailed = false;
	private boolean contentLoaded = false;
	/**
	 * Holds the raw response that was passed to joinDomainRequired.
	 */
	byte[] joinDomainResponse = null;
	private int maxBandwidth = 0;
	private ImageView loadingView = null;
	private AnimationDrawable loadingAnimation = null;
	/**
	 * Once a new asset URL comes back from the player, onResume stops re-reading the intent,
	 * because onActivityResult calls handleIntent itself.
	 */
	private boolean assetSwitched = false;
	DRMContentInfo contentInfo;
	DRMLicenseAcquisitionHandler licenseHandler;
	/**
	 * Built from LICENSE_ACQUISITION_URL. When it is set, it replaces the URL the agent supplies
	 * in acquireLicense.
	 */
	URL licenseUrlOverride;
	/**
	 * Read as -1 when the extra is absent. Custom data can replace it with a resume point.
	 */
	private Integer startFrom;
	private Integer heartbeatIntervalSeconds;
	private String deviceIdHash;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at runtime. An unknown name gives 0, which
		// setContentView cannot inflate.
		setContentView(getResources().getIdentifier("license_acquisition", "layout", getPackageName()));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After an asset switch, onActivityResult has already reloaded content, so resuming must
		// not repeat it.
		if(!assetSwitched) {
			// The views are resolved once. showLoading dereferences both fields without a null
			// check.
			if(loadingView == null) {
				loadingView = (ImageView)findViewById(getResources().getIdentifier("license_loading", "id", getPackageName()));
				loadingView.setBackgroundResource(getResources().getIdentifier("loading_animation", "anim", getPackageName()));
				// The cast holds only if the loading_animation resource is an animation list.
				loadingAnimation = (AnimationDrawable)loadingView.getBackground(); 
			}
			showLoading(true);
			// The intent is re-read on each resume so that handleIntent sees the current extras.
			this.intent = this.getIntent();
			this.handleIntent();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
	    // The loading animation runs only while the window has focus.
	    showLoading(hasFocus);
		// An AsyncTask runs at most once. A second executeOnExecutor throws, and the catch below
		// only logs it.
		if(this.descriptorTask != null && hasFocus) {
			try {
				this.descriptorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch(Exception e) {
				Log.e("LicenseAcquisitionActivity", "Error while loading descriptor: "+e.getMessage(), e);
			}
		}
	}
	    

	/**
	 * Visibility and animation are switched together, so a hidden view never keeps animating.
	 */
	private void showLoading(boolean show) {
	    if(show) {
	    	this.loadingView.setVisibility(View.VISIBLE);
			this.loadingAnimation.start();
		} else {
			this.loadingView.setVisibility(View.INVISIBLE);
			this.loadingAnimation.stop();
		}
	}
	
	private void handleIntent() {
		Log.d("LicenseAcquisitionActivity", "Handling intent: "+ this.intent);
		// The try block below swallows any failure while reading extras, so fields after the
		// failing one stay at their previous values and processing continues.
		Bundle extras = this.intent.getExtras();
		Log.d("DEBUG", "GOT EXTRAS: "+extras.toString());

		try {
			this.subtitleChoices = extras.getString("SUBTITLE_CHOICES");
			this.audioChoices = extras.getString("AUDIO_CHOICES");
			this.metadata = extras.getString("METADATA");
			this.assetInfo = extras.getString("ASSETINFO");
			this.advertisingMessage = extras.getString("ADVERTISING_MESSAGE");
			if(this.advertisingMessage != null) {
				Log.d("WHITEBEAM", "Setting advertising message to "+this.advertisingMessage);
			}
			this.preMedia = extras.getStringArrayList("preMedia");
			this.isClearContent = extras.getBoolean("IS_CLEAR_CONTENT", false);
			this.isLive = extras.getBoolean("IS_LIVE", false);
			this.cellularEnabled = extras.getBoolean("CELLULAR_ENABLED", false);
			this.cellularMessaging = extras.getString("CELLULAR_MESSAGING");
			// Autoboxed into Integer. The value is -1 when the extra is missing.
			this.startFrom = extras.getInt("startFrom", -1);
			// The default heartbeat interval is 30 seconds. A heartbeatIntervalSeconds pair in
			// license custom data can override it.
			this.heartbeatIntervalSeconds = 30;
			this.pin = extras.getString("PIN");
			// Stored in a static field shared with other code. The literal text "null" is
			// normalised to a real null.
			Connectivity.cellularSetting = extras.getString("CELLULAR_SETTING");
			if(Connectivity.cellularSetting != null && Connectivity.cellularSetting.equals("null"))
				Connectivity.cellularSetting = null;
			Log.d("LicenseAcquisitionActivity", "Cellular setting: "+Connectivity.cellularSetting);

			// screenLayout is masked down to its size bits. SMALL and NORMAL both set the phone
			// type, while LARGE or XLARGE leave deviceType as it was.
			if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				DRMAgentDelegate.deviceType = "androidphone";
			}
			else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				DRMAgentDelegate.deviceType = "androidphone";
			}
			final String  mLaURLOverrideString = extras.getString("LICENSE_ACQUISITION_URL");
			if(mLaURLOverrideString != null) {
				// URI.create rejects malformed text and toURL rejects relative URIs. Either
				// exception lands in the catch below and leaves the override null.
				URI mUri = URI.create(mLaURLOverrideString);
				this.licenseUrlOverride = mUri.toURL();
			}

		}
		catch(Exception e) {
			// The failure is printed and handling continues with whatever fields were set.
			e.printStackTrace();
		}

		// This parse sits outside the try block, so a missing or malformed CUSTOM_URL propagates
		// out of handleIntent.
		URI contentUri = URI.create(extras.getString("CUSTOM_URL"));
		// Clear content, or a URI that ContentHandler.isHttpMp4 accepts, skips the descriptor and
		// rights checks and goes straight to a player.
		if(isClearContent || ContentHandler.isHttpMp4(contentUri)) {
			String customUrl = contentUri.toString();
			// getPlayerClass chooses by isClearContent alone, so an HTTP MP4 that is not flagged
			// as clear still gets the ExoPlayer activity.
			Intent playMediaIntent = new Intent(getBaseContext(), getPlayerClass());
			playMediaIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			playMediaIntent.putExtra("CUSTOM_URL", customUrl);
			playMediaIntent.putExtra("SUBTITLE_CHOICES", this.subtitleChoices);
			playMediaIntent.putExtra("AUDIO_CHOICES", this.audioChoices);
			playMediaIntent.putExtra("preMedia", this.preMedia);
			playMediaIntent.putExtra("METADATA", this.metadata);
			playMediaIntent.putExtra("ASSETINFO", this.assetInfo);
			playMediaIntent.putExtra("ADVERTISING_MESSAGE", this.advertisingMessage);
			playMediaIntent.putExtra("IS_CLEAR_CONTENT", this.isClearContent);
			playMediaIntent.putExtra("CELLULAR_ENABLED", this.cellularEnabled);
			playMediaIntent.putExtra("CELLULAR_MESSAGING", this.cellularMessaging);

			this.playerRunning = false;
			// Request code 1 is the only code onActivityResult acts on.
			this.startActivityForResult(playMediaIntent, 1);
		} else {
			// Devices below API 14 finish with error code -20.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				errorCode = -20;
				finishWithError();
			} else {
				// When DRMAgentDelegate.isSecureDevice returns false, the activity finishes with
				// error code -10.
				if (!DRMAgentDelegate.isSecureDevice(this)) {
					errorCode = -10;
					finishWithError();
				}
				else {
					// Opens the descriptor off the calling thread. A DRMAgentException sets
					// drmAgentFailed, and any other exception is logged. In both cases the task
					// returns null.
					AsyncTask<Object, Object, DRMContentInfo> descriptorTask = new AsyncTask<Object, Object, DRMContentInfo>(){
						@Override
						protected final DRMContentInfo doInBackground(Object[] params) {
							return this.loadContentInfo();
						}

						private DRMContentInfo loadContentInfo() {
							DRMContentInfo contentInfo = null;
							try {
								contentInfo = ContentHandler.createContentInfo(contentUri);
							}
							catch(DRMAgentException e) {
								drmAgentFailed = true;
							}
							catch(Exception e) {
								Log.e("LicenseAcquisitionActivity", "Error while loading descriptor: "+e.getMessage(), e);
							}
							return contentInfo;
						}
					};
					DRMContentInfo contentInfo = null;
					try {
						descriptorTask.execute();
						// get() waits for doInBackground to finish, so the branches below see its
						// result and the drmAgentFailed flag.
						contentInfo = descriptorTask.get();
					}
					catch(Exception e) {
						Log.e("LicenseAcquisitionActivity", "Error while loading descriptor: "+e.getMessage(), e);
					}
					// An agent failure is checked before the null result, because both yield a
					// null contentInfo.
					if(this.drmAgentFailed) {
						finishWithError();
					}
					else if(contentInfo == null) {
						Log.e("LicenseAcquisitionActivity", "Error while opening content");
						finishWithError();
					}
					else {
						this.contentInfo = contentInfo;
						this.contentLoaded = true;
						if(this.contentLoaded) {
							// The value comes from the activity's intent and is 0 when absent.
							this.maxBandwidth = this.intent.getIntExtra("maxBandwidth", 0);
						}
						// A DRM_ERROR extra from the caller takes precedence over asking the agent
						// for rights. DRMError.valueOf throws for a name that is not in the enum.
						String drmErrorStr = this.intent.getStringExtra("DRM_ERROR");
						if(drmErrorStr != null) {
							DRMError drmError = DRMError.valueOf(drmErrorStr);
							switch(drmError){
								case NO_RIGHTS:
									startLicenseAcquisition();
									break;
								case POLICY_CHECK_FAILURE:
								case UNTRUSTED_TIME:
									finishWithError();
									break ;
								default:
									Log.d("LicenseAcquisitionActivity", "DRM error: "+drmError);
									finishWithError();
									break;
							}
						}
						else {
							// VALID and RIGHTS_ON_DEMAND play at once. NO_RIGHTS, RIGHTS_IN_FUTURE
							// and EXPIRED acquire a license first. UNTRUSTED_TIME and any other
							// type finish with an error.
							DRMRights.DRMRightsType rightsType = ContentHandler.getRightsType(this.contentInfo);
							if(rightsType == DRMRights.DRMRightsType.VALID) {
								startPlayer();
							}
							else if (rightsType == DRMRights.DRMRightsType.RIGHTS_ON_DEMAND){
								startPlayer();
							}
							else if(rightsType == DRMRights.DRMRightsType.NO_RIGHTS
									|| rightsType == DRMRights.DRMRightsType.RIGHTS_IN_FUTURE){
								startLicenseAcquisition();
							}
							else if(rightsType == DRMRights.DRMRightsType.UNTRUSTED_TIME) {
								finishWithError();
							}
							else if(rightsType == DRMRights.DRMRightsType.EXPIRED){
								startLicenseAcquisition();
							}else {
								finishWithError();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets result to NONE and creates a latch with count 1. Whichever handler callback counts
	 * down first releases the waiting thread; otherwise the wait ends after
	 * WAIT_FOR_LICENSE_TIMEOUT_SECS.
	 */
	private void startLicenseAcquisition() {
		this.result = LicenseAcquisitionResult.NONE;
		final CountDownLatch latch = new CountDownLatch(1);
		final int WAIT_FOR_LICENSE_TIMEOUT_SECS = 30;
		Thread t = new Thread() {
			@Override
			public final void run() {
				// The flag starts true, so only WINDOWS_MEDIA content whose scheme is not
				// PLAYREADY skips building a new handler. In that case licenseHandler keeps its
				// previous value when it is passed to acquireLicense.
				boolean isPlayReadyDrmScheme = true;
				DRMScheme drmScheme = contentInfo.drmContent.getDRMScheme();
				Log.d("LicenseAcquisitionActivity", "Found scheme: "+drmScheme);
				if(contentInfo.drmContent.getDRMContentFormat() == DRMContentFormat.WINDOWS_MEDIA){
					switch(drmScheme){
						case PLAYREADY:
							isPlayReadyDrmScheme = true;
							break;
						default:
							Log.d("LicenseAcquisitionActivity", "Attempting to play the unsupported "+drmScheme+" DRM type");
							isPlayReadyDrmScheme = false;
							break;
					}
				}
				if(isPlayReadyDrmScheme) {
					// Each callback that decides the outcome takes the lock, writes result only
					// while it is still undecided, unlocks, and then counts the latch down.
					licenseHandler = new PlayReadyDRMLicenseAcquisitionHandler(DRMAgentDelegate.agent){

						private String profileXml = null;
						@Override
						public final void processResponse(byte[] responseBytes) {
							String response = null;
					    	try {
								// UTF-8 is always supported on the platform, so the empty catch
								// does not run in practice.
								response = new String(responseBytes, "UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
					    	// Reads any CustomData element in the response into errorCode,
					    	// startFrom, heartbeatIntervalSeconds, deviceIdHash and
					    	// personalisationServicesEnabled.
					    	parseCustomData(response);
						}

						@Override
						protected final boolean joinDomainRequired(byte[] response, String customData) {
							// save join domain response
							joinDomainResponse = response;
							// This records JOIN_DOMAIN_REQUIRED, and handleResult takes no action
							// for that outcome.
							lock.lock();
							try {
								if(result == null || result == LicenseAcquisitionResult.NONE ||
								   result == LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
									result = LicenseAcquisitionResult.JOIN_DOMAIN_REQUIRED;
								}
							}
							finally {
								lock.unlock();
							}
							latch.countDown();

							return false;
						}
						@Override
						protected final void processError(PlayReadySoapError playReadySoapError) {
							if(playReadySoapError != null){
								String customData = playReadySoapError.getCustomData();
								if(customData != null){
									// The SOAP fault's custom data must be a plain integer. Other
									// text throws NumberFormatException out of this callback.
									errorCode = Integer.parseInt(customData);
								}
							}
						}

						@Override
						protected final boolean isCancelled() {
							// The agent calls this to ask whether to stop. It is true only when
							// result is CANCELLED.
							return result == LicenseAcquisitionResult.CANCELLED;
						}

						@Override
						protected final void cancelled() {
							// This releases the waiter without writing result, so the posted
							// outcome is whatever result already holds.
							latch.countDown();
						}
						
						@Override
						protected final void licenseAcknowledged() {
							// In synchronous mode, acknowledgement completes the attempt as
							// SUCCESS. In asynchronous mode it only shows a toast, and
							// licenseInstalled decides the outcome.
							if(!isDrmBypassed()) {
								lock.lock();
								try {
									if(result == null || result == LicenseAcquisitionResult.NONE ||
											result == LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
										result = LicenseAcquisitionResult.SUCCESS;
									}
								}
								finally {
									lock.unlock();
								}
								latch.countDown();
							}
							else {
								// runOnUiThread is used because a Toast must be shown from the
								// main thread.
								LicenseAcquisitionActivity.this.runOnUiThread(new Runnable() {
									
									@Override
									public final void run() {
										Toast.makeText(LicenseAcquisitionActivity.this, "License acknowledged", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
						
						@Override
						public final void licenseInstalled() {
							// This check reads result before taking the lock. While an
							// acknowledgement is requested, installation alone does not end the
							// wait.
							if(result != LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
								lock.lock();
								try {
									if(result == null || result == LicenseAcquisitionResult.NONE ||
										result == LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
										result = LicenseAcquisitionResult.SUCCESS;
									}
								}
								finally {
									lock.unlock();
								}
								latch.countDown();
							}
						}

						@Override
						protected final void licenseAcknowledgementRequested(URL url, String licenseId) {
							// Delegates unchanged to the library's handling.
							super.licenseAcknowledgementRequested(url, licenseId);			
						}

						@Override
						public final void error(String contentUrl, Exception e) {
							// ERROR is recorded only if no other outcome has been set. For
							// example, an error that arrives after SUCCESS leaves SUCCESS in
							// place.
							lock.lock();
							try {
								if(result == null || result == LicenseAcquisitionResult.NONE ||
									result == LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
									result = LicenseAcquisitionResult.ERROR;
								}
							}
							finally {
								lock.unlock();
							}
							latch.countDown();
						}
						@Override
						protected final void addHeaders(URL url, HTTPConnectionHelper.RequestType requestType, Map<String, List<String>> headers) {
							// API 16 (Android 4.1.x) only: clear Accept-Encoding
							if(Build.VERSION.SDK_INT == 16){
								headers.put("Accept-Encoding", null);
							}
							// When profileXml holds text, it is sent as a single-valued xmlProfile
							// request header.
							if (profileXml != null) {
								Log.d("LicenseAcquisitionActivity", "Profile setup, adding to request: " + profileXml);
								ArrayList<String> list = new ArrayList<String>();
								list.add(profileXml);
								headers.put("xmlProfile", list);
							}
						}
						@Override
						public final void acquireLicense(DRMContent content, URL url, String body){
							Log.d("LicenseAcquisitionActivity", "Acquiring license from: "+url);
							// A caller-supplied LICENSE_ACQUISITION_URL wins over the URL chosen
							// by the agent.
							super.acquireLicense(content, (licenseUrlOverride == null? url : licenseUrlOverride), body);
						}
					};
					((PlayReadyDRMLicenseAcquisitionHandler)licenseHandler).setAcknowledgeLicenseAsynchronously(isDrmBypassed());
				}
				
				// Device parameters are built from the PIN extra, which may be null.
				DRMAgentDelegate.acquireLicense(contentInfo.drmContent, DRMAgentDelegate.buildDeviceParams(pin), licenseHandler);
			}
		};

		Thread t2 = new Thread() {
			@Override
			public final void run() {
				try {
					// await returns true when a callback counted down, and false once 30 seconds
					// pass.
					boolean previouslyActivated = latch.await(WAIT_FOR_LICENSE_TIMEOUT_SECS, TimeUnit.SECONDS);
					Log.d("LicenseAcquisitionActivity", "Wait completed: "+result);
					// On timeout, TIMEOUT is written only if no outcome exists. Any later callback
					// then sees a decided result and leaves it.
					if(!previouslyActivated) {
						lock.lock();
						try {
							if(result == null || result == LicenseAcquisitionResult.NONE ||
								result == LicenseAcquisitionResult.LICENSE_ACKNOWLEDGEMENT_REQUESTED) {
								result = LicenseAcquisitionResult.TIMEOUT;
							}
						}
						finally {
							lock.unlock();
						}
					}

					// The runnable reads the result field when it runs on the handler's thread,
					// not when it is posted.
					uiHandler.post(new Runnable() {
						
						@Override
						public final void run() {
							handleResult(result);
						}
					});
				}
				catch(InterruptedException e){}
			}
		};
		// Start order does not matter, because the waiter blocks on the latch rather than on the
		// worker thread.
		t.start();
		t2.start();
	}

	private void startPlayer() {
		// A player can start only when the descriptor resolved to a content location. Otherwise
		// the activity finishes with an error.
		if(this.contentInfo != null && this.contentInfo.contentLocation != null) {
			Log.d("DEBUG", "STARTING PLAYER FOR ASSET: "+this.contentInfo.contentLocation.toString());
			Intent playMediaIntent = new Intent(getBaseContext(), getPlayerClass());
			playMediaIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			playMediaIntent.putExtra("CUSTOM_URL", this.contentInfo.contentLocation.toString());
			playMediaIntent.putExtra("SUBTITLE_CHOICES", this.subtitleChoices);
			playMediaIntent.putExtra("AUDIO_CHOICES", this.audioChoices);
			playMediaIntent.putExtra("METADATA", this.metadata);
			playMediaIntent.putExtra("ASSETINFO", this.assetInfo);
			playMediaIntent.putExtra("preMedia", this.preMedia);
			playMediaIntent.putExtra("ADVERTISING_MESSAGE", this.advertisingMessage);
			playMediaIntent.putExtra("CELLULAR_ENABLED", this.cellularEnabled);
			playMediaIntent.putExtra("CELLULAR_MESSAGING", this.cellularMessaging);
			playMediaIntent.putExtra("deviceIdHash", this.deviceIdHash);
			playMediaIntent.putExtra("personalisationServicesEnabled", this.personalisationServicesEnabled);
			playMediaIntent.putExtra("graceFactor", this.graceFactor);
			playMediaIntent.putExtra("heartbeatIntervalSeconds", this.heartbeatIntervalSeconds);
			playMediaIntent.putExtra("IS_LIVE", this.isLive);
			// COOKIE is copied from the current intent rather than from a field.
			playMediaIntent.putExtra("COOKIE", getIntent().getStringExtra("COOKIE"));
			// Cast extras are set only after a previous player reported IS_CASTING in its result.
			if(this.casting) {
				playMediaIntent.putExtra("IS_CASTING", this.casting);
				if(this.castDevice != null) {
					playMediaIntent.putExtra("CASTDEVICE", this.castDevice);
				}
			}
			Log.d("LicenseAcquisitionActivity", "Starting from "+this.startFrom);
			// Any non-null value is forwarded, including -1.
			if(this.startFrom != null) {
				playMediaIntent.putExtra("startFrom", this.startFrom);
			}
			this.playerRunning = false;
			this.startActivityForResult(playMediaIntent, 1);
		}
		else {
			finishWithError();
		}
	}
	
	
	private void releaseResources() {
		// Content is released and the field is nulled, so a second call does nothing.
		if(this.contentInfo != null) {
			this.contentInfo.drmContent.release();
			this.contentInfo = null;
		}
		if(this.descriptorTask != null) {
			this.descriptorTask.cancel(true);
			this.descriptorTask = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing on pause means a later startPlayer would find contentInfo null unless
		// handleIntent runs again.
		this.releaseResources();
	}
	
	@Override
	public void onDestroy() {
		/*
         * If the player activity is still running, finish it as well.
         */
        if(!this.playerRunning) {
            // Setting the flag first ensures that finishActivity(1) closes a still-running player
            // only once.
            this.playerRunning = true;
            this.finishActivity(1);
        }
        super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("LicenseAcquisitionActivity", "Activity result received: "+requestCode+" result: "+resultCode+" intent: "+data);
		if(data != null && data.getComponent() != null) {
			Log.d("LicenseAcquisitionActivity", "Data is of class: "+data.getComponent().getClassName());
			// Results that carry this activity's own component are ignored.
			if(data.getComponent().getClassName().equals("com.vallatia.whitebeam.cordova.obmelia.activities.LicenseAcquisitionActivity")) {
				return;
			}
		}
		if(requestCode == 1) {
			// The player has returned, so onDestroy no longer needs to finish it.
			this.playerRunning = true;
			String newUrl = null;
			String subtitleChoices = null;
			String audioChoices = null;
			int startFrom = -1;
			if(data != null) {				
				startFrom = data.getIntExtra("startFrom", -1);
				newUrl = data.getStringExtra("NEW_ASSET_URL");
				subtitleChoices = data.getStringExtra("SUBTITLE_CHOICES");
				audioChoices = data.getStringExtra("AUDIO_CHOICES");
				this.castDevice = data.getParcelableExtra("CASTDEVICE");
				this.casting = data.getBooleanExtra("IS_CASTING", false);
			}
			// Result code 2 is the player's error path. ERROR_CODE from its intent becomes this
			// activity's error code.
			if(resultCode == 2) {
				if(data != null) {
					this.errorCode = data.getIntExtra("ERROR_CODE", 0);
				}
				else {
					Log.e("LicenseAcquisitionActivity","DRM error occurred, but received no intent info, please validate the code");
				}
				finishWithError();
			}
			else if(newUrl != null) {
				// Marks the switch so that onResume skips intent handling, then frees the old
				// content before the intent is rewritten for the new asset.
				this.assetSwitched = true;
				this.showLoading(true);
				this.releaseResources();
				this.intent.putExtra("startFrom", Integer.valueOf(startFrom));
				this.intent.putExtra("CUSTOM_URL", newUrl);
				// preMedia is removed so it is not forwarded to the player for the new asset.
				this.intent.removeExtra("preMedia");
				if(subtitleChoices != null) {
					this.intent.putExtra("SUBTITLE_CHOICES", subtitleChoices);
				}
				if(audioChoices != null) {
					this.intent.putExtra("AUDIO_CHOICES", audioChoices);
				}
				if(this.casting) {
					this.intent.putExtra("IS_CASTING", this.casting);
					if(this.castDevice != null) {
						this.intent.putExtra("CASTDEVICE", this.castDevice);
					}
				}
				// Runs the whole descriptor and rights flow again on the rewritten intent.
				this.handleIntent();
			}
			else {
				Intent result = new Intent();
				// Position and device hash are returned only for a real position. For example,
				// startFrom 95 yields both extras, while -1 yields an empty intent.
				if(startFrom >= 0) {
					result.putExtra("startFrom", startFrom);
					result.putExtra("deviceIdHash", this.deviceIdHash);
				}
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		}
	}

	private Class getPlayerClass() {
		// Clear content uses PlayMediaActivity. All other content uses PlayMediaExoPlayerActivity.
		return this.isClearContent ? PlayMediaActivity.class : PlayMediaExoPlayerActivity.class;
	}


	protected final boolean isDrmBypassed() {
		// Reads a flag from private preferences and returns false when it is unset. The same value
		// selects asynchronous license acknowledgement.
		return getSharedPreferences("obmeLiaSharedPref", Context.MODE_PRIVATE).getBoolean("PREFERENCES_ACKNOWLEDGE_LICENSES_ASYNCHRONOUSLY", false);
	}


	/**
	 * Parses the response as XML and reads the text of the first CustomData element. Any exception
	 * is swallowed, and the method returns true in every case.
	 */
	private boolean parseCustomData(String customData) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// reject DTDs and entity expansion where the parser supports it
			try {
				// A parser without this feature throws ParserConfigurationException, which is
				// ignored so that parsing continues with only entity expansion turned off.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			StringReader sr = new StringReader(customData);
			InputSource is = new InputSource(sr);
	        Document doc = dBuilder.parse(is);

	        int resumePoint = -1;
	        NodeList nodes = doc.getElementsByTagName("CustomData");
	        if(nodes.getLength() > 0) {
	        	String customDataText = nodes.item(0).getTextContent();
				// Text without '&' is taken as a bare error code. For example, "403" sets
				// errorCode to 403.
				if(customDataText.indexOf("&") == -1){
					errorCode = Integer.parseInt(customDataText);
				}else{
					// For example, "resumePoint=120&personalisationServicesEnabled=True" sets
					// resumePoint to 120 and enables personalisation, so startFrom becomes 120.
					String[] values = customDataText.split("&");			
					for(String keyValue : values){
						String[] pairComponents = keyValue.split("=");
						Log.d("LicenseAcquisitionActivity", "GOT "+pairComponents[0]+": "+pairComponents[1]);
						if(pairComponents[0].equalsIgnoreCase("resumePoint")){
							resumePoint = Integer.parseInt(pairComponents[1]);
						} else if(pairComponents[0].equalsIgnoreCase("heartbeatIntervalSeconds")){
							this.heartbeatIntervalSeconds = Integer.parseInt(pairComponents[1]);
						} else if(pairComponents[0].equalsIgnoreCase("deviceIdHash")){
							this.deviceIdHash = pairComponents[1];
						} else if(pairComponents[0].equalsIgnoreCase("personalisationServicesEnabled")){
							// Only the exact text False disables personalisation. Any other value,
							// including lowercase false, enables it.
							this.personalisationServicesEnabled = !pairComponents[1].equals("False");
						}
					}
					if (this.personalisationServicesEnabled){
						// The resume point is applied only when personalisation is enabled. If no
						// resumePoint pair was present, startFrom becomes -1.
						this.startFrom = resumePoint;
					}
				}
	        }
		} catch (Exception e) {
		}

        return true;

	}
	
	protected final void handleResult(LicenseAcquisitionResult result) {
		// Dismisses the managed dialog with id 2 if it is showing, before acting on the outcome.
		removeDialog(2);
		switch(result){
		case NONE:
			// NONE here means the waiter was released without any outcome being recorded.
			throw new IllegalStateException("LicenseAcquisitionResult not even set!");				
		case SUCCESS:
			startPlayer();
			break;
		case CANCELLED:
			finish();
			break;
		case ERROR:
			finishWithError();
			break;
		// The join-domain outcomes take no action, so the activity stays open.
		case JOIN_DOMAIN_REQUIRED:
			break;
		case JOIN_DOMAIN_SUCCESS:
			break;
		case TIMEOUT:
			finishWithError();
			break;
		default:
			throw new IllegalStateException("Unhandled result: "+result);
		}
	}
	
	private void finishWithError() {
		// Releases any opened content, then returns RESULT_CANCELED to the caller with the current
		// error code and start position.
		Log.d("DEBUG", "ERROR RETRIEVING LICENSE: "+this.errorCode);

		if(this.contentInfo != null) {
			this.contentInfo.drmContent.release();
			this.contentInfo = null;
		}
		Intent i = new Intent();
		// The flag is carried on the result intent returned to the caller.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra("ERROR_CODE", this.errorCode);
		i.putExtra("startFrom", this.startFrom);
		Log.d("DEBUG" ,"MoviePlugin: (from finish with error) START FROM: "+this.startFrom);
		this.setResult(Activity.RESULT_CANCELED, i);
		this.finish();
	}
}
