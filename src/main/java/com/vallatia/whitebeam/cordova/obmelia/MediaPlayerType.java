/*
 * Names three media player choices: NATIVE, NEXPLAYER and LIFEVIBES.
 */
package com.vallatia.whitebeam.cordova.obmelia;

public enum MediaPlayerType {
    NATIVE,
    NEXPLAYER,
    LIFEVIBES
}
