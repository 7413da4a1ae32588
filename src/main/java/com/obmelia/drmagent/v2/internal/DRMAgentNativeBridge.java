/*
 * Forwards the agent's calls to NativeEngine, one static method per native entry point, and adds
 * the Java-side helpers around them. installPKI reads the whole stream with readBytes before
 * crossing into native code. It turns both read failures and NativeLayerException into
 * DRMAgentException. HTTP caching is a per-thread flag kept in a ThreadLocal, so enabling it on
 * one thread leaves every other thread unaffected. The caller keeps the handle that createAgent
 * returns and passes it back to each later agent call.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.internal.natives.NativeEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The agent's calls into the native DRM layer, and the byte helpers the native side shares.
 */
public final class DRMAgentNativeBridge {
    /**
     * Any value present means caching is on for that thread; disabling removes the entry rather
     * than storing FALSE, so isHTTPCachingEnabledForThread only tests for null.
     */
    private static final ThreadLocal<Boolean> httpCaching = new ThreadLocal<Boolean>();

    private DRMAgentNativeBridge() {
    }

    /**
     * Installs a PKI entry (device key or certificate) read from the stream, which is closed.
     */
    public static void installPKI(Context context, PKIType type, InputStream data) {
        try {
            // The stream is read to its end and closed before the native call, so a read failure
            // never reaches the native layer. The PKI type travels as its enum ordinal, so
            // reordering PKIType changes the number the native layer receives.
            installPKI(type.ordinal(), readBytes(data));
        } catch (IOException e) {
            throw new DRMAgentException("Could not read PKI entry " + type + ": " + e.getMessage(), DRMError.PKI_INSTALLATION_INVALID_DATA, e);
        } catch (NativeLayerException e) {
            // Native failures keep their mapped DRMError and message; only read failures are
            // reported as invalid PKI data.
            throw new DRMAgentException(e.getMessage(), e.getDRMError(), e);
        }
    }

    private static void installPKI(int type, byte[] data) { NativeEngine.installPKI(type, data); }

    static long createAgent(byte[] activationData) { return NativeEngine.createAgent(activationData); }

    static void releaseAgent(long agentHandle) { NativeEngine.releaseAgent(agentHandle); }

    static byte[] generateJoinDomainChallenge(long agentHandle, String serviceId, String accountId, String friendlyName, String customData) { return NativeEngine.generateJoinDomainChallenge(agentHandle, serviceId, accountId, friendlyName, customData); }

    static int installLicenseResponse(long agentHandle, byte[] response) { return NativeEngine.installLicenseResponse(agentHandle, response); }

    static void installJoinDomainResponse(long agentHandle, byte[] response) { NativeEngine.installJoinDomainResponse(agentHandle, response); }

    static void installRevocationData(long agentHandle, byte[] data) { NativeEngine.installRevocationData(agentHandle, data); }

    static int getJoinedDomainCount() { return NativeEngine.getJoinedDomainCount(); }

    public static void systemShakedown() { NativeEngine.systemShakedown(); }

    public static int getLastError() { return NativeEngine.getLastError(); }

    public static void printVersionInfo(Object unused) {
        DRMAgentRuntime.logDebug("DRMAgentNativeBridge", "Native layer: " + NativeEngine.VERSION);
    }

    public static void printMiscellaneousInfo() {
        DRMAgentRuntime.logDebug("DRMAgentNativeBridge", NativeEngine.describe());
    }

    /**
     * HTTP caching of native fetches (MP4 fragments) for the calling thread.
     */
    public static void enableHTTPCachingForThread() {
        httpCaching.set(Boolean.TRUE);
    }

    public static void disableHTTPCachingForThread() {
        httpCaching.remove();
    }

    public static boolean isHTTPCachingEnabledForThread() {
        return httpCaching.get() != null;
    }

    public static ByteBuffer createByteBuffer(int size) {
        // The buffer is direct, so its memory lies outside the Java heap, where native code can
        // address it.
        return ByteBuffer.allocateDirect(size);
    }

    public static void releaseByteBuffer(ByteBuffer buffer) {
        buffer.clear();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream; a read of 0 bytes just loops again.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
