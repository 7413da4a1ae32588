/*
 * Base activity that reads a JSON list of subtitle choices, offers them in a popup menu, downloads
 * the chosen track through SubtitlesLoader and then polls every 200 ms to show the image matching
 * the subclass-reported playback time. Each image is fetched on its own thread and handed back
 * through a Handler, then shown in a local ImageView scaled from a 720x576 reference frame, or
 * passed to ChromeCastManager when remote display is active. initSubtitles must run first, because
 * it creates subtitleImage and updateRunnable. The loader calls scheduleUpdate once parsing yields
 * subtitles, and onPause and onResume stop and restart the polling. Subclasses supply
 * getCurrentTime and getPlayerSurfaceFrame, and may override canShowSubtitles.
 */
package com.vallatia.whitebeam.cordova.subtitles;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.vallatia.whitebeam.cordova.chromecast.ChromeCastManager;
import com.vallatia.whitebeam.cordova.event.EventHandler;
import com.vallatia.whitebeam.cordova.event.PlayerEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity that displays image subtitles.
 */
public abstract class SubtitledActivity extends FragmentActivity {

    /** UI thread handler */
    public static final Handler uiHandler = new Handler();
    /**
     * Built once by initSubtitles and reposted by itself every 200 ms. onPause removes queued
     * posts and onResume posts it again.
     */
    public Runnable updateRunnable;
    /** True once scheduleUpdate has started polling for the current loader. */
    private boolean polling = false;
    /**
     * True between onResume and onPause. scheduleUpdate posts the first poll only while this is
     * true; otherwise onResume starts polling later.
     */
    private boolean resumed = false;

    // used for the subtitle button
    protected Animation fadeAnimation;

    private static final String TAG = "SubtitledActivity";

    /**
     * Replaced on each loadSubtitles call that has a usable URL, and the poll always queries the
     * current instance.
     */
    private SubtitlesLoader subtitlesLoader = null;
    /**
     * Last subtitle chosen by the poll. It is compared by reference so one entry is not fetched
     * again on every tick, and the image Handler uses it to drop stale downloads.
     */
    Subtitle currentSubtitle = null;
    private ImageView subtitleImage = null;
    /**
     * Ratios of the player frame to the 720x576 reference. They stay 1.0 until initSubtitles
     * computes them.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private EventHandler eventHandler;
    /**
     * Parsed choices JSON. The menu and the selection helpers read its "choices" array, and a menu
     * click rewrites the "selected" flag of every entry.
     */
    protected JSONObject subtitleChoices = null;
    /**
     * Location of the chosen track, used to tick the matching menu item.
     */
    private String selectedLocation = null;
    /**
     * When this is non-null and remote display is active, images and clears go to
     * ChromeCastManager instead of the local ImageView.
     */
    ChromeCastManager castManager;

