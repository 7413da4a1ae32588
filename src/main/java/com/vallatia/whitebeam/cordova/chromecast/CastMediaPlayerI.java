/*
 * Lets presentation code move a player's output between surfaces and read its video size for
 * layout.
 */
package com.vallatia.whitebeam.cordova.chromecast;

import android.view.SurfaceHolder;

public interface CastMediaPlayerI {

    void setDisplay(SurfaceHolder holder);

    float getVideoWidth();

    float getVideoHeight();
}
