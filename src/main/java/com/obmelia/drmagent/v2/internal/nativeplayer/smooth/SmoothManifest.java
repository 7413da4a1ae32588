/*
 * Parses a Smooth Streaming client manifest from raw bytes into stream elements, each holding
 * quality levels and a chunk timeline expanded from its c elements. It also collects every
 * protection header whose SystemID matches PLAYREADY_SYSTEM_ID and reads an LA_URL from them. All
 * parsing happens in the constructor, which throws on a wrong root element or when there is no
 * StreamIndex, so an instance always has at least one stream. Lookups pick streams by type and
 * name in document order. The to... methods convert streams into the DRMContent track and
 * quality-level types. The cache methods key on the manifest URI's string form through CacheStore.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import android.util.Base64;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A parsed Smooth Streaming client manifest (SmoothStreamingMedia): its stream elements with
 * quality levels and chunks, and the PlayReady protection header.
 */
public final class SmoothManifest {

    private static final String PLAYREADY_SYSTEM_ID = "9a04f079-9840-4286-ab92-e65be0885f95";
    /**
     * The match is non-greedy and uses DOTALL, so group 1 is the text of the first LA_URL element
     * with surrounding whitespace, line breaks included, trimmed off.
     */
    private static final Pattern LA_URL = Pattern.compile("<LA_URL>\\s*(.*?)\\s*</LA_URL>", Pattern.DOTALL);

    private final URI uri;
    private final boolean live;
    private final List<StreamElement> streams = new ArrayList<StreamElement>();
    private final List<DRMHeaderInfo> headerInfos = new ArrayList<DRMHeaderInfo>();
    /**
     * Stays null until a matching protection header is read; each matching header overwrites it,
     * so the last one wins even when it has no LA_URL.
     */
    private String licenseUrl;

    /**
     * Fetches and parses the manifest at uri.
     */
    public static SmoothManifest fetch(URI uri) throws DRMAgentException {
        try {
            // A URI that toURL rejects as malformed is reported as INVALID_PARAMETER; problems
            // with the fetched bytes are raised by the constructor instead.
            return new SmoothManifest(uri, NativePlayer.fetch(uri.toURL()));
        } catch (java.net.MalformedURLException e) {
            throw new DRMAgentException("Not a URL: " + uri, DRMError.INVALID_PARAMETER, e);
        }
    }