    /**
     * Copies args[0] and args[1] into the playbackTime and language parameters of an OK
     * PlayerEvent and posts it. args needs at least two entries, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static void postEvent(EventHandler eventHandler,
                           PlayerEvent.Type type, String[] args) {
        HashMap<String, String> mapArgs = new HashMap<String, String>();

        mapArgs.put("playbackTime", args[0]);
        mapArgs.put("language", args[1]);

        Log.d(TAG, "postEvent. Type: " + type);
        final PlayerEvent causeEvent = new PlayerEvent();
        causeEvent.setResult(PlayerEvent.Result.OK);
        causeEvent.setType(type);
        causeEvent.setParameters(mapArgs);
        eventHandler.post(causeEvent);
    }

    // ====================================================================================
    // LIFE CYCLE
    // ====================================================================================


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventHandler = EventHandler.getInstance();
        // An IllegalArgumentException from register is logged and otherwise ignored, so creation
        // still completes.
        try {
            eventHandler.register(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Object already registered");
        }

    }

    @Override
    protected void onDestroy() {

        try {
            // Unregisters only if onCreate assigned the handler. An IllegalArgumentException is
            // logged, and super.onDestroy still runs.
            if (eventHandler != null) {
                eventHandler.unregister(this);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Event handler was already unregistered");
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Queued polls are removed here and restarted in onResume.
        if (updateRunnable != null) {
            uiHandler.removeCallbacks(updateRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Restarts only if a loader has already called scheduleUpdate. Each copy of the runnable
        // reposts itself, so removing before posting keeps a single polling chain instead of
        // doubling the rate.
        if (polling && updateRunnable != null) {
            uiHandler.removeCallbacks(updateRunnable);
            uiHandler.postDelayed(updateRunnable, 200);
        }
    }


    // ====================================================================================
    // SUBTITLE STUFF
    // ====================================================================================

    protected final int getSubtitleButtonId() {
        // Looks up the button by resource name at runtime; getIdentifier returns 0 when no such id
        // exists.
        return getResources().getIdentifier("SubtitleButton", "id", getPackageName());
    }

    protected final void  disableSubtitleButton() {
        ImageButton subtitleButton = (ImageButton) findViewById(getSubtitleButtonId());
        // Half alpha marks the button as inactive until initSubtitles finds at least two choices.
        subtitleButton.setEnabled(false);
        subtitleButton.setAlpha(0.5f);
    }

    /**
     * Returns the "choices" array only when it has two or more entries. A missing array, or one
     * with zero or one entry, yields null, which callers treat as no subtitles; for example, a
     * single choice leaves the button disabled.
     */
    private JSONArray onRewindTick() {
        JSONArray choices = null;

        try {
            choices = subtitleChoices.getJSONArray("choices");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (choices != null && choices.length() >= 2) {
            Log.d(TAG, "" + choices.length() + " SUBTITLES AVAILABLE");
        } else {
            choices = null;
        }

        return choices;
    }


    /**
     * Initialises subtitle button and subtitle choices.
     *
     * @param subtitles json
     */
    protected final void initSubtitles(String subtitles) {
        // Disabling first means every early return below leaves the button disabled; it is
        // re-enabled only at the end.
        disableSubtitleButton();
        final ImageButton subtitleButton = (ImageButton) findViewById(getSubtitleButtonId());
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

        if (subtitles == null) {
            return;
        }

        // The JSON is parsed and the poll is built only on the first successful call. Later calls
        // keep the stored subtitleChoices, including any "selected" flags set from the menu, and
        // use the new string only for the null check.
        if (subtitleChoices == null) {
            try {
                subtitleChoices = new JSONObject(subtitles);
            } catch (JSONException e) {
                // Malformed JSON leaves subtitleChoices null, so a later call tries to parse
                // again.
                return;
            }

            // subtitleChoices stays set here, so later calls take the else branch, and
            // updateRunnable is never built.
            if (onRewindTick() == null) { // no subtitles
                return;
            }

            Rect rect = getPlayerSurfaceFrame();
            Log.d(TAG, "Frame dimensions: " + rect.width() + ", " + rect.height());
            // The subtitle image is being scaled to fit the frame.
            // Calculate scale factors here.
            scaleX = ((float) rect.width()) / 720.0f;
            // For a 1280x720 frame, scaleX = 1280/720 ≈ 1.778 and scaleY = 720/576 = 1.25, so a
            // 360x60 subtitle at (100, 500) becomes 640x75 at (177.8, 625). With the base 0x0
            // frame both factors are 0, and images get zero size.
            scaleY = ((float) rect.height()) / 576.0f;
            Log.d(TAG, "ScaleX factor: " + scaleX + ", scaleY factor: " + scaleY);

            subtitleImage =  (ImageView) findViewById(getResources().getIdentifier("SubtitleImage", "id", getPackageName()));
            Log.d(TAG, "Scale type: " + subtitleImage.getScaleType());
            // FIT_XY stretches each drawable to the width and height set per subtitle below.
            subtitleImage.setScaleType(ImageView.ScaleType.FIT_XY);

            // On each tick the runnable looks up the subtitle for getCurrentTime. A different
            // object triggers a download and repositioning, the same object changes nothing, and
            // no match hides the image. It ends by reposting itself, so it runs until onPause or
            // loadSubtitles removes it.
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    // May subtitles be shown now?
                    if (canShowSubtitles()) {
                        // What time is it?
                        final Subtitle newSubtitle = subtitlesLoader.getSubtitleAt(getCurrentTime());

                        if (newSubtitle != null) {
                            // Should we display a new subtitle?
                            if (newSubtitle != currentSubtitle) {
                                currentSubtitle = newSubtitle;

                                // Clear subtitle before loading
                                subtitleImage.setImageDrawable(null);
                                subtitleImage.invalidate();

                                // Scale the image
                                subtitleImage.getLayoutParams().width = Math.round((float) currentSubtitle.width * scaleX);
                                subtitleImage.getLayoutParams().height = Math.round((float) currentSubtitle.height * scaleY);

                                // Load new drawable
                                final String subtitleUrl = subtitlesLoader.resolveUrl(currentSubtitle.source);
                                final ImageView imageView = subtitleImage;
                                final Point point = new Point();
                                // Captures the subtitle this download belongs to, so a late
                                // response can be recognised.
                                final Subtitle requested = currentSubtitle;

                                // Handler
                                final android.os.Handler handler = new android.os.Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Drops the image if, while the download ran, the poll
                                        // moved to another subtitle or hid it by setting
                                        // currentSubtitle to null.
                                        if (requested != currentSubtitle) {
                                            return;
                                        }
                                        // If chromecast mode
                                        if (castManager != null && ChromeCastManager.isRemoteDisplayActive()) {
                                            // The cast path passes the unscaled position, width
                                            // and height.
                                            point.x = currentSubtitle.posX;
                                            point.y = currentSubtitle.posY;
                                            ChromeCastManager.showSubtitle((Drawable) msg.obj, currentSubtitle.width, currentSubtitle.height, point);
                                        }
                                        // If local mode
                                        else {
                                            imageView.setImageDrawable((Drawable) msg.obj);
                                        }
                                    }
                                };

                                // Fetch the drawable on a separate thread
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Drawable drawable = fetchDrawable(subtitleUrl);
                                            Message message = handler.obtainMessage(1, drawable);
                                            handler.sendMessage(message);
                                        } catch (IOException e) {
                                            Log.e(TAG, "Could not fetch subtitle image");
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                thread.start();

                                subtitleImage.invalidate();
                                // Position is applied at once from the scaled coordinates, and the
                                // view is made visible while its drawable is still empty.
                                subtitleImage.setX((float) currentSubtitle.posX * scaleX);
                                subtitleImage.setY((float) currentSubtitle.posY * scaleY);
                                subtitleImage.invalidate();
                                subtitleImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            hideSubtitle();
                            // Forgetting the current subtitle means the same entry is fetched
                            // again if its time window comes back, for example after a seek.
                            currentSubtitle = null;
                        }
                    }

                    // Continue polling
                    uiHandler.postDelayed(updateRunnable, 200);
                }
            };

        } else {
            if (onRewindTick() == null) {
                // With fewer than two stored choices, the click listener is removed and the button
                // stays disabled.
                subtitleButton.setOnClickListener(null);
                return;
            }
        }

        subtitleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(fadeAnimation);
                showSubtitleMenu();
            }
        });

        ImageButton button = (ImageButton) findViewById(getSubtitleButtonId());
        button.setEnabled(true);
        // Full alpha reverses the half-transparent look set by disableSubtitleButton.
        button.setAlpha(1f);
    }

    /**
     * Hook called after the menu items are added and before the menu is shown.
     */
    protected void onMenuPrepared() {

    }

    /**
     * Hook called after loadSubtitles has been started for the newly picked track.
     */
    protected void onSubtitleSelected() {

    }

    /**
     * Show subtitle menu.<p>
     */
    protected final void showSubtitleMenu() {
        ImageButton subtitleButton = (ImageButton) findViewById(getSubtitleButtonId());
        // Builds one checkable item per choice and uses the array index as the item id, so the
        // click listener can map back through getLocationAt. Choices lacking display_name or
        // location are skipped, which leaves gaps in the ids.
        PopupMenu popupMenu = new PopupMenu(this, subtitleButton);

        Log.d(TAG, subtitleChoices.toString());

        JSONArray choices = null;

        try {
            choices = subtitleChoices.getJSONArray("choices");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        for (int i = 0; i < choices.length(); i++) {
            try {
                JSONObject choice = choices.getJSONObject(i);

                Log.d(TAG, choice.toString());
                String name = null;
                String location = null;  // subtitle location;

                try {
                    name = choice.getString("display_name");
                    location = choice.getString("location");
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                if (name != null) {
                    final MenuItem item = popupMenu.getMenu().add(0, i, 0, name);
                    item.setCheckable(true);
                    // Only the item whose location equals selectedLocation is ticked.
                    // selectedLocation is set by a previous click or by getSelectedLocation.
                    item.setChecked(location.equals(selectedLocation));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        onMenuPrepared();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item id is the array index, so this yields that choice's location. The
                // toggle is reported with playback time fixed at "0", then the track starts
                // loading.
                selectedLocation = getLocationAt(item.getItemId());
                postEvent(eventHandler, PlayerEvent.Type.SUBTITLES_TOGGLED, new String[] {
                        "0",                   // Playback time
                        selectedLocation
                });
                loadSubtitles(selectedLocation);
                onSubtitleSelected();

                JSONArray choices = null;

                try {
                    choices = subtitleChoices.getJSONArray("choices");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return true;
                }

                // Sets "selected" to true only at the clicked index, which lets
                // getSelectedLocation and loadSelectedSubtitle restore this choice later.
                for (int i = 0; i < choices.length(); i++) {
                    try {
                        JSONObject choice = choices.getJSONObject(i);
                        if (i == item.getItemId()) {
                            choice.put("selected", true);
                        } else {
                            choice.put("selected", false);
                        }
                    } catch (JSONException e) {
                        // Do nothing.
                    }
                }
                try {
                    subtitleChoices.put("choices", choices);
                } catch (JSONException e) {
                    // should never get here
                }

                return true;
            }
        });
        popupMenu.show();
    }

    protected final void loadSelectedSubtitle() {
        // With no selected choice this passes null, which only stops polling and hides any shown
        // subtitle.
        loadSubtitles(getSelectedLocation());
    }

    /**
     * Loads subtitles from given URL.
     *
     * @param url of subtitles
     */
    protected final void loadSubtitles(String url) {

        // Clear current subtitle
        if (uiHandler != null && updateRunnable != null && subtitleImage != null) {
            // Stops polling and hides the image before the new track loads, so the previous
            // track's subtitle is not left on screen. Polling restarts only when the new loader
            // calls scheduleUpdate.
            uiHandler.removeCallbacks(updateRunnable);
            polling = false;
            hideSubtitle();
        }

        // Null, empty or the literal text "null" mean subtitles off. Every accepted URL gets a new
        // loader, because an AsyncTask can be executed only once.
        if (url != null && !url.isEmpty() && !url.equals("null")) {
            try {
                subtitlesLoader = new SubtitlesLoader(url, this);
                subtitlesLoader.execute(new String[0]);
            } catch (MalformedURLException e) {
                // Ignore.
            }
        }
    }

    /**
     * Finds the selected subtitle choice and remembers its location.
     *
     * @return location of selected subtitle, or null if none is selected
     */
    private String getSelectedLocation() {
        // Returns the location of the first choice whose "selected" is true, and caches it in
        // selectedLocation so the menu ticks it. Entries without a boolean "selected" or a
        // location are skipped through the caught exception.
        String location = null;

        if (subtitleChoices == null) {
            return null;
        }

        JSONArray choices = null;

        try {
            choices = subtitleChoices.getJSONArray("choices");
        } catch (JSONException e) {
            return null;
        }

        for (int i = 0; i < choices.length(); i++) {
            try {
                JSONObject choice = choices.getJSONObject(i);
                boolean selected = choice.getBoolean("selected");
                location = choice.getString("location");

                if (selected) {
                    selectedLocation = location;
                    return location;
                }
            } catch (JSONException e) {
                // Do nothing.
            }
        }

        return null;
    }

    /**
     * itemId must be an index into "choices". An out-of-range index or a missing location gives
     * null, which loadSubtitles treats as off.
     */
    private String getLocationAt(int itemId) {
        String location = null;

        try {
            JSONArray choices = subtitleChoices.getJSONArray("choices");
            JSONObject choice = choices.getJSONObject(itemId);
            location = choice.getString("location");
        } catch (JSONException e) {

        }

        return location;
    }

    /**
     * Hides the subtitle.
     */
    private void hideSubtitle() {
        // Needs subtitleImage, which only initSubtitles assigns; loadSubtitles checks for it
        // before calling.
        subtitleImage.setImageDrawable(null);
        subtitleImage.setVisibility(View.INVISIBLE);
        // If chromecast mode
        if (castManager != null && ChromeCastManager.isRemoteDisplayActive()) {
            ChromeCastManager.clearSubtitle();
        }
    }

    /**
     * Defaults to true. The poll still reposts itself when this returns false.
     */
    protected boolean canShowSubtitles() {
        // This should be overridden by descendants that need to
        // control if subtitles can be shown
        return true;
    }

    /**
     * With this default of 0, only subtitles whose startTime <= 0 < endTime would match.
     */
    protected double getCurrentTime() {
        // This must be overridden by descendants to return
        // the current offset into the media
        return 0;
    }

    /**
     * A zero-size frame makes both scale factors 0 in initSubtitles.
     */
    protected Rect getPlayerSurfaceFrame() {
        // This must be overridden by descendants to return
        // the dimensions of the underlying media player surface
        return new Rect(0, 0, 0, 0);
    }


    /**
     * Starts subtitle polling after a short delay.
     */
    public final void scheduleUpdate() {
        // Marks polling so onResume can restart it. The first tick is posted after 1000 ms only
        // while resumed; otherwise onResume posts it after 200 ms.
        polling = true;
        if (resumed) {
            uiHandler.postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * Fetch a net drawable.
     *
     * @param urlString the url from where to fetch the drawable
     * @return the drawable
     * @throws IOException
     */
    public static Drawable fetchDrawable(String urlString) throws IOException {
        // Performs a blocking HTTP GET and decodes the body with Drawable.createFromStream, which
        // can return null for undecodable data. Request failures are logged and yield null; only a
        // failing stream close propagates IOException. The client's connection manager is shut
        // down in every case, so each call uses a fresh client.
        Drawable drawable = null;
        InputStream is = null;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            Log.d(TAG, "response: " + response);
            is = response.getEntity().getContent();
            drawable = Drawable.createFromStream(is, "src");
        } catch (MalformedURLException e) {
            Log.e(TAG, "fetchDrawable failed");
        } catch (IOException e1) {
            Log.e(TAG, "fetchDrawable failed");
        } finally {
            if (is != null) {
                is.close();
            }
            httpClient.getConnectionManager().shutdown();
        }
        return drawable;
    }

    /** Setter for castManager */
    protected final void setCastManager(ChromeCastManager castManager) {
        this.castManager = castManager;
    }
    
}
