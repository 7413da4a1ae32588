/*
 * Serializable holder for the three texts of a prompt: the message and the labels of its confirm
 * and cancel buttons, each read and written through its own getter and setter with no checks;
 * MyConnectivityDelegate reads them to build its cellular-use dialog.
 */
package com.vallatia.whitebeam.cordova;

import java.io.Serializable;

public class ConnectivityMessage implements Serializable {

    private String message;
    private String okLabel;
    private String cancelLabel;

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(final String message) {
        this.message = message;
    }

    public final String getOkLabel() {
        return this.okLabel;
    }

    public final void setOkLabel(final String ok) {
        this.okLabel = ok;
    }

    public final String getCancelLabel() {
        return this.cancelLabel;
    }

    public final void setCancelLabel(final String cancel) {
        this.cancelLabel = cancel;
    }

}
