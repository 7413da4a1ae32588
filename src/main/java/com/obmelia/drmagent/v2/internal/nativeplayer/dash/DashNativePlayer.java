/*
 * Plays DASH content by keeping a DashParser and a SegmentSource, where the source always reads
 * from the parser currently held. ensureParser builds a new parser when there is none or the
 * current one reports itself invalid, passing along the old representations map. loadManifest
 * fetches the manifest text through the source and hands it on as an HlsPlaylist. The track and
 * quality getters derive their lists from the parser's representations, so they need a parser
 * built first. Proxy media-segment requests go through DashRequestHandler, which moves a segment's
 * data reference into the response.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.FourCC;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrackType;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.Logger;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.response.ResponseData;
import com.obmelia.drmagent.v2.internal.nativeplayer.request.Request;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.internal.subtitle.hls.SegmentRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public final class DashNativePlayer extends NativePlayer {



    public static String TAG = "DashNativePlayerHelper";

    /**
     * Replaced by ensureParser whenever it becomes invalid; null before the first build and after
     * releaseResources.
     */
    private DashParser parser;
    private SegmentSource segmentSource;


    /**
     * Private, so instances come from create, which also sets content and starts the player.
     */
    private DashNativePlayer(URL manifestUrl, List<DRMHeaderInfo> headerInfos, UUID streamId, ProxyClass proxy) {
        super(manifestUrl, headerInfos, streamId, proxy, false);
    }

    @Override
    protected final void refreshManifest() throws Exception {
        // Only revalidates the parser; the manifest text is not fetched again here.
        ensureParser();
    }

    @Override
    public final boolean isLive() {
        return this.parser.dynamic;
    }

    // Creates a new parser when there is none or the current one is no longer valid
    private void ensureParser() throws Exception {
        if (this.parser == null || !this.parser.isValid()) {
            // The old map is passed to the new parser, or null on the first build.
            Map<String, DashRepresentation> representations = this.parser != null ? this.parser.representations : null;
            this.parser = new DashParser(agent, representations);
            this.parser.parse();
            // Without this the source would keep reading from the replaced parser.
            if (this.segmentSource != null) {
                this.segmentSource.setParser(this.parser);
            }
        }

    }

    @Override
    protected final void loadManifest() throws Exception {
        this.segmentSource = new SegmentSource(this.getHeaderInfos(), agent);
        // Needed because ensureParser calls setParser only when it builds a new parser, so a
        // still-valid parser would otherwise never reach the fresh source.
        if (this.parser != null) {
            this.segmentSource.setParser(this.parser);
        }

        this.ensureParser();
        String manifest = this.segmentSource.fetchManifest(this.getManifestUrl());
        // Stays -1 when there is no audio representation; otherwise it takes the width field of
        // the first audio representation in the map's iteration order.
        int i = -1;
        Iterator iterator = this.parser.representations.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            DashRepresentation representation = (DashRepresentation) entry.getValue();
            if (DashRepresentation.AUDIO_MIME_TYPES.contains(representation.mimeType)) {
                i = representation.width;
                break;
            }
        }

        HlsPlaylist playlist = new HlsPlaylist(this.agent, manifest);
        playlist.setIndex(i);
        this.setPlaylist(playlist);
    }

    @Override
    protected final void releaseResources() {
        this.segmentSource = null;
        this.parser = null;
    }

    @Override
    public final void onSeek(long time) {
        if (this.segmentSource != null) {
            // Only raises the flag; the source decides what a pending seek means.
            this.segmentSource.seekPending = true;
        }

    }

    @Override
    public final List<DRMContent.AudioTrack> getAudioTracks() throws Exception {
        // Each audio representation becomes one track with the default audio quality level and an
        // empty map.
        ArrayList audioTracks = new ArrayList();
        Iterator iterator = this.parser.representations.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry e = (Entry) iterator.next();
            DashRepresentation r = (DashRepresentation) e.getValue();
            if (DashRepresentation.AUDIO_MIME_TYPES.contains(r.mimeType)) {
                audioTracks.add(new DRMContent.AudioTrack(r.language, r.name, Arrays.asList(new AudioQualityLevel[]{DRMContent.defaultAudioQualityLevel}), Collections.emptyMap()));
            }
        }

        return audioTracks;
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        // Only representations whose codecs string is exactly "wvtt" become subtitle tracks.
        ArrayList subtitleTracks = new ArrayList();
        Iterator iterator = this.parser.representations.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry e = (Entry) iterator.next();
            DashRepresentation r = (DashRepresentation) e.getValue();
            if (r.codecs != null && r.codecs.equals("wvtt")) {
                subtitleTracks.add(new DRMContent.SubtitleTrack(null, r.language, SubtitleTrackType.SUBTITLE, Collections.emptyMap(), FourCC.UNKNOWN));
            }
        }

        return subtitleTracks;
    }

    @Override
    protected final void selectAudioTrack(DRMContent.AudioTrack track, AudioQualityLevel qualityLevel) {
        // Selection goes by the track's name alone; the quality level argument is not used.
        this.segmentSource.selectTrack(track.name);
    }

    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() throws Exception {
        // Representations for which toVideoQualityLevel returns null, such as audio or unsupported
        // codecs, are skipped.
        ArrayList videoQualityLevels = new ArrayList();
        Iterator iterator = this.parser.representations.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry rep = (Entry) iterator.next();
            DashRepresentation r = (DashRepresentation) rep.getValue();
            DRMContent.VideoQualityLevel vql = r.toVideoQualityLevel();
            if (vql != null) {
                videoQualityLevels.add(vql);
            }
        }

        return videoQualityLevels;
    }

    @Override
    public final String handleRequest(Request request, SegmentRequest segmentRequest) throws Exception {
        // Revalidating first means an invalid parser is replaced before the segment is looked up;
        // only the URL path is passed on, and the method always returns null.
        this.ensureParser();
        URL requestURL = new URL(request.url);
        this.segmentSource.loadSegment(requestURL.getPath(), segmentRequest);
        return null;
    }

    public static DashNativePlayer create(DRMContentImpl content, List<DRMHeaderInfo> headerInfos, URL url, UUID streamId, int port, boolean locallyDecrypt) throws Exception {
        // A proxy exists only for local decryption; otherwise the player holds a null proxy.
        ProxyClass proxy = locallyDecrypt ? new ProxyClass(content.getAgent(), url, streamId, port, 1, content.isDownloadAndPlay()) : null;
        DashNativePlayer player = new DashNativePlayer(url, headerInfos, streamId, proxy);
        player.content = content;
        player.start();

        return player;
    }

    @Override
    protected final SegmentRequest getSegmentRequest() {
        return null;
    }

    @Override
    protected final boolean isHls() {
        return false;
    }

    @Override
    protected final void registerProxyHandlers() {
        this.proxy.addHandler(new DashRequestHandler(this));
    }

    /**
     * Reads the enclosing player's segmentSource, so it sees whichever source loadManifest last
     * created.
     */
    final class DashRequestHandler extends AbstractRequestHandler {

        private String tag = "DashProxyRequestHandler";

        public DashRequestHandler(NativePlayer player) {
            super(player);
        }

        @Override
        protected final void handleMediaSegment(Request request, ResponseData response) {
            try {
                URL requestUrl = new URL(request.url);
                TSSegmentInfo segment = segmentSource.getSegment(requestUrl.getPath());
                // The data reference and size move into the response, then are zeroed on the
                // segment so it no longer holds them.
                response.dataReference = segment._dataReference;
                response.segmentSize = segment._segmentSize;
                response.handled = true;
                response.throughPut = segment._throughPut;
                segment._dataReference = 0L;
                segment._segmentSize = 0;

            } catch (Exception e) {
                Logger.logError(this.tag, "[handleMediaSegment] error handling media segment");
                // Agent exceptions pass through unchanged; anything else, including a failed URL
                // parse, is wrapped as an unexpected content error.
                if (e instanceof DRMAgentException) {
                    throw (DRMAgentException) e;
                } else {
                    throw new DRMAgentException(e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR);
                }
            }
        }
    }
}
