package com.vallatia.whitebeam.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.Serializable;

/**
 * Class that implements ConnectivityDelegate
 */
@SuppressWarnings("unused")
public class MyConnectivityDelegate implements ConnectivityDelegate, Serializable {

    /**
     * The constant LOG_TAG.
     */
    static final String LOG_TAG = MyConnectivityDelegate.class.getName();

    /**
     * The dialog.
     */
    private AlertDialog dialog;

    /**
     * The error code
     */
    int errorCode = -1;

    /**
     * Checkconnectivity.
     *
     * @param context              the context
     * @param cellularEnabled      whether using the cellular network is allowed
     * @param message              the texts of the cellular prompt
     * @param connectivityCallback the callback notified of the result */
    public final void checkConnectivity(final Context context, final boolean cellularEnabled, ConnectivityMessage message,
                                        final ConnectivityCallback connectivityCallback) {
        // On Wi-Fi nothing happens and no callback is called.
        if (!Connectivity.isWifiConnected(context)) {
            // -1 means no error; the reset stops a code left by an earlier call from being
            // reported.
            errorCode = -1;
            if (!cellularEnabled) {
                // cellular use not enabled
                errorCode = 7;
                // Cellular is disabled but the user had allowed it, so the caller is told
                // "denied"; error 7 is still reported below.
                if (Connectivity.cellularSetting != null && Connectivity.cellularSetting.equals("on")) {
                    connectivityCallback.onCellularDenied();
                }
            } else if (Connectivity.cellularSetting != null && Connectivity.cellularSetting.equals("off")) {
                // cellular use declined by the user
                errorCode = 8;
            } else if (!Connectivity.isConnected(context)) {
                // no connection at all
                errorCode = 9;
            } else if (Connectivity.cellularSetting == null) {
                // no decision yet: ask the user
                if (dialog == null) {
                    // Built only once and reused. Its button handlers keep this first call's
                    // callback, so later calls that pass another callback still notify the first
                    // one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(message.getMessage())
                            .setCancelable(false)
                            .setPositiveButton(message.getOkLabel(),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Stored in the shared static setting, so later checks
                                            // skip the prompt.
                                            Connectivity.cellularSetting = "on";
                                            connectivityCallback.onCellularAllowed();
                                        }
                                    })
                            .setNegativeButton(message.getCancelLabel(),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Connectivity.cellularSetting = "off";
                                            connectivityCallback.onCellularDenied();
                                            errorCode = 8;
                                            connectivityCallback.onError(errorCode);
                                        }
                                    });
                    dialog = builder.create();
                }
                connectivityCallback.showDialog(dialog);
                // Nothing is reported here; the result comes from the dialog's button handlers.
                return;
            }
            // With cellular allowed, the setting "on" and a connection present, errorCode stays -1
            // and nothing is reported.
            if (errorCode >= 0) {
                // The check is repeated 5000 ms (5 s) later; if a connection has appeared by then,
                // nothing is reported.
                if (errorCode == 9) {
                    // report the missing connection only if it is still missing after a delay
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (!Connectivity.isConnected(context)) {
                                // Reports the missing-connection code, whatever a call made
                                // during the 5 s delay stored in the shared field.
                                connectivityCallback.onError(9);
                            }
                        }
                    }, 5000);
                } else {
                    connectivityCallback.onError(errorCode);
                }
                return;
            }
        }
    }
}
