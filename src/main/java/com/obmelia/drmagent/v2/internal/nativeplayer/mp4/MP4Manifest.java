/*
 * Parses an MP4 file's header bytes in one pass at construction. walk reads each box's size and
 * type, descends into containers and 'trak' boxes, and records what it meets: protection boxes go
 * to header, which keeps those whose system ID equals PLAYREADY_SYSTEM_ID and takes their licence
 * URL; encryption boxes set a flag; 'mvhd' gives the duration; 'hdlr', 'mdhd' and 'tkhd' fill the
 * Track being walked. The getters expose these results afterwards.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What an MP4, PIFF or CFF file's header boxes say: its PlayReady headers (PIFF 'uuid'
 * or CENC 'pssh' boxes), the licence location in them, whether samples are encrypted, its duration and
 * tracks. MP4NativeBridge.createManifest builds it from the file's first bytes.
 */
public final class MP4Manifest {

    private static final byte[] PLAYREADY_SYSTEM_ID = hex("9a04f07998404286ab92e65be0885f95");
    private static final byte[] PIFF_PSSH_UUID = hex("d08a4f1810f34a82b6c832d8aba183d3");
    /**
     * Boxes whose payload is only child boxes; walk recurses into them keeping the current track.
     */
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf");

    private final URI uri;
    private final DRMContentFormat format;
    private final List<DRMHeaderInfo> headerInfos = new ArrayList<DRMHeaderInfo>();
    private final List<Track> tracks = new ArrayList<Track>();
    private String licenseUrl;
    private boolean encrypted;
    private long durationUs = -1;

    public MP4Manifest(URI uri, DRMContentFormat format, byte[] head) {
        this.uri = uri;
        this.format = format;
        walk(ByteBuffer.wrap(head), null);
    }

    /**
     * track is the Track being filled; outside a 'trak' it is null and 'hdlr', 'mdhd' and 'tkhd'
     * are ignored.
     */
    private void walk(ByteBuffer b, Track track) {
        while (b.remaining() >= 8) {
            int start = b.position();
            long size = b.getInt() & 0xffffffffL;
            String type = new String(new byte[]{b.get(), b.get(), b.get(), b.get()}, java.nio.charset.Charset.forName("ISO-8859-1"));
            // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the end of
            // the buffer.
            if (size == 1 && b.remaining() >= 8) {
                size = b.getLong();
            } else if (size == 0) {
                size = b.limit() - start;
            }
            // end is clamped to the buffer, so a box cut off by the head limit is still read as
            // far as it goes.
            int end = (int) Math.min(b.limit(), start + size);
            // A size below the 8-byte box header could not advance the position, so the walk stops
            // here.
            if (size < 8) {
                return;
            }
            // payload is a slice, so every offset below counts from the first byte after the box
            // header.
            ByteBuffer payload = ((ByteBuffer) b.duplicate().limit(end)).slice();
            if ("trak".equals(type)) {
                Track t = new Track();
                walk(payload, t);
                tracks.add(t);
            } else if (CONTAINERS.contains(type)) {
                walk(payload, track);
            } else if ("pssh".equals(type) && payload.remaining() >= 24) {
                // Version/flags take 4 bytes and the system ID 16, so the data size sits at 20;
                // from version 1 a key ID count and 16 bytes per key ID come first, so two key IDs
                // move it to 20 + 4 + 32 = 56.
                header(payload, 4, 20 + (payload.get(0) > 0 ? 4 + 16 * payload.getInt(20) : 0));
            } else if ("uuid".equals(type) && payload.remaining() >= 40 && equal(payload, 0, PIFF_PSSH_UUID)) {
                // In this 'uuid' box the box UUID takes 16 bytes and version/flags 4, so the
                // system ID is at 20 and the data size at 36.
                header(payload, 20, 36);
            } else if ("tenc".equals(type) || "encv".equals(type) || "enca".equals(type)) {
                encrypted = true;
            } else if ("stsd".equals(type) && payload.remaining() >= 16) {
                // Skips version/flags and the entry count so the sample entries, among them 'encv'
                // and 'enca', are walked.
                payload.position(8);
                walk(payload.slice(), track);
            } else if ("mvhd".equals(type) && payload.remaining() >= (payload.get(0) == 1 ? 32 : 20) && payload.getInt(payload.get(0) == 1 ? 20 : 12) > 0) {
                boolean v1 = payload.get(0) == 1;
                // Duration units scaled to microseconds: 90000 at timescale 1000 gives 90000000.
                // Version 1 has 64-bit times, moving the timescale from 12 to 20 and the duration
                // from 16 to 24.
                durationUs = (v1 ? payload.getLong(24) : payload.getInt(16) & 0xffffffffL) * 1000000 / payload.getInt(v1 ? 20 : 12);
            } else if (track != null && "hdlr".equals(type) && payload.remaining() >= 12) {
                track.handler = new String(new byte[]{payload.get(8), payload.get(9), payload.get(10), payload.get(11)}, java.nio.charset.Charset.forName("ISO-8859-1"));
            } else if (track != null && "mdhd".equals(type) && payload.remaining() >= (payload.get(0) == 1 ? 34 : 22)) {
                int l = payload.getShort(payload.get(0) == 1 ? 32 : 20) & 0x7fff;
                // Three 5-bit letters each offset by 0x60: 0x15C7 splits into 5, 14 and 7 and
                // reads "eng".
                track.language = new String(new char[]{(char) ((l >> 10) + 0x60), (char) (((l >> 5) & 31) + 0x60), (char) ((l & 31) + 0x60)});
            } else if (track != null && "tkhd".equals(type) && payload.remaining() >= 84) {
                int at = payload.get(0) == 1 ? 88 : 76;
                // Width and height are 16.16 fixed point; the shift keeps the integer part, so
                // 0x05000000 gives 1280.
                track.width = payload.getInt(at) >>> 16;
                track.height = payload.getInt(at + 4) >>> 16;
            }
            // Every branch continues after the whole box, nested boxes included.
            b.position(end);
        }
    }

