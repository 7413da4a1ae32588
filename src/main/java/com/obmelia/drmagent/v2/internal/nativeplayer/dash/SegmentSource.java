/*
 * Turns a DASH MPD into an HLS media playlist for the player and serves the segments the proxy
 * then asks for. setParser must come before fetchManifest, which has the parser parse the MPD and
 * lists one video representation's chunks. loadSegment finds the chunk with a requested path,
 * fetches it unless cached and parks it in the loaded map; getSegment takes it out. The externally
 * set seekPending flag makes the next loadSegment release every representation first.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.subtitle.hls.SegmentRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the MPD for the parser and the segments the proxy asks for. The player is handed the
 * MPD as an HLS media playlist of the first video representation's segments (absolute URIs).
 */
final class SegmentSource {

    /**
     * Cleared at the end of each loadSegment, once every representation has been released.
     */
    boolean seekPending;
    private DashParser parser;
    private URL manifestUrl;
    private String selectedAudio;
    /**
     * Holds segments fetched but not yet handed out, keyed by URL path; both methods lock on it.
     */
    private final Map<String, TSSegmentInfo> loaded = new HashMap<String, TSSegmentInfo>();

    SegmentSource(List<DRMHeaderInfo> headerInfos, DRMAgentImpl agent) {
    }

    /**
     * A new parser gets the current MPD, fetched again.
     */
    final void setParser(DashParser parser) throws Exception {
        this.parser = parser;
        if (manifestUrl != null) {
            // Each parser given gets the MPD fetched anew, decoded as UTF-8.
            parser.setSource(manifestUrl, new String(NativePlayer.fetch(manifestUrl), "UTF-8"));
            parser.parse();
        }
    }

    final String fetchManifest(URL url) throws Exception {
        manifestUrl = url;
        setParser(parser);
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        // Only the first representation with a non-null toVideoQualityLevel goes into the
        // playlist; the break stops after it.
        for (DashRepresentation r : parser.representations.values()) {
            if (r.toVideoQualityLevel() != null) {
                for (DashRepresentation.DashChunk c : r.chunks) {
                    m3u8.append("#EXTINF:").append(c.duration).append(",\n").append(c.url.url).append('\n');
                }
                break;
            }
        }
        m3u8.append(parser.dynamic ? "" : "#EXT-X-ENDLIST\n");
        return m3u8.toString();
    }

    final void selectTrack(String name) {
        selectedAudio = name;
    }

    /**
     * Loads the chunk whose URL has that path. After a seek the chunks held so far are dropped.
     */
    final void loadSegment(String path, SegmentRequest segmentRequest) throws Exception {
        for (DashRepresentation r : parser.representations.values()) {
            if (seekPending) {
                r.release(-1);
            }
            // Audio representations other than the selected track are skipped; with no selection
            // all are searched.
            if (DashRepresentation.AUDIO_MIME_TYPES.contains(r.mimeType) && selectedAudio != null && !selectedAudio.equals(r.name)) {
                continue;
            }
            for (DashRepresentation.DashChunk c : r.chunks) {
                // Matching uses the path alone, so a query string is ignored. The loop does not
                // stop at a match, so a later representation with the same path overwrites the
                // entry.
                if (c.url.url instanceof URL && ((URL) c.url.url).getPath().equals(path)) {
                    long start = System.currentTimeMillis();
                    if (!c.isCached()) {
                        c.storeData(NativePlayer.fetch((URL) c.url.url));
                    }
                    synchronized (loaded) {
                        loaded.put(path, new TSSegmentInfo(c.getData(), System.currentTimeMillis() - start));
                    }
                }
            }
        }
        seekPending = false;
    }

    final TSSegmentInfo getSegment(String path) {
        synchronized (loaded) {
            // Removal means one load serves one getSegment; a second call for the same path
            // throws.
            TSSegmentInfo segment = loaded.remove(path);
            if (segment == null) {
                throw new DRMAgentException("No segment loaded for " + path, DRMError.UNEXPECTED_CONTENT_ERROR);
            }
            return segment;
        }
    }
}
