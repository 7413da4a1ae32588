/*
 * Holds the four EXT-X-KEY attributes as parsed strings, any of which may be null; isEncrypted
 * treats a null method or "NONE" as unencrypted.
 */
package com.obmelia.drmagent.v2.internal.subtitle.playlist;

/**
 * The EXT-X-KEY in force for a media segment.
 */
public final class DrmInfo {

    public final String method;
    public final String uri;
    public final String iv;
    public final String keyFormat;

    public DrmInfo(String method, String uri, String iv, String keyFormat) {
        this.method = method;
        this.uri = uri;
        this.iv = iv;
        this.keyFormat = keyFormat;
    }

    public final boolean isEncrypted() {
        return method != null && !"NONE".equals(method);
    }
}
