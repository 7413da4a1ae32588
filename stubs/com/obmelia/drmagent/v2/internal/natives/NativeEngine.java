/*
 * STAND-IN for the DRM engine's native library (PlayReady), which cannot be had. The `native`
 * methods of DRMContentImpl, ExoplayerNativeBridge, DRMAgentNativeBridge and MP4NativeBridge hand
 * on to it. It keeps the installed PKI entries in memory, reads the PlayReady header it is given
 * (key id, license URL), builds license and join-domain challenges, and passes clear samples to
 * the codec unchanged. It holds no device key, so it decrypts nothing and verifies nothing: it
 * installs no license and joins no domain, and rights read as none.
 */
package com.obmelia.drmagent.v2.internal.natives;

import android.media.MediaCodec;
import android.util.Base64;

import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.NativeLayerException;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NativeEngine {
    /** Last error: the header is not DRM protected (DRMContentImpl reads -13 so). */
    public static final int ERROR_NOT_PROTECTED = -13;
    public static final String VERSION = "stand-in 1.0";

    private static final Charset UTF16LE = Charset.forName("UTF-16LE");
    private static final AtomicLong handles = new AtomicLong(0x1000);
    private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();
    private static final Map<Integer, byte[]> pki = new ConcurrentHashMap<Integer, byte[]>();
    private static final Map<Long, byte[]> agents = new ConcurrentHashMap<Long, byte[]>();
    private static final Map<Long, Header> sessions = new ConcurrentHashMap<Long, Header>();
    private static volatile byte[] revocationData;

    private NativeEngine() {
    }

    /** A PlayReady header read from a content: WRMHEADER XML, key id and license URLs. */
    static final class Header {
        final String xml;
        final String keyId;
        final String laUrl;
        final String luiUrl;
        String uri;

        Header(String xml) {
            this.xml = xml;
            String kid = tag(xml, "KID");
            if (kid == null) {
                Matcher m = Pattern.compile("<KID[^>]*VALUE=\"([^\"]+)\"").matcher(xml);
                kid = m.find() ? m.group(1) : null;
            }
            keyId = kid;
            laUrl = tag(xml, "LA_URL");
            luiUrl = tag(xml, "LUI_URL");
        }
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Finds the WRMHEADER (UTF-16LE, as in PlayReady objects and files; or UTF-8) in data. */
    static Header findHeader(byte[] data) {
        for (Charset cs : new Charset[]{UTF16LE, Charset.forName("UTF-8")}) {
            int start = indexOf(data, "<WRMHEADER".getBytes(cs), 0);
            byte[] endTag = "</WRMHEADER>".getBytes(cs);
            int end = start < 0 ? -1 : indexOf(data, endTag, start);
            if (end > 0) {
                return new Header(new String(data, start, end + endTag.length - start, cs));
            }
        }
        return null;
    }

    private static long fail(int error) {
        lastError.set(error);
        return 0;
    }

    public static int getLastError() {
        Integer e = lastError.get();
        return e == null ? 0 : e;
    }

    // Agent and PKI

    public static void installPKI(int type, byte[] data) {
        if (data == null || data.length == 0) {
            throw new NativeLayerException("Empty PKI entry " + type, DRMError.PKI_INSTALLATION_INVALID_DATA);
        }
        pki.put(type, data);
    }

    public static long createAgent(byte[] activationData) {
        long handle = handles.incrementAndGet();
        agents.put(handle, activationData);
        return handle;
    }

    public static void releaseAgent(long agent) {
        agents.remove(agent);
    }

    private static void checkAgent(long agent) {
        if (!agents.containsKey(agent)) {
            throw new NativeLayerException("Unknown agent handle " + agent, DRMError.INVALID_STATE);
        }
    }

    /** Drops the open content sessions (the process releases the native layer). */
    public static void releaseSessions() {
        sessions.clear();
    }

    /** Would drop expired licenses: the stand-in holds none. */
    public static void systemShakedown() {
    }

    public static String describe() {
        return "DRM engine " + VERSION + ": " + pki.size() + " PKI entries, " + agents.size() + " agents, "
                + sessions.size() + " sessions";
    }

    // Content sessions

    public static long initialize(long agent, String path) {
        checkAgent(agent);
        try {
            java.io.FileInputStream in = new java.io.FileInputStream(path);
            try {
                byte[] head = new byte[256 * 1024];
                int n = 0, r;
                while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) {
                    n += r;
                }
                return initializeFromBytes(agent, java.util.Arrays.copyOf(head, n));
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            return fail(-DRMError.IO_FILE_NOT_FOUND.ordinal());
        }
    }

    public static long initializeFromBytes(long agent, byte[] data) {
        checkAgent(agent);
        Header header = data == null ? null : findHeader(data);
        if (header == null) {
            return fail(ERROR_NOT_PROTECTED);
        }
        long handle = handles.incrementAndGet();
        sessions.put(handle, header);
        return handle;
    }

    public static int uninitialize(long agent, long content) {
        return sessions.remove(content) != null ? 0 : -1;
    }

    /** type is DRMMetaData's ordinal + 1: content id, license URL, content type, ..., silent URLs. */
    public static String getMetaData(long agent, long content, int type) {
        Header h = sessions.get(content);
        if (h == null) {
            return null;
        }
        switch (type) {
            case 1:
                return h.keyId;
            case 2:
            case 14:
                return h.laUrl;
            case 3:
                return "application/vnd.ms-playready.envelope";
            case 15:
                return h.luiUrl;
            default:
                return null;
        }
    }

    /** @return the DRMError ordinal of the result (0 = SUCCESS) */
    public static int setContent(long agent, long content, Object[] headers, int format, int scheme, String uri, String session, boolean downloadAndPlay) {
        Header h = sessions.get(content);
        if (h == null) {
            lastError.set(ERROR_NOT_PROTECTED);
            return DRMError.INVALID_PARAMETER.ordinal();
        }
        h.uri = uri;
        return DRMError.SUCCESS.ordinal();
    }

    public static void validateState(long agent, int format, String uri, int playerType, boolean live, boolean isProtected) {
        checkAgent(agent);
    }

    public static int verifyDownloadFeature(long agent, int format) {
        checkAgent(agent);
        return 0;
    }

    /** Writing licenses into a file is not done by the stand-in. */
    public static int embedLicenses(long agent, String path) {
        lastError.set(-DRMError.NOT_SUPPORTED.ordinal());
        return DRMError.NOT_SUPPORTED.ordinal();
    }

    public static int deleteRights(long agent, long content) {
        Header h = sessions.get(content);
        return h == null || h.keyId == null ? -1 : 0;
    }

    /**
     * Fills rightsInfo's nativeRightsStatus (1 no rights, 2 valid, 3 in future, 4 expired),
     * startDate and endDate (-1 = open): no rights, since the stand-in installs no license.
     */
    public static int getConstraint(long agent, long content, int permission, Object rightsInfo) {
        Header h = sessions.get(content);
        if (h == null) {
            return -1;
        }
        set(rightsInfo, "nativeRightsStatus", 1);
        set(rightsInfo, "startDate", -1L);
        set(rightsInfo, "endDate", -1L);
        return 0;
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot fill " + name, e);
        }
    }

    // Challenges

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String certificates() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, byte[]> e : pki.entrySet()) {
            sb.append("<CertificateChain Type=\"").append(e.getKey()).append("\">")
                    .append(Base64.encodeToString(e.getValue(), Base64.NO_WRAP)).append("</CertificateChain>");
        }
        return sb.toString();
    }

    private static String nonce() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String envelope(String action, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + action + " xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols/messages\">"
                + body + "</Challenge></challenge></" + action + "></soap:Body></soap:Envelope>";
    }

    /** A SOAP AcquireLicense challenge for the content's header, carrying the custom data. */
    public static byte[] generateLicenseChallenge(long agent, long content, String customData, int scheme) {
        checkAgent(agent);
        Header h = sessions.get(content);
        if (h == null) {
            fail(ERROR_NOT_PROTECTED);
            return null;
        }
        return envelope("AcquireLicense", "<LA Id=\"SignedData\"><Version>1</Version><ContentHeader>" + h.xml + "</ContentHeader>"
                + "<CLIENTINFO><CLIENTVERSION>" + VERSION + "</CLIENTVERSION></CLIENTINFO>"
                + (customData != null ? "<CustomData>" + escape(customData) + "</CustomData>" : "")
                + "<LicenseNonce>" + nonce() + "</LicenseNonce><ClientTime>" + System.currentTimeMillis() / 1000 + "</ClientTime>"
                + certificates() + "</LA>").getBytes(Charset.forName("UTF-8"));
    }

    /** A SOAP JoinDomain challenge for the service (and account) the server named. */
    public static byte[] generateJoinDomainChallenge(long agent, String serviceId, String accountId, String friendlyName, String customData) {
        checkAgent(agent);
        return envelope("JoinDomain", "<Domain Id=\"SignedData\"><Version>1</Version>"
                + "<ServiceID>" + escape(serviceId) + "</ServiceID>" + (accountId != null ? "<AccountID>" + escape(accountId) + "</AccountID>" : "")
                + "<FriendlyName>" + escape(friendlyName) + "</FriendlyName>"
                + (customData != null ? "<CustomData>" + escape(customData) + "</CustomData>" : "")
                + "<CLIENTINFO><CLIENTVERSION>" + VERSION + "</CLIENTVERSION></CLIENTINFO>" + certificates() + "</Domain>").getBytes(Charset.forName("UTF-8"));
    }

    // Entitlements

    /**
     * A license response is signed for the device's keys, which the stand-in does not hold: it can
     * verify none, so it installs none.
     */
    public static int installLicenseResponse(long agent, byte[] response) {
        checkAgent(agent);
        throw new NativeLayerException("The license cannot be verified: no device key", DRMError.ENTITLEMENT_PROCESSING_ERROR);
    }

    /** As a license response: without the device's keys no domain certificate is accepted. */
    public static void installJoinDomainResponse(long agent, byte[] response) {
        checkAgent(agent);
        throw new NativeLayerException("The domain certificate cannot be verified: no device key", DRMError.ENTITLEMENT_PROCESSING_ERROR);
    }

    public static int getJoinedDomainCount() {
        return 0;
    }

    public static void installRevocationData(long agent, byte[] data) {
        checkAgent(agent);
        revocationData = data;
    }

    // Samples

    /**
     * Hands a clear sample to the codec unchanged. A protected sample cannot be decrypted without
     * the device keys, so it fails with NO_RIGHTS.
     */
    public static void queueInputBuffer(MediaCodec codec, ByteBuffer sample, long streamHandle, long contentHandle, byte[] keyId,
                                        ByteBuffer cryptoParams, int offset, int size, int encryptionMode, int bufferIndex,
                                        long startTimeUs, int flags, boolean isProtected, boolean secureDecoder) {
        if (isProtected) {
            throw new NativeLayerException("Cannot decrypt sample: no usable license for the content key", DRMError.NO_RIGHTS);
        }
        if (codec != null) {
            ByteBuffer input = codec.getInputBuffer(bufferIndex);
            ByteBuffer data = sample.duplicate();
            data.position(offset);
            data.limit(offset + size);
            input.clear();
            input.put(data);
            codec.queueInputBuffer(bufferIndex, 0, size, startTimeUs, flags);
        }
    }
}
