package com.obmelia.drmagent.v2.internal.keyextensions;

import java.util.UUID;

/**
 * Key extensions for headerless content: the custom data and licence URL override sent with the
 * key requests of its streaming session.
 */
public final class KeyExtensionManager {

    private volatile String customData;
    private volatile String laUrlOverride;

    public final void setCustomData(String customData) {
        this.customData = customData;
    }

    public final String getCustomData() {
        return customData;
    }

    public final void setLaUrlOverride(String laUrlOverride) {
        this.laUrlOverride = laUrlOverride;
    }

    public final String getLaUrlOverride() {
        return laUrlOverride;
    }

    /**
     * The session is over: its extensions are not sent again.
     */
    public final void releaseSession(UUID sessionId) {
        customData = null;
        laUrlOverride = null;
    }
}
