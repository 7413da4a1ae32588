package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An <code>InstallEntitlementRequest</code> object provides the details
 * needed to install an entitlement.
 */
public class InstallEntitlementRequest {

    private String mCustomData;

    private InputStream mInputStream;

    private InstallEntitlementRequestType mDRMEntitlementType;

    private DRMContentType mDRMContentType;

    private DRMLicenseAcquisitionHandler mDrmLicenseAcquisitionHandler;

    /**
     * Possible types of entitlement which can be installed.
     */
    public enum InstallEntitlementRequestType {
        /**
         * Represents a plain text OMA DRM rights object.
         */
        OMA_RIGHTS,

        /**
         * Represents a binary encoded OMA DRM rights object.
         */
        OMA_BINARY_RIGHTS,

        /**
         * Represents a plain text OMA DRM trigger object.
         */
        OMA_TRIGGER,

        /**
         * Represents a binary encoded OMA DRM trigger object.
         */
        OMA_BINARY_TRIGGER,

        /**
         * Represents an OMA DRM rights object PDU.
         */
        OMA_RIGHTS_PDU,

        /**
         * Represents a Windows Media DRM license response object.
         */
        WM_LICENSE_RESPONSE,

        /**
         * Represents a PlayReady Initiator.
         */
        PR_INITIATOR,

        /**
         * Represents a PlayReady license response.
         */
        PR_LICENSE_RESPONSE,

        /**
         * Represents a PlayReady join domain response object.
         */
        PR_JOIN_DOMAIN_RESPONSE,

        /**
         * Represents PlayReady revocation data.
         */
        PR_REVOCATION_DATA,
    }

    /**
     * Construct an InstallEntitlementRequest.
     * 
     * @param installEntitlementRequestType
     *            The type of entitlements which are being installed.
     * @param bytes
     *            The byte array to be installed into the DRM Agent.
     */
    public InstallEntitlementRequest(
            InstallEntitlementRequestType installEntitlementRequestType,
            byte[] bytes) {

        // Only the type and the data are required. Custom data, content type and handler are not
        // taken by either constructor, so they start out null.
        DRMAgentRuntime.checkNotNull("installEntitlementRequestType",
                installEntitlementRequestType);
        DRMAgentRuntime.checkNotNull("bytes", bytes);

        this.mDRMEntitlementType = installEntitlementRequestType;
        // The array is wrapped, not copied, so later changes to it show through the stream until
        // the stream is read.
        this.mInputStream = new ByteArrayInputStream(bytes);
    }

    /**
     * Construct an InstallEntitlementRequest.
     * 
     * @param installEntitlementRequestType
     *            The type of entitlements which are being installed.
     * @param inputStream
     *            The input stream containing the entitlement data to be
     *            installed into the DRM Agent.
     */
    public InstallEntitlementRequest(
            InstallEntitlementRequestType installEntitlementRequestType,
            InputStream inputStream) {

        DRMAgentRuntime.checkNotNull("installEntitlementRequestType",
                installEntitlementRequestType);
        DRMAgentRuntime.checkNotNull("inputStream", inputStream);

        mDRMEntitlementType = installEntitlementRequestType;
        // The caller's stream is kept as given and is not read or buffered here. Its position and
        // closing stay with whoever consumes the request.
        mInputStream = inputStream;
    }

    /**
     * Provides an optional piece of custom data.
     * 
     * @return a String that contains any custom application data associated
     *         with the request to install a new entitlement.
     */
    public final String getCustomData() {
        return this.mCustomData;
    }

    /**
     * Provides the input stream that contains the entitlement data being
     * installed.
     * 
     * @return the <code>InputStream</code> object that contains the entitlement
     *         data being installed.
     */
    public final InputStream getInputStream() {
        // Every call returns the same stream. It is not rewound here, so a second reader sees only
        // what the first left unread.
        return this.mInputStream;
    }

    /**
     * Provides the type of entitlement data which is being installed.
     * 
     * @return an {@link InstallEntitlementRequestType} object indicating the
     *         type of entitlement data contained in the stream.
     */
    public final InstallEntitlementRequestType getEntitlementType() {
        return this.mDRMEntitlementType;
    }

    /**
     * Gets the {@link DRMLicenseAcquisitionHandler} of this request.
     * 
     * @return A {@link DRMLicenseAcquisitionHandler} instance or null if none
     *         has been set.
     */
    public final DRMLicenseAcquisitionHandler getLicenseAcquisitionHandler() {
        return this.mDrmLicenseAcquisitionHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof lets subclasses compare equal to this class. A null argument is never an
        // instance, so it returns false here.
        if (!(o instanceof InstallEntitlementRequest)) {
            return false;
        }

        InstallEntitlementRequest that = (InstallEntitlementRequest) o;

        if (mCustomData != null ? !mCustomData.equals(that.mCustomData)
                : that.mCustomData != null) {
            return false;
        }
        if (mDRMContentType != that.mDRMContentType) {
            return false;
        }
        if (mDRMEntitlementType != that.mDRMEntitlementType) {
            return false;
        }
        // Streams compare with their own equals. ByteArrayInputStream keeps Object identity, so
        // two requests built from equal byte arrays are still unequal.
        if (mInputStream != null ? !mInputStream.equals(that.mInputStream)
                : that.mInputStream != null) {
            return false;
        }
        return !(mDrmLicenseAcquisitionHandler != null ? !mDrmLicenseAcquisitionHandler
                .equals(that.mDrmLicenseAcquisitionHandler)
                : that.mDrmLicenseAcquisitionHandler != null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal requests hash alike. Each step is 31 *
        // result plus the field's hash, or 0 for null. With only the type set to hash h, the
        // result is 31^4 * h = 923521 * h.
        int result = mDRMEntitlementType != null ? mDRMEntitlementType
                .hashCode() : 0;
        result = 31
                * result
                + (mDRMContentType != null ? mDRMContentType.hashCode() : 0);
        result = 31 * result
                + (mInputStream != null ? mInputStream.hashCode() : 0);
        result = 31 * result
                + (mCustomData != null ? mCustomData.hashCode() : 0);
        result = 31
                * result
                + (mDrmLicenseAcquisitionHandler != null ? mDrmLicenseAcquisitionHandler
                        .hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The stream is printed by its own toString, not by its contents, so logging a request
        // does not consume the data.
        return "InstallEntitlementRequest{" + "mCustomData='" + mCustomData
                + '\'' + ", mDRMEntitlementType=" + mDRMEntitlementType
                + ", mDRMContentType=" + mDRMContentType + ", mInputStream="
                + mInputStream + ", mDrmLicenseAcquisitionHandler="
                + mDrmLicenseAcquisitionHandler + '}';
    }

}
