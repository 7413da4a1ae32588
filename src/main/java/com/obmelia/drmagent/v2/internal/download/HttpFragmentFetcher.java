/*
 * Fetches one media fragment over HTTP into the cache, unless both the part's cache name and the
 * part itself are already cached. A GET request, limited to the part's byte range when the part is
 * valid, runs through HttpRequests. Its body is wrapped in a ThrottledInputStream using the limit
 * from setRateLimit and written to CacheStore, and its timings and size are added to the
 * fragment's QOS record.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpFragmentFetcher implements Downloader.DownloadResult {
    
    /**
     * Limit in bits per second for ThrottledInputStream. That stream treats Long.MAX_VALUE as no
     * limit, so a new fetcher reads at full speed.
     */
    private long rateLimit = Long.MAX_VALUE;
    
    @Override
    public void setRateLimit(final long bps) {
        // The value is not checked. It is read only when a fragment's stream is built, so a change
        // applies from the next loadFragment call and not to a download already running.
        this.rateLimit = bps;
    }
    
    @Override
    public void loadFragment(final CachedMediaInfo.PartTarget target, final QOSInfo.MediaFragment fragment)
            throws InterruptedException {
        
        // The cast runs before the try block, so a target of another type throws an unwrapped
        // ClassCastException rather than a DRMAgentException.
        CachedMediaInfo.HttpPartTarget httpPartTarget = (CachedMediaInfo.HttpPartTarget) target;
        String cacheName = httpPartTarget.cacheName;
        String targetUrl = httpPartTarget.target;
        
        // Both checks must pass to skip the request; if only one holds, the fragment is fetched
        // and stored again.
        if (CacheStore.isCached(cacheName) && CacheStore.isCached(target)) {
            DRMAgentRuntime.logDebug("HttpURLMeh", "Data already retrieved for %s", targetUrl);
            
        } else {
            DRMAgentRuntime.logDebug("HttpURLMeh", "Retrieving data for cache reference: %s (%s)", target, cacheName);
            
            long downloadStarted = System.currentTimeMillis();
            
            try {
                final HttpRequests.HttpRequestSpec request = new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.GET,
                                                                                              new URL(targetUrl), 0);
                request.streamResponse = true;
                
                if (httpPartTarget.isValid()) {
                    Object[] rangeArgs = {httpPartTarget.length, httpPartTarget.offset};
                    request.rangeLength = httpPartTarget.length;
                    request.rangeIndex = httpPartTarget.offset;
                }
                
                final HttpRequests.HttpResponse2 response = new HttpRequests.HttpResponse2();
                InputStream fragmentStream = null;
                
                try {
                    HttpRequests.execute(request, response);
                    
                    // The interrupt flag is checked but not cleared. The raw response stream is
                    // assigned first so that the finally block closes it before the
                    // InterruptedException leaves.
                    if (Thread.currentThread().isInterrupted()) {
                        DRMAgentRuntime.logDebug("HttpURLMeh", "Have been interrupted while making HTTP request, will bail");
                        fragmentStream = response.inputStream;
                        throw new InterruptedException("Interrupted after making HTTP request");
                    }
                    
                    // Taken once execute has returned, so the gap from downloadStarted is the wait
                    // for the response and everything after it is body transfer.
                    long ttfb = System.currentTimeMillis();
                    
                    fragmentStream = new ThrottledInputStream(response.inputStream, this.rateLimit);
                    
                    // Store the data retrieved from the URL in the cache
                    final int responseCode = response.responseCode;
                    final long dataSize = CacheStore.storeStream(CacheStore.createEntry(cacheName, "GET", 200, (String) null, responseCode,
                                                                  (byte[]) null), fragmentStream, responseCode);
                    
                    long ttlb = System.currentTimeMillis();
                    
                    // Add data to QOS
                    final QOSInfo.DownloadedDataFragment downloadedDataFragment = new QOSInfo.DownloadedDataFragment(
                            response.contentType, dataSize, ttlb - downloadStarted, fragment.index);
                    downloadedDataFragment.httpResponseCode = responseCode;
                    
                    // For example, a start at 1000 ms, a response at 1150 ms and the last byte at
                    // 1900 ms give 150 ms until data, 750 ms in IO and a total of 900 ms passed to
                    // the constructor.
                    downloadedDataFragment.durationUntilData = ttfb - downloadStarted;
                    downloadedDataFragment.durationInIO = ttlb - ttfb;
                    downloadedDataFragment.endTime = ttlb;
                    downloadedDataFragment.startTime = downloadStarted;
                    downloadedDataFragment.setUrl(new URL(targetUrl));
                    
                    fragment.addFragment(downloadedDataFragment);
                    
                    DRMAgentRuntime.logDebug("HttpURLMeh", "Data retrieved for cache reference: %s (%s) in %d", target,
                                             cacheName, ttlb - downloadStarted);
                } finally {
                    DRMAgentRuntime.closeQuietly((HttpURLConnection) null, fragmentStream);
                }
                
            } catch (final InterruptedException e) {
                // Rethrown unchanged, because the Exception clause below would otherwise wrap it.
                // The same holds for DRMAgentException, which is unchecked.
                throw e;
            } catch (final DRMAgentException e) {
                DRMAgentRuntime.logError("HttpURLMeh", e.getMessage());
                throw e;
            } catch (final IOException e) {
                // This clause also receives the InterruptedIOException that ThrottledInputStream
                // throws when interrupted during its sleep. Such an interrupt therefore surfaces
                // as IO_NETWORK_ERROR, with the thread's interrupt flag set again.
                DRMAgentRuntime.logError("HttpURLMeh", e.getMessage());
                throw new DRMAgentException("IO exception occurred while caching: " + e.getMessage(), DRMError.IO_NETWORK_ERROR, e);
            } catch (final Exception e) {
                DRMAgentRuntime.logError("HttpURLMeh", e.getMessage());
                throw new DRMAgentException("Error occurred while caching: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
            }
        }
    }
}
