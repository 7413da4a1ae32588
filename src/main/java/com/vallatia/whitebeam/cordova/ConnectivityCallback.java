package com.vallatia.whitebeam.cordova;

import android.app.AlertDialog;

/**
 * The callback interface used to notify the caller on the status of connectivity checks
 */
public interface ConnectivityCallback {
    public void onCellularAllowed();

    public void onCellularDenied();

    public void onError(int error);

    /**
     * Gets the cellular prompt; the implementer decides how and when it is shown.
     */
    void showDialog(AlertDialog dialog);
}
