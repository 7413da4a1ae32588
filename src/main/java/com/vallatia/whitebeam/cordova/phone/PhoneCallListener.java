/*
 * Declares two no-argument callbacks, one for a call starting and one for a call ending.
 */
package com.vallatia.whitebeam.cordova.phone;

public interface PhoneCallListener {
    void onCallStarted();

    void onCallEnded();
}
