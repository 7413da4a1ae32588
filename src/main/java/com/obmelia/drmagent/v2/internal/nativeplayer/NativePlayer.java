/*
 * Holds the state of one streaming session of a content and leaves the format-specific work to
 * subclasses through hooks. The lifecycle runs as follows. After construction, content is assigned
 * and start() loads the manifest and registers the proxy handlers. openSession refreshes the
 * manifest and, when a proxy exists and is enabled, starts it with the playlist that a subclass
 * supplied through setPlaylist. destroy stops the proxy, releases the subclass's resources and
 * drops the playlist. Until a selection is stored, the track and level getters fall back to the
 * manifest's own lists. The static fetch reads manifests and segments over HTTP or from a local
 * URL.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.request.Request;
import com.obmelia.drmagent.v2.internal.subtitle.hls.SegmentRequest;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One streaming session of a content: the manifest behind it, its tracks and quality levels, and
 * the selection the player and the downloads read. Subclasses load their format's manifest; a
 * proxy, when there is one, serves the segments to a player that reads from the local output.
 */
public abstract class NativePlayer {

    /**
     * Null until start() copies it from content.
     */
    protected DRMAgentImpl agent;
    /**
     * Must be assigned before start(), which reads the agent from it.
     */
    protected DRMContentImpl content;
    /**
     * May be null. Every use below checks for null first.
     */
    protected final ProxyClass proxy;

    private final URL manifestUrl;
    private final List<DRMHeaderInfo> headerInfos;
    private final UUID streamId;
    protected final boolean headerless;
    /**
     * Set only through setPlaylist, handed to the proxy in openSession, and cleared by destroy.
     */
    private HlsPlaylist playlist;
    /**
     * False by default: the proxy only starts if setProxyEnabled(true) came before openSession.
     */
    private boolean proxyEnabled;
    private long bufferSize = -1;

    /**
     * Null means nothing chosen yet; getAudioTrack then falls back to the manifest's first track.
     */
    private DRMContent.AudioTrack audioTrack;
    private DRMContent.AudioQualityLevel audioQualityLevel = DRMContent.defaultAudioQualityLevel;
    private List<DRMContent.AudioTrack> audioTracks;
    /**
     * Never null: it starts at the none sentinel, and setSubtitleTrack maps null back to it.
     */
    private DRMContent.SubtitleTrack subtitleTrack = DRMContent.noneSubtitleTrack;
    private List<DRMContent.SubtitleTrack> subtitleTracks;
    /**
     * Null means no selection, in which case getSelectedVideoQualityLevels returns every level.
     */
    private List<DRMContent.VideoQualityLevel> selectedLevels;

    protected NativePlayer(URL manifestUrl, List<DRMHeaderInfo> headerInfos, UUID streamId, ProxyClass proxy, boolean headerless) {
        this.manifestUrl = manifestUrl;
        this.headerInfos = headerInfos;
        this.streamId = streamId;
        this.proxy = proxy;
        this.headerless = headerless;
    }

    /**
     * Called by create(..) once content is set: loads the manifest and hooks the proxy up.
     */
    protected final void start() throws Exception {
        // Throws NullPointerException if content was not set first.
        agent = content.getAgent();
        loadManifest();
        if (proxy != null) {
            // Runs after loadManifest, so a subclass's handler setup sees the loaded manifest. It
            // is skipped when there is no proxy.
            registerProxyHandlers();
        }
    }

    public final void openSession() throws Exception {
        // A no-op unless a subclass overrides it.
        refreshManifest();
        if (proxy != null && proxyEnabled) {
            // The playlist may still be null if no subclass called setPlaylist.
            proxy.start(playlist);
        }
    }

    /**
     * Ends the setup made for Download & Play: the first track to download becomes the played one
     * when none was chosen.
     */
    public final void finishSetup() {
        // Only fills a missing choice, and it picks from the download list, not from
        // getAudioTracks(). Example: with audioTracks [en, fr] and no track chosen, en becomes the
        // played track. An empty or null list leaves the track null.
        if (audioTrack == null && audioTracks != null && !audioTracks.isEmpty()) {
            audioTrack = audioTracks.get(0);
        }
    }

    public final void stop() {
        if (proxy != null) {
            proxy.stop();
        }
    }

    public final void destroy() {
        // Stops the proxy before the subclass frees its resources. Afterwards, a later openSession
        // needs a subclass to set a playlist again.
        stop();
        releaseResources();
        playlist = null;
    }

    public final File getOutputFile() {
        if (proxy == null) {
            // Only a proxy writes an output file, so without one this reports INVALID_STATE.
            throw new DRMAgentException("No proxy for this content", DRMError.INVALID_STATE);
        }
        return proxy.getOutputFile();
    }

    public final void setProxyEnabled(boolean enabled) {
        this.proxyEnabled = enabled;
    }

    public final void setBufferSize(long bufferSize) {
        this.bufferSize = bufferSize;
    }

    public final DRMContent.AudioTrack getAudioTrack() throws Exception {
        // The fallback is computed on each call and not stored. If the manifest has no tracks, the
        // default sentinel track is returned.
        if (audioTrack == null) {
            List<DRMContent.AudioTrack> tracks = getAudioTracks();
            return tracks.isEmpty() ? DRMContent.defaultAudioTrack : tracks.get(0);
        }
        return audioTrack;
    }

