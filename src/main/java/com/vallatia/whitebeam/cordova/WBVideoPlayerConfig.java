/*
 * Declares an empty public class in the plugin package, with no fields, methods or state.
 */
package com.vallatia.whitebeam.cordova;

public class WBVideoPlayerConfig {
}