    /**
     * A protection system header box: takes its data when the system is PlayReady.
     */
    private void header(ByteBuffer payload, int systemIdAt, int dataSizeAt) {
        if (!equal(payload, systemIdAt, PLAYREADY_SYSTEM_ID) || dataSizeAt + 4 > payload.limit()) {
            return;
        }
        // The copy is limited to the bytes present, so a truncated box yields a shorter header
        // instead of an exception.
        byte[] data = new byte[Math.min(payload.getInt(dataSizeAt), payload.limit() - dataSizeAt - 4)];
        ((ByteBuffer) payload.duplicate().position(dataSizeAt + 4)).get(data);
        headerInfos.add(new DRMHeaderInfo(data));
        // Each matching header replaces the licence URL, so the last one in the file wins.
        licenseUrl = SmoothManifest.readLicenseUrl(data);
    }

    private static boolean equal(ByteBuffer b, int at, byte[] expected) {
        for (int i = 0; i < expected.length; i++) {
            // Reading past the limit counts as no match.
            if (at + i >= b.limit() || b.get(at + i) != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] hex(String s) {
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public final URI getUri() {
        return uri;
    }

    public final DRMContentFormat getFormat() {
        return format;
    }

    public final List<DRMHeaderInfo> getDRMHeaderInfos() {
        return headerInfos;
    }

    public final List<Track> getTracks() {
        return tracks;
    }

    /**
     * The movie's duration from its 'mvhd', or -1.
     */
    public final long getDurationUs() {
        return durationUs;
    }

    /**
     * The LA_URL of the file's PlayReady header, or null.
     */
    public final URI getLicenseAcquisitionLocationBaseURL() {
        return licenseUrl == null ? null : URI.create(licenseUrl);
    }

    /**
     * Encrypted samples with no PlayReady header in the file: keys come through key extensions.
     */
    public final boolean isHeaderless() {
        return encrypted && headerInfos.isEmpty();
    }

    public final void clearCachedData() {
        CacheStore.delete(CacheStore.getCachePath(uri.toString()));
    }

    /**
     * A 'trak': its handler ("vide", "soun", "text", ...), language and size.
     */
    public static final class Track {
        public String handler;
        public String language;
        public int width;
        public int height;
    }
}
