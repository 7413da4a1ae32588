package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.utils.PlayReadyDRMJoinDomainHandler;

import java.util.Arrays;

/**
 * This request object provides the data needed to perform a join domain
 * operation.
 */
public class JoinDomainRequest {

    private byte[] mAcquireLicenseResponse;

    private String mCustomData;

    private PlayReadyDRMJoinDomainHandler mPlayReadyJoinDomainHandler;

    /**
     * Creates a new <code>JoinDomainRequest</code> instance.
     * 
     * @param acquireLicenseResponse
     *            The join domain response obtained from the PlayReady server
     *            during the licensing process.
     */
    public JoinDomainRequest(byte[] acquireLicenseResponse) {
        // The array is stored as given, with no copy and no null check, so later changes by the
        // caller show through this request.
        this.mAcquireLicenseResponse = acquireLicenseResponse;
    }

    /**
     * Gets the {@link PlayReadyDRMJoinDomainHandler} of this request.
     * 
     * @return A {@link PlayReadyDRMJoinDomainHandler} instance or null if none
     *         has been set.
     */
    public final PlayReadyDRMJoinDomainHandler getPlayReadyJoinDomainHandler() {
        return mPlayReadyJoinDomainHandler;
    }

    public final void setPlayReadyJoinDomainHandler(PlayReadyDRMJoinDomainHandler handler) {
        this.mPlayReadyJoinDomainHandler = handler;
    }

    /**
     * Gets the join domain response obtained from the PlayReady server.
     * 
     * @return The join domain response obtained from the PlayReady server.
     */
    public final byte[] getAcquireLicenseResponse() {
        return mAcquireLicenseResponse;
    }

    /**
     * Gets the custom data of the join domain request.
     * 
     * @return A String that contains any custom application data to send with
     *         the join domain request.
     */
    public final String getCustomData() {
        return this.mCustomData;
    }

    /**
     * Specifies custom data to send with the join domain request.
     * 
     * @param customData
     *            A String-type parameter that specifies custom data to send to
     *            the PlayReady server
     */
    public final void setCustomData(String customData) {
        this.mCustomData = customData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JoinDomainRequest)) {
            return false;
        }

        JoinDomainRequest that = (JoinDomainRequest) o;

        // Arrays.equals compares contents, so separate copies of the same response bytes are
        // equal. Two null arrays are also equal.
        if (!Arrays.equals(mAcquireLicenseResponse,
                that.mAcquireLicenseResponse)) {
            return false;
        }
        if (mCustomData != null ? !mCustomData.equals(that.mCustomData)
                : that.mCustomData != null) {
            return false;
        }
        return !(mPlayReadyJoinDomainHandler != null ? !mPlayReadyJoinDomainHandler
                .equals(that.mPlayReadyJoinDomainHandler)
                : that.mPlayReadyJoinDomainHandler != null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode matches the content comparison in equals, so copies of the same bytes
        // hash alike. Fields are folded in the order custom data, response, handler. When all
        // three are null the result is 0.
        int result = mCustomData != null ? mCustomData.hashCode() : 0;
        result = 31
                * result
                + (mAcquireLicenseResponse != null ? Arrays
                        .hashCode(mAcquireLicenseResponse) : 0);
        result = 31
                * result
                + (mPlayReadyJoinDomainHandler != null ? mPlayReadyJoinDomainHandler
                        .hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "JoinDomainRequest{" + "mAcquireLicenseResponse="
                + mAcquireLicenseResponse + ", mCustomData='" + mCustomData
                + '\'' + ", mPlayReadyDRMJoinDomainHandler="
                + mPlayReadyJoinDomainHandler + '}';
    }

}
