/*
 * Wraps a download request with the HLS master playlist, which HlsDownloadHelper reads after
 * casting.
 */
package com.obmelia.drmagent.v2.internal.download.hls;

import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

/**
 * Download request carrying the master playlist for HlsDownloadHelper.
 */
public final class HlsRequest extends DownloadRequest {

    /**
     * Package-private, read by HlsDownloadHelper.
     */
    final HlsPlaylist playlist;

    public HlsRequest(DownloadRequest delegate, HlsPlaylist playlist) {
        super(delegate);
        this.playlist = playlist;
    }
}