    /**
     * The track must be one the content has.
     */
    public final void setAudioTrack(DRMContent.AudioTrack track, DRMContent.AudioQualityLevel qualityLevel) throws Exception {
        DRMContent.AudioTrack found = null;
        // Tracks are matched with AudioTrackHelper.isSameAudioTrack, not equals, and the content's
        // own instance is kept rather than the argument.
        for (DRMContent.AudioTrack t : getAudioTracks()) {
            if (AudioTrackHelper.isSameAudioTrack(t, track)) {
                found = t;
                break;
            }
        }
        if (found == null) {
            throw new DRMAgentException("Audio track not in content: " + track, DRMError.INVALID_PARAMETER);
        }
        // The subclass hook runs before the fields change, so if it throws, the previous selection
        // stays in place.
        selectAudioTrack(found, qualityLevel);
        audioTrack = found;
        audioQualityLevel = qualityLevel;
    }

    public final DRMContent.AudioQualityLevel getAudioQualityLevel() {
        return audioQualityLevel;
    }

    /**
     * The audio tracks to download for Download & Play.
     */
    public final void setAudioTracks(List<DRMContent.AudioTrack> tracks) {
        // Kept by reference and separate from the manifest's list. finishSetup reads it.
        this.audioTracks = tracks;
    }

    public final DRMContent.SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

    public final void setSubtitleTrack(DRMContent.SubtitleTrack track) {
        this.subtitleTrack = track == null ? DRMContent.noneSubtitleTrack : track;
    }

    public final void setSubtitleTracks(List<DRMContent.SubtitleTrack> tracks) {
        this.subtitleTracks = tracks;
    }

    public final void setVideoQualityLevels(List<DRMContent.VideoQualityLevel> levels) {
        // The list is copied, so later changes by the caller don't alter the selection. A null
        // list throws NullPointerException.
        this.selectedLevels = new ArrayList<DRMContent.VideoQualityLevel>(levels);
    }

    /**
     * All levels until a selection is made.
     */
    public final List<DRMContent.VideoQualityLevel> getSelectedVideoQualityLevels() throws Exception {
        return selectedLevels != null ? selectedLevels : getVideoQualityLevels();
    }

    /**
     * Selects the levels whose selector key holds the value.
     */
    public final void setVideoQualityLevelSelector(String key, String value) throws Exception {
        // Built from the full list on each call, so one selector does not narrow an earlier one.
        // Levels without the key are left out.
        List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();
        for (DRMContent.VideoQualityLevel level : getVideoQualityLevels()) {
            Set<String> values = level.selectors.get(key);
            if (values != null && values.contains(value)) {
                result.add(level);
            }
        }
        // Example: levels tagged codec={avc} and codec={hevc}, with key "codec" and value "hevc",
        // select only the second. If nothing matches, the list is empty, not null, so the getter
        // no longer falls back to all levels.
        selectedLevels = result;
    }

    protected final List<DRMHeaderInfo> getHeaderInfos() {
        return headerInfos;
    }

    protected final URL getManifestUrl() {
        return manifestUrl;
    }

    protected final UUID getStreamId() {
        return streamId;
    }

    /**
     * Sets the playlist that openSession hands to the proxy.
     */
    protected final void setPlaylist(HlsPlaylist playlist) {
        this.playlist = playlist;
    }

    public abstract boolean isLive() throws Exception;

    public abstract List<DRMContent.AudioTrack> getAudioTracks() throws Exception;

    public abstract List<DRMContent.SubtitleTrack> getSubtitleTracks() throws Exception;

    public abstract List<DRMContent.VideoQualityLevel> getVideoQualityLevels() throws Exception;

    protected abstract void loadManifest() throws Exception;

    /**
     * This and the following hooks do nothing by default. Subclasses override the ones their
     * format needs.
     */
    protected void refreshManifest() throws Exception {
    }

    protected void releaseResources() {
    }

    public void onSeek(long time) {
    }

    protected void selectAudioTrack(DRMContent.AudioTrack track, DRMContent.AudioQualityLevel qualityLevel) throws Exception {
    }

    /**
     * Loads what a proxy request asks for; the proxy's handlers then answer it.
     */
    public String handleRequest(Request request, SegmentRequest segmentRequest) throws Exception {
        // By default, no answer is given.
        return null;
    }

    public final String handleRequest(Request request) throws Exception {
        // Supplies the subclass's current segment request, which is null by default.
        return handleRequest(request, getSegmentRequest());
    }

    protected SegmentRequest getSegmentRequest() {
        return null;
    }

    protected abstract boolean isHls();

    /**
     * Called from start() only when a proxy exists.
     */
    protected void registerProxyHandlers() {
    }

    /**
     * Reads a manifest or segment: over HTTP(S) through HttpRequests, else from the URL itself
     * (a local file). HTTP failures become the SDK's errors.
     */
    public static byte[] fetch(URL url) {
        try {
            // The check covers both http and https. The response body comes back as returned by
            // HttpRequests.
            if (url.getProtocol().startsWith("http")) {
                return HttpRequests.execute(new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.GET, url, 0), null).data;
            }
            // Any other protocol is read through the URL's own stream in 8 KB chunks until read
            // returns no more bytes.
            InputStream in = url.openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                // The stream is closed even when a read fails.
                in.close();
            }
        } catch (MediaRetrievalException e) {
            // Status 404 becomes NOT_FOUND and any other status a generic HTTP error. The original
            // exception is kept as the cause.
            throw new DRMAgentException("Error retrieving " + url + ": HTTP " + e.getStatusCode(),
                    e.getStatusCode() == 404 ? DRMError.IO_HTTP_ERROR_NOT_FOUND : DRMError.IO_HTTP_ERROR, e);
        } catch (IOException e) {
            // I/O failures, including local-file ones, are reported as network errors. Other
            // exception types pass through unchanged.
            throw new DRMAgentException("Error retrieving " + url + ": " + e.getMessage(), DRMError.IO_NETWORK_ERROR, e);
        }
    }
}