    public SmoothManifest(URI uri, byte[] data) throws DRMAgentException {
        this.uri = uri;
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // external entities and DTDs are not fetched: they resolve to nothing
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            root = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            // Any builder or parse failure, malformed XML included, becomes
            // MEDIA_DESCRIPTOR_PARSE_ERROR with the cause kept.
            throw new DRMAgentException("Not a Smooth Streaming manifest: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
        }
        // Only the qualified tag name is checked; the factory is left at its default, which is not
        // namespace aware, so a prefixed root does not match.
        if (!"SmoothStreamingMedia".equals(root.getTagName())) {
            throw new DRMAgentException("Not a Smooth Streaming manifest: <" + root.getTagName() + ">", DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
        // TimeScale defaults to 10,000,000 units per second when absent and is the default for
        // each StreamIndex's own TimeScale; a value that is not a whole number throws
        // NumberFormatException, which is not wrapped.
        long timeScale = attr(root, "TimeScale", 10000000L);
        // Compared case-insensitively; a missing attribute or any other value means on-demand.
        live = "TRUE".equalsIgnoreCase(root.getAttribute("IsLive"));
        for (Element e : children(root, "StreamIndex")) {
            streams.add(new StreamElement(e, timeScale));
        }
        for (Element p : children(root, "Protection")) {
            for (Element h : children(p, "ProtectionHeader")) {
                // SystemID may be wrapped in braces, so they are stripped before the
                // case-insensitive compare; headers of other systems are skipped.
                if (PLAYREADY_SYSTEM_ID.equalsIgnoreCase(h.getAttribute("SystemID").replace("{", "").replace("}", ""))) {
                    // The element text is base64 of the raw protection object; malformed base64
                    // makes Base64.decode throw IllegalArgumentException out of the constructor.
                    byte[] header = Base64.decode(h.getTextContent().trim(), Base64.DEFAULT);
                    headerInfos.add(new DRMHeaderInfo(header));
                    licenseUrl = readLicenseUrl(header);
                }
            }
        }
        // Checked after the protection data, so a manifest holding only protection data still
        // fails, with MEDIA_NO_STREAMS_AVAILABLE.
        if (streams.isEmpty()) {
            throw new DRMAgentException("No streams in manifest", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
        }
    }

    /**
     * The LA_URL of a PlayReady object (records of UTF-16LE WRMHEADER XML), or null.
     */
    public static String readLicenseUrl(byte[] playReadyObject) {
        // The object's total length, record count and each record's type and length are all read
        // low byte first.
        ByteBuffer b = ByteBuffer.wrap(playReadyObject).order(ByteOrder.LITTLE_ENDIAN);
        String xml;
        // The record layout is assumed only when the first int equals the array's length;
        // otherwise the whole array is decoded as a single UTF-16LE text.
        if (b.remaining() > 6 && b.getInt(0) == playReadyObject.length) {
            StringBuilder all = new StringBuilder();
            // The record count sits at offset 4 and the first record at offset 6; each record is a
            // 2-byte type, a 2-byte byte length and then that many bytes.
            int count = b.getShort(4), pos = 6;
            // The loop also stops once fewer than 4 bytes remain for a record head.
            for (int i = 0; i < count && pos + 4 <= playReadyObject.length; i++) {
                // The length is read unsigned through & 0xffff, so 0x8000 means 32768 bytes; the
                // type stays signed but is only compared with 1.
                int type = b.getShort(pos), len = b.getShort(pos + 2) & 0xffff;
                // Only type 1 records are decoded as text; other records are skipped by their
                // length, e.g. a 10-byte record at pos 6 moves pos to 6 + 4 + 10 = 20.
                if (type == 1) {
                    all.append(new String(playReadyObject, pos + 4, len, java.nio.charset.Charset.forName("UTF-16LE")));
                }
                pos += 4 + len;
            }
            xml = all.toString();
        } else {
            xml = new String(playReadyObject, java.nio.charset.Charset.forName("UTF-16LE"));
        }
        // The first match anywhere in the decoded text is taken without any XML parsing; no LA_URL
        // gives null.
        Matcher m = LA_URL.matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    public final List<DRMHeaderInfo> getDRMHeaderInfos() {
        // Returns the field itself, so a change through the returned list changes the manifest.
        return headerInfos;
    }

    public final String getLicenseUrl() {
        return licenseUrl;
    }

    public final boolean isLive() {
        return live;
    }

    public final URI getUri() {
        return uri;
    }

    /**
     * Chunk URL templates are relative to the manifest's folder.
     */
    public final URI getBaseUri() {
        return uri.resolve(".");
    }

    public final String getCacheUrl() {
        // The manifest URI string is the cache identity; toCacheKey turns it into the key that
        // isCached and clearCachedData pass to CacheStore.
        return uri.toString();
    }

    public static String toCacheKey(String cacheUrl) {
        return CacheStore.toCacheKey(cacheUrl);
    }

    public final boolean isCached() {
        return CacheStore.exists(toCacheKey(getCacheUrl()));
    }

    public final void clearCachedData() {
        CacheStore.delete(toCacheKey(getCacheUrl()));
    }

    /**
     * The manifest states no preference; DownloadManagerImpl then goes by the request.
     */
    public final boolean isHighestQualityPreferred() {
        return false;
    }

    public final List<StreamElement> getStreams() {
        return streams;
    }

    public final StreamElement getVideoStream() {
        // Takes the first stream in document order whose lowercased Type is video; gives null when
        // there is none.
        for (StreamElement s : streams) {
            if (s.isVideo()) {
                return s;
            }
        }
        return null;
    }

    public final StreamElement getAudioOnlyStream() {
        return getAudioStream(null);
    }

    /**
     * The audio stream of that name; null gives the first audio stream.
     */
    public final StreamElement getAudioStream(String name) {
        return find("audio", name);
    }

    public final StreamElement getSubtitleStream(String name) {
        return find("text", name);
    }

    /** The first stream of that type (null: any type) and name (null: any name). */
    private StreamElement find(String type, String name) {
        for (StreamElement s : streams) {
            // The name is compared with the stored name, which defaults to the type, so an unnamed
            // audio stream is found by the name audio.
            if ((type == null || type.equals(s.type)) && (name == null || name.equals(s.name))) {
                return s;
            }
        }
        return null;
    }

    /**
     * The video stream holding the highest (or lowest) bit rate; the audio stream when there is
     * no video.
     */
    public final StreamElement getHighestQualityStream() {
        return extremeStream(true);
    }

    public final StreamElement getLowestQualityStream() {
        return extremeStream(false);
    }

    /**
     * Walks every quality level of every video stream; other stream types contribute nothing
     * through the empty list. Because best starts null, the first level always wins, so bestRate 0
     * never acts as a floor for the lowest search. Ties keep the earlier stream. Example: one
     * video stream with 300 and 1500 and another with 800 gives the first stream both as highest
     * (1500) and as lowest (300).
     */
    private StreamElement extremeStream(boolean highest) {
        StreamElement best = null;
        int bestRate = 0;
        for (StreamElement s : streams) {
            for (QualityLevel q : s.isVideo() ? s.qualityLevels : Collections.<QualityLevel>emptyList()) {
                if (best == null || (highest ? q.bitrate > bestRate : q.bitrate < bestRate)) {
                    best = s;
                    bestRate = q.bitrate;
                }
            }
        }
        // Without any video level this falls back to the first audio stream, which is null when
        // there is none.
        return best != null ? best : getAudioOnlyStream();
    }

    /**
     * The quality level of that bit rate in the named stream (null: the video stream), with that
     * FourCC when one is given.
     */
    public final QualityLevel findQualityLevel(int bitrate, String streamName, String fourCC) {
        // A named stream is searched by name across all types; with no name, only the first video
        // stream is searched.
        StreamElement s = streamName == null ? getVideoStream() : find(null, streamName);
        for (QualityLevel q : s == null ? Collections.<QualityLevel>emptyList() : s.qualityLevels) {
            if (q.bitrate == bitrate && (fourCC == null || fourCC.equals(q.fourCC))) {
                return q;
            }
        }
        // A missing stream or no matching level throws instead of returning null.
        throw new DRMAgentException("No quality level of bit rate " + bitrate, DRMError.INVALID_PARAMETER);
    }

    public final QualityLevel findTrackQualityLevel(String audioStreamName, int index) {
        // index is the position in the stream's list, not the Index attribute; a missing audio
        // stream or an out-of-range index throws.
        return getAudioStream(audioStreamName).qualityLevels.get(index);
    }

    /**
     * The content's video quality levels, the level's custom attributes as selectors.
     */
    public final List<DRMContent.VideoQualityLevel> toVideoQualityLevels() {
        List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();
        for (StreamElement s : streams) {
            if (!s.isVideo()) {
                continue;
            }
            for (QualityLevel q : s.qualityLevels) {
                // The copy leaves the level's own customAttributes unchanged while FourCC is
                // added; a custom attribute named FourCC is overwritten here.
                Map<String, String> metaData = new HashMap<String, String>(q.customAttributes);
                metaData.put("FourCC", q.fourCC);
                // FourCC H264 or AVC1 maps to H264 and WVC1 maps to VC1, case-insensitively; any
                // other FourCC, the empty one included, is UNKNOWN. Profile and level are not
                // read, so they stay UNKNOWN.
                DRMContent.VideoQualityLevel level = new DRMContent.VideoQualityLevel(
                        "H264".equalsIgnoreCase(q.fourCC) || "AVC1".equalsIgnoreCase(q.fourCC) ? DRMContent.VideoCodec.H264
                                : "WVC1".equalsIgnoreCase(q.fourCC) ? DRMContent.VideoCodec.VC1 : DRMContent.VideoCodec.UNKNOWN,
                        DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN, q.bitrate, q.maxWidth, q.maxHeight, metaData);
                // Each custom attribute becomes a selector with one allowed value, e.g. Name hd
                // with Value 1 gives the selector hd -> {1}.
                for (Map.Entry<String, String> a : q.customAttributes.entrySet()) {
                    level.selectors.put(a.getKey(), new HashSet<String>(Collections.singleton(a.getValue())));
                }
                result.add(level);
            }
        }
        return result;
    }

    public final List<DRMContent.AudioTrack> toAudioTracks() {
        List<DRMContent.AudioTrack> result = new ArrayList<DRMContent.AudioTrack>();
        for (StreamElement s : streams) {
            if ("audio".equals(s.type)) {
                List<DRMContent.AudioQualityLevel> levels = new ArrayList<DRMContent.AudioQualityLevel>();
                for (QualityLevel q : s.qualityLevels) {
                    // Audio levels carry only the bitrate, and the track gets empty metadata.
                    levels.add(new DRMContent.AudioQualityLevel(q.bitrate));
                }
                result.add(new DRMContent.AudioTrack(s.language, s.name, levels, new HashMap<String, String>()));
            }
        }
        return result;
    }

    public final List<DRMContent.SubtitleTrack> toSubtitleTracks() {
        List<DRMContent.SubtitleTrack> result = new ArrayList<DRMContent.SubtitleTrack>();
        for (StreamElement s : streams) {
            if ("text".equals(s.type)) {
                DRMContent.FourCC fourCC = DRMContent.FourCC.UNKNOWN;
                for (DRMContent.FourCC f : DRMContent.FourCC.values()) {
                    // Only the first quality level's FourCC decides, matched by enum constant name
                    // case-insensitively; it stays UNKNOWN when there are no levels or no constant
                    // matches.
                    if (!s.qualityLevels.isEmpty() && f.name().equalsIgnoreCase(s.qualityLevels.get(0).fourCC)) {
                        fourCC = f;
                    }
                }
                // Subtype CAPT, compared case-sensitively, marks closed captions; any other
                // subtype is a plain subtitle.
                result.add(new DRMContent.SubtitleTrack(s.language, s.name, "CAPT".equals(s.subtype)
                        ? DRMContent.SubtitleTrackType.CLOSED_CAPTIONS : DRMContent.SubtitleTrackType.SUBTITLE, new HashMap<String, String>(), fourCC));
            }
        }
        return result;
    }

    private static long attr(Element e, String name, long def) {
        String v = e.getAttribute(name);
        // getAttribute gives the empty string for a missing attribute, so empty means the default;
        // otherwise the trimmed value must be a whole decimal number, or NumberFormatException is
        // thrown.
        return v.isEmpty() ? def : Long.parseLong(v.trim());
    }

    private static List<Element> children(Element parent, String tag) {
        // Only direct children are returned, unlike getElementsByTagName, so elements with the
        // same tag deeper in the tree are not picked up.
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * A StreamIndex: one media type, its quality levels and its chunk timeline.
     */
    public static final class StreamElement {
        /**
         * Package-private so the SmoothManifest lookups can read them; type is lowercased, so
         * Video and VIDEO both count as video.
         */
        final String type;
        final String subtype;
        final String name;
        final String language;
        private final String urlTemplate;
        private final int timeScale;
        private final List<QualityLevel> qualityLevels = new ArrayList<QualityLevel>();
        private final List<ChunkInfo> chunks = new ArrayList<ChunkInfo>();

        StreamElement(Element e, long manifestTimeScale) {
            type = e.getAttribute("Type").toLowerCase(Locale.ROOT);
            subtype = e.getAttribute("Subtype");
            // A missing Name falls back to the lowercased type, e.g. an unnamed audio stream is
            // named audio.
            name = e.getAttribute("Name").isEmpty() ? type : e.getAttribute("Name");
            language = e.getAttribute("Language");
            urlTemplate = e.getAttribute("Url");
            // Inherits the manifest's TimeScale when the StreamIndex has none, and narrows it to
            // int.
            timeScale = (int) attr(e, "TimeScale", manifestTimeScale);
            for (Element q : children(e, "QualityLevel")) {
                qualityLevels.add(new QualityLevel(q));
            }
            // Expands the c elements: t is a chunk's start, defaulting to the end of the previous
            // chunk; d is its duration, 0 if missing; r is how many times it repeats, default 1.
            // Example: c t=0 d=20 r=3 followed by c d=10 yields chunks at 0, 20 and 40 lasting 20
            // each, then one at 60 lasting 10.
            long next = 0;
            for (Element c : children(e, "c")) {
                long start = attr(c, "t", next);
                long d = attr(c, "d", 0L);
                // An r of 0 or less adds no chunk, but next is still set to that element's start.
                for (long r = attr(c, "r", 1L); r > 0; r--) {
                    chunks.add(new ChunkInfo(chunks.size(), start, d));
                    start += d;
                }
                next = start;
            }
        }

        final boolean isVideo() {
            return "video".equals(type);
        }

        public final String getType() {
            return type;
        }

        public final String getName() {
            return name;
        }

        public final String getLanguage() {
            return language;
        }

        public final String getUrlTemplate() {
            return urlTemplate;
        }

        public final Integer getTimeScale() {
            return timeScale;
        }

        public final List<QualityLevel> getQualityLevels() {
            return qualityLevels;
        }

        public final List<ChunkInfo> getChunks() {
            return chunks;
        }

        /**
         * In time-scale units, up to the end of the last chunk.
         */
        public final long getDuration() {
            // Uses the last chunk's end, so a timeline not starting at 0 includes its starting
            // offset, while getTotalDuration only sums durations. Example: chunks at 100 and 120,
            // each of duration 20, give 140 here and 40 there.
            return chunks.isEmpty() ? 0 : chunks.get(chunks.size() - 1).startTime + chunks.get(chunks.size() - 1).duration;
        }

        public final double getTotalDuration() {
            double total = 0;
            for (ChunkInfo c : chunks) {
                total += c.duration;
            }
            return total;
        }

        public final long getMaxChunkDuration() {
            long max = 0;
            for (ChunkInfo c : chunks) {
                max = Math.max(max, c.duration);
            }
            // Gives 0 when there are no chunks.
            return max;
        }
    }

    /**
     * One QualityLevel element; missing numeric attributes read as 0 and a missing FourCC reads as
     * the empty string.
     */
    public static final class QualityLevel {
        public final int index;
        public final int bitrate;
        public final String fourCC;
        public final int maxWidth;
        public final int maxHeight;
        public final Map<String, String> customAttributes = new HashMap<String, String>();

        QualityLevel(Element e) {
            index = (int) attr(e, "Index", 0L);
            bitrate = (int) attr(e, "Bitrate", 0L);
            fourCC = e.getAttribute("FourCC");
            maxWidth = (int) attr(e, "MaxWidth", 0L);
            maxHeight = (int) attr(e, "MaxHeight", 0L);
            for (Element c : children(e, "CustomAttributes")) {
                for (Element a : children(c, "Attribute")) {
                    // A repeated attribute Name keeps the last Value.
                    customAttributes.put(a.getAttribute("Name"), a.getAttribute("Value"));
                }
            }
        }
    }

    /**
     * One timeline entry; index is its position in the stream's chunk list, and times are in the
     * stream's time-scale units.
     */
    public static final class ChunkInfo {
        private final int index;
        private final long startTime;
        private final long duration;

        ChunkInfo(int index, long startTime, long duration) {
            this.index = index;
            this.startTime = startTime;
            this.duration = duration;
        }

        public final int getIndex() {
            return index;
        }

        public final long getStartTime() {
            return startTime;
        }

        public final long getDuration() {
            return duration;
        }
    }
}
