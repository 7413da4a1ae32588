package com.vallatia.whitebeam.cordova;

/**
 * The connectivity delegate interface.
 */
public interface ConnectivityDelegate {
}
