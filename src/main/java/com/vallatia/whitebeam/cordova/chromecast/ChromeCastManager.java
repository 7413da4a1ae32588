/*
 * Connects a MediaRouter route button to a Cast remote-display session that moves a local media
 * player's output onto the receiver's screen. The constructor sets the route selector on the
 * button and registers a route callback. Callback a records the route's device and, once a player
 * is set, calls startRemoteDisplay, which either starts PresentationService or rebinds the one
 * already running. The running service, its active flag and the packshot image and view are
 * static, so every instance and the static subtitle, video-size and stop helpers share them.
 * setMediaPlayer needs an Activity context because it looks the route button up in that Activity.
 */
package com.vallatia.whitebeam.cordova.chromecast;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.f;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.cast.a.d;
import com.google.android.libraries.cast.companionlibrary.cast.c_2;

public class ChromeCastManager {
    /**
     * setMediaPlayer casts this to Activity, and the notification intent in startRemoteDisplay
     * targets this object's own class.
     */
    Context context;
    /**
     * registerCallbacks creates a callback only while this is null, so setMediaPlayer nulls it to
     * force a fresh registration.
     */
    private MediaRouter.Callback routeCallback;
    private d castConsumer;
    private MediaRouteSelector mediaRouteSelector;
    /**
     * Static, so the packshot setters work before any instance exists and each bind passes the
     * same image and view to the service.
     */
    private static Drawable packshotDrawable;
    private static ImageView packshotImageView;
    private MediaRouter mediaRouter;
    private SurfaceHolder surfaceHolder;
    /**
     * Null until setMediaPlayer; route callback a starts remote display only once this is set.
     */
    CastMediaPlayerI mediaPlayer;
    static final String TAG = ChromeCastManager.class.getName();
    c_2 castManager;
    /**
     * Start position passed to castManager when the consumer's e() fires; initialised to 0 and not
     * changed in this class.
     */
    int position = 0;
    /**
     * The constructor sets this to true; setMediaPlayer re-runs routing setup and pushes to the
     * service only while it is true.
     */
    private boolean drmEnabled = false;
    MediaRouteButton routeButton;
    CastDevice selectedDevice;
    f mediaInfo;
    /**
     * Set in the service-start callback and cleared by route callback b; each static forwarder
     * checks it, so calls made while it is null are dropped.
     */
    static CastRemoteDisplayLocalService remoteDisplayService;
    static boolean remoteDisplayActive = false;

    /**
     * Always takes the DRM path, which is the only path that sets mediaRouter; registerCallbacks
     * and setMediaPlayer dereference mediaRouter afterwards.
     */
    public ChromeCastManager(Context context,MediaRouteButton mediaRouteButton) {
        this.context = context;
        this.routeButton = mediaRouteButton;
        this.drmEnabled = true;
        configureRouting(true);
        registerCallbacks(true);
    }

