package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.JoinDomainRequest;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides PlayReady<sup>TM</sup>-specific functionality for acquisition of the licenses needed by protected content
 * from Microsoft PlayReady(R). You may override {@link #joinDomainRequired(byte[], String)} to customize how the
 * {@link DRMAgent#joinDomain(JoinDomainRequest)} method is invoked, passing in the domain challenge, and returning
 * whether it was successful.
 * <p>
 * <b>Implementation Note:</b> The method {@link #processError(PlayReadySoapError)} can be used to determine
 * the status of the domain when a license retrieval returns an error range response from Microsoft(R) PlayReady.
 * During {@link #processResponse(java.net.URL, MediaRetrievalException)}, the request will be evaluated to determine
 * if it applies to a Domain-bound license, and if so, {@link #joinDomainRequired(byte[], String)} and if true will
 * cause the license acquisition request to be performed again.
 *
 */
public class PlayReadyDRMLicenseAcquisitionHandler extends AbstractDRMLicenseAcquisitionHandler {

    /**
     * Content-type header name for SOAP requests
     */
    public static final String CONTENT_TYPE_SOAP_HEADER_NAME = "Content-type";
    /**
     * Content-type header value for Microsoft PlayReady
     */
    public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY = "text/xml";
    /**
     * SOAPAction header name for SOAP requests
     */
    public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
    /**
     * SOAPAction license acquisition header value
     */
    public static final String SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
    /**
     * SOAPAction license acknowledgement header value
     */
    public static final String SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense";

    /**
     * False by default, so the acknowledgement is posted on the thread that called acquireLicense.
     */
    private boolean acknowledgeLicenseAsynchronously = false;

    /**
     * Fixes the scheme to PlayReady.
     */
    public PlayReadyDRMLicenseAcquisitionHandler(DRMAgent drmAgent) {
        super(drmAgent, DRMScheme.PLAYREADY);
    }

    /**
     * Returns a fresh map; the base class merges addHeaders entries into a copy of it.
     */
    @Override
    protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put(SOAP_ACTION_HEADER_NAME, Arrays.asList(new String[]{SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE}));
        headers.put(CONTENT_TYPE_SOAP_HEADER_NAME, Arrays.asList(new String[]{CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY}));
        return headers;
    }

    public boolean isAcknowledgeLicenseAsynchronously() {
        return acknowledgeLicenseAsynchronously;
    }

    public void setAcknowledgeLicenseAsynchronously(boolean acknowledgeLicenseAsynchronously) {
        this.acknowledgeLicenseAsynchronously = acknowledgeLicenseAsynchronously;
    }

    /**
     * <p>Microsoft PlayReady license acquisitions can return a Soap payload representing an error that occurred during
     * the acquisition of a license. With no DRM-specific implementation being used, all of these are just thrown as a
     * MediaRetrievalException. You should evaluate the soap fault from Microsoft to determine whether additional steps
     * should be taken to handle the error. The code is pretty verbose, but contains some useful information that you
     * may want to handle.
     * </p>
     * <p>An example SOAP response from Microsoft is below:</p>
     * <pre>
     * ----------------------------------------------------------------------------------------------------------------
     * Domain-requiring:
     * ----------------------------------------------------------------------------------------------------------------
     * <?xml version="1.0" encoding="utf-8"?>
     * <soap:Envelope>
     * <soap:Body>
     * <soap:Fault>
     * <faultcode>soap:Receiver</faultcode>
     * <faultstring>Failed to process the AcquireLicense request successfully.</faultstring>
     * <detail>
     * <StatusCode>0x8004c606</StatusCode>
     * </detail>
     * </soap:Fault>
     * </soap:Body>
     * </soap:Envelope>
     * ----------------------------------------------------------------------------------------------------------------
     * Domain-matches(false) | Domain-required:
     * ----------------------------------------------------------------------------------------------------------------
     * <?xml version="1.0" encoding="utf-8"?>
     * <soap:Envelope>
     * <soap:Body>
     * <soap:Fault>
     * <faultcode>soap:Receiver</faultcode>
     * <faultstring>Failed to process the AcquireLicense request successfully.</faultstring>
     * <detail>
     * <StatusCode>0x8004c605</StatusCode>
     * <ServiceId>...</ServiceId>
     * <CustomData>...</CustomData>
     * </detail>
     * </soap:Fault>
     * </soap:Body>
     * </soap:Envelope>
     * ----------------------------------------------------------------------------------------------------------------
     * card-revoked:
     * ----------------------------------------------------------------------------------------------------------------
     * <?xml version="1.0" encoding="utf-8"?>
     * <soap:Envelope>
     * <soap:Body>
     * <soap:Fault>
     * <faultcode>soap:Receiver</faultcode>
     * <faultstring>Failed to process the AcquireLicense request successfully.</faultstring>
     * <faultactor>http://client.playready.microsoft.com</faultactor>
     * <detail>
     * <StatusCode>0x8007209b</StatusCode>
     * <ErrorDescription>STUB GENERIC ERROR MESSAGE</ErrorDescription>
     * </detail>
     * </soap:Fault>
     * </soap:Body>
     * </soap:Envelope>
     * ---------------------------------------------------------------------------------------------------------------
     * </pre>
     * <p>
     * <b>Implementation Details:</b>
     * </p>
     * <p/>
     * <p>
     * You could haven an even more complex method to process this response, possibly returning and defining a
     * {@link Runnable} that allows it to be later called (executed in a separate thread). Your implementation will
     * need to grab the Microsoft Domain configuration settings from your server, as the soap response message is
     * really only a suggestion for what to do.
     * </p>
     * <p>
     * If a domain is being used, you may wish to perform join domain and then perform another license acquisition
     * request to see if that generates a successful license response.
     * </p>
     *
     * @see {@link #joinDomainRequired(byte[], String)} for DRM-specific join domain implementation details.
     */
    @Override
    public void processResponse(URL url, MediaRetrievalException mre) {

        // If we get an HTTP/500 (typically indicates an HTTP exception) then
        // take care of the fault
        if (mre.getStatusCode() == 500) {
            // Parse the SOAP Error response
            PlayReadySoapError ekshun = new PlayReadySoapError(new String(mre.getResponseBytes()));

            // Every 500 fault is logged through this hook before the status code is checked.
            processError(ekshun);

            String statusCode = ekshun.getStatusCode();
            // These two codes are the domain cases shown in the javadoc above. A 500 with any
            // other status is logged and then dropped without calling error().
            if (statusCode != null
                    && (statusCode.equals("0x8004c605") || statusCode.equals("0x8004c606"))) {
                DRMAgentRuntime.debug(TAG, "License response contains error: " + ekshun.getStatusCode());

                // customData is always null here. The retry uses the stored content with a fresh
                // challenge, and mRiURL, if set, still overrides url. A retry that faults again
                // with one of these codes repeats the join and the retry.
                if (joinDomainRequired(mre.getResponseBytes(), null)) {
                    // Now re-acquire the rights / license
                    String challenge = mDRMContent.retrieveChallenge(mDRMContent.getDRMScheme());

                    // Recursive call to now acquire the rights / license
                    acquireLicense(mDRMContent, url, challenge);
                }
            }

        } else {
            // MediaRetrievalException is unchecked, since it is thrown without a throws clause.
            // Inside acquireLicense it reaches the outer catch, where it is logged again and
            // passed to error().
            DRMAgentRuntime.error(TAG, "Not handling error code " + mre.getStatusCode() + " - simply re-throwing exception: " + mre.getMessage(), mre);
            throw mre;
        }
    }

    /**
     * The base class falls through to licenseInstalled() after this returns. When synchronous, the
     * acknowledgement completes first; when asynchronous, licenseInstalled() may run before it.
     */
    @Override
    protected void licenseAcknowledgementRequested(final URL url, final String message) {
        // Handle the request in a separated thread if requested
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // The base rewriteURL ignores the action type.
                URL fooURL = rewriteURL(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, url);

                DRMAgentRuntime.debug(TAG, "License Acknowledgement URL: " + fooURL);
                DRMAgentRuntime.debug(TAG, "License Acknowledgement Message: " + message);

                try {
                    HttpRequests.HttpResponse2 resp = new HttpRequests.HttpResponse2();
                    HttpRequests.HttpRequestSpec req = new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.POST, fooURL, 0);

                    req.followRedirects = false;
                    Map<String, List<String>> headers = new HashMap<String, List<String>>();
                    headers.put(SOAP_ACTION_HEADER_NAME, Arrays.asList(new String[]{SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE}));
                    headers.put(CONTENT_TYPE_SOAP_HEADER_NAME, Arrays.asList(new String[]{CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY}));
                    req.headers = headers;
                    req.requestBody = message.getBytes();

                    // Unlike the check after sending, this branch does not call cancelled().
                    if (isCancelled()) {
                        DRMAgentRuntime.debug(TAG, "Request cancelled, bailing out");
                    } else {
                        String eStr = TAG;
                        long start = System.currentTimeMillis();

                        // Send the client HTTP request
                        HttpRequests.execute(req, resp);

                        long end = System.currentTimeMillis();

                        if (isCancelled()) {
                            DRMAgentRuntime.debug(TAG, "Acknowledgement request cancelled on user request, not evaluating response");
                            cancelled();
                        } else {
                            // Called whenever execute returns without throwing; the response body
                            // is not inspected.
                            licenseAcknowledged();
                        }
                    }
                } catch (Exception e) {
                    // All failures are caught here, so on the background thread nothing escapes,
                    // and error() runs on that thread.
                    DRMAgentRuntime.error(TAG, e.getMessage(), e);
                    error(e.getMessage(), e);
                }
            }
        };

        // A new thread is started for each acknowledgement when asynchronous.
        if (acknowledgeLicenseAsynchronously) {
            new Thread(r).start();
        } else {
            r.run();
        }
    }

    /**
     * A null error is ignored. Override this to react to faults; it runs for every 500 response
     * before the domain check.
     */
    protected void processError(PlayReadySoapError soapError) {
        if (soapError != null) {
            String faultCode = soapError.getFaultCode();
            String faultString = soapError.getFaultString();
            String faultActor = soapError.getFaultActor();
            String statusCode = soapError.getStatusCode();
            String serviceId = soapError.getServiceId();
            String customData = soapError.getCustomData();
            String redirectUrl = soapError.getRedirectUrl();

            DRMAgentRuntime.error(TAG, "Received PlayReady Soap Error: ");
            DRMAgentRuntime.error(TAG, "    FaultCode: " + faultCode);
            DRMAgentRuntime.error(TAG, "    FaultString: " + faultString);
            DRMAgentRuntime.error(TAG, "    FaultActor: " + faultActor);
            DRMAgentRuntime.error(TAG, "    StatusCode: " + statusCode);
            DRMAgentRuntime.error(TAG, "    ServiceId: " + serviceId);
            DRMAgentRuntime.error(TAG, "    CustomData: " + customData);
            DRMAgentRuntime.error(TAG, "    RedirectUrl: " + redirectUrl);
        }
    }

    /**
     * Called to indicate that a license acquisition operation requires a domain join to acquire the license. You
     * should then trigger the {@link DRMAgent#joinDomain(JoinDomainRequest)} method on the {@link DRMAgent},
     * passing in the JoinDomain data that was received from the Microsoft PlayReady(R) IS.
     *
     * @param responseBytes the response body containing the join domain data
     * @param customData    custom data for the join domain request
     * @return whether the method was successful
     */
    protected boolean joinDomainRequired(byte[] responseBytes, String customData) {
        // Any exception, including one building the request from the fault body, is reported
        // through error() and yields false, so no retry happens.
        DRMAgentRuntime.debug(TAG, "Hit Join Domain required with customData = " + customData);
        boolean result;
        try {
            JoinDomainRequest request = new JoinDomainRequest(responseBytes);
            request.setCustomData(customData);
            result = mDRMAgent.joinDomain(request);
        } catch (Exception e) {
            DRMAgentRuntime.error(TAG, e.getMessage(), e);
            error(e.getMessage(), e);

            result = false;
        }
        return result;
    }
}
