package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCrypto;

import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.util.UUID;

/**
 * States are 1 after construction, 2 while open runs and 3 once MediaCrypto exists. A failed open
 * gives 0, and the state becomes 4 whenever the content's rights read VALID. close releases the
 * MediaCrypto and goes back to 1.
 */
public final class DrmSessionManager implements com.obmelia.android.exoplayer.d.b {
    public DrmSessionManager(DRMContentImpl content) {
        this.content = content;
        this.state = 1;
    }

    @Override
    public final void open(com.obmelia.android.exoplayer.d.a_2 drmInitData) {
        this.state = 2;

        try {
            // The MediaCrypto init data is the rights handler's session id for the content's
            // CONTENT_ID metadata.
            this.mediaCrypto = new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"),
                    this.content.getRightsHandler().getSessionId(this.content.getMetaData(DRMMetaData.CONTENT_ID)));
            this.state = 3;
        } catch (Exception exception) {
            DRMAgentRuntime.logError("ExoplayerDrmSessionManager", "Error opening content: " + exception.getMessage());
            exception.printStackTrace();
            // A 4 already set by getState survives a failed open.
            if (this.state != 4) {
                this.state = 0;
            }
        }

    }

    @Override
    public final void close() {
        if (this.mediaCrypto != null) {
            this.mediaCrypto.release();
            this.mediaCrypto = null;
        }
        this.state = 1;
    }

    @Override
    public final int getState() {
        // Rights are checked again on every call. Once the state is 4 it stays 4, since nothing
        // here but close lowers it.
        if (this.content.getDRMRights().getRightsType() == DRMRights.DRMRightsType.VALID) {
            this.state = 4;
        }

        return this.state;
    }

    @Override
    public final MediaCrypto getMediaCrypto() {
        // Both crypto accessors need state 3 or 4 and throw IllegalStateException otherwise.
        if (this.state != 3 && this.state != 4) {
            throw new IllegalStateException();
        } else {
            return this.mediaCrypto;
        }
    }

    @Override
    public final boolean requiresSecureDecoderComponent(String mimeType) {
        if (this.state != 3 && this.state != 4) {
            throw new IllegalStateException();
        } else {
            return this.mediaCrypto.requiresSecureDecoderComponent(mimeType);
        }
    }

    @Override
    public final Exception getError() {
        return null;
    }

    private int state;
    private MediaCrypto mediaCrypto;
    private DRMContentImpl content;
}
