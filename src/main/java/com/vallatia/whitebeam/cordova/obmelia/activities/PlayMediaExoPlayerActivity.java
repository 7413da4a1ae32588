/*
 * Plays DRM-protected content on the DRM agent's media player, optionally preceded by pre-media
 * items that play one after another on an Android MediaPlayer, and reports play, pause, advert,
 * progress and error events through the shared event handler. onResume opens the content and
 * checks its rights on a background task that it waits for, configures quality levels or
 * download-and-play, and retrieves the DRM player. surfaceCreated then calls preparePlayers, which
 * binds this activity as the listener and prepares that player asynchronously. The DRM onPrepared
 * either parks the prepared player and starts the first pre-media item, or starts main playback;
 * the Android onCompletion plays the remaining items and then hands playback back to the DRM
 * player. Failures end the activity either by finish with result code 2 and an intent naming the
 * DRM error, or by finishWithError with an error code, and onPause releases both players so that
 * the next onResume starts from a newly retrieved player.
 */
package com.vallatia.whitebeam.cordova.obmelia.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.obmelia.drmagent.v2.AbstractDRMCallbackListener;
import com.obmelia.drmagent.v2.AbstractDRMContentListener;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.HDMIControl;
import com.vallatia.whitebeam.cordova.chromecast.CastMediaPlayerI;
import com.vallatia.whitebeam.cordova.chromecast.ChromeCastManager;
import com.vallatia.whitebeam.cordova.event.EventHandler;
import com.vallatia.whitebeam.cordova.event.PlayerEvent;
import com.vallatia.whitebeam.cordova.obmelia.ContentHandler;
import com.vallatia.whitebeam.cordova.obmelia.DRMAgentDelegate;
import com.vallatia.whitebeam.cordova.obmelia.DRMContentInfo;
import com.vallatia.whitebeam.cordova.obmelia.Tools;
import com.vallatia.whitebeam.cordova.phone.PhoneCallListener;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to two player types: the Android MediaPlayer callbacks serve pre-media playback and the
 * DRM agent's MediaPlayer callbacks serve the main content. The PlayActivity cellular,
 * fast-forward/rewind and seek-bar listeners and the phone call listener are registered to this
 * instance in onCreate.
 */
