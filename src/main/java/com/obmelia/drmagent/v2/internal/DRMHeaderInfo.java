package com.obmelia.drmagent.v2.internal;

/**
 * A DRM header of a content (the PlayReady object of a manifest or file) and the native handle it
 * is bound to while the content is in use.
 */
public class DRMHeaderInfo {
    /** The header bytes, or null when the native layer reads the header from the file itself. */
    public byte[] headerData;

    /** The key id of the header; filled from the native layer once bound when not known. */
    public String keyId;

    private long nativeHandlePointer;

    public DRMHeaderInfo() {
    }

    public DRMHeaderInfo(byte[] headerData) {
        this.headerData = headerData;
    }

    public final synchronized void bind(long handle) {
        nativeHandlePointer = handle;
    }

    public final synchronized void unbind() {
        nativeHandlePointer = 0;
    }

    public final synchronized boolean isBound() {
        return nativeHandlePointer != 0;
    }

    public final synchronized long getNativeHandlePointer() {
        return nativeHandlePointer;
    }
}
