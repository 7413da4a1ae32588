package com.obmelia.drmagent.v2;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTPConnectionHelper is involved in requests sent to a DRM or HTTP
 * server, for example to add headers before such a request is sent.
 */
public interface HTTPConnectionHelper {
    /**
     * Classifies outgoing requests. The PLAYREADY_* values cover license acquisition,
     * acknowledgement, domain join and leave, and revocation-list retrieval.
     * WMDRM_LICENSE_ACQUISITION covers WMDRM license requests, CLOCK_SYNCH time synchronization,
     * and MEDIA_DESCRIPTOR and MEDIA_SEGMENT media fetches. UNKNOWN covers anything else.
     */
    public enum RequestType {
        /**
         * The PLAYREADY_LICENSE_ACQUISITION.
         */
        PLAYREADY_LICENSE_ACQUISITION,

        /**
         * The PLAYREADY_LICENSE_ACKNOWLEDGEMENT.
         */
        PLAYREADY_LICENSE_ACKNOWLEDGEMENT,

        /**
         * The PLAYREADY_JOIN_DOMAIN.
         */
        PLAYREADY_JOIN_DOMAIN,

        /**
         * The PLAYREADY_LEAVE_DOMAIN.
         */
        PLAYREADY_LEAVE_DOMAIN,

        /**
         * The PLAYREADY_REVOCATION_LIST_RETRIEVAL.
         */
        PLAYREADY_REVOCATION_LIST_RETRIEVAL,

        /**
         * The WMDRM_LICENSE_ACQUISITION.
         */
        WMDRM_LICENSE_ACQUISITION,

        /**
         * The CLOCK_SYNCH.
         */
        CLOCK_SYNCH,

        /**
         * The MEDIA_DESCRIPTOR.
         */
        MEDIA_DESCRIPTOR,

        /**
         * The MEDIA_SEGMENT.
         */
        MEDIA_SEGMENT,

        /**
         * The UNKNOWN.
         */
        UNKNOWN
    }

    /**
     * Retrieves the URL that is going to receive the request.
     *
     * @param licenseUrl the url retrieved from the DRM.
     * @return The url to send the request to. This can be different from the one provided as
     * parameter.
     */
    URL rewriteUrl(URL licenseUrl);

    /**
     * Adds headers to a requests sent to a DRM or HTTP server.
     *
     * @param headers A map of header names to values
     */
    void addHeaders(Map<String, List<String>> headers);

    /**
     * Reports the url used for a request.
     *
     * @param url the url used for request
     */
    void reportUrl(URL url);
}
