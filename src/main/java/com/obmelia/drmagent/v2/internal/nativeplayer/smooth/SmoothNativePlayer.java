/*
 * Plays a Smooth Streaming presentation through the NativePlayer base. The manifest is either
 * handed to create or fetched in loadManifest. refreshManifest fetches it again when live and,
 * when a decrypting proxy exists, turns the video timeline into an HLS playlist for that proxy.
 * Track and quality-level queries are answered from the current manifest, so they reflect the
 * latest fetch. create wires in the content and starts the player before returning it.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Session of a Smooth Streaming presentation; tracks and quality levels come from its manifest.
 */
public final class SmoothNativePlayer extends NativePlayer {

    private SmoothManifest manifest;

    private SmoothNativePlayer(URL url, List<DRMHeaderInfo> headerInfos, UUID streamId, ProxyClass proxy, SmoothManifest manifest) {
        super(url, headerInfos, streamId, proxy, false);
        this.manifest = manifest;
    }

    public static SmoothNativePlayer create(DRMContentImpl content, List<DRMHeaderInfo> headerInfos, URL url, UUID streamId, int port, SmoothManifest manifest, boolean locallyDecrypt) throws Exception {
        // A proxy is created only for local decryption; otherwise proxy stays null and
        // refreshManifest builds no playlist.
        ProxyClass proxy = locallyDecrypt ? new ProxyClass(content.getAgent(), url, streamId, port, 1, content.isDownloadAndPlay()) : null;
        SmoothNativePlayer player = new SmoothNativePlayer(url, headerInfos, streamId, proxy, manifest);
        // content is assigned after construction but before start, so the session starts with it
        // in place.
        player.content = content;
        player.start();
        return player;
    }

    @Override
    protected final void loadManifest() throws Exception {
        // Skipped when create was given a manifest, so this fetch happens only when none was
        // passed.
        if (manifest == null) {
            manifest = SmoothManifest.fetch(new URI(getManifestUrl().toString()));
        }
    }

    /**
     * A live manifest is fetched again when the session opens. A proxy is handed the stream as an
     * HLS media playlist of the video's first quality level (absolute URIs).
     */
    @Override
    protected final void refreshManifest() throws Exception {
        if (manifest.isLive()) {
            manifest = SmoothManifest.fetch(manifest.getUri());
        }
        SmoothManifest.StreamElement video = manifest.getVideoStream();
        // A manifest without a video stream produces no playlist.
        if (proxy != null && video != null) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
            for (SmoothManifest.ChunkInfo c : video.getChunks()) {
                // EXTINF is in seconds, duration divided by the time scale, e.g. 20000000 over
                // 10000000 gives 2.0; every chunk is addressed with the first quality level,
                // whatever its bitrate.
                m3u8.append("#EXTINF:").append((double) c.getDuration() / video.getTimeScale()).append(",\n").append(SmoothChunkUtils.buildChunkUri(
                        manifest.getBaseUri(), video.getUrlTemplate(), video.getQualityLevels().get(0), c.getStartTime(), c.getIndex())).append('\n');
            }
            // Only an on-demand playlist gets EXT-X-ENDLIST, marking it complete; a live one stays
            // open.
            setPlaylist(new HlsPlaylist(agent, m3u8.append(manifest.isLive() ? "" : "#EXT-X-ENDLIST\n").toString()));
        }
    }

    @Override
    public final boolean isLive() {
        return manifest.isLive();
    }

    @Override
    public final List<DRMContent.AudioTrack> getAudioTracks() {
        return manifest.toAudioTracks();
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return manifest.toSubtitleTracks();
    }

    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        return manifest.toVideoQualityLevels();
    }

    @Override
    protected final boolean isHls() {
        return false;
    }
}
