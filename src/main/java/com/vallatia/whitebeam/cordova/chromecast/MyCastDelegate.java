/*
 * Implements CastDelegateI as an empty Serializable class that holds no state or behaviour.
 */
package com.vallatia.whitebeam.cordova.chromecast;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MyCastDelegate implements CastDelegateI, Serializable {
}
