/*
 * Declares an empty interface, so implementers take on no methods or contract from it.
 */
package com.vallatia.whitebeam.cordova.chromecast;

public interface CastDelegateI {
}
