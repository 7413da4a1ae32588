/*
 * Shared base for downloadable media items. It holds the URL, the HTTP listener and the cache
 * flag, and provides truncateData, which subclasses apply to the byte arrays they return.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.http.HttpRequests.HttpListener;

import java.net.URL;
import java.util.Arrays;

public abstract class MediaSourceBase
{
    protected URL url;
    protected HttpListener listener;
    protected boolean cacheEnabled;
    protected boolean active = false;

    protected MediaSourceBase(URL url, boolean cacheEnabled)
    {
        this.cacheEnabled = cacheEnabled;
        this.url = url;
    }

    public final void setListener(HttpListener listener)
    {
        this.listener = listener;
    }

    public boolean isAvailable()
    {
        return true;
    }

    public final void setUrl(URL url)
    {
        this.url = url;
    }

    public final URL getUrl()
    {
        return url;
    }

    /**
     * Returns the input array itself when its length equals maxSize, and otherwise a copy of at
     * most maxSize bytes. For example, 30000 bytes with maxSize 20000 gives the first 20000 bytes,
     * and 5000 bytes gives a full 5000-byte copy.
     */
    protected static byte[] truncateData(byte[] data, int maxSize)
    {
        if (data.length != maxSize) // don't copy if the same size !
        {
            data = Arrays.copyOfRange(data, 0, Math.min(data.length, maxSize));
        }
        return data;
    }
}
