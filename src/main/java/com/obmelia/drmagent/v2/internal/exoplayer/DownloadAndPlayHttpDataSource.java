package com.obmelia.drmagent.v2.internal.exoplayer;

import android.net.Uri;

import com.obmelia.android.exoplayer.h.h;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.android.exoplayer.h.q;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CacheEntry;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.exoplayer.http.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cache-aware wrapper of the {@link HttpDataSource}: data available in the cache is played from the cache,
 * other data is streamed over HTTP unless in offline mode.
 * 
 */
public final class DownloadAndPlayHttpDataSource extends HttpDataSource
{

    private DRMContentImpl content;
    // for offline files handling
    private String originalUri;
    public String cacheKey;
    private InputStream inputStream;
    private h dataSpec;

    public DownloadAndPlayHttpDataSource(DRMContentImpl content, String userAgent, q listener, int connectTimeout, int readTimeout)
    {
        super(userAgent, listener, connectTimeout, readTimeout);
        this.content = content;
        originalUri = content.getOriginalContentURI().toString();
    }

    @Override
    public long open(h dataSpec) throws n.a_2
    {
        // convert relative URIs
        this.dataSpec = dataSpec;

        // Anything not starting with "http" is resolved against the original URI's directory, so
        // "a/b/m.mpd" with "s1.m4s" gives "a/b/s1.m4s". The caller's dataSpec is changed in place,
        // so the key and super.open both see the result.
        if (this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH && !dataSpec.a.toString().startsWith("http"))
        {
            dataSpec.a = Uri.parse(originalUri.substring(0, originalUri.lastIndexOf("/")) + "/" + dataSpec.a);
        }

        String key = null;
        switch (content.getDRMContentFormat())
        {
            case HTTP_LIVE_STREAMING:
            case MPEG_DASH:
                key = dataSpec.a.toString();
                break;
            default:
                // Uses the same "GET: " plus URI form that SmoothStreamingDownloadHelper uses for
                // its part cache names.
                key = "GET: " + dataSpec.a.toString();
        }

        if (this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH)
        {
            // When dataSpec.e is not -1, "@" and dataSpec.d are appended, giving separate entries
            // per value. For DASH this is skipped when content.hasAudioOnly() is true.
            if (!content.hasAudioOnly() && dataSpec.e != -1L)
            {
                key += "@" + dataSpec.d;
            }
        }
        else
        {
            if (dataSpec.e != -1L)
            {
                key += "@" + dataSpec.d;
            }
        }

        // generate key to get file
        cacheKey = CacheStore.requestEntry(originalUri, key, null);

        // wait until the cache entry is ready
        while (!CacheStore.isReady(cacheKey))
        {
            // Polls every 100 ms with no time limit. Only an interrupt ends the wait early, and it
            // does so as a DRMAgentException.
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                DRMAgentRuntime.logWarning("DownloadAndPlayAwareHttpDataSource", "Interrupted while waiting ");
                throw new DRMAgentException("Interrupted while waiting: " + e.getMessage(), DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
            }
        }

        // check if available, if it *is* available, get access to it and return from cache, otherwise download as stream
        if (CacheStore.isAvailable(cacheKey))
        {
            // For MPEG/DASH the dataSpec is passed as range to play a piece of the file.
            h range = this.content.getDRMContentFormat() == DRMContentFormat.MPEG_DASH ? dataSpec : null;
            // DASH opens the entry with dataSpec as the range; other formats get the whole entry.
            CacheEntry entry = CacheStore.openEntry(cacheKey, range);
            inputStream = entry.getInputStream();
            return entry.getLength();
        }
        else
        {
            // stream OK, but not allowed in offline mode
            if (DRMAgentRuntime.offline)
            {
                DRMAgentRuntime.logWarning("DownloadAndPlayAwareHttpDataSource", "In offline mode, will not download required data");
                throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
            }

            try
            {
                return super.open(dataSpec);
            }
            catch (Exception e)
            {
                // Rethrown with the cause of the exception, not the exception itself.
                throw new DRMAgentException("Exception occurred while opening: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e.getCause());
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws n.a_2
    {
        // A non-null inputStream means open served from the cache; only that path checks the
        // interrupt flag before each read.
        if (inputStream != null)
        {
            // need cooperative multi-tasking here of course, so terminate on interrupted flag
            if (Thread.currentThread().isInterrupted()) throw new n.a_2("Interrupted while waiting for read", dataSpec, 2);

            try
            {
                return inputStream.read(buffer, offset, readLength);
            }
            catch (IOException e)
            {
                throw new n.a_2(e, dataSpec, 2);
            }
        }
        else
        {
            try
            {
                return super.read(buffer, offset, readLength);
            }
            catch (Exception e)
            {
                // replace throw with the DRMAgentException
                throw new DRMAgentException("Exception occurred while opening: " + e.getMessage(), DRMError.IO_HTTP_READ_ERROR, e.getCause());
            }
        }
    }

    @Override
    public void close() throws n.a_2
    {
        try
        {
            // The cache path returns early and skips super.close, while the finally still releases
            // the key on both paths.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                    inputStream = null;
                }
                catch (IOException e)
                {
                    throw new DRMAgentException("Exception occurred while closing: " + e.getMessage(), DRMError.IO_HTTP_READ_ERROR, e);
                }
                return;
            }
        }
        finally
        {
            // release the cache entry
            if (cacheKey != null)
            {
                // cacheKey is set even when open later throws, so close still releases it.
                CacheStore.release(cacheKey);
                cacheKey = null;
            }
        }

        super.close();
    }
}
