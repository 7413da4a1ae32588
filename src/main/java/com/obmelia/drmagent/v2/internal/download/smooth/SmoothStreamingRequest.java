package com.obmelia.drmagent.v2.internal.download.smooth;

import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;

/**
 * Download request carrying the parsed manifest for SmoothStreamingDownloadHelper.
 * chunksPerRequest must stay above zero, because the helper divides by it.
 */
public final class SmoothStreamingRequest extends DownloadRequest
{
    /**
     * The manifest containing the parsed streams and how to get individual chunks.
     */
    SmoothManifest manifest;
    
    /**
     * The number of chunks combined into one request.
     */
    public int chunksPerRequest = 3;
    
    public SmoothStreamingRequest(DownloadRequest delegate, SmoothManifest manifest)
    {
        super(delegate);
        this.manifest = manifest;
    }
}
