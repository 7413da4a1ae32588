/*
 * Downloads and holds the header bytes of a progressively downloaded file. Instances come only
 * from the static fetch factory, which builds the object and picks the request size from the
 * content format. It then reads from CacheStore or issues a GET, and truncates the result to that
 * size. For CFF and PIFF content the size is maxHeaderSize, which the constructor may raise from a
 * native setting.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.internal.http.HttpRequests.HttpMethod;
import com.obmelia.drmagent.v2.internal.http.HttpRequests.HttpRequestSpec;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;

import java.net.URL;

public final class ProgressiveDownloadHeader extends MediaSourceBase implements Comparable {
    private byte[] headerData;
    private DRMScheme scheme;
    // default header size, raised when the native setting asks for more
    private int maxHeaderSize = 1400000;

    /**
     * Orders headers by URL string, in the same way as MediaSegment; a non-header argument throws
     * ClassCastException.
     */
    @Override
    public final int compareTo(Object another)
    {
        ProgressiveDownloadHeader b = (ProgressiveDownloadHeader) another;
        return url.toString().compareTo(b.url.toString());
    }

    /**
     * Both drmScheme and drmContentFormat are checked for null here. maxHeaderSize only ever
     * grows: a native setting of 2000000 replaces 1400000, while 1000000 or null leaves it
     * unchanged.
     */
    private ProgressiveDownloadHeader(final URL url, final DRMScheme drmScheme, final DRMContentFormat drmContentFormat)
    {
        super(url, false);
        DRMAgentRuntime.checkNotNull("drmScheme", drmScheme);
        DRMAgentRuntime.checkNotNull("drmContentFormat", drmContentFormat);
        this.scheme = drmScheme;

        Integer maxHeaderSize = (Integer) NativeSettings.get(NativeSettings.Key.MAX_HEADER_SIZE);

        if (maxHeaderSize != null && maxHeaderSize > this.maxHeaderSize)
        {
            this.maxHeaderSize = maxHeaderSize;
        }
    }

    public static ProgressiveDownloadHeader fetch(URL url, DRMScheme drmScheme, DRMContentFormat drmContentFormat) throws Exception
    {
        ProgressiveDownloadHeader pdHeader = new ProgressiveDownloadHeader(url, drmScheme, drmContentFormat);

        // Default request size. CFF and PIFF content uses maxHeaderSize instead, so a CFF file
        // asks for 1400000 bytes unless the native setting is larger.
        int responseSize = 50000;

        if (pdHeader.headerData == null)
        {
            if (drmContentFormat != null && (drmContentFormat == DRMContentFormat.CFF || drmContentFormat == DRMContentFormat.PIFF))
            {
                responseSize = pdHeader.maxHeaderSize;
            }

            DRMAgentRuntime.logInfo("ProgressiveDownloadHeader", "Retrieving header data: " + responseSize);

            if (pdHeader.headerData == null)
            {
                // Cache key built from a hash of the full URL plus .mseg. It is also the first
                // argument of the request spec, while the real URL goes in as the third.
                String exactUrl = DRMAgentRuntime.hash(pdHeader.url.toString().getBytes()) + ".mseg";

                final byte[] cached;
                if (CacheStore.contains(exactUrl))
                {
                    byte[] data = CacheStore.get(exactUrl).getData();
                    cached = data;
                }
                else
                {
                    HttpRequestSpec requestSpec = new HttpRequestSpec(
                            exactUrl, HttpMethod.GET, pdHeader.url, responseSize, true);

                    requestSpec.cacheEnabled = pdHeader.cacheEnabled;

                    cached = HttpRequests.execute(requestSpec, pdHeader.listener).data;
                }

                pdHeader.headerData = cached;
            }

            // A cached entry may be larger than responseSize, so the result is cut to that limit
            // whichever path supplied it.
            pdHeader.headerData = truncateData(pdHeader.headerData, responseSize);
        }

        return pdHeader;
    }

    public final byte[] getHeaderData()
    {
        return headerData;
    }
}
