package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class which performs a license acquisition for protected content. Also handles processing the result of the
 * license acquisition, such as causing the
 * {@link DRMAgent#installEntitlement(com.obmelia.drmagent.v2.InstallEntitlementRequest)} to be performed.
 * <p/>
 * <b>Implementation Note:</b> DRM-specific implementations of this class should override any needed methods described
 * in this class to process any DRM-specific handling associated with your implementation. Depending on the steps needed
 * for the processing of license acquisitions for your scheme, there may be additional overrides needed or you may be
 * able to do all processing strictly in {@link #processResponse(byte[])}, depending on the requirements of your DRM
 * scheme.
 */
public abstract class AbstractDRMLicenseAcquisitionHandler implements
        DRMLicenseAcquisitionHandler {
    /**
     * TAG is public, static and not final, so any code can change the log tag used by every
     * handler.
     */
    public static String TAG = "AbstractDRMLicenseAcquisitionHandler";

    /**
     * Set by cancel() and checked before and after the HTTP request. Nothing in this class clears
     * it, so after a cancel every later acquisition on this instance bails out, including the
     * retry issued after a domain join.
     */
    protected boolean mPendingActivationCancelled = false;
    protected DRMScheme mDRMScheme;
    protected DRMAgent mDRMAgent;
    protected URL mRiURL;
    protected DRMContent mDRMContent;

    public AbstractDRMLicenseAcquisitionHandler(DRMAgent drmAgent, DRMScheme drmScheme) {
        DRMAgentRuntime.checkNotNull("drmAgent", drmAgent);
        DRMAgentRuntime.checkNotNull("drmScheme", drmScheme);

        mDRMAgent = drmAgent;
        mDRMScheme = drmScheme;
    }

    /**
     * Final: the scheme is fixed at construction and subclasses cannot report a different one.
     */
    @Override
    public final DRMScheme getRequiredDRMScheme() {
        return mDRMScheme;
    }

    /**
     * Hook run after a response arrives and no cancel was seen, just before processResponse and
     * installEntitlement.
     */
    protected void installingLicense() {
    }

    @Override
    public void acquireLicense(DRMContent drmContent, URL licenseAcquisitionUrl, String scheme) {
        // Null content is treated as PlayReady, and any scheme other than PlayReady maps to the
        // WMDRM request type. The type is passed only to rewriteURL and addHeaders.
        HTTPConnectionHelper.RequestType reqType = drmContent == null ? HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION :
                drmContent.getDRMScheme() == DRMScheme.PLAYREADY ?
                        HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION :
                        HTTPConnectionHelper.RequestType.WMDRM_LICENSE_ACQUISITION;

        // A URL set through setRightsIssuerURL overrides the one passed in, on every call
        // including retries.
        licenseAcquisitionUrl = rewriteURL(reqType, mRiURL != null ? mRiURL : licenseAcquisitionUrl);

        DRMAgentRuntime.debug(TAG, "Rights Acquisition URL: " + licenseAcquisitionUrl);
        DRMAgentRuntime.debug(TAG, "Challenge: " + scheme);

        // Stored before sending so response overrides can read it; the PlayReady domain retry
        // regenerates its challenge from this field.
        setDRMContent(drmContent);

        try {
            HttpRequests.HttpResponse2 resp = new HttpRequests.HttpResponse2();
            HttpRequests.HttpRequestSpec req = new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.POST, licenseAcquisitionUrl, 0);

            req.followRedirects = false;
            // Encodes with the platform default charset. A null challenge throws here, and the
            // outer catch reports it through error().
            req.requestBody = scheme.getBytes();

            // Allow the subclass to add protocol headers
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            addHeaders(licenseAcquisitionUrl, reqType, headers);

            // Start from the DRM-specific headers; the protocol headers take precedence
            Map<String, List<String>> h = new HashMap<String, List<String>>(retrieveDRMSpecificHeaders());
            // putAll writes into a copy of the map returned by retrieveDRMSpecificHeaders, so an
            // override may return an immutable map.
            h.putAll(headers);

            req.headers = h;

            // A cancel issued before this point skips the network call entirely, and cancelled()
            // is the only callback.
            if (isCancelled()) {
                DRMAgentRuntime.debug(TAG, "Request cancelled, bailing out");
                cancelled();
            } else {
                long start = System.currentTimeMillis();

                try {
                    // Send the client HTTP request
                    HttpRequests.execute(req, resp);

                    // A cancel that arrives during the request discards the response: nothing is
                    // processed or installed.
                    if (isCancelled()) {
                        DRMAgentRuntime.debug(TAG, "Acquisition cancelled on user request, not evaluating response");
                        cancelled();
                    } else {

                        installingLicense();

                        // Process the license response
                        processResponse(resp.body);

                        // Install the license
                        InstallEntitlementResponse ier = mDRMAgent.installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE, new ByteArrayInputStream(resp.body)));

                        DRMAgentRuntime.debug(TAG, "Install entitlement response: " + ier.getResponseType());

                        // LICENSE_ACKNOWLEDGEMENT_REQUESTED falls through, so licenseInstalled()
                        // also runs after the acknowledgement hook returns. Other response types
                        // call neither hook but still reach requestComplete.
                        switch (ier.getResponseType()) {
                            case LICENSE_ACKNOWLEDGEMENT_REQUESTED:
                                licenseAcknowledgementRequested(licenseAcquisitionUrl, new String(ier.getResponseBytes()));

                            case SUCCESS:
                                licenseInstalled();
                                break;
                        }

                        // Reached only when execute and installEntitlement returned without
                        // throwing. The time covers send, processing and install; for example,
                        // start 1000 and end 1250 give 250 ms. The status is always passed as 200.
                        long end = System.currentTimeMillis();
                        requestComplete(end - start, 200);
                    }
                } catch (MediaRetrievalException mre) {
                    // A failed exchange is handed to the URL and exception overload, which decides
                    // whether to retry. Anything it throws goes to the outer catch and then to
                    // error().
                    DRMAgentRuntime.error(TAG, "Error while retrieving license: " + mre.getMessage(), new Object[]{mre});
                    processResponse(licenseAcquisitionUrl, mre);
                } catch (IOException e) {
                    // Reported through error() only, without the extra log line of the outer
                    // catch.
                    error(e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            DRMAgentRuntime.error(TAG, "Error occurred: " + e.getMessage(), e);
            error(e.getMessage(), e);
        }
    }

    /**
     * By default this adds no scheme headers.
     */
    protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
        return Collections.emptyMap();
    }

    /**
     * Notifies you that the Rights Issuer is requesting license acknowledgement. You may send an HTTP POST to the
     * parameter <code>licenseAcknowledgementURI</code> for Microsoft PlayReady, with a SOAP XML body containing the
     * parameter <code>licenseAcknowledgementMessage</code>.
     */
    protected void licenseAcknowledgementRequested(URL licenseAcknowledgementURI, String licenseAcknowledgementMessage) {
    }

    /**
     * Notifies you that the associated license acknowledgement request was performed successfully.
     */
    protected void licenseAcknowledged() {
    }

    /**
     * Allows subclasses to customize the URL being called.
     *
     * @param actionType the type of action being performed
     * @param url        the URL being altered
     * @return the new URL
     */
    protected URL rewriteURL(HTTPConnectionHelper.RequestType actionType, URL url) {
        // Delegates to the global helper when one is installed; actionType is ignored here.
        return (DRMAgentRuntime.httpConnectionHelper != null ? DRMAgentRuntime.httpConnectionHelper.rewriteUrl(url) : url);
    }

    /**
     * Allows subclasses to customize the headers that are associated with the HTTP request in order to perform the
     * DRM-specific license acquisition.
     *
     * @param licenseUrl DRM-Specific URL for license acquisition
     * @param actionType Type of HTTP action
     * @param headers    headers object to add headers to
     */
    protected void addHeaders(URL licenseUrl, HTTPConnectionHelper.RequestType actionType, Map<String, List<String>> headers) {
    }

    /**
     * Called upon a successful retrieval of the DRM-specific response. This must not return a value, but instead must
     * parse the information necessary for the requested DRM scheme. Some DRM schemes may require that the response be
     * evaluated to determine whether a redirect or other actio is necessary (such as to retrieve a domain certificate).
     *
     * @param responseBody the response body that was retrieved from the successful response.
     */
    protected void processResponse(byte[] responseBody) {
    }

    /**
     * Called upon an unsuccessful retrieval of the DRM specific response. You should evaluate the response to
     * determine if a particular DRM scheme requires additional processing in order to continue (such as a
     * redirection to acquire a domain certificate).
     *
     * @param url the URL of the failed request
     * @param reason the failure cause
     */
    public void processResponse(URL url, MediaRetrievalException reason) {
    }

    protected boolean isCancelled() {
        return mPendingActivationCancelled;
    }

    protected void cancelled() {
    }

    /**
     * Only raises the flag. A request already in flight runs to completion, and its response is
     * then dropped.
     */
    protected void cancel() {
        mPendingActivationCancelled = true;
    }

    /**
     * Called upon successful installation of the license.
     */
    public void licenseInstalled() {
    }

    /**
     * Called upon a failure of the license acquisition operation
     *
     * @param msg error message
     * @param e   the exception
     */
    protected void error(String msg, Exception e) {
        // msg is not used; the log text comes from the exception, or is a fixed line when e is
        // null.
        if (e != null) {
            DRMAgentRuntime.error(TAG, "Error occurred during license acquisition: " + e.getMessage(), e);
        } else {
            DRMAgentRuntime.error(TAG, "Error occurred during license acquisition");
        }
    }

    /**
     * Called after completion of a successful request to the license acquisition request
     */
    protected void requestComplete(long time, int statusCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("License acquisition request completed with status ").append(statusCode).append(" (").append(time).append("ms)");
    }

    /**
     * Takes precedence over the URL given to acquireLicense; passing null makes the passed URL
     * apply again.
     */
    public void setRightsIssuerURL(URL url) {
        mRiURL = url;
    }

    private void setDRMContent(DRMContent content) {
        mDRMContent = content;
    }
}
