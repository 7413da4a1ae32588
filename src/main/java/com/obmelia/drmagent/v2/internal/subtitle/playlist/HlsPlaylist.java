/*
 * Parses HLS playlist text line by line into either a master playlist's variants and renditions or
 * a media playlist's segments, keys, sequence and timing values. Tag lines set pending state (the
 * next variant's attributes, the current key, the duration, the byte range) that the following URI
 * line consumes. A master playlist fetches its media playlists lazily through getMediaPlaylist and
 * keeps them as children with itself as parent, and isLive follows the same path. clearCache walks
 * the segments and the children, and deletes the cache entry only for a top-level playlist that
 * has a URL.
 */
package com.obmelia.drmagent.v2.internal.subtitle.playlist;

import android.util.Base64;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP Live Streaming playlist: a master playlist (variants and renditions, whose media
 * playlists are fetched on first use and have it as parent) or a media playlist (segments).
 */
public final class HlsPlaylist {

    /**
     * Matches NAME=value pairs: a quoted value may contain commas, while an unquoted one runs to
     * the next comma, so BANDWIDTH=1280000,CODECS="a,b" yields BANDWIDTH and CODECS, with the
     * quoted text a,b.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final String PLAYREADY_KEY_FORMAT = "com.microsoft.playready";

    public final URL url;
    private final HlsPlaylist parent;
    /**
     * Stays -1 until setIndex is called; the parser itself never sets it.
     */
    private int index = -1;
    public final boolean master;
    public final List<Variant> variants = new ArrayList<Variant>();
    public final List<Rendition> renditions = new ArrayList<Rendition>();
    public final List<MediaSegment> segments = new ArrayList<MediaSegment>();
    public final List<DrmInfo> keys = new ArrayList<DrmInfo>();
    public int targetDuration;
    public int mediaSequence;
    public boolean endList;
    /**
     * Media playlists already fetched, keyed by URL, so each location is downloaded once; only
     * read or changed under this object's lock in getMediaPlaylist and clearCache.
     */
    private final Map<URL, HlsPlaylist> children = new HashMap<URL, HlsPlaylist>();

    /**
     * Downloads the bytes, decodes them as UTF-8 and parses them as a top-level playlist with no
     * parent.
     */
    public static HlsPlaylist fetch(URL url) throws DRMAgentException {
        return new HlsPlaylist(url, text(NativePlayer.fetch(url)), null);
    }

    /**
     * A playlist made from text with no URL of its own; its URIs must be absolute.
     */
    public HlsPlaylist(DRMAgentImpl agent, String text) throws DRMAgentException {
        this(null, text, null);
    }

