/*
 * Runs as the Cast remote-display service and shows a presentation on the receiver's display that
 * takes the local media player's output. ChromeCastManager hands it the player, the local
 * SurfaceHolder and the packshot image and view. The service forwards the player, subtitles, video
 * size and surface release to the inner presentation while one is showing, and drops them
 * otherwise. When the presentation's surface is created the player moves onto it and the packshot
 * view is shown; dismissal moves the player back to the local holder and hides that view. Video
 * and subtitles are fitted to the display with aspect-preserving scaling.
 */
package com.vallatia.whitebeam.cordova.chromecast;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.vallatia.whitebeam.cordova.gles.EglCore;
import com.vallatia.whitebeam.cordova.gles.WindowSurface;

/**
 * Provides a service for MediaScreenPresentation.
 */
public class PresentationService extends CastRemoteDisplayLocalService {
    /**
     * Passed to each new presentation when it is created; still null if onCreatePresentation runs
     * before setMediaPlayer.
     */
    private CastMediaPlayerI mediaPlayer;
    private PresentationDisplay presentation;
    /**
     * Supplied by ChromeCastManager rather than found in the presentation layout; surfaceCreated
     * shows it and dismissPresentation hides it.
     */
    protected ImageView packshotView;
    private Drawable packshot;
    /**
     * Local holder the player is returned to when the presentation is dismissed.
     */
    private SurfaceHolder surfaceHolder;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onCreatePresentation(Display display) {
        // Dismiss any previously showing presentation.
        dismissPresentation();

        // Show a new presentation on the specified display.
        presentation = new PresentationDisplay(getApplicationContext(), display,mediaPlayer);      
        try {
            presentation.show();     
        } catch (WindowManager.InvalidDisplayException ex) {
            // Couldn't show presentation - display was already removed.
            Log.e("PresentationService", "Unable to show presentation, display was removed.", ex);      
            // Clearing the reference turns later forwarding calls into no-ops.
            dismissPresentation();
        }
    }

    @Override
    public final void onDismissPresentation() {
        dismissPresentation();
    }

    /**
     * The player is moved back to the local holder before the dismiss, so it stops drawing to the
     * remote surface before that goes away. An IllegalStateException from the player is ignored so
     * the dismiss still runs.
     */
    private void dismissPresentation() {
        if (presentation != null) {
            try{
                this.mediaPlayer.setDisplay(surfaceHolder);
                packshotView.setVisibility(View.INVISIBLE);
            } catch(IllegalStateException e){}
            presentation.dismiss();
            presentation = null;
        }
    }
    
    public final void setMediaPlayer(CastMediaPlayerI mediaPlayer,SurfaceHolder initialSF){
        new StringBuilder("Presentation setMediaPlayer ").append(mediaPlayer).toString();
        this.mediaPlayer = mediaPlayer;
        surfaceHolder = initialSF;
        // A showing presentation is rebound at once; otherwise the next onCreatePresentation picks
        // up the stored player.
        if(this.presentation != null) this.presentation.setMediaPlayer(mediaPlayer);
    }

    /**
     * Like the other forwarders below, this does nothing while no presentation is showing.
     */
    public final void showSubtitle(Drawable subtitle,int originWidth, int originHeight,Point subtitlePosition){
        if(this.presentation!=null) this.presentation.showSubtitle(subtitle,originWidth,originHeight,subtitlePosition);
    }
    
    public final void clearSubtitle(){
        if(this.presentation!=null) this.presentation.clearSubtitle();
    }
    
    public final void setVideoSize(float videoWidth, float videoHeight){
        if(this.presentation!=null) this.presentation.setVideoSize(videoWidth,videoHeight);
    }
    
    public final void releaseSurface(){
        if(this.presentation!=null) this.presentation.releaseSurface();
    }

    public final void setPackshot(Drawable packshot){
        new StringBuilder("Packshot PresentationService: ").append(packshot).toString();
        this.packshot = packshot;
    }

    public final void setPackshotView(ImageView packshot){
        new StringBuilder("PackshotImageview PresentationService: ").append(packshot).toString();
        this.packshotView = packshot;
    }

