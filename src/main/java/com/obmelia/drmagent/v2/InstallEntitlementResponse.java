package com.obmelia.drmagent.v2;

/**
 * The <code>InstallEntitlementResponse</code> class might contain additional
 * information necessary to continue the license acquisition process.
 */

public class InstallEntitlementResponse {

    /**
     * Both fields stay null until their setters run, so a fresh response has no type rather than
     * SUCCESS.
     */
    private byte[] responseBytes;

    private InstallEntitlementResponseType responseType;

    /**
     * Possible types of entitlement responses that can be received.
     */
    public enum InstallEntitlementResponseType {
        /**
         * Specifies that no extra work is required to complete the install
         * entitlements request.
         */
        SUCCESS,

        /**
         * Specifies that the content being acquired belongs in a PlayReady
         * domain that the device has not yet joined.
         */
        JOIN_DOMAIN_REQUIRED,

        /**
         * Specifies that the content being acquired requires the device to
         * acknowledge that the license was received.
         */
        LICENSE_ACKNOWLEDGEMENT_REQUESTED
    }

    /**
     * Gets the response bytes.
     * 
     * @return Returns the response bytes.
     */
    public final byte[] getResponseBytes() {
        // Returns the stored array itself, so a caller's changes to it also change this response.
        return responseBytes;
    }

    /**
     * Sets the response bytes.
     * 
     * @param responseBytes
     *            The response bytes to set.
     */
    public final void setResponseBytes(byte[] responseBytes) {
        // Keeps the caller's array as is, without copying or checking for null.
        this.responseBytes = responseBytes;
    }

    /**
     * Gets the response type.
     * 
     * @return Returns the next step to take to complete the install entitlement
     *         request.
     */
    public final InstallEntitlementResponseType getResponseType() {
        return responseType;
    }

    /**
     * Sets the response type.
     * 
     * @param responseType
     *            The next step to take to complete the install entitlement
     *            request.
     */
    public final void setResponseType(InstallEntitlementResponseType responseType) {
        this.responseType = responseType;
    }
}
