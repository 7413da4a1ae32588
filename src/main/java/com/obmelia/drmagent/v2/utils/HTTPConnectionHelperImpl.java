package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.HTTPConnectionHelper;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the {@link HTTPConnectionHelper} interface.
 */
public class HTTPConnectionHelperImpl implements HTTPConnectionHelper {

    /**
     * Default implementation does nothing
     *
     * @see HTTPConnectionHelper#addHeaders(java.util.Map)
     */
    @Override
    public void addHeaders(final Map<String, List<String>> headers) {
    }

    /**
     * Default implementation returns the URL unchanged.
     */
    @Override
    public final URL rewriteUrl(final URL newUrl) {
        new StringBuilder("Rewriting the URL for ").append(newUrl);
        // Identity mapping: with this helper installed, the handlers' rewriteURL methods pass URLs
        // through unchanged. Being final, subclasses cannot alter this.
        return newUrl;
    }

    @Override
    public final void reportUrl(final URL url) {
        new StringBuilder("Setting up client for ").append(url);
    }
}
