package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's MediaInfo (not served; the app names it f). Only the cast companion
 * library branch that the app never takes holds one, so it carries nothing.
 */
public class f {
}
