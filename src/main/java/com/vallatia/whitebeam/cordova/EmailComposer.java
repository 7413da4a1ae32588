/*
 * Cordova plugin that opens the device's mail app with a recipient, subject and body passed from
 * JavaScript. When that activity returns, it calls EmailComposer._didFinishWithResult with the
 * result code and succeeds the callback it stored. execute keeps that callback in a field that
 * onActivityResult reads later, so any later execute call replaces the callback still waiting.
 */
package com.vallatia.whitebeam.cordova;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailComposer extends CordovaPlugin {

    /**
     * Request code that lets onActivityResult pick out the result of this plugin's own activity.
     */
    private static final int ACTIVITY_EMAIL_COMPOSER = 59921;
    public CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.pendingCallback = callbackContext;

        if("showEmailComposer".equals(action)) {
            String subject = null,
                   recipient = null,
                   body = "";

            // Arguments are positional: 0 recipient, 1 subject, 2 body; one that cannot be read is
            // logged and keeps its default, null for the first two and empty text for the body.
            try { recipient = data.getString(0); } catch (JSONException e) { e.printStackTrace(); }
            try { subject = data.getString(1); } catch (JSONException e) { e.printStackTrace(); }
            try { body = data.getString(2); } catch (JSONException e) { e.printStackTrace(); }

            if (subject == null) {
                callbackContext.error("EmailComposer: Please provide a subject");
                // Returns true even on bad input because the action was recognised; the error
                // reaches JavaScript through the callback.
                return true;
            }
            if (recipient == null) {
                callbackContext.error("EmailComposer: Please provide a recipient");
                return true;
            }
            Uri uri = Uri.parse("mailto:" + recipient);
            final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());

            cordova.startActivityForResult(this, intent, ACTIVITY_EMAIL_COMPOSER);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACTIVITY_EMAIL_COMPOSER) {
            webView.sendJavascript("EmailComposer._didFinishWithResult("+resultCode+")");
            pendingCallback.success();
        }
    }
}
