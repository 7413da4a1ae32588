package com.obmelia.drmagent.v2;

import java.net.URI;

/**
 * DRM Agent components use this interface to communicate callback events back to their contexts.
 */
public interface DRMCallbackListener
{
    /**
     * Called when a url may be modified before fetching.
     *
     * @param url      the url that is about to be fetched
     * @param drmContentURI the URI of the related {@link DRMContent} or null
     * @return a url to fetch - or null - if the URL should not be modified at all
     */
    String resolveUrl( String url, URI drmContentURI );

    /**
     * Called when an error is encountered while a callback has been called.
     *
     * @param error the DRM error describing the problem
     * @param drmContentURI the URI of the related {@link DRMContent} or null
     */
    void onCallbackError( DRMError error, URI drmContentURI );
}