    /**
     * With isDRM true, builds a selector for one receiver id and attaches it to the button;
     * otherwise passes the context and a different id to c_2 and binds the resulting castManager
     * to the button.
     */
    private void configureRouting(Boolean isDRM) {
        new StringBuilder("isDRM:").append(isDRM).toString();
        if (isDRM) {
            this.mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.a("8ADE65BB")).build();
            this.routeButton.setRouteSelector(this.mediaRouteSelector);
            // Below API 19 the button is hidden, so no route can be picked from it there; from API
            // 19 up it is shown.
            if (Build.VERSION.SDK_INT < 19) {
                this.routeButton.setVisibility(View.INVISIBLE);
            } else {
                this.routeButton.setVisibility(View.VISIBLE);
            }
            this.mediaRouter = MediaRouter.getInstance(this.context);
        } else {
            c_2.a(this.context, "CC1AD845").n();
            this.castManager = c_2.A();
            this.castManager.a(this.routeButton);
        }
    }

    /**
     * On the DRM path a callback is created and registered only when none exists, so repeated
     * calls do not stack registrations; the other path builds a new consumer on every call and
     * adds it to castManager.
     */
    private void registerCallbacks(boolean isDRM) {
        if (isDRM) {
            if (this.routeCallback == null) {
                this.routeCallback = new MediaRouter.Callback() {
                    @Override
                    public final void a(MediaRouter.RouteInfo route) {
                        String s = TAG;
                        // The device is stored before startRemoteDisplay reads selectedDevice;
                        // with no player yet, only the device is recorded.
                        selectedDevice = CastDevice.a(route.u());
                        if(mediaPlayer != null)startRemoteDisplay();
                    }
                    @Override
                    public final void b(MediaRouter.RouteInfo route) {
                        String s = TAG;
                        // The static reference is cleared before stopping, so the static helpers
                        // stop forwarding at once; a NullPointerException raised while stopping is
                        // swallowed.
                        remoteDisplayActive = false;
                        try {
                            remoteDisplayService = null;
                            stopRemoteDisplayService();
                        } catch (NullPointerException e) {
                            s = TAG;
                        }
                    }
                };
                this.mediaRouter.addCallback(this.mediaRouteSelector, this.routeCallback, 4);
            }
        } else {
            this.castConsumer = new d() {
                @Override
                public final void a(boolean castPresent) {
                    String s = TAG;
                    routeButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                }
                @Override
                public final void d() {
                    String s = TAG;
                    Toast.makeText(context, "DEVICE SELECTED", 0).show();
                }
                @Override
                public final void e() {
                	String s = TAG;
                    // Loads mediaInfo at the saved position only when mediaInfo is set; this path
                    // also marks remote display as active.
                    if (mediaInfo != null) {
                        StringBuilder sb = new StringBuilder("loadRemoteMedia: {position: ");
                        sb.append(position).append(";autoplay: true}");
                        remoteDisplayActive = true;
                        castManager.a(context, mediaInfo, position);
                    }
                }
            };
            this.castManager.a(this.castConsumer);
        }
    }

    /**
     * If the service is already running, rebinds it to the current player, local holder and
     * packshot; otherwise starts PresentationService for selectedDevice and does the same binding
     * in the start callback. The casts rely on this method starting only that service class.
     */
    public final void startRemoteDisplay() {
        new StringBuilder("startCastRemoteDisplayLocalService. mediaPlayer ").append(this.mediaPlayer).toString();
        if (remoteDisplayService != null) {
            ((PresentationService)remoteDisplayService).setMediaPlayer(this.mediaPlayer, surfaceHolder);
            ((PresentationService)remoteDisplayService).setPackshot(packshotDrawable);
            ((PresentationService)remoteDisplayService).setPackshotView(packshotImageView);
        } else {
            // Tapping the service notification targets the context's own class.
            Intent intent = new Intent(context, context.getClass());
            intent.setFlags(603979776);
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotificationPendingIntent(notificationPendingIntent).build();
            // Started with the application context and the same receiver id as the route selector
            // in configureRouting.
            CastRemoteDisplayLocalService.startService(context.getApplicationContext(),PresentationService.class, "8ADE65BB", this.selectedDevice, settings, new CastRemoteDisplayLocalService.Callbacks() {
                @Override
                public final void a(CastRemoteDisplayLocalService service) {
                    // Stored before binding, so later setMediaPlayer calls and the static helpers
                    // can reach this service.
                    remoteDisplayService = service;
                    remoteDisplayActive = true;
                    String str = TAG;
                    new StringBuilder("onServiceStarted. mediaPlayer ").append(mediaPlayer).toString();
                    ((PresentationService)service).setMediaPlayer(mediaPlayer, surfaceHolder);
                    ((PresentationService)service).setPackshot(packshotDrawable);
                    ((PresentationService)service).setPackshotView(packshotImageView);
                }
                @Override
                public final void onRemoteDisplaySessionError(Status errorReason) {
                    // Clears the flag, shows a short error toast and passes MediaRouter.b() to
                    // MediaRouter.a; remoteDisplayService is left as it was.
                    remoteDisplayActive = false;
                    String str = TAG;
                    new StringBuilder("onServiceError: ").append(errorReason.f()).toString();
                    Toast toast = Toast.makeText(context.getApplicationContext(), "Error starting the remote display", 0);
                    MediaRouter.a(MediaRouter.b());
                    toast.show();
                }
             });
        }
    }

    /**
     * Static, so route callback b and outside callers can reach it without an instance.
     */
    public static void stopRemoteDisplayService() {
        CastRemoteDisplayLocalService.b();
    }

    /**
     * Shows the last state set here: true when the service starts or remote media loads, false
     * after a session error or route callback b.
     */
    public static boolean isRemoteDisplayActive() {
        return remoteDisplayActive;
    }

    /**
     * Replaces the player and local holder, finds the route button again by the resource name
     * media_route_button, and re-registers the route callback. A context that is not an Activity
     * throws ClassCastException here. A running service gets the new player at once; otherwise the
     * player is handed over when startRemoteDisplay runs.
     */
    public final void setMediaPlayer(CastMediaPlayerI mediaPlayer, SurfaceHolder initialSF) {
        new StringBuilder("setMediaPlayer: ").append(initialSF).toString();
        this.surfaceHolder = initialSF;
        this.mediaPlayer = mediaPlayer;
        routeButton= (MediaRouteButton) ((Activity) this.context).findViewById(this.context.getResources().getIdentifier("media_route_button","id",((Activity) this.context ).getPackageName()));
        // Removing and nulling the callback makes registerCallbacks build and register a new one
        // instead of keeping the old registration.
        this.mediaRouter.removeCallback(this.routeCallback);
        this.routeCallback = null;
        if (this.drmEnabled) {
            configureRouting(this.drmEnabled);
            registerCallbacks(this.drmEnabled);
        }
        if(remoteDisplayService!=null && this.drmEnabled == true) {
            ((PresentationService)remoteDisplayService).setMediaPlayer(mediaPlayer, initialSF);
            ((PresentationService)remoteDisplayService).setPackshot(packshotDrawable);
            ((PresentationService)remoteDisplayService).setPackshotView(packshotImageView);
        }
    }

    /**
     * Takes effect on the next bind; a running service keeps its old image until
     * startRemoteDisplay or setMediaPlayer pushes again.
     */
    public static void setPackshot(Drawable packshot) {
        new StringBuilder("Packshot ChromeCastManager: ").append(packshot).toString();
        packshotDrawable = packshot;
    }

    public static void setPackshotImageView(ImageView packshot) {
        new StringBuilder("PackshotImageview ChromeCastManager: ").append(packshot).toString();
        packshotImageView = packshot;
    }

    /**
     * Each static forwarder does nothing while no service reference is held.
     */
    public static void showSubtitle(Drawable subtitle,int originWidth, int originHeight,Point subtitlePosition) {
        if(remoteDisplayService!=null) ((PresentationService)remoteDisplayService).showSubtitle(subtitle,originWidth,originHeight,subtitlePosition);
    }

    public static void clearSubtitle() {
        if(remoteDisplayService!=null) ((PresentationService)remoteDisplayService).clearSubtitle();
    }

    public static void setVideoSize(float videoWidth, float videoHeight) {
        if(remoteDisplayService!=null) ((PresentationService)remoteDisplayService).setVideoSize(videoWidth,videoHeight);
    }

    /**
     * Only asks the service to blank its surface; the service and its presentation keep running.
     */
    public static void stopPresentation() {
        if(remoteDisplayService!=null) ((PresentationService)remoteDisplayService).releaseSurface();
    }

    public final CastDevice getSelectedDevice() {
        return this.selectedDevice;
    }

    /**
     * Stores the device, then walks the routes from MediaRouter.a(), derives a CastDevice for
     * each, and passes every route whose device isSameDevice as the stored one to
     * MediaRouter.a(route). Routes yielding a null device are skipped, and if several match, each
     * is passed in turn.
     */
    public final void setSelectedDevice(CastDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
        for (MediaRouter.RouteInfo route : MediaRouter.a()) {
            CastDevice device = CastDevice.a(route.u());
            if (device != null && device.isSameDevice(this.selectedDevice)) {
                MediaRouter.a(route);
            }
        }
    }
}
