package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.android.exoplayer.c.a.d;
import com.obmelia.drmagent.v2.MediaManifest;

/**
 * The media manifest of DASH content, kept up to date with each refreshed MPD.
 */
public final class DashManifestListener implements MediaManifest {

    private d manifest;

    public final void updateManifest(d manifest) {
        this.manifest = manifest;
    }

    public final d getManifest() {
        return manifest;
    }
}
