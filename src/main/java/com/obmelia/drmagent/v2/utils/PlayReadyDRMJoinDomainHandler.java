package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides helper methods for Joining the domain for Microsoft PlayReady(R) protected content.
 *
 */
public class PlayReadyDRMJoinDomainHandler {

    /**
     * TAG is public, static and not final, so any code can change it.
     */
    public static String TAG = "PlayReadyDRMJoinDomainHandler";

    /**
     * Content-type header name for SOAP requests
     */
    public static final String CONTENT_TYPE_SOAP_HEADER_NAME = "Content-type";
    /**
     * Content-type header value for microsoft playready
     */
    public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY = "text/xml";
    /**
     * SOAPAction header name for SOAP requests
     */
    public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
    /**
     * SOAPAction JoinDomain header value for SOAP requests
     */
    public static final String SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain";
    /**
     * SOAPAction LeaveDomain header value for SOAP requests
     */
    public static final String SOAP_ACTION_LEAVE_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain";

    /**
     * Set only by cancel(). Nothing here clears it, so a cancelled instance never joins again.
     */
    protected boolean mPendingActivationCancelled = false;
    protected DRMAgent mDRMAgent;

    public PlayReadyDRMJoinDomainHandler(DRMAgent drmAgent) {
        DRMAgentRuntime.checkNotNull("drmAgent", drmAgent);

        mDRMAgent = drmAgent;
    }

    /**
     * Posts the challenge, then installs the response as a PR_JOIN_DOMAIN_RESPONSE entitlement.
     * Every exception, including a null challenge at getBytes, ends in error(), and nothing
     * propagates to the caller.
     */
    public void joinDomain(URL licenseAcquisitionUrl, String joinDomainChallenge) {
        licenseAcquisitionUrl = rewriteURL(HTTPConnectionHelper.RequestType.PLAYREADY_JOIN_DOMAIN, licenseAcquisitionUrl);

        DRMAgentRuntime.debug(TAG, "Domain Controller URL: " + licenseAcquisitionUrl);
        DRMAgentRuntime.debug(TAG, "Join Domain Challenge: " + joinDomainChallenge);

        try {
            HttpRequests.HttpResponse2 resp = new HttpRequests.HttpResponse2();
            HttpRequests.HttpRequestSpec req = new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.POST, licenseAcquisitionUrl, 0);

            req.followRedirects = false;
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            // Headers are fixed to the SOAP content type and the JoinDomain action; there is no
            // hook to add or replace them.
            headers.put(CONTENT_TYPE_SOAP_HEADER_NAME, Arrays.asList(new String[]{CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY}));
            headers.put(SOAP_ACTION_HEADER_NAME, Arrays.asList(new String[]{SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE}));
            req.headers = headers;
            // Encoded with the platform default charset.
            req.requestBody = joinDomainChallenge.getBytes();

            if (isCancelled()) {
                DRMAgentRuntime.debug(TAG, "Request cancelled, bailing out");
                cancelled();
            } else {
                long start = System.currentTimeMillis();

                // Send the client HTTP request
                HttpRequests.execute(req, resp);

                long end = System.currentTimeMillis();

                // A cancel during the request still lets it complete; only its response is
                // discarded.
                if (isCancelled()) {
                    DRMAgentRuntime.debug(TAG, "Join Domain cancelled on user request, not evaluating response");
                    cancelled();
                } else {

                    // Process the join domain response
                    processResponse(resp.body);

                    // Install the join domain
                    mDRMAgent.installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE, new ByteArrayInputStream(resp.body)));

                    // Called once installEntitlement returns, whatever response type it reports.
                    joinDomainInstalled();
                }
            }
        } catch (Exception e) {
            DRMAgentRuntime.error(TAG, e.getMessage(), e);
            error(e.getMessage(), e);
        }
    }

    /**
     * Allows subclasses to customize the URL being called.
     *
     * @param actionType the type of action being performed
     * @param url        the URL being altered
     * @return the new URL
     */
    protected URL rewriteURL(HTTPConnectionHelper.RequestType actionType, URL url) {
        // actionType is ignored; only the global helper, if installed, changes the URL.
        return (DRMAgentRuntime.httpConnectionHelper != null ? DRMAgentRuntime.httpConnectionHelper.rewriteUrl(url) : url);
    }

    protected boolean isCancelled() {
        return mPendingActivationCancelled;
    }

    protected void cancel() {
        mPendingActivationCancelled = true;
    }

    protected void cancelled() {
    }

    protected void processResponse(byte[] responseBody) {
    }

    protected void joinDomainInstalled() {
    }

    /**
     * Called upon a failure of the domain join operation
     *
     * @param msg error message
     * @param e   the exception
     */
    protected void error(String msg, Exception e) {
        // msg is not used; the logging depends only on e.
        if (e != null) {
            DRMAgentRuntime.error(TAG, "Error occurred during join domain: " + e.getMessage(), e);
        } else {
            DRMAgentRuntime.error(TAG, "Error occurred during join domain");
        }
    }
}