    /**
     * The presentation to show on the secondary display.
     */
    private final class PresentationDisplay extends com.google.android.gms.cast.CastPresentation implements SurfaceHolder.Callback{
        private final String logTag = "MediaScreenPresentation";
        private Display display;
        private Context context;
        private ImageView packshotView = null;
        private ImageView backshotView = null;
        private ImageView subtitleView;
        private SurfaceView surfaceView;
        private SurfaceHolder surfaceHolder;
        /**
         * Holder from surfaceCreated; until then it is null, so setMediaPlayer passes null to
         * setDisplay.
         */
        private SurfaceHolder currentHolder;
        private CastMediaPlayerI mediaPlayer;
        /**
         * Maps the 720x576 subtitle canvas onto the display; computed once in showSubtitle and
         * reused until setMediaPlayer clears scaleReady.
         */
        private float scaleX,scaleY;
        /**
         * Total spare width and height around the fitted canvas; half of each is added to centre
         * it.
         */
        private int offsetX,offsetY;
        private boolean scaleReady;

        public PresentationDisplay(Context context, Display display, CastMediaPlayerI mediaPlayer) {
            super(context, display);
            this.display = display;
            this.context = context;
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        protected final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Layout and views are resolved by name at runtime, so the host app must provide
            // remote_display_layout with videoSurfaceView and subtitleImageView; a missing name
            // yields id 0.
            int layoutID = this.context.getResources().getIdentifier("remote_display_layout", "layout", PresentationService.this.getPackageName());
            setContentView(layoutID);

            int videoSurfaceViewID = this.context.getResources().getIdentifier("videoSurfaceView", "id", PresentationService.this.getPackageName());
            this.surfaceView = (SurfaceView) findViewById(videoSurfaceViewID);
            int subtitleImageViewID = this.context.getResources().getIdentifier("subtitleImageView", "id", PresentationService.this.getPackageName());
            this.subtitleView = (ImageView) findViewById(subtitleImageViewID);
            this.surfaceHolder = this.surfaceView.getHolder();
            // The player can only be attached once surfaceCreated delivers the remote holder.
            this.surfaceHolder.addCallback(this);
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            this.currentHolder = holder;
            if(PresentationService.this.mediaPlayer!=null){
                try {
                	this.mediaPlayer.setDisplay(this.currentHolder);
                    if(PresentationService.this.packshot!=null){
                        new StringBuilder("Packshot: ").append(PresentationService.this.packshot).toString();
                        PresentationService.this.packshotView.setImageDrawable(PresentationService.this.packshot);
                        PresentationService.this.packshotView.setVisibility(View.VISIBLE);
                    } else {
                        // Fallback image is looked up by name among the app's drawables.
                        int identifier = this.context.getResources().getIdentifier("backshot_image", "drawable", this.context.getPackageName());
                        PresentationService.this.packshotView.setImageDrawable(this.context.getResources().getDrawable(identifier));
                        PresentationService.this.packshotView.setVisibility(View.VISIBLE);
                    }
                    this.applyVideoLayout(this.mediaPlayer.getVideoWidth(), this.mediaPlayer.getVideoHeight());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        
		@Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

		@Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            new StringBuilder("Presentation surfaceDestroyed. mediaPlayer ").append(PresentationService.this.mediaPlayer).toString();
        }
        
        /**
         * Attaches to whatever holder is current and resizes for the new video; clearing
         * scaleReady makes the next showSubtitle recompute the display mapping.
         */
        public final void setMediaPlayer(CastMediaPlayerI mediaPlayer){
            this.mediaPlayer = mediaPlayer;
            if(mediaPlayer!=null){
                try {
                    new StringBuilder("Presentation setMediaPlayer ").append(mediaPlayer).toString();
                    mediaPlayer.setDisplay(this.currentHolder);
                    applyVideoLayout(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    this.scaleReady = false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }

        public final void showSubtitle(Drawable subtitle, int originWidth, int originHeight,Point subtitlePosition){      
            // Subtitle coordinates refer to a 720x576 canvas, fitted once into the display
            if(!this.scaleReady) {
                int presentationWidth, presentationHeight;
                float stdSubtitlesWidth = (float) 720;
                float stdSubtitlesHeight = (float) 576;
                float subtitlesAspectRatio = stdSubtitlesWidth / stdSubtitlesHeight;
                Point size = new Point();
                this.display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;
                float screenRatioWidth = screenWidth / stdSubtitlesWidth;
                float screenRatioheight = screenHeight / stdSubtitlesHeight;
                // The smaller of the two ratios limits the fit. On a 1920x1080 display, 2.667 >
                // 1.875, so the canvas becomes 1350x1080 (1.25*1080), offsetX is 570, offsetY is
                // 0, and scaleX = scaleY = 1.875.
                if (screenRatioWidth > screenRatioheight)
                {
                        presentationWidth = (int) (subtitlesAspectRatio * screenHeight);
                        presentationHeight = screenHeight;            
                }
                else
                {
                        presentationWidth = screenWidth;
                        presentationHeight = (int) (screenWidth / subtitlesAspectRatio);
                }
                this.offsetX = (screenWidth - presentationWidth);
                this.offsetY = (screenHeight - presentationHeight);
                this.scaleX = presentationWidth / stdSubtitlesWidth;
                this.scaleY = presentationHeight / stdSubtitlesHeight;
                new StringBuilder("subtitlesScaleXfactor = ").append(this.scaleX).toString();
                new StringBuilder("subtitlesScaleYfactor = ").append(this.scaleY).toString();
                this.scaleReady = true;
            }
            // Only scaleY sets the size, and width follows from the scaled height to keep the
            // bitmap's aspect ratio. A 400x60 bitmap gives height (int)(60*1.875)=112 and width
            // (int)(112*6.667)=746. If originHeight is 0, heightResult is 0 and widthResult also
            // casts to 0.
            float imageSideRatio = (float)originWidth / originHeight;
            int heightResult =(int)(originHeight * this.scaleY);
            int widthResult =(int)(heightResult * imageSideRatio);
            this.subtitleView.setImageDrawable(subtitle);
            this.subtitleView.invalidate();
            this.subtitleView.getLayoutParams().height = heightResult;
            this.subtitleView.getLayoutParams().width = widthResult;

            // Without a position the view keeps its previous place. With the 1920x1080 numbers,
            // (100,500) maps to x = 187.5 + 570/2 = 472.5 and y = 937.5 + 0.
            if(subtitlePosition != null){
                new StringBuilder("Subtitle position. (").append(subtitlePosition.x * this.scaleX).append(", ").append(subtitlePosition.y * this.scaleY).append(")");
                this.subtitleView.setX((subtitlePosition.x * this.scaleX) + (this.offsetX/2));
                this.subtitleView.setY((subtitlePosition.y * this.scaleY) + (this.offsetY/2));
            }
            this.subtitleView.setVisibility(View.VISIBLE);
        }

        /**
         * Removes only the image; the view stays visible and keeps its size and position.
         */
        public final void clearSubtitle(){
            this.subtitleView.setImageDrawable(null);
        }

        public final void setVideoSize(float videoWidth, float videoHeight) {
            applyVideoLayout(videoWidth,videoHeight);
        }

        /**
         * Zero sizes return early, which avoids dividing by zero. Otherwise the video is fitted
         * inside the display with its aspect kept. On 1920x1080, a 640x480 video gives ratios 3.0
         * and 2.25, so the surface becomes (int)(1080*1.333)=1440 by 1080. A 1280x720 video gives
         * equal ratios, takes the else branch and becomes 1920x1080. Only the size is set;
         * placement comes from the layout.
         */
        private void applyVideoLayout(float videoWidth, float videoHeight) {
            if (videoWidth == 0f || videoHeight == 0f)
                return;
            Point size = new Point();
            this.display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            float screenRatioWidth = screenWidth / videoWidth;
            float screenRatioHeight = screenHeight / videoHeight;
            float videoAspectRatio = videoWidth / videoHeight;

            ViewGroup.LayoutParams mLayoutParams = surfaceView.getLayoutParams();

            if (screenRatioWidth > screenRatioHeight)
            {
                mLayoutParams.width = (int) (screenHeight * videoAspectRatio);
                mLayoutParams.height = screenHeight;             
            }
            else
            {
                mLayoutParams.width = screenWidth;
                mLayoutParams.height = (int) (screenWidth / videoAspectRatio);
            }
            surfaceView.setLayoutParams(mLayoutParams);
        }

        /**
         * Blanks the remote surface: the player is detached, the Surface is cleared to transparent
         * black through EGL on API 17 and up, and the player is reattached to the same holder.
         * Detaching first lets EGL connect, because a Surface takes one producer at a time. Any
         * exception inside the try is logged and the player is still reattached.
         */
        public final void releaseSurface() {
            this.mediaPlayer.setDisplay(null);
            Surface surface = this.currentHolder.getSurface();
            try {
            	// If running in API 17 or more
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
                    EglCore mEglCore = new EglCore();
                    WindowSurface mDummySurface = null;
                    try {
                        mDummySurface = new WindowSurface(mEglCore, surface);
                        mDummySurface.makeCurrent();
                        GLES20.glClearColor(0f, 0f, 0f, 0f);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        mDummySurface.swapBuffers();
                    } finally {
                        // Releases the window surface and the EGL core even if the clear throws.
                        if (mDummySurface != null) mDummySurface.release();
                        mEglCore.release();
                    }
                }
            } catch (Exception e){
                Log.e(this.logTag, "presentationMediaPlayer did not have time to release the surface");
            }
            this.mediaPlayer.setDisplay(this.currentHolder);
        }
    }
}
