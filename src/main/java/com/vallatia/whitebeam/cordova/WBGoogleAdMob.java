/*
 * Cordova plugin that places one banner ad view over the web view's parent layout and reports its
 * state to JavaScript through document events. createBannerView stores the unit id, size, position
 * and close-button flag, then builds the view on the UI thread. requestAd loads an ad at once or,
 * if no view exists yet, marks the request pending so the building task loads it. Placement runs
 * both in onAdLoaded, called by WBGoogleAdMobListener, and in a layout-change listener on the
 * view, and either may add the optional close button once. View fields are changed in tasks posted
 * to the UI thread, while execute is synchronized on the plugin.
 */
package com.vallatia.whitebeam.cordova;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WBGoogleAdMob extends CordovaPlugin {
    /**
     * Replaced on every execute call, and set again by the show and hide work posted to the UI
     * thread so that its reply reaches its own caller.
     */
    public CallbackContext callback;
    WBGoogleAdMobListener adListener;
    AdView adView;
    ImageButton closeButton = null;
    /**
     * Set by requestAd when no ad view exists yet; the banner-building task clears it and loads
     * the ad once the view is in place.
     */
    boolean pendingAdRequest;
    /**
     * Kept from the last createBannerView call; adPosition is compared with "inside-bottom" and
     * "inside-top", and any other value leaves the banner at top 0.
     */
    String adUnitId,
           adSize,
           adPosition;
    /**
     * Whether placement adds a close button; it is read when the first successful layout pass or
     * load places the ad.
     */
    boolean showCloseButton;
    /**
     * Set by each requestAd from its first argument, and false when that argument cannot be read
     * as a boolean; loadAd's task checks it to decide whether to make the extra builder calls.
     */
    private boolean testingEnabled;
    Resources resources;
    Activity activity;

	/**
	 * The listener is made before initialize so it exists for any ad view built later; it keeps a
	 * reference back to this plugin.
	 */
	public WBGoogleAdMob() {
	    this.adListener = new WBGoogleAdMobListener(this);
    }

@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
		// Caches the activity and its resources, used by dpToPx, the screen-size checks and the
		// close-button drawable lookup.
		super.initialize(cordova, webView);
		this.activity = cordova.getActivity();
		this.resources = activity.getResources();
	}

	@Override
	public synchronized boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
		callback = callbackContext;

        // Local copy captured by the layout listener and the close-button handler for sending
        // events.
        final CordovaWebView webView = this.webView;

        // deleteBanner replies on the callback itself, so no further reply is sent here.
        if("deleteBanner".equals(action)) {
            deleteBanner();
            return true;
        }
		// Reset first, so an early return on bad arguments leaves the close-button flag false.
		if ("createBannerView".equals(action)) {
            showCloseButton = false;
            adUnitId = data.getString(0);
            if (adUnitId == null) {
                callback.error("Please supply an ad unit ID");
                return true;
            }

            adSize = data.getString(1);
            if (adSize == null) {
                callback.error("Please supply an ad size");
                return true;
            }
            // Maps the five accepted size names to the library's constants; any other name,
            // including a different letter case such as "banner", gives null and an error reply.
            final AdSize size = adSize.equals("BANNER") ? AdSize.a :
                    adSize.equals("IAB_MRECT") ? AdSize.e :
                            adSize.equals("IAB_BANNER") ? AdSize.b :
                                    adSize.equals("IAB_LEADERBOARD") ? AdSize.d :
                                            adSize.equals("SMART_BANNER") ? AdSize.g :
                                                    null;
            if (size == null) {
                callback.error("Please supply a valid ad size");
                return true;
            }

            adPosition = data.getString(2);
            if (adPosition == null) {
                callback.error("Please supply an ad position");
                return true;
            }

            showCloseButton = data.getBoolean(3);

            final Runnable createBannerTask = new Runnable() {
                @Override
                public void run() {
                    // If a banner already exists, the call just succeeds; the fields above are
                    // already replaced, so later layout passes use the new position, but the view
                    // keeps its old size and unit id.
                    if (adView != null) {
                        callbackContext.success();
                        return;
                    }
                    adView = new com.google.android.gms.ads.AdView(WBGoogleAdMob.this.cordova.getActivity());
                    adView.setAdSize(size);
                    adView.setAdUnitId(adUnitId);
                    adView.setAdListener(adListener);
                    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The ad becomes a sibling of the web view inside its parent, so it floats
                    // over the page and is placed with setX and setY rather than by the layout.
                    final ViewGroup parent = WBGoogleAdMob.this.getParentView();
                    parent.addView(adView);
                    adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(final View pV, final int pLeft, final int pTop, final int pRight, final int pBottom, final int pOldLeft, final int pOldTop, final int pOldRight, final int pOldBottom) {
                            // Runs on every layout pass of the ad view and repeats the placement
                            // done in onAdLoaded; a height of 0 is taken as an empty ad, which
                            // hides the banner and fires onFailedToReceiveAd with error '0'.
                            final float lAdHeight = adView.getHeight();
                            if (lAdHeight == 0) {
                                // AdMob returned an empty ad
                                adView.setVisibility(View.INVISIBLE);
                                if (closeButton != null) {
                                    closeButton.setVisibility(View.GONE);
                                }
                                webView.sendJavascript("cordova.fireDocumentEvent('onFailedToReceiveAd', {'error': '0'});");
                            } else {
                                int top = 0;

                                // Centers the ad horizontally: a 1080 px parent and a 960 px ad
                                // give left = 60.
                                int left = (WBGoogleAdMob.this.getParentView().getWidth()-adView.getWidth())/2;

                                if (adPosition.equals("inside-bottom")) {
                                    // Small and normal screen-size classes get a 5 dp bottom gap,
                                    // larger ones 10 dp; with density 3, a 1920 px parent and a
                                    // 150 px ad, top = 1920 - 150 - 15 = 1755.
                                    int margin = (
                                            ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
                                                    ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                                    ) ? 5 : 10;

                                    top = WBGoogleAdMob.this.getParentView().getHeight() - adView.getHeight() - dpToPx(margin);
                                } else if (adPosition.equals("inside-top")) {
                                    // inside-top leaves 43 dp above the banner.
                                    top = dpToPx(43);
                                }

                                adView.setVisibility(View.VISIBLE);

                                adView.setX(left);
                                adView.setY(top);

                                // Add a close button once, if requested
                                if (WBGoogleAdMob.this.closeButton == null && showCloseButton) {
                                    ImageButton c = new ImageButton(WBGoogleAdMob.this.cordova.getActivity());
                                    c.setImageResource(
                                            resources.getIdentifier("close_button", "drawable", activity.getPackageName())
                                    );
                                    c.setBackgroundColor(0xFF);
                                    c.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    c.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View _view) {
                                            deleteBanner();
                                            webView.sendJavascript("cordova.fireDocumentEvent('onAdvertDismissed');");
                                        }
                                    });
                                    // Stored before it is added so later passes reuse it; it goes
                                    // into the ad's parent, and its click deletes the banner,
                                    // firing onAdvertDismissed after deleteBanner's own
                                    // onAdvertRemoved.
                                    closeButton = c;
                                    WBGoogleAdMob.this.getParentView().addView(closeButton);
                                }
                                if (closeButton != null) {
                                    // Puts the button's top-left corner 25 dp above and 25 dp left
                                    // of the ad's top-right corner, so the button overlaps that
                                    // corner.
                                    closeButton.setY(adView.getY() - dpToPx(25));
                                    closeButton.setX((adView.getX() + adView.getWidth()) - dpToPx(25));

                                    if (hasRoomForAd()) {
                                        closeButton.setVisibility(View.VISIBLE);
                                    } else {
                                        closeButton.setVisibility(View.GONE);
                                    }
                                }

                                // When hasRoomForAd fails, both views are hidden and
                                // onAdvertRemoved is fired instead of onReceiveAd, whose payload
                                // carries the stored position string.
                                if (hasRoomForAd()) {
                                    adView.setVisibility(View.VISIBLE);
                                    webView.sendJavascript("cordova.fireDocumentEvent('onReceiveAd', {position: '" + adPosition + "'});");
                                } else {
                                    adView.setVisibility(View.INVISIBLE);
                                    webView.sendJavascript("cordova.fireDocumentEvent('onAdvertRemoved');");
                                }
                            }
                        }
                    });

                    // A requestAd that arrived before the view existed is served here, after the
                    // view is in the layout.
                    if (pendingAdRequest) {
                        pendingAdRequest = false;
                        loadAd();
                    }

                    // Replies on the captured callbackContext rather than the shared field, since
                    // later execute calls may replace the field before this UI-thread task runs.
                    callbackContext.success();
                }
            };
            // execute returns true before the view exists; the reply comes from the posted task.
            cordova.getActivity().runOnUiThread(createBannerTask);

		} else if ("requestAd".equals(action)) {
            // Reset first, so a missing or non-boolean first argument means no test settings.
            testingEnabled = false;
            try {
                testingEnabled = data.getBoolean(0);
            }
            catch (JSONException e) {
                //Ignore
            }

            // adUnitId is only set by createBannerView, so a requestAd before any createBannerView
            // call is rejected.
            if (adUnitId == null) {
                callback.error("Please supply an ad unit ID");
                return true;
            }

            // With no view yet, the request is left to the banner-building task; success is sent
            // either way, before any ad has loaded.
            if (adView == null)
                pendingAdRequest = true;
            else {
                pendingAdRequest = false;
                loadAd();
            }

            callback.success();

        } else if ("showBanner".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WBGoogleAdMob.this) {
                        callback = callbackContext;
                        showBanner();
                    }
                }
            });

        } else if ("hideBanner".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WBGoogleAdMob.this) {
                        callback = callbackContext;
                        hideBanner();
                    }
                }
            });

		} else if ("moveBanner".equals(action)) {
            // Answered with success but changes nothing; placement depends only on the position
            // given to createBannerView.
            callback.success();
        } else return false;

		return true;
	}

    /**
     * Casts the web view's parent to a ViewGroup; the ad and the close button are added to this
     * group.
     */
    final ViewGroup getParentView() {
        return (ViewGroup)webView.getView().getParent();
    }

    final boolean hasRoomForAd() {
        // Converts the parent width from pixels to dp by dividing by densityDpi / 160 and compares
        // it with the value returned by adView.c().b(): 1080 px at 480 dpi gives 1080 / 3 = 360.
        return ((getParentView().getWidth() / (cordova.getActivity().getResources().getDisplayMetrics().densityDpi / 160f)) >= adView.c().b());
    }

    /**
     * Posts the request to the UI thread; the task exits if the banner was deleted before it ran,
     * so a request made after deleteBanner is dropped.
     */
    final void loadAd() {
        final Runnable createAdTask = new Runnable() {
            @Override
            public void run() {
                if (adView == null) return;
                AdRequest.Builder adBuilder = new AdRequest.Builder();

                // Only with testing enabled does the builder get these extra b() calls before the
                // request is built; otherwise the request is built with no additions.
                if (testingEnabled) {
                    adBuilder.b(AdRequest.a);

                    adBuilder.b("0221DDD072A22AF52ADA6E04293116E3");
                    adBuilder.b("2D7301755CDB26F0987C6F7BC748F54F");
                    adBuilder.b("D1905D005D10BA7BAEE0DEF81210E1BC");
                    adBuilder.b("3D36B5B20F4411A0D49C4703FC750422");
                    adBuilder.b("4166B7AC6FD8B876E865038927C3ED6B");
                    adBuilder.b("250B329BA22BE798746E9CC555E62D47");
                    adBuilder.b("39B4C1C81ECE78930EF3F4507F8DD2E5");
                    adBuilder.b("37D819123050FFFF9A8CFE745DA6C56F");
                    adBuilder.b("BCF7A3AB9143D49EB5E4E775AEE5CE2F");
                    adBuilder.b("9C62B3FF74C4312272CB67462D87E355");
                    adBuilder.b("522D73718DB75BA0932ED6A80E8BBBD1");
                    adBuilder.b("E94CA00582C86A9CC2EC85A3AD320B0E");
                    adBuilder.b("A82FA6D7FA5C14E605F45C871FBBCCF8");
                }

                adView.loadAd(adBuilder.a());
            }
        };
        cordova.getActivity().runOnUiThread(createAdTask);
    }

	/**
	 * Replies success through the shared callback even when no banner exists.
	 */
	public final void showBanner() {
		if (adView != null) {
		    adView.setVisibility(View.VISIBLE);
            if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
		}
		callback.success();
	}

	public final void hideBanner() {
		if (adView != null) {
		    // GONE, unlike the INVISIBLE set when an ad is empty or does not fit, also frees the
		    // layout space the views held.
		    adView.setVisibility(View.GONE);
            if (closeButton != null) closeButton.setVisibility(View.GONE);
		}
		callback.success();
	}

	/**
	 * The removal runs later on the UI thread, but the success reply and onAdvertRemoved go out at
	 * once; the null check inside the task covers two queued deletes, where the second finds
	 * adView already null.
	 */
	public final void deleteBanner() {
		if (adView != null) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    if (adView == null) return;
				    ViewGroup parent = (ViewGroup)adView.getParent();
					parent.removeView(adView);
                    // adView.d() is called after removal and before the field is cleared; tasks
                    // posted later see null and return early.
                    adView.d();
					adView = null;

					if (closeButton != null) {
					    // The close button shares the ad's parent, so it is removed from the same
					    // group.
					    parent.removeView(closeButton);
                        closeButton = null;
					}
				}
			});
		}
		callback.success();
		webView.sendJavascript("cordova.fireDocumentEvent('onAdvertRemoved');");
	}

    /**
     * Call from the WBGoogleAdMobListener when the ad has been loaded
     */
    public final void onAdLoaded() {
        // Same placement as the layout listener in createBannerView, so the two copies must be
        // changed together; unlike that listener, this one does not check for a zero height.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int top = 0;
                int left = (WBGoogleAdMob.this.getParentView().getWidth()-adView.getWidth())/2;

                if (adPosition.equals("inside-bottom")) {
                    int margin = (
                            ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) ||
                                    ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                    ) ? 5 : 10;

                    top = WBGoogleAdMob.this.getParentView().getHeight() - adView.getHeight() - dpToPx(margin);
                }
                else if (adPosition.equals("inside-top")) {
                    top = dpToPx(43);
                }

                adView.setVisibility(View.VISIBLE);

                adView.setX(left);
                adView.setY(top);

                // Add a close button once, if requested
                if (closeButton == null && showCloseButton) {
                    ImageButton c = new ImageButton(WBGoogleAdMob.this.cordova.getActivity());
                    c.setImageResource(
                            resources.getIdentifier("close_button", "drawable", activity.getPackageName())
                    );
                    c.setBackgroundColor(0xFF);
                    c.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View _view) {
                            deleteBanner();
                            webView.sendJavascript("cordova.fireDocumentEvent('onAdvertDismissed');");
                        }
                    });
                    closeButton = c;
                    WBGoogleAdMob.this.getParentView().addView(closeButton);
                }
                if (closeButton != null) {
                    closeButton.setY(adView.getY() - dpToPx(25));
                    closeButton.setX((adView.getX() + adView.getWidth()) - dpToPx(25));

                    if (hasRoomForAd()) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else {
                        closeButton.setVisibility(View.GONE);
                    }
                }

                if (hasRoomForAd()) {
                    adView.setVisibility(View.VISIBLE);
                    webView.sendJavascript("cordova.fireDocumentEvent('onReceiveAd', {position: '"+adPosition+"'});");
                }
                else {
                    adView.setVisibility(View.INVISIBLE);
                    webView.sendJavascript("cordova.fireDocumentEvent('onAdvertRemoved');");
                }
            }
        });
    }

    /**
     * Rounds to the nearest pixel: 25 dp at density 2.0 gives 25 * 2 + 0.5 = 50.5, truncated to
     * 50; 43 dp at 1.5 gives 65.0, so 65.
     */
    final int dpToPx(int input)
    {
        float scale = resources.getDisplayMetrics().density;
        int dpAsPixels = (int) (input * scale + 0.5f);
        return dpAsPixels;
    }

	@Override
	public void onDestroy() {
		// Removes any banner when the plugin is destroyed; deleteBanner still replies on the last
		// stored callback and sends onAdvertRemoved.
		deleteBanner();
		super.onDestroy();
	}

}