public class PlayMediaExoPlayerActivity extends PlayActivity implements
	    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnBufferingUpdateListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnCompletionListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnErrorListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnInfoListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnPreparedListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnSeekCompleteListener,
        com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnVideoSizeChangedListener,
        PlayActivity.CellularListener,
        PlayActivity.FastForwardRewindListener,
        PlayActivity.SeekBarTrackingListener,
	    PhoneCallListener
{
    /**
     * Reposts itself on uiHandler after each run; onResume removes any earlier instance before
     * creating a new one, and onPause removes it, so at most one heartbeat chain is scheduled from
     * here.
     */
    protected Runnable heartbeatRunnable;

	/**
	 * Set at the start of each non-cast onResume; getElapsedTime measures from it, so the logged
	 * timings describe the current opening of the content.
	 */
	private long startTimeMillis;

    /**
     * Main-content player. It is assigned in onResume, or lazily by the play/pause click when
     * null, and set back to null in onPause after it has been released.
     */
    com.obmelia.drmagent.v2.mediaplayer.MediaPlayer drmMediaPlayer;
    /**
     * Holds the first dialog passed to onCellularDialogShown; while it is set, later dialogs are
     * not stored or shown.
     */
    private AlertDialog cellularAlertDialog;
    /**
     * Holder received in surfaceCreated and handed to the cast manager; the local display itself
     * uses the inherited surfaceHolder.
     */
    private SurfaceHolder createdSurfaceHolder;
    /**
     * Created inside the background opening task, registered with DRMAgentDelegate there and
     * removed in onPause.
     */
    AbstractDRMCallbackListener drmCallbackListener;
    private Animation fadeOutAnimation;
    private boolean contentOpened = false;

    /**
     * -1 is restored on every non-cast onResume; 2 is set each time the activity finishes with an
     * intent for the license activity.
     */
    int resultCode = -1;

    /**
     * Set when startDrmPlayback's start throws; the next buffering-end info event clears it and
     * calls start on the player.
     */
    private boolean pendingBufferResume = false;

    /**
     * Play/pause handling during main playback, installed by onPrepared or by the Android
     * onCompletion once adverts are over. A null player is retrieved and prepared, a paused one is
     * started, and a playing one is paused; the play and pause events are posted before the
     * seeking check, so they are posted even when seeking suppresses the player call.
     */
    View.OnClickListener drmPlayPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("PlayMediaExoPlayerActivity", "Opening URL: " + streamUri);
            view.startAnimation(fadeOutAnimation);
            // A null player occurs after onPause; preparePlayers prepares it asynchronously, and
            // the DRM onPrepared then starts playback when no pre-media is pending.
            if (drmMediaPlayer == null) {
                try {
                    drmMediaPlayer = contentInfo.drmContent.retrieveMediaPlayer(PlayMediaExoPlayerActivity.this);
                    preparePlayers();
                } catch (Exception exc) {
                    Log.e("PlayMediaExoPlayerActivity",
                            "Error occurred while retrieving media player: " + exc.getMessage(), exc);
                }
            } else if (!isPlayerPlaying(drmMediaPlayer)) {
                // Start is attempted only when the reported position is not negative.
                if (drmMediaPlayer.getCurrentPosition() >= 0) {
                    try {
                        postEvent(eventHandler, PlayerEvent.Type.USER_PLAY,
                                new String[]{Long.toString(currentPosition)});
                        if (!seeking) {
                            drmMediaPlayer.start();
                            playPauseButton.setImageDrawable(getResources().getDrawable(getPauseDrawableId()));
                            playPauseButton.setContentDescription("mp pause");
                        }
                    } catch (IllegalArgumentException exc) {
                        exc.printStackTrace();
                    } catch (SecurityException exc) {
                        exc.printStackTrace();
                    } catch (IllegalStateException exc) {
                        exc.printStackTrace();
                    }
                }
            } else if (drmMediaPlayer.getCurrentPosition() > 0) {
                try {
                    postEvent(eventHandler, PlayerEvent.Type.USER_PAUSE,
                            new String[]{Long.toString(currentPosition)});
                    if (!seeking) {
                        drmMediaPlayer.pause();
                        playPauseButton.setImageDrawable(getResources().getDrawable(getPlayDrawableId()));
                        playPauseButton.setContentDescription("mp play");
                    }
                } catch (IllegalArgumentException exc) {
                    exc.printStackTrace();
                } catch (SecurityException exc) {
                    exc.printStackTrace();
                } catch (IllegalStateException exc) {
                    exc.printStackTrace();
                }
                // The paused position is broadcast only for main content and never during an
                // advert.
                if (!inAdvert) {
                    broadcastPlaybackTime(currentPosition);
                }
            }
            refreshControls();
        }
    };

	/**
	 * Marks the surface secure on API 17 and later so the video is kept out of screenshots and
	 * non-secure displays, then registers this activity for cellular, seek-bar,
	 * fast-forward/rewind and phone-call callbacks and with the event handler.
	 */
	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            surfaceView.setSecure(true);
        }
        setCellularListener(this);
        setSeekBarTrackingListener(this);
        setFastForwardRewindListener(this);
        setPhoneCallListener(this);
        
        // The cast manager exists only when the layout provides a media route button; several
        // later paths create it again in the same way.
        if (mediaRouteButton != null) {
            chromeCastManager = new ChromeCastManager(this, mediaRouteButton);
            setCastManager(chromeCastManager);
        }
        
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        
        eventHandler = EventHandler.getInstance();
        try {
        	eventHandler.register(this);	// This works unless we've already registered.
        } catch (IllegalArgumentException argumentException) {
        	Log.e("PlayMediaExoPlayerActivity", "Object already registered");
        }

    }
    
    /**
     * Milliseconds since startTimeMillis, used only in log lines that time the opening steps.
     */
    final long getElapsedTime() {
        return System.currentTimeMillis() - startTimeMillis;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Unregisters from the event handler before the superclass teardown; an
     * IllegalArgumentException, which signals that it was already unregistered, is logged and
     * destruction continues.
     */
    @Override
    public void onDestroy() {
    	try
    	{
    		if (eventHandler != null)
    		{
    			eventHandler.unregister(this);
    		}
    	}
    	catch (IllegalArgumentException argumentException)
    	{
    		Log.e("PlayMediaExoPlayerActivity", "Event handler was already unregistered");
    	}
    	
        super.onDestroy();
    }
    
    /**
     * The whole opening sequence is skipped while a remote display is active, so a running cast
     * session keeps its existing player. Otherwise the order is: select the player type and
     * reconfigure the agent, reset the result code and the timer, add the HDMI receiver, open the
     * content off the main thread, and then retrieve the player.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (!ChromeCastManager.isRemoteDisplayActive()) {
	        DRMAgentDelegate.setSelectedMediaPlayer("EXOPLAYER");
	        DRMAgentDelegate.reconfigure(this, cookie);
	        resultCode = -1;
	        startTimeMillis = System.currentTimeMillis();
	        final Bundle extras = startIntent.getExtras();
	        
	        DRMAgentDelegate.addHdmiReceiver(getBaseContext());
	        
	        // The start intent and stream URI are copied into final locals so that the anonymous
	        // task can read them.
	        final Intent launchIntent = startIntent;
	        final URI uri = streamUri;
	        // The task's result type decides the outcome: an Intent means failure and is passed to
	        // setResult for the license activity, while a DRMContentInfo means the content is
	        // ready to play.
	        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
	
	            @Override
	            protected Object doInBackground(Object... params) {
	                Object result;
	                try {
	                	streamUri = uri;
	                	Log.d("PlayMediaExoPlayerActivity", "Attempting to create drmContentInfo for " + uri.toString());
	                    DRMContentInfo drmContentInfo = ContentHandler.createContentInfo(uri);
	                    Log.d("PlayMediaExoPlayerActivity", "drmContentInfo created for " + uri.toString());
	                    
	                    Intent intent;
	                    // check for rights
	                    DRMRights.DRMRightsType drmRightsType = ContentHandler.getRightsType(drmContentInfo);
	                    // Rights other than VALID or RIGHTS_ON_DEMAND hand over to license
	                    // acquisition; UNTRUSTED_TIME is reported as DRMError.UNTRUSTED_TIME and
	                    // every other rights type as NO_RIGHTS.
	                    if (drmRightsType != DRMRights.DRMRightsType.VALID && drmRightsType != DRMRights.DRMRightsType.RIGHTS_ON_DEMAND) {
	                    	intent = new Intent(getBaseContext(), LicenseAcquisitionActivity.class);
	                        intent.putExtra("CUSTOM_URL", extras.getString("CUSTOM_URL"));
	                        intent.putExtra("DESCRIPTOR_LOCATION", extras.getString("DESCRIPTOR_LOCATION"));
	                        intent.putExtra("DRM_ERROR", (drmRightsType == DRMRights.DRMRightsType.UNTRUSTED_TIME ? DRMError.UNTRUSTED_TIME : DRMError.NO_RIGHTS).name());
	                        result = intent;
	                    } else {
	
	                        // set up the drmCallbackListener to intercept errors from the DRM agent
	                        Log.d("PlayMediaExoPlayerActivity", "Rights available, initiating initialization: " + getElapsedTime());
	                        // On an agent error the position is kept when the player is playing
	                        // (and the player is stopped), and set to 0 otherwise. With HDMI
	                        // connected the activity ends with error code -40, after stopping
	                        // non-cleartext playback when stopOnHdmi is set; otherwise it finishes
	                        // with result 2 and an intent carrying the error name and the kept
	                        // position as startFrom.
	                        drmCallbackListener = new AbstractDRMCallbackListener() {
	
	                            @Override
	                            public void onCallbackError(DRMError error, URI uri) {
	                                // Stop the player
	                                Log.w("PlayMediaExoPlayerActivity", "Received error from the DRM agent: " + error);
	                                if (drmMediaPlayer != null && isPlayerPlaying(drmMediaPlayer)) {
	                                    currentPosition = drmMediaPlayer.getCurrentPosition();
	                                    drmMediaPlayer.stop();
	                                } else {
	                                    currentPosition = 0;
	                                }
	                                Log.w("PlayMediaExoPlayerActivity", "Media player is now finishing");
	                                if (isHdmiConnected()) {
	                                    Log.w("PlayMediaExoPlayerActivity", "HDMI ERROR");
	                                    if (stopOnHdmi && !ContentHandler.isCleartext(contentInfo)) {
	                                        contentInfo.drmContent.stopPlayback();
	                                    }
	                                    errorCode = -40;
	                                    finishWithError();
	                                } else {
	                                    Log.w("PlayMediaExoPlayerActivity", "PLAYBACK ERROR: " + error.name());
	                                    Intent intent = new Intent(getBaseContext(), PlayMediaExoPlayerActivity.getLicenseActivityClass());
	                                    intent.putExtra("CUSTOM_URL", extras.getString("CUSTOM_URL"));
	                                    intent.putExtra("DESCRIPTOR_LOCATION", extras.getString("DESCRIPTOR_LOCATION"));
	                                    intent.putExtra("DRM_ERROR", error.name());
	                                    intent.putExtra("startFrom", currentPosition);
	                                    resultCode = 2;
	                                    setResult(resultCode, intent);
	                                    postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[]{(error.name())});
	                                    finish();
	                                }
	                            }
	                        };
	
	                        DRMAgentDelegate.addCallbackListener(drmCallbackListener);
	
	                        Log.d("PlayMediaExoPlayerActivity", "Opening Content: " + getElapsedTime());
	                        	
	                        // HDMI output is allowed at the agent level; HDMI handling is done by
	                        // the callback listener above and the isHdmiConnected checks.
	                        DRMAgentDelegate.getAgent().setHDMIControl(HDMIControl.ALLOW);
	
	                        // set the preferred videoQualityLevel level if provided
	                        if (downloadAndPlay) {
	                        	// Download-and-play for smooth streaming uses a single quality
	                        	// level. The cached level is matched by bit rate, or, without
	                        	// cached data, the first level enabled in ENABLED_VIDEO_TRACKS is
	                        	// used; if neither yields one, the request goes out with a null
	                        	// level.
	                        	if (drmContentInfo.drmContent.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING) {
	                        		// Download & Play only works with one bit-rate, so try and grab the one that's cached (if any), otherwise use the
	                        		// selected bit-rate (if any).
	                        		
	                        		List<DRMContent.VideoQualityLevel> videoQualityLevels = drmContentInfo.drmContent.getVideoQualityLevels();
	                        		DRMContent.VideoQualityLevel level = null;
	                        		
	                            	if (drmContentInfo.drmContent.hasCachedData()) {
	                        	        final DRMCacheInfo cacheInfo = drmContentInfo.drmContent.getDRMCacheInfo();
	
	                        	        // Check to see if the cached data is for the desired video quality level
	                        	        final DRMContent.VideoQualityLevel cachedVideoQualityLevel = cacheInfo.getCachedVideoQualityLevel();
	                        	        // When no listed level has the cached bit rate, level
	                        	        // stays null.
	                        	        for (DRMContent.VideoQualityLevel vql : videoQualityLevels) {
	                        	        	if (vql.bitRate == cachedVideoQualityLevel.bitRate) {
	                        	        		level = vql;
	                        	        		Log.d("PlayMediaExoPlayerActivity", "Found cached video video quality level: " + level);
	                        	        		break;
	                        	        	}
	                        	        }
	                            	} else {
	                            		boolean[] enabledVideoTracks = extras.getBooleanArray("ENABLED_VIDEO_TRACKS");
	                            		
	                            		if (enabledVideoTracks != null) {
		                            		ArrayList<DRMContent.VideoQualityLevel> desiredVideoQualityLevels = new ArrayList<DRMContent.VideoQualityLevel>();
		        	                        // Flag i selects videoQualityLevels index i, so the
		        	                        // flag array must not be longer than the level list;
		        	                        // an extra entry throws, and the outer catch turns
		        	                        // that into a general DRM error intent.
		        	                        for (int i = 0; i < enabledVideoTracks.length; i++) {
		        	                        	if (enabledVideoTracks[i])
		        	                        		desiredVideoQualityLevels.add(videoQualityLevels.get(i));
		        	                        }
		        	                        // The warning also fires when no flag is set. Example:
		        	                        // flags [false, true, true] collect levels 1 and 2,
		        	                        // log the warning, and use level 1.
		        	                        if (desiredVideoQualityLevels.size() != 1) {
		        	                        	Log.w("PlayMediaExoPlayerActivity", "More than 1 bit-rate selected for Download & Play playback, will pick first available one");
		        	                        }
		        	                        level = desiredVideoQualityLevels.isEmpty() ? null : desiredVideoQualityLevels.get(0);
	                            		}
                            		}
	                            
                            	Log.d("PlayMediaExoPlayerActivity", "Enabling Download & Play with video quality level " + level);
                            	DRMContent.DownloadAndPlayRequest req = new DRMContent.DownloadAndPlayRequest();
                            	req.videoQualityLevel = level;
                            	drmContentInfo.drmContent.enableDownloadAndPlay(req);
	                        	} else {
                            		// Formats other than smooth streaming get a request with
                            		// default fields.
                            		DRMContent.DownloadAndPlayRequest req = new DRMContent.DownloadAndPlayRequest();
                            		drmContentInfo.drmContent.enableDownloadAndPlay(req);
	                        	}
                           
                            	// Download errors are only logged here; they do not stop playback
                            	// or finish the activity.
                            	drmContentInfo.drmContent.setDRMContentListener(new AbstractDRMContentListener() {
                            		
                            		@Override
                            		public void onError(DRMError error) {
                            			Log.e("PlayMediaExoPlayerActivity", "Error occurred during download of content: " + error);
                            		}
                            	});
                        	
	                        } else {
	                        	// For normal streaming the enabled flags filter the levels, and
	                        	// without the extra all levels are left as they are. Example:
	                        	// flags [true, false, true] over three levels keep levels 0 and 2;
	                        	// all-false flags pass an empty list to setVideoQualityLevels.
	                        	boolean[] enabledVideoTracks = extras.getBooleanArray("ENABLED_VIDEO_TRACKS");
	                        	
		                        List<DRMContent.VideoQualityLevel> videoQualityLevels = drmContentInfo.drmContent.getVideoQualityLevels();
		                        Log.d("PlayMediaExoPlayerActivity", "Number of video quality levels: " + videoQualityLevels.size());
		                        
		                        if (enabledVideoTracks != null) {
		                        	ArrayList<DRMContent.VideoQualityLevel> desiredVideoQualityLevels = new ArrayList<DRMContent.VideoQualityLevel>();
		                        	
		                        	for (int i = 0; i < enabledVideoTracks.length; i++) {
		                        		if (enabledVideoTracks[i]) {
		                        			
		                        			Log.d("PlayMediaExoPlayerActivity", "Adding " + videoQualityLevels.get(i).bitRate + " bps (" + videoQualityLevels.get(i).width + "x" + videoQualityLevels.get(i).height + "/" + videoQualityLevels.get(i).videoProfile +"@"+ videoQualityLevels.get(i).videoProfileLevel + ")");
		                        			desiredVideoQualityLevels.add(videoQualityLevels.get(i));
		                        		}
		                        	}
		
		                        	drmContentInfo.drmContent.setVideoQualityLevels(desiredVideoQualityLevels);
		                        }
	                        }
	                        result = drmContentInfo;
	                    }
	                } catch (Exception exc) {
	                    // Something went wrong in the process, so log the error and hand back an error intent.
	                    Log.e("PlayMediaExoPlayerActivity", "Error occurred during initialization/opening of content: " + exc.getMessage(), exc);
	                    // Any exception in the opening, including from createContentInfo or the
	                    // rights check, becomes a general DRM error intent, so the caller handles
	                    // it like a rights failure.
	                    Intent intent = new Intent(getBaseContext(), PlayMediaExoPlayerActivity.getLicenseActivityClass());
	                    intent.putExtra("DESCRIPTOR_LOCATION", launchIntent.getStringExtra("DESCRIPTOR_LOCATION"));
	                    intent.putExtra("CUSTOM_URL", launchIntent.getStringExtra("CUSTOM_URL"));
	                    intent.putExtra("DRM_ERROR", DRMError.GENERAL_DRM_ERROR.name());
	                    result = intent;
	                }
	                return result;
	            }
	        };
	        // execute runs doInBackground on the AsyncTask executor, and the get below makes
	        // onResume wait for its result, so everything after it sees a finished task.
	        task.execute();
	
	        try {
	
	            // Now wait for the task to complete, and if it failed finish with the intent it returned.
	            Object object = task.get();
	            if (object instanceof Intent) {
	                Intent i = (Intent) object;
	                resultCode = 2;
	                setResult(resultCode, i);
	                // Every intent built by the task sets DRM_ERROR, so the event reports that
	                // error name.
	                postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[]{(i.getExtras().getString("DRM_ERROR"))});
	                finish();
	            } else {
	            	contentInfo = (DRMContentInfo)object;
	            	
	            	// on a smooth streaming clip a 0 quality (audio only) level won't play,
	            	// so we remove it to make the video work.
	            	if (contentInfo.drmContent.getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING) {
	            		// Levels with bit rate 0 are removed only when there is more than one
	            		// level. Example: [0, 300000, 800000] becomes [300000, 800000], while a
	            		// single level of 0 is kept.
	            		List<DRMContent.VideoQualityLevel> levels = contentInfo.drmContent.getVideoQualityLevels();
	            		if (levels.size() > 1) {
	                		Iterator<DRMContent.VideoQualityLevel> iterator = levels.iterator();
	                		while (iterator.hasNext()) {
	                			DRMContent.VideoQualityLevel level = iterator.next();
	                			Log.d("PlayMediaExoPlayerActivity", "GOT VIDEO QUALITY LEVEL: " + level.bitRate);
	                			if (level.bitRate == 0) {
	                				iterator.remove();
	                			}
	                		}
	                		contentInfo.drmContent.setVideoQualityLevels(levels);
	            		}
	            	}
	                // The player is retrieved on a separate thread and joined, so the call runs
	                // off the main thread while onResume still waits for drmMediaPlayer to be set.
	                Thread t = new Thread(new Runnable(){
	                    public void run()
	                    {
	                        drmMediaPlayer = contentInfo.drmContent.retrieveMediaPlayer(PlayMediaExoPlayerActivity.this);
	                    }});
	                t.start();
	                t.join();
	            }
	        } catch (Exception exc) {
	        	 Log.e("PlayMediaExoPlayerActivity", "Error while initializing for play: " + exc.getMessage(), exc);
	        	 postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[]{(DRMError.GENERAL_DRM_ERROR.name())});
	        	 finish();
	        }
	        // A null player at this point leads to the HDMI error code -40 when HDMI is connected,
	        // or otherwise to a result of 2 with a general DRM error intent.
	        if (drmMediaPlayer == null) {
	        	if (PlayMediaExoPlayerActivity.isHdmiConnected()) {
	        		errorCode = -40;
	        		this.finishWithError();	
	        	} else {
	        		final Intent startIntent = this.startIntent;
	            	
	            	Log.e("PlayMediaExoPlayerActivity", "Error occurred during retrieval of media player: " + DRMError.GENERAL_DRM_ERROR.name());
	            	// Hand over to license acquisition with a general DRM error.
	        		Intent intent = new Intent(getBaseContext(), LicenseAcquisitionActivity.class);
	                intent.putExtra("DESCRIPTOR_LOCATION", startIntent.getStringExtra("DESCRIPTOR_LOCATION"));
	                intent.putExtra("CUSTOM_URL", startIntent.getStringExtra("CUSTOM_URL"));
	                intent.putExtra("DRM_ERROR", DRMError.GENERAL_DRM_ERROR.name());
	                resultCode = 2;
	                setResult(resultCode, intent);
	                postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[]{(DRMError.GENERAL_DRM_ERROR.name())});
	                finish();
	        	}
	        } else {
	        	// This is the only place contentOpened becomes true. preparePlayers treats
	        	// false as a failure.
	        	contentOpened = true;
	        	Log.d("PlayMediaExoPlayerActivity", "Content opened: " + getElapsedTime());
	        	
	            // Views are set up only after a player has been obtained; the surface callback
	            // then drives preparation.
	            setupViews();
	
	            // restart the heartbeat
	            if (heartbeatRunnable != null) {
	                uiHandler.removeCallbacks(heartbeatRunnable);
	            }
	            // A non-positive interval disables the heartbeat. Example: an interval of 30 posts
	            // the first run after 30000 ms and each later run after another 30000 ms.
	            if (heartbeatIntervalSeconds > 0) {
	                heartbeatRunnable = new Runnable() {
	                    public void run() {
	                        // -1 is broadcast while no player exists or an advert is running; live
	                        // positions are made non-negative with Math.abs before broadcasting.
	                        long currentPlaybackTime = -1;
	                        if (drmMediaPlayer != null && !inAdvert && seekBarReady)
	                        {
	                            currentPlaybackTime = drmMediaPlayer.getCurrentPosition();
	                            if (isLive)
	                                currentPlaybackTime = Math.abs(currentPlaybackTime);
	                        }
	                        if (seekBarReady) {
		                        // The log shows the currentPosition field kept by the position
		                        // updater, not the value that is broadcast.
		                        Log.d("PlayMediaExoPlayerActivity", "Heartbeating at " + Math.floor((currentPosition / 1000)) + " seconds");
		                        broadcastPlaybackTime(currentPlaybackTime);
	                        }
	                        uiHandler.postDelayed(heartbeatRunnable, heartbeatIntervalSeconds * 1000);
	                    }
	                };
	                uiHandler.postDelayed(heartbeatRunnable, heartbeatIntervalSeconds * 1000);
	            }
	        }
    	}
    }

    /**
     * Reads the kernel switch state file and treats any non-zero integer as connected. Example:
     * the content "1\n" trims to 1 and returns true. A missing file, an empty read or unparsable
     * text leaves state at 0 and returns false.
     */
    static boolean isHdmiConnected() {
        // Return whether HDMI is connected
        char[] buffer = new char[1024];
        int state = 0;
        FileReader file = null;
        try {
            file = new FileReader("/sys/class/switch/hdmi/state");
            int len = file.read(buffer, 0, 1024);
            state = Integer.valueOf((new String(buffer, 0, len)).trim());
        } catch (FileNotFoundException e) {
            // assume state == 0
        } catch (Exception e) {
        } finally {
            if (file != null) {
                try { file.close(); } catch (IOException e) {}
            }
        }
        return (state != 0);
    }
    
	/**
	 * A playing pre-media player takes precedence; otherwise the DRM player is paused if it is
	 * playing. The button shows the play icon afterwards in all cases, even when nothing was
	 * playing.
	 */
	private void pausePlayback()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
		}
		else if (isPlayerPlaying(drmMediaPlayer))
		{
			drmMediaPlayer.pause();
		}
		
		playPauseButton.setImageDrawable(getResources()
                .getDrawable(getPlayDrawableId()));
        playPauseButton.setContentDescription("mp play");
	}

	
    /**
     * Returns false for a null player and for any exception from isPlaying, so callers can use it
     * on a player in any state.
     */
    private static boolean isPlayerPlaying(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer player)
    {
        boolean isPlaying = false;
        if (player != null)
        {
            try
            {
                isPlaying = player.isPlaying();
            }
            catch (IllegalStateException exc)
            {
                // player is in finished, error, or idle states.
            }
            catch (Exception exc)
            {
                // Some devices respond with this exception which basically means
                // we are in an idle state.
            }
        }

        return isPlaying;
    }

    /**
     * Skipped while a remote display is active. Each call creates a new Android player, which
     * onPrepared later uses for pre-media. With the content opened, the DRM player gets this
     * activity as its listener and is prepared asynchronously, and the outcome arrives in the DRM
     * onPrepared.
     */
    @Override
    protected final void preparePlayers() {
    	if (!ChromeCastManager.isRemoteDisplayActive()) {
	        super.preparePlayers();
	        mediaPlayer = new MediaPlayer();
	        
	        try {
	        	if (!contentOpened) {
	        		// This failure intent carries only the descriptor location and the error name,
	        		// without the custom URL.
	        		Intent intent = new Intent(getBaseContext(), LicenseAcquisitionActivity.class);
	                intent.putExtra("DESCRIPTOR_LOCATION", contentInfo.contentDescriptorLocation);
	                intent.putExtra("DRM_ERROR", DRMError.GENERAL_DRM_ERROR.name());
	                resultCode = 2;
	                setResult(resultCode, intent);
	                postEvent(eventHandler, PlayerEvent.Type.PLAYBACK_ERROR, new String[]{(DRMError.GENERAL_DRM_ERROR.name())});
	                finish();
	        	}
	        	else
	        	{
		            com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp = drmMediaPlayer;
		
		            bindObmeLiaListeners(this, mp);

		            // With pre-media pending the DRM player gets no display, so it does not draw
		            // underneath the adverts once prepared.
		            if (preMedia == null || preMedia.isEmpty()) {
	                	mp.setDisplay(surfaceHolder);
	                } else {
	                	mp.setDisplay(null);
	                }
	                mp.setScreenOnWhilePlaying(true);

	                try {
	                	// The real video size is applied later from onVideoSizeChanged and
	                	// startDrmPlayback.
	                	scaleVideo(0, 0);
	                    mp.prepareAsync();
	                } catch (IllegalStateException exc) {
	                	Log.e("PlayMediaExoPlayerActivity", "Could not prepare mediaplayer for playback");
	                	exc.printStackTrace();
	                }
		
		            // The progress runnable is created here but not posted; startDrmPlayback posts
		            // it.
		            setupProgressUpdater(mp);
		            
	                // Both runnables are created once and then reused by later calls.
	                if (hideControlsRunnable == null) {
	                	hideControlsRunnable = new Runnable() {
	                        public void run() {
	                            hideControls();
	                        }
	                	};
	                }
	
	                if (seekRunnable == null) {
	                	seekRunnable = new Runnable() {
	                		
	                		@Override
	                		public void run() {
	                			scrubPending = false;
	                		}
	                	};
	                }
		            
	                // Because mediaPlayer was assigned above, selectAudioTrack only switches the
	                // track here and does not start playback.
	                if (contentInfo.drmContent.getAudioTracks().size() > 1) {
	                	String audioChoice = getSelectedAudioTrack();
	                	selectAudioTrack(audioChoice);
	                }
	        	}
	        }
	        catch (Exception ex)
	        {
	        	Log.e("PlayMediaExoPlayerActivity", "error: " + ex.getMessage(), ex);
	        }
    	}
    }

    /**
     * The audio button is enabled when forced (switch-asset mode) or when the content has more
     * than one audio track; otherwise its state is left as it was.
     */
    private void setupAudioMenu(boolean forceShow) {

    	List<com.obmelia.drmagent.v2.DRMContent.AudioTrack> tracks = contentInfo.drmContent.getAudioTracks();    	
        if (forceShow || tracks.size() > 1) {
        	Log.d("PlayMediaExoPlayerActivity", "AUDIO: enabling audio menu (forced? " + forceShow + ")");
            ImageButton b = (ImageButton) findViewById(getAudioButtonId());
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.startAnimation(fadeOutAnimation);
                    showAudioMenu();
                }
            });
            b.setEnabled(true);
            b.setAlpha(1.0f);
        }
    }

    /**
     * Builds the popup from the filtered choices, using the array index as the item id and
     * checking the entry whose name matches the selected track, ignoring case. Entries without
     * name or display_name are skipped. A click marks only the chosen entry as selected and either
     * switches to another asset and finishes, or switches the audio track in place.
     */
    protected final void showAudioMenu() {
    	
    	final JSONArray audioChoices = getAudioChoices();
    	
        if (audioChoices != null) {
	        cancelControlsHide();
	        ImageButton audioButton = (ImageButton) findViewById(getAudioButtonId());
	        PopupMenu popup = new PopupMenu(this, audioButton);
	        for (int i = 0; i < audioChoices.length(); i++) {
	        	boolean selected = false;
				
				JSONObject jsonObject;
				String name;
				String displayName;
				try {
					jsonObject = audioChoices.getJSONObject(i);
					name = jsonObject.getString("name");
					displayName = jsonObject.getString("display_name");
					
					String desiredAudioTrack = getSelectedAudioTrack();
					// A null selection leaves every item unchecked.
					selected = (desiredAudioTrack != null) ? desiredAudioTrack.equalsIgnoreCase(name) : false;
					
					if (displayName != null) {
						MenuItem item = popup.getMenu().add(Menu.NONE, i, Menu.NONE, displayName);
				        item.setCheckable(true);
				        item.setChecked(selected);
				    }
				} catch (JSONException e) {
				}
	        }
	        
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
	                scheduleControlsHide();
	                JSONObject jsonObject;
	                String name = null;
	                String assetUrl = null;
	                
	                Log.d("PlayMediaExoPlayerActivity", "AUDIO CHOICES WERE: " + audioChoicesJson.toString());
	                // item.getItemId() is the array index assigned when the menu was built, so it
	                // picks the same JSON entry here.
	                for (int i = 0; i < audioChoices.length(); i++) {
	                	try {
	    					jsonObject = audioChoices.getJSONObject(i);
	    					if (i == item.getItemId()) {
		    					try {
		    						jsonObject.put("selected", true);
		    					}
		    					catch (JSONException exc) {
		    						// ignore
		    					}
		    					// If asset_url is missing, name is already set and assetUrl stays
		    					// null, so the in-place track switch below is used.
		    					name = jsonObject.getString("name");
		    					assetUrl = jsonObject.getString("asset_url");
	    					} else {
	    						jsonObject.put("selected", false);
	    					}
	    				} catch (JSONException e) {
	    				}
	                }
	                
					try {
						// Outside switch-asset mode the array holds the filtered subset, so this
						// replaces the stored choices list with that subset.
						audioChoicesJson.put("choices", audioChoices);
					} catch (JSONException exc) {
						// ignore
					}
					Log.d("PlayMediaExoPlayerActivity", "AUDIO CHOICES ARE NOW: " + audioChoicesJson.toString());
	                
	                // In switch-asset mode the chosen URL is stored in newAssetUrl, input on the
	                // surface is disabled, the controls are hidden, and the activity finishes.
	                if (isSwitchAsset() && assetUrl != null) {
	                	// Remember the new asset URL and finish this activity.
	                	newAssetUrl = assetUrl;
	                	SurfaceView view = (SurfaceView) findViewById(getSurfaceViewId());
	                	view.setClickable(false);
	                	view.setOnClickListener(null);
	                	controlPanel.setVisibility(View.INVISIBLE);
	                	showLoading();
	                	finish();
	                } else {
	                	selectAudioTrack(name);
	                	// The chosen name is cached in assetType, which getSelectedAudioTrack
	                	// returns first from then on.
	                	assetType = name;
	                }
	                return true;
	            }
	        });
	        popup.show();
        }
    }

    /**
     * Parses the audioChoices string once; a null or malformed string leaves audioChoicesJson
     * null, and the next call tries again.
     */
    private void parseAudioChoicesJson() {
    	if (audioChoicesJson == null) {
		    try {
		    	 audioChoicesJson = new JSONObject(audioChoices);
		    } catch (JSONException | NullPointerException exc) {}
    	}
	}

	/**
	 * Returns the cached assetType if set, otherwise the first choice whose selected flag is true,
	 * caching that name. Entries without a boolean selected are skipped, and null is returned when
	 * no choice is selected.
	 */
	private String getSelectedAudioTrack() {
		
		if (assetType != null) {
			return assetType;
		}
		
    	String selectedTrack = null;
    	
    	final JSONArray available = getAudioChoices();
    	if (available == null) {
    		return null;
    	}
    	
    	JSONObject json;
    	for (int i = 0; i < available.length(); i++) {
    		try {
    			json = available.getJSONObject(i);
    			final boolean selected = json.getBoolean("selected");
    			selectedTrack = json.getString("name");
    			if (selected) {
    				assetType = selectedTrack;
    				return selectedTrack;
    			}
    		}
    		catch (JSONException exc) {
    			// ignore
    		}
    	}
    	return null;
		
	}

	/**
	 * Returns null when there is no parsed JSON or no choices array. In switch-asset mode it
	 * returns the array unchanged. Otherwise, for each content audio track in order, it keeps the
	 * first entry whose name equals the track language (ignoring case) and that has a
	 * display_name. Example: tracks [en, fr] with choices [fr, de, en] give [en, fr].
	 */
	private JSONArray getAudioChoices() {
		
		if (audioChoicesJson == null) {
    		parseAudioChoicesJson();
    	}
		
		JSONArray audioChoices;
		if (audioChoicesJson != null) {
			Log.d("PlayMediaExoPlayerActivity", "AUDIO: Passed in audio choices: " + audioChoicesJson.toString());
			audioChoices = new JSONArray();
			
			JSONArray jsonArray;
			try {
				jsonArray = audioChoicesJson.getJSONArray("choices");
			} catch (JSONException exc) {
				return null;
			}

			if (isSwitchAsset()) {
				audioChoices = jsonArray;
			} else {
				List<com.obmelia.drmagent.v2.DRMContent.AudioTrack> tracks = contentInfo.drmContent.getAudioTracks();
				for (com.obmelia.drmagent.v2.DRMContent.AudioTrack audioTrack : tracks) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject;
						String name;
						try {
							jsonObject = jsonArray.getJSONObject(i);
							name = jsonObject.getString("name");
							jsonObject.getString("display_name");
						} catch (JSONException e) {
							continue;
						}
	
						Log.d("PlayMediaExoPlayerActivity", "AUDIO TRACK: found audio track: " + audioTrack.language);
						if (audioTrack.language.equalsIgnoreCase(name)) {
							audioChoices.put(jsonObject);
							break;
						}
					}
				}
				Log.d("PlayMediaExoPlayerActivity", "AUDIO CHOICES: " + jsonArray.toString());
			} 
		} else {
			audioChoices = null;
		}
		
		return audioChoices;
	}

    /**
     * True only when the parsed JSON holds a boolean switch_asset of true; a missing or
     * non-boolean value gives false.
     */
    private boolean isSwitchAsset() {
    	parseAudioChoicesJson();
    	boolean switchAsset = false;
    	
    	if (audioChoicesJson != null) {
    		try {
	    		 audioChoicesJson.toString();
	    		 switchAsset = audioChoicesJson.getBoolean("switch_asset");
	         }
	    	 catch (JSONException | NullPointerException exc) {}
    	}
    	return switchAsset;
    }

    /**
     * A null name or a name matching no track language changes nothing. On a match, when no
     * Android player exists and the DRM player is idle, the DRM player is started and the pause
     * icon is shown before the track is set.
     */
    private void selectAudioTrack(String name) {
    	if (name != null) {
	    	List<com.obmelia.drmagent.v2.DRMContent.AudioTrack> tracks = contentInfo.drmContent.getAudioTracks();
	    	for (int i = 0; i < tracks.size(); i++) {
	    		com.obmelia.drmagent.v2.DRMContent.AudioTrack audioTrack = tracks.get(i);
	    		if (audioTrack.language.equalsIgnoreCase(name)) {
	    			if (mediaPlayer == null && !drmMediaPlayer.isPlaying()) {
	    				drmMediaPlayer.start();
	    				playPauseButton.setImageDrawable(getResources().getDrawable(getPauseDrawableId()));
                        playPauseButton.setContentDescription("mp pause");
	    			}
	    			drmMediaPlayer.setAudioTrack(audioTrack);
	                break;
	    		}
	    	}
    	}
		
	}

	/**
	 * Touching the controls cancels auto-hide, and releasing them schedules it again.
	 */
	@Override
    protected final void onControlsTouched() {
        cancelControlsHide();
    }

    @Override
    protected final void onControlsReleased() {
        scheduleControlsHide();
    }

    /**
     * Any earlier updater is cancelled first. The new runnable is bound to the given player and
     * reposts itself every 500 ms while that player is non-null, but updates the position and seek
     * bar only while the player is playing and not seeking.
     */
    private void setupProgressUpdater(final com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer) {
        cancelPositionUpdates();  // don't clobber an extant one
        positionUpdater = new Runnable() {
            public void run() {
                if (mediaPlayer != null) {
                    if (!seeking && isPlayerPlaying(mediaPlayer)) {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        // Live main content shows "Live" instead of a position and does not update
                        // the seek bar.
                        if (isLive && !inAdvert) {
                            setStatusText("Live");
                        } else {
                            setStatusText(Tools.formatDuration(currentPosition));
                            if (duration <= 0) updateDuration(mediaPlayer);

                            if (seekBarReady) {
                                seekBar.setProgress((int) currentPosition);
                                if (seekBar.getMax() == 0) {
                                    seekBar.setMax((int) mediaPlayer.getDuration());
                                }
                                if (!downloadAndPlay) {
                                	seekBar.setSecondaryProgress((int)currentPosition);
                                } else {
                                	DRMCacheInfo info = contentInfo.drmContent.getDRMCacheInfo();
                                	// In download-and-play mode the secondary bar shows the cached
                                	// amount, scaled by 1000 to the millisecond range of the seek
                                	// bar; for example, 42 becomes 42000.
                                	seekBar.setSecondaryProgress(((int)info.getDurationCached()) * 1000);
                                }
                                // Once loading is pending and playback has passed 1000 ms, a
                                // pending scrub is released.
                                if (loadingPending && currentPosition > 1000) {
                                	getSubtitleButtonId();
                                    // Buffered data has loaded.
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
    
    @Override
    public void onBufferingUpdate(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer, int percent) {
        updateBufferingState(percent);
    }

    /**
     * Every buffering update marks loading as pending; only a buffering-end info event clears the
     * flag, and while it is set seeks and fast-forward/rewind ticks are ignored.
     */
    private void updateBufferingState(int percent) {
        loadingPending = true;
        Log.d("PlayMediaExoPlayerActivity", "Buffering " + percent + " %");
    }

    /**
     * Main content has ended: position updates stop, the end event carries the last recorded
     * position, and the button reset and finish are queued ahead of other UI work.
     */
    @Override
    public void onCompletion(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer) {
        cancelPositionUpdates();
        postEvent(eventHandler, PlayerEvent.Type.MAIN_ASSET_PLAY_END, new String[]{Long.toString(currentPosition)});
        startOver = true;
        uiHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                playPauseButton.setImageDrawable(getResources().getDrawable(
                        getPlayDrawableId()));
                playPauseButton.setContentDescription("mp play");
                // End of movie wrap up.
                finish();
            }
        });
    }

    /**
     * Ignores zero dimensions. Each valid size stores width and height in pendingSeekX/Y, posts a
     * main-asset start event with them and the audio language, scales the surface, and starts the
     * player if it is idle in the main phase and not seeking. An active remote display also
     * receives the size.
     */
    @Override
    public void onVideoSizeChanged(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer, int width, int height) {
        Log.d("PlayMediaExoPlayerActivity", "onVideoSizeChanged called: " + mediaPlayer.getCurrentPosition() + "(" + width
                + "/" + height + ")");

        if (width == 0 || height == 0) {
            Log.e("PlayMediaExoPlayerActivity", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }

		pendingSeekX = width;
        pendingSeekY = height;

    	String audioLanguage = drmMediaPlayer.getAudioTrack().language;
    	postEvent(eventHandler, PlayerEvent.Type.MAIN_ASSET_PLAY_START, new String[]{contentId, "TODO", Long.toString(drmMediaPlayer.getDuration()), Long.toString(currentPosition), Integer.toString(pendingSeekX), Integer.toString(pendingSeekY), audioLanguage});

        // Setting ffwRwdActive allows onPause and releaseMediaPlayer to stop a playing player
        // before releasing it.
        ffwRwdActive = true;

        // resize the surface to match the video before starting
        scaleVideo(width, height);

        // Now force a start.
        if (!mediaPlayer.isPlaying() && seekBarReady && ffwRwdActive && !seeking) {
            startDrmPlayback(mediaPlayer);
        }
        
        if (ChromeCastManager.isRemoteDisplayActive()) {
        	ChromeCastManager.setVideoSize(width, height);
        }
    }

    /**
     * Callback for the DRM player's prepare. If pre-media is pending, the prepared DRM player is
     * parked: its listeners are unbound and its display cleared, and the first pre-media URL plays
     * on the Android player. Otherwise main playback starts and any Android player is released.
     * When inAdvert is true but controlsAutoHide is false, nothing happens here.
     */
    @Override
    public void onPrepared(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp) {
    	// inAdvert already being true also takes this branch, so a prepared callback during
    	// adverts never starts main playback.
    	if (inAdvert || (preMedia != null && !preMedia.isEmpty())) {
    		if (controlsAutoHide) {
    			showAdBanner();
        		inAdvert = true;
        		controlsAutoHide = false;
        		String url = preMedia.remove(0);
        		// Unbinding the DRM listeners keeps the parked player from sending completion,
        		// size or info callbacks while adverts run; the Android onCompletion binds them
        		// again later.
        		bindObmeLiaListeners(null, drmMediaPlayer);
        		drmMediaPlayer.setDisplay(null); // stop it from pushing to the screen while we are showing adverts.
        		
                if (this.mediaPlayer != null)
                {
	                // The Android player gets the first pre-media URL and this activity as its
	                // listener, so its own onPrepared starts the advert.
	                setDataSourceQuietly(url, this.mediaPlayer);

	                MediaPlayer mediaPlayer = this.mediaPlayer;
	        		bindDrmListeners(this, mediaPlayer);
	                mediaPlayer.setDisplay(surfaceHolder);
	                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                mediaPlayer.setScreenOnWhilePlaying(true);

	                try {
	                    mediaPlayer.prepareAsync();
	                } catch (IllegalStateException exc) {
	                	Log.e("PlayMediaExoPlayerActivity", "Could not prepare mediaplayer for playback");
	                	exc.printStackTrace();
	                }

	                // Pre-media progress uses the inherited createPositionUpdater, while main
	                // content uses setupProgressUpdater.
	                createPositionUpdater(mediaPlayer);
	                
		            if (hideControlsRunnable == null) {
		            	hideControlsRunnable = new Runnable() {
		                    public void run() {
		                        hideControls();
		                    }
		            	};
		            }
		
		            if (seekRunnable == null) {
		            	seekRunnable = new Runnable() {
		            		
		            		@Override
		            		public void run() {
		            			scrubPending = false;
		            		}
		            	};
		            }
                }
	                
                // The cast adapter captures the local mediaPlayer variable, which is the advert
                // player at this moment.
                if (mediaRouteButton != null) {
	                chromeCastManager = new ChromeCastManager(this, mediaRouteButton);
	                setCastManager(chromeCastManager);

                    if (this.mediaPlayer != null) {
                        // Using the surface view to display video (not preview)
                        CastMediaPlayerI cmp = new CastMediaPlayerI() {

                            @Override
                            public void setDisplay(SurfaceHolder surfaceHolder) {
                                mediaPlayer.setDisplay(surfaceHolder);
                            }

                            @Override
                            public float getVideoWidth() {
                                return mediaPlayer.getVideoWidth();
                            }

                            @Override
                            public float getVideoHeight() {
                                return mediaPlayer.getVideoHeight();
                            }
                        };

                        chromeCastManager.setMediaPlayer(cmp, createdSurfaceHolder);

                        if (isCasting && castDevice != null) {

                            chromeCastManager.setSelectedDevice(castDevice);
                            // Start the remoteDisplay
                            chromeCastManager.startRemoteDisplay();
                        }
             		}
                }
    		}
    	} else {
    		// seekBarReady marks the main phase; the heartbeat, the position updater,
    		// isPlaybackActive and onVideoSizeChanged all depend on it.
    		this.seekBarReady = true;
    		
            playPauseButton.setOnClickListener(drmPlayPauseClickListener);
            hideAdBanner();
            
            // The unused Android player is released with its listeners unbound first, so it sends
            // no further callbacks.
            if (this.mediaPlayer != null) {
                bindDrmListeners(null, this.mediaPlayer);
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
    		if (drmMediaPlayer != null) {
    			startDrmPlayback(drmMediaPlayer);
    		}
                
            // This adapter reads the drmMediaPlayer field on each call, so it follows whichever
            // DRM player is current.
            if (mediaRouteButton != null) {
                chromeCastManager = new ChromeCastManager(this, mediaRouteButton);
                setCastManager(chromeCastManager);

                if (drmMediaPlayer != null) {
                    // Using the surface view to display video (not preview)
                    CastMediaPlayerI cmp = new CastMediaPlayerI() {

                        @Override
                        public void setDisplay(SurfaceHolder surfaceHolder) {
                            drmMediaPlayer.setDisplay(surfaceHolder);
                        }

                        @Override
                        public float getVideoWidth() {
                            return drmMediaPlayer.getVideoWidth();
                        }

                        @Override
                        public float getVideoHeight() {
                            return drmMediaPlayer.getVideoHeight();
                        }
                    };

                    chromeCastManager.setMediaPlayer(cmp, createdSurfaceHolder);

                    if (isCasting && castDevice != null) {

                        chromeCastManager.setSelectedDevice(castDevice);
                        //Start the remoteDisplay
                        chromeCastManager.startRemoteDisplay();
                    }
         		}
            }
    	}
    }

    /**
     * The buffering-end case clears loadingPending, which re-enables seeks and scrubs, and retries
     * a start that failed in startDrmPlayback. true is returned for every code.
     */
    @Override
    public boolean onInfo(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp, int i, int i2) {
        switch (i) {
            case 701: // buffering start
                loadingPending = true;
                showLoading();
                break;

            case 702: // buffering end
                loadingPending = false;
                getSubtitleButtonId();
                if (pendingBufferResume) {
                    pendingBufferResume = false;
                    mp.start();
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * The enum-based overload handles buffering start and end in the same way as the integer
     * overload.
     */
    @Override
    public boolean onInfo(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer, com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnInfoEventType eventType, Object object) {
        Log.d("PlayMediaExoPlayerActivity", "onInfo: MediaPlayer.OnInfoEventType: " + eventType.toString() + " object: " + object.toString());
        switch (eventType) {
            case MEDIA_INFO_BUFFERING_START:
                loadingPending = true;
                showLoading();
                break;

            case MEDIA_INFO_BUFFERING_END:
                loadingPending = false;
                getSubtitleButtonId();
                if (pendingBufferResume) {
                    pendingBufferResume = false;
                    mediaPlayer.start();
                }
                break;

            default:
                break;
        }
        return true;
    }

    
	/**
	 * Preparation starts each time the surface is created, so the DRM player is prepared only once
	 * there is a surface to show it on.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        createdSurfaceHolder = holder;
        preparePlayers();
	}

	/**
	 * Skipped while a remote display is active. Otherwise the callback listener is removed, the
	 * DRM player is unbound, stopped if playing, detached, reset and released, the Android player
	 * is released, the HDMI receiver is removed and the heartbeat is stopped. Setting
	 * drmMediaPlayer to null makes the next onResume or play click obtain a fresh player.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (!ChromeCastManager.isRemoteDisplayActive()) {
			if (drmCallbackListener != null) {
	            // A failure here is logged on its own so that the players are still released.
	            try { DRMAgentDelegate.removeCallbackListener(drmCallbackListener); } catch (Exception exc) {
	                Log.e("PlayMediaExoPlayerActivity", "Error removing DRM callback handler: " + exc.getMessage(), exc);
	            }
	        }
	        try {
	        	
	        	com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp = drmMediaPlayer;
	        	if (mp != null) {
	        		bindObmeLiaListeners(null, mp);
	            	try
		        	{
		            	if (ffwRwdActive && isPlayerPlaying(mp)) {
		                    mp.stop();
		                }
		            	mp.setDisplay(null);
		            	mp.reset();
		            	mp.release();
		        	}
	            	catch (IllegalStateException exc)
	            	{
	            		// Ignore.
	            	}
	        	}
	            
	            releaseMediaPlayer(mediaPlayer);
	            mediaPlayer = null;
	            
	            DRMAgentDelegate.removeHdmiReceiver(getBaseContext());
	        }
	        catch (Exception exc){
	            Log.e("PlayMediaExoPlayerActivity", "error: " + exc.getMessage(), exc);
	        }
	        drmMediaPlayer = null;
	        if (heartbeatRunnable != null) {
	            uiHandler.removeCallbacks(heartbeatRunnable);
	        }
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The HDMI receiver is removed on every finish as well as in onPause; a failure is logged and
     * finish still proceeds.
     */
    @Override
    public void finish() {
    	try {
	        DRMAgentDelegate.removeHdmiReceiver(getBaseContext());
    	}catch (Exception exc) {
            Log.e("PlayMediaExoPlayerActivity", "Error removing HDMI Broadcast Receiver: " + exc.getMessage(), exc);
        }
        super.finish();
    }

	/**
	 * A null player is ignored. Listeners are cleared before stopping so that release triggers no
	 * callbacks here, and an IllegalStateException from a player in the wrong state is swallowed.
	 */
	private void releaseMediaPlayer(
			MediaPlayer mp) {
		if (mp != null) {
			bindDrmListeners(null, mp);
    		try {
    			if (ffwRwdActive && mp.isPlaying()) {
                    mp.stop();
                }
            	mp.setDisplay(null);
    			mp.reset();
            	mp.release();
    		}
        	catch (IllegalStateException exc)
        	{
        		// Ignore.
        	}
    	}
	}

    /**
     * A null listener clears all seven DRM player callbacks. A non-null listener must implement
     * all seven interfaces, or the casts throw ClassCastException.
     */
    private static void bindObmeLiaListeners(Object listener, com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp) {
        mp.setOnErrorListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnErrorListener) listener);
        mp.setOnBufferingUpdateListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnBufferingUpdateListener) listener);
        mp.setOnCompletionListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnCompletionListener) listener);
        mp.setOnPreparedListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnPreparedListener) listener);
        mp.setOnInfoListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnInfoListener) listener);
        mp.setOnVideoSizeChangedListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnVideoSizeChangedListener) listener);
        mp.setOnSeekCompleteListener((com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnSeekCompleteListener) listener);
    }
    
    /**
     * Sets or, with null, clears the buffering, completion, prepared and size callbacks of an
     * Android player; error and info listeners are not set here.
     */
    private static void bindDrmListeners(Object listener, MediaPlayer mp) {
    	mp.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener)listener);
    	mp.setOnCompletionListener((MediaPlayer.OnCompletionListener)listener);
    	mp.setOnPreparedListener((MediaPlayer.OnPreparedListener)listener);
    	mp.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener)listener);
	}
    
    /**
     * If startFrom is 0 or less, the player seeks to 1 ms before starting. A positive startFrom is
     * applied later, in updateDuration, once the duration is known. If start throws,
     * pendingBufferResume makes the next buffering-end event start the player. If start returns
     * without throwing but the player is still not playing, start is tried once more.
     */
    private void startDrmPlayback(final com.obmelia.drmagent.v2.mediaplayer.MediaPlayer _drmMediaPlayer) {
    	// The surface is scaled to the size the player reports at this moment, before any start
    	// call.
    	scaleVideo(_drmMediaPlayer.getVideoWidth(), _drmMediaPlayer.getVideoHeight());
        
    	// Switch-asset mode forces the audio menu on even with a single audio track.
    	if (isSwitchAsset()) {
    		setupAudioMenu(true);
    	} else {
	    	setupAudioMenu(false);
    	}

    	try {
    		if (!_drmMediaPlayer.isPlaying()) {
                // A start position is sought once the duration is known.
                if (startFrom <= 0) {
                    _drmMediaPlayer.seekTo(1);
                }
                _drmMediaPlayer.start();
            }
            if (!_drmMediaPlayer.isPlaying()) {
                _drmMediaPlayer.start();
            }
    	}
    	catch (Exception exc) {
    		Log.e("PlayMediaExoPlayerActivity", "Unable to call start in media player " + exc);
    		pendingBufferResume = true;
    	}

    	// Duration is read now only if playback started; otherwise the position updater reads it
    	// once the player plays and the duration is still unknown.
    	getSubtitleButtonId();
        if (isPlayerPlaying(_drmMediaPlayer)) {
            updateDuration(_drmMediaPlayer);
        }
        
        // Queued at the front so the pause icon appears before other pending UI work.
        uiHandler.postAtFrontOfQueue(new Runnable() {
            public void run() {
                playPauseButton.setImageDrawable(getResources().getDrawable(
                    getPauseDrawableId()));
                playPauseButton.setContentDescription("mp pause");
            }
        });
        
        refreshControls();

        // The updater posted here must already exist from setupProgressUpdater; after its first
        // run at 1000 ms it reposts itself every 500 ms.
        uiHandler.postDelayed(positionUpdater, 1000);

        // Initialize subtitles for non-live content
        if (!isLive)
        {
            // Subtitles are set up only for non-live content, from the SUBTITLE_CHOICES extra of
            // the launching intent.
            Intent i = getIntent();
            String subtitleChoicesString = i.getStringExtra("SUBTITLE_CHOICES");

            initSubtitles(subtitleChoicesString);
            loadSelectedSubtitle();
        }
    }

    /**
     * A positive duration enables the seek bar and applies a pending start position once, outside
     * adverts. Example: duration 600000 with startFrom 120000 seeks to 120000 and sets startFrom
     * to 0, so later calls do not seek again. A duration of 0 or less disables the seek bar.
     */
    private void updateDuration(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer _drmMediaPlayer) {
        duration = _drmMediaPlayer.getDuration();
        seekBar.setMax((int) duration);
        if (duration > 0) {
            seekBar.setEnabled(true);
            Log.d("PlayMediaExoPlayerActivity", "DURATION IS: " + duration);
            if (!inAdvert && startFrom > 0) {
                drmMediaPlayer.seekTo(startFrom);

                startFrom = 0; // don't use again
            }
        } else {
            seekBar.setEnabled(false);
        }
        durationTextView.setText(" / " + Tools.formatDuration(duration));
        Log.d("PlayMediaExoPlayerActivity", "DURATION: " + duration);
    }

    /**
     * True only in the main phase, while not seeking and with the DRM player playing.
     */
    @Override
    protected final boolean isPlaybackActive() {
        return !seeking && seekBarReady && isPlayerPlaying(drmMediaPlayer);
    }

    /**
     * Example: a position of 12340 ms gives 12.34 + 0.2 = 12.54 seconds; without a player it
     * returns 0.
     */
    @Override
    protected final double getCurrentTime() {
        // The playback head lags slightly behind the video; .2 is the approximate value by which it needs to be adjusted.
        return drmMediaPlayer == null ? 0 : drmMediaPlayer.getCurrentPosition() / 1000d + .2;
    }

    /**
     * During adverts the error is left unhandled (false). With a DRM player present, seeking is
     * set, which blocks play, pause and position updates; only extra -38 finishes with error code
     * -38 and returns true. Without a DRM player, true is returned.
     */
    @Override
    public boolean onError(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp, int i, int i2) {
        Log.d("PlayMediaExoPlayerActivity", "onError: what: " + i + " extra: " + i2);
        boolean showDialog = false;
        if (!inAdvert) {
            if (drmMediaPlayer != null) {
                // an error from the DRM plugin indicates a serious problem.
                seeking = true; //  don't do anything further here
                if (i2 == -38)
                {
                	errorCode = i2;
                	finishWithError();
                	showDialog = true;
                }
            } else {
                // if we are in the act of setting up the drm media player trap an error.
                showDialog = true;
            }
        }
        return showDialog;
    }
    
    /**
     * Called to indicate an error.
     *
     * @param mp the MediaPlayer the error pertains to
     * @param error the type of error that has occurred
     * @param extra an extra object, specific to the error.
     * @return True if the method handled the error, false if it didn't.
     */
    @Override
    public boolean onError(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mp, com.obmelia.drmagent.v2.mediaplayer.MediaPlayer.OnErrorEventType error, Object extra) {
        Log.d("PlayMediaExoPlayerActivity", "onError: MediaPlayer.OnErrorEventType : " + error.toString() + " object: " + extra);
        // Outside adverts true is returned whether or not a player exists, but finishWithError
        // runs only when drmMediaPlayer is set; during adverts false is returned.
        boolean showDialog = true;
        if (!inAdvert) {
            if (drmMediaPlayer != null) {
                // an error from the DRM plugin indicates a serious problem.
                seeking = true; //  don't do anything further here
                finishWithError();
            }
        } else {
            showDialog = false;
        }
        return showDialog;
    }

    /**
     * Ends the seek that onScrubEnd began, re-enabling the seek bar it disabled.
     */
    @Override
    public void onSeekComplete(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer mediaPlayer) {
        seeking = false;
        seekBar.setEnabled(true);
        getSubtitleButtonId();
        Log.d("PlayMediaExoPlayerActivity", "onSeekComplete: " + mediaPlayer.getCurrentPosition());
    }
    
    /**
     * Same size handling as the DRM overload, for pre-media: it uses the inherited startPlayback
     * and posts no start event.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("PlayMediaExoPlayerActivity", "onVideoSizeChanged called: " + mp.getCurrentPosition() + "(" + width + "/" + height + ")");

        if (width == 0 || height == 0) {
            Log.e("PlayMediaExoPlayerActivity", "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }

        pendingSeekX = width;
        pendingSeekY = height;

        ffwRwdActive = true;

        // resize the surface to match the video before starting
        scaleVideo(width, height);

        // Now force a start.
        if (!mp.isPlaying() && seekBarReady && ffwRwdActive && !seeking) {
            startPlayback(mp, true);
        }
        
        if (ChromeCastManager.isRemoteDisplayActive()) {
        	ChromeCastManager.setVideoSize(width, height);
        }
    }

    /**
     * While an advert plays, the play/pause button uses the inherited click listener, and the
     * adverts-start event reports duration, position 0, video size and audio language.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            playPauseButton.setOnClickListener(playPauseClickListener);
        	startPlayback(mp, true);
            postEvent(eventHandler, PlayerEvent.Type.ADVERTS_START, new String[]{contentId, "TODO", Integer.toString(mp.getDuration()), Integer.toString(0), Integer.toString(mp.getVideoWidth()), Integer.toString(mp.getVideoHeight()), getAudioLanguage(mp)});
    	}
    }

    /**
     * Callback for the Android player's completion. While pre-media remains, the next URL is
     * prepared asynchronously on the same player. If the surface is no longer valid, this returns
     * with the player reset and idle. After the last item, the Android player is released and
     * playback hands over to the parked DRM player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelPositionUpdates();
        // Further pre-media items remain, so the Android player is cleared back to idle, which
        // setDataSource requires, before the next URL is loaded.
        if (hasPreMedia && !preMedia.isEmpty()) {
        	if (mediaPlayer != null) {
	        	String url;
	        	inAdvert = true;
	    		url = preMedia.remove(0);
	        	mediaPlayer.stop();
	        	mediaPlayer.setDisplay(null);
                mediaPlayer.reset();

                // Either the cast presentation is stopped or the local surface is cleared, so the
                // finished advert's last frame does not stay visible.
                if (chromeCastManager != null && ChromeCastManager.isRemoteDisplayActive()) {
                    ChromeCastManager.stopPresentation();
                } else {
                    Surface s = surfaceHolder.getSurface();
                    clearSurface(s);
                }
                
                if (chromeCastManager == null || !ChromeCastManager.isRemoteDisplayActive()) {
	                if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
	                    mediaPlayer.setDisplay(surfaceHolder);
	                } else {
	                	return;
	                }
                }

                setDataSourceQuietly(url, mediaPlayer);

                try {
                	// Prepared asynchronously; onPrepared starts the advert and onVideoSizeChanged
                	// scales the video.
                	mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                showLoading();
        	}
        } else if (inAdvert) {
        	inAdvert = false;
            postEvent(eventHandler, PlayerEvent.Type.ADVERTS_END, new String[]{Long.toString(currentPosition)});
        	currentPosition = 0;

        	if (chromeCastManager != null && ChromeCastManager.isRemoteDisplayActive()) {
                ChromeCastManager.stopPresentation();
            } else {
            	mediaPlayer.setDisplay(null);
            	Surface s = surfaceHolder.getSurface();
        		clearSurface(s);
            }
        	
        	releaseMediaPlayer(mediaPlayer);
            mediaPlayer = null;
            
    		if (drmMediaPlayer != null) {
    	        this.seekBarReady = true;
        		
                playPauseButton.setOnClickListener(drmPlayPauseClickListener);
                hideAdBanner();
                showLoading();
                
                // Listeners unbound during adverts are bound again, and the progress updater is
                // rebuilt for the DRM player before it starts.
                bindObmeLiaListeners(this, drmMediaPlayer);
                setupProgressUpdater(drmMediaPlayer);
                // Without a valid surface the DRM player gets no display here and startDrmPlayback
                // is not called.
                if (surfaceHolder != null && surfaceHolder.getSurface().isValid()) {
	                drmMediaPlayer.setDisplay(surfaceHolder);
	
	                if (chromeCastManager != null) {
	
		                    // Using the surface view to display video (not preview)
		            	CastMediaPlayerI cmp = new CastMediaPlayerI() {
		
		                	@Override
		                	public void setDisplay(SurfaceHolder surfaceHolder) {
		                		drmMediaPlayer.setDisplay(surfaceHolder);
		                	}
		
		                	@Override
		                	public float getVideoWidth() {
		                		return drmMediaPlayer.getVideoWidth();
		                	}
		
		                	@Override
		                	public float getVideoHeight() {
		                		return drmMediaPlayer.getVideoHeight();
		                	}
		            	};
		            	
		            	chromeCastManager.setMediaPlayer(cmp, createdSurfaceHolder);
		            	
		            	if (isCasting && castDevice != null) {
	            		
		            		chromeCastManager.setSelectedDevice(castDevice);
		                //Start the remoteDisplay
		            		chromeCastManager.startRemoteDisplay();
		            	}
	            	 }
		            startDrmPlayback(drmMediaPlayer);
                }
    		}
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        updateBufferingState(percent);

    }

    /**
     * Shows the controls; while buffering is pending the tick is dropped, otherwise pause, start
     * and seekTo are called in that order.
     */
    private void seekAndResume(int newPos) {
        controlPanel.setVisibility(View.VISIBLE);

        if (!loadingPending) {
        	drmMediaPlayer.pause();
            drmMediaPlayer.start();
            drmMediaPlayer.seekTo(newPos);
        }
    }

	/**
	 * After a fast-forward or rewind run, feedback stops and playback resumes unless loading is
	 * pending. A plain stop toggles instead: a playing player is paused, a paused one is started,
	 * and nothing happens while loading.
	 */
	@Override
	public final void onSeekStopped() {
        if (ffwRunning || rwdRunning) {
        	stopSeekFeedback();
            if (loadingPending) return;
        } else {
            if (loadingPending) return;
            if (drmMediaPlayer.isPlaying()) {
                drmMediaPlayer.pause();
                return;
            }
        }

        drmMediaPlayer.start();
	}

    /**
     * Example: at position 30000 with a step of 10000 the target is 40000; with a duration of
     * 35000 that overshoots and stops the feedback instead of seeking.
     */
    @Override
    public final void onFastForwardTick() {
        if (drmMediaPlayer != null) {
        	int newPos = (int) drmMediaPlayer.getCurrentPosition() + ffwRwdSpeedMs;
        	if (newPos > (int) duration) {
        		stopSeekFeedback();
        	} else {
        		seekAndResume(newPos);
        	}
        }
    }

    /**
     * Example: at position 5000 with a step of 10000 the target is -5000, which stops the
     * feedback; targets beyond the duration also stop it.
     */
    @Override
    public final void onRewindTick() {
        if (drmMediaPlayer != null) {
        	int newPos = (int) drmMediaPlayer.getCurrentPosition() - ffwRwdSpeedMs;
        	if (newPos < 0 || newPos > (int) duration) {
        		stopSeekFeedback();
            } else {
            	seekAndResume(newPos);
            }
        }
	}

    /**
     * A scrub that ends while a scrub or load is pending is dropped and the seek bar re-enabled.
     * Otherwise the player seeks to scrubProgress, the target is broadcast, and the seek bar stays
     * disabled until onSeekComplete.
     */
    @Override
    public final void onScrubEnd() {
    	if (scrubPending || loadingPending) {
    		seeking = false;
    		seekBar.setEnabled(true);
    	} else {
    		int newPos = scrubProgress;
        	Log.d("PlayMediaExoPlayerActivity", "Seeking to: " + newPos);
        	try {
        		drmMediaPlayer.seekTo(newPos);
        	} catch (IllegalStateException exc) {
                exc.printStackTrace();
            }
            broadcastPlaybackTime(newPos);
        	
            showLoading();
            seekBar.setEnabled(false);
    	}
        
    }

	/**
	 * Playback is paused on every call, but only the first dialog is stored and shown.
	 */
	@Override
	public final void onCellularDialogShown(AlertDialog dialog) {
		pausePlayback();
        if (cellularAlertDialog == null)
        {
        	cellularAlertDialog = dialog;
        	cellularAlertDialog.show();
        }
	}

	/**
	 * Resumes the Android player when one exists, and otherwise the DRM player.
	 */
	@Override
	public final void onCellularAccepted() {
		if (mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		else if (drmMediaPlayer != null)
		{
			drmMediaPlayer.start();
		}
	}

	/**
	 * Declining cellular playback ends the activity with error code 8.
	 */
	@Override
	public final void onCellularDeclined() {
		errorCode = 8;
		finishWithError();
	}

    /**
     * An incoming call pauses whichever player is playing.
     */
    @Override
    public final void onCallStarted() {
        pausePlayback();
    }

    /**
     * When the call ends, only setupViews is called here.
     */
    @Override
    public final void onCallEnded() {
        setupViews();
    }
}
