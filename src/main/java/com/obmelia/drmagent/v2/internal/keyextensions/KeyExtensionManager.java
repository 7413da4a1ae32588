package com.obmelia.drmagent.v2.internal.keyextensions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key extensions for headerless content: the custom data and licence URL override sent with key
 * requests, and the keys obtained per streaming session.
 */
public final class KeyExtensionManager {

    private volatile String customData;
    private volatile String laUrlOverride;
    private final Map<UUID, Map<String, byte[]>> sessionKeys = new ConcurrentHashMap<UUID, Map<String, byte[]>>();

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
     * The keys a session obtained, by key id.
     */
    public final Map<String, byte[]> getSessionKeys(UUID sessionId) {
        Map<String, byte[]> keys = sessionKeys.get(sessionId);
        if (keys == null) {
            keys = new ConcurrentHashMap<String, byte[]>();
            sessionKeys.put(sessionId, keys);
        }
        return keys;
    }

    /**
     * Forgets the session's keys.
     */
    public final void releaseSession(UUID sessionId) {
        sessionKeys.remove(sessionId);
    }
}
