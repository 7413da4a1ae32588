package com.vallatia.whitebeam.cordova.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Receives the phone-state broadcast and tells the listener when a call starts (ringing or off
 * the hook) and when it ends (idle again).
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    private final PhoneCallListener listener;
    private boolean inCall = false;

    public PhoneCallReceiver(PhoneCallListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (inCall) {
                inCall = false;
                listener.onCallEnded();
            }
        } else if (state != null && !inCall) {
            inCall = true;
            listener.onCallStarted();
        }
    }
}
