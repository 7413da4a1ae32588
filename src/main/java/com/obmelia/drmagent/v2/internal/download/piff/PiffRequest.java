/*
 * Wraps a download request with the MP4 manifest whose URI PiffDownloadHelper downloads.
 */
package com.obmelia.drmagent.v2.internal.download.piff;

import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;

/**
 * Download request carrying the PIFF/CFF file's manifest for PiffDownloadHelper.
 */
public final class PiffRequest extends DownloadRequest {

    /**
     * Package-private, read by PiffDownloadHelper.
     */
    final MP4Manifest manifest;

    public PiffRequest(DownloadRequest delegate, MP4Manifest manifest) {
        super(delegate);
        this.manifest = manifest;
    }
}
