/*
 * Holds the parsed manifest and its URL string next to the base request's data. ManifestDataSource
 * reads both fields directly to build and key the download.
 */
package com.obmelia.drmagent.v2.internal.download.manifest;

import com.obmelia.android.exoplayer.c.a.d;
import com.obmelia.drmagent.v2.internal.download.DownloadRequest;

public final class ManifestRequest extends DownloadRequest {

    d manifest;

    String url;

    public ManifestRequest(DownloadRequest downloadRequest, d manifest, String url) {
        super(downloadRequest);
        this.manifest = manifest;
        this.url = url;
    }

}