    public HlsPlaylist(URL url, String text, HlsPlaylist parent) throws DRMAgentException {
        this.url = url;
        this.parent = parent;
        // Splitting on line breaks together with any whitespace around them removes indentation,
        // CRLF endings and blank lines, so each entry begins with its tag or URI.
        String[] lines = text.trim().split("\\s*\r?\n\\s*");
        // lines[0] always exists because split returns at least one element, so an empty or
        // non-playlist text fails here before anything is parsed.
        if (!lines[0].startsWith("#EXTM3U")) {
            throw new DRMAgentException("Not an HLS playlist: " + url, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
        boolean isMaster = false;
        Map<String, String> streamInf = null;
        DrmInfo key = null;
        // duration and the byte range describe the next segment only; startsAt adds up the
        // durations of the segments before it.
        float duration = 0, startsAt = 0;
        long rangeStart = 0, rangeLength = 0;
        // Segment numbers start at 0 unless EXT-X-MEDIA-SEQUENCE sets a base, and rise by one for
        // each segment URI.
        int sequence = 0;
        try {
            for (String line : lines) {
                // The attributes are held until the next URI line, which makes that URI a variant
                // rather than a segment.
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInf = attributes(line);
                    isMaster = true;
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    renditions.add(new Rendition(attributes(line), url));
                    // One EXT-X-STREAM-INF or EXT-X-MEDIA tag anywhere marks the whole playlist as
                    // master.
                    isMaster = true;
                } else if (line.startsWith("#EXT-X-KEY:") || line.startsWith("#EXT-X-SESSION-KEY:")) {
                    Map<String, String> a = attributes(line);
                    key = new DrmInfo(a.get("METHOD"), a.get("URI"), a.get("IV"), a.get("KEYFORMAT"));
                    keys.add(key);
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    // 22 is the length of the tag prefix, so the rest is the target duration in
                    // whole seconds.
                    targetDuration = Integer.parseInt(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // Also resets the running counter, so a tag placed after some segments
                    // renumbers the ones that follow from this value.
                    sequence = mediaSequence = Integer.parseInt(line.substring(22).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    // Only the number before the comma is kept and any title is dropped, so
                    // #EXTINF:9.009,Intro gives a duration of 9.009.
                    duration = Float.parseFloat(line.substring(8).split(",")[0].trim());
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    String[] range = line.substring(17).split("@");
                    // With an explicit offset, 1000@500 gives 1000 bytes at 500; without one, the
                    // range continues from the previous segment, whose start has been advanced by
                    // its length and whose length reset to 0, so a following BYTERANGE:800 gives
                    // 800 bytes at 1500.
                    rangeStart = range.length > 1 ? Long.parseLong(range[1]) : rangeStart + rangeLength;
                    rangeLength = Long.parseLong(range[0]);
                } else if (line.startsWith("#EXT-X-ENDLIST") || line.equals("#EXT-X-PLAYLIST-TYPE:VOD")) {
                    endList = true;
                } else if (!line.startsWith("#") && !line.isEmpty()) {
                    // Relative URIs resolve against this playlist's URL; without a URL, a relative
                    // URI throws MalformedURLException and the whole parse fails.
                    URL location = url == null ? new URL(line) : new URL(url, line);
                    if (streamInf != null) {
                        variants.add(new Variant(streamInf, location));
                        // Cleared so that only the URI right after the tag becomes a variant.
                        streamInf = null;
                    } else {
                        MediaSegment segment = new MediaSegment(location);
                        segment.setParent(this);
                        segment.setLocation(line);
                        segment.setSegmentUrlString(location.toString());
                        // Numbered with the running counter, which is then incremented for the
                        // next segment.
                        segment.setMediaSegmentNumber(sequence++);
                        segment.setTotalDuration(duration);
                        segment.setStartsAt(startsAt);
                        segment.setByteRangeStart(rangeStart);
                        segment.setByteRangeLength(rangeLength);
                        // Null when no key tag precedes the segment; the same DrmInfo object is
                        // shared by every segment up to the next key tag.
                        segment.setDrmInfo(key);
                        segments.add(segment);
                        // duration is not reset, so a segment without its own EXTINF reuses the
                        // previous value; the byte range moves past this segment, and a segment
                        // with no byte-range tag gets length 0.
                        startsAt += duration;
                        rangeStart += rangeLength;
                        rangeLength = 0;
                    }
                }
            }
        } catch (MalformedURLException | NumberFormatException e) {
            // Bad URIs and unparsable numbers, including a non-numeric BANDWIDTH read by Variant,
            // become a parse error that keeps the cause.
            throw new DRMAgentException("Malformed HLS playlist " + url + ": " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
        }
        this.master = isMaster;
    }

    private static String text(byte[] data) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception cannot
            // occur in practice and is rethrown unchecked.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<String, String>();
        // Matching starts after the first colon so that the tag name itself is not read as an
        // attribute.
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String v = m.group(2);
            // Surrounding quotes are removed; a name that appears twice keeps its later value.
            result.put(m.group(1), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
        }
        return result;
    }

    public final HlsPlaylist getParent() {
        return parent;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * The media playlist at a variant's or rendition's URI, fetched once.
     */
    public final synchronized HlsPlaylist getMediaPlaylist(URL location) throws DRMAgentException {
        // The whole method holds the lock, so two threads asking for the same location do not both
        // fetch and parse it.
        HlsPlaylist child = children.get(location);
        if (child == null) {
            child = new HlsPlaylist(location, text(NativePlayer.fetch(location)), this);
            children.put(location, child);
        }
        return child;
    }

    /**
     * A master playlist is live when its first variant's media playlist has no end.
     */
    public final boolean isLive() throws DRMAgentException {
        if (master) {
            // Only the first variant is checked, and checking it may fetch its media playlist; a
            // master with no variants counts as not live.
            return !variants.isEmpty() && getMediaPlaylist(variants.get(0).uri).isLive();
        }
        // A media playlist stays live until it has an end tag or a VOD playlist type.
        return !endList;
    }

    public final boolean isProtected() {
        // True as soon as any key, session keys included, has a method other than NONE.
        for (DrmInfo k : keys) {
            if (k.isEncrypted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The PlayReady objects carried in the keys' data URIs.
     */
    public final List<DRMHeaderInfo> getDRMHeaderInfos() {
        List<DRMHeaderInfo> result = new ArrayList<DRMHeaderInfo>();
        for (DrmInfo k : keys) {
            // Only PlayReady keys whose URI is a base64 data URI are used; the text after
            // "base64," is decoded into one DRMHeaderInfo per key, in key order.
            if (PLAYREADY_KEY_FORMAT.equals(k.keyFormat) && k.uri != null && k.uri.startsWith("data:") && k.uri.contains("base64,")) {
                result.add(new DRMHeaderInfo(Base64.decode(k.uri.substring(k.uri.indexOf("base64,") + 7), Base64.DEFAULT)));
            }
        }
        return result;
    }

    public final boolean isCached() {
        // Only a playlist with a URL can be in the cache, under a path derived from the URL text.
        return url != null && CacheStore.exists(CacheStore.getCachePath(url.toString()));
    }

    public final synchronized void clearCache() {
        // Evicts this playlist's segments, then recurses into each fetched child playlist.
        for (MediaSegment s : segments) {
            s.evictFromCache();
        }
        for (HlsPlaylist child : children.values()) {
            child.clearCache();
        }
        // Only the top-level playlist's own entry is deleted; child playlists have a parent and
        // skip this step.
        if (url != null && parent == null) {
            CacheStore.delete(CacheStore.getCachePath(url.toString()));
        }
    }

    /**
     * An EXT-X-STREAM-INF entry.
     */
    public static final class Variant {
        public final int bandwidth;
        public final int width;
        public final int height;
        public final String codecs;
        public final String audio;
        public final String subtitles;
        public final String closedCaptions;
        public final URL uri;

        Variant(Map<String, String> a, URL uri) {
            this.uri = uri;
            // A missing BANDWIDTH gives 0; a present but non-numeric one throws
            // NumberFormatException, which the parser reports as a parse error.
            bandwidth = a.containsKey("BANDWIDTH") ? Integer.parseInt(a.get("BANDWIDTH")) : 0;
            // RESOLUTION has the form WIDTHxHEIGHT, so 1280x720 gives width 1280 and height 720;
            // without it both are 0.
            String[] resolution = a.containsKey("RESOLUTION") ? a.get("RESOLUTION").split("x") : new String[]{"0", "0"};
            width = Integer.parseInt(resolution[0]);
            height = Integer.parseInt(resolution[1]);
            codecs = a.get("CODECS");
            audio = a.get("AUDIO");
            subtitles = a.get("SUBTITLES");
            closedCaptions = a.get("CLOSED-CAPTIONS");
        }
    }

    /**
     * An EXT-X-MEDIA entry (AUDIO, VIDEO, SUBTITLES or CLOSED-CAPTIONS).
     */
    public static final class Rendition {
        public final String type;
        public final String groupId;
        public final String name;
        public final String language;
        public final boolean isDefault;
        public final boolean autoselect;
        public final String instreamId;
        public final URL uri;

        Rendition(Map<String, String> a, URL base) throws MalformedURLException {
            type = a.get("TYPE");
            groupId = a.get("GROUP-ID");
            name = a.get("NAME");
            language = a.get("LANGUAGE");
            isDefault = "YES".equals(a.get("DEFAULT"));
            autoselect = "YES".equals(a.get("AUTOSELECT"));
            instreamId = a.get("INSTREAM-ID");
            // URI is optional; when present it resolves against the master playlist's URL, and
            // must be absolute when there is none.
            uri = a.get("URI") == null ? null : base == null ? new URL(a.get("URI")) : new URL(base, a.get("URI"));
        }
    }
}
