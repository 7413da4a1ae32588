/*
 * Describes an HLS presentation to the native player framework: the master playlist, given or
 * fetched by loadManifest, supplies video quality levels from its variants and audio and subtitle
 * tracks from its renditions. create builds a proxy only for local decryption, stores the content
 * and starts the session. refreshManifest replaces the playlist only when it is live, and every
 * list is rebuilt from the current playlist on each call.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.hls;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Session of an HTTP Live Streaming presentation; video quality levels are the master playlist's
 * variants, audio and subtitle tracks its renditions.
 */
public final class HlsNativePlayer extends NativePlayer {

    private HlsPlaylist playlist;

    private HlsNativePlayer(URL url, List<DRMHeaderInfo> headerInfos, UUID streamId, ProxyClass proxy, boolean headerless, HlsPlaylist playlist) {
        super(url, headerInfos, streamId, proxy, headerless);
        this.playlist = playlist;
    }

    public static HlsNativePlayer create(DRMContentImpl content, List<DRMHeaderInfo> headerInfos, URL url, UUID streamId, int port, int bufferCount, boolean headerless, HlsPlaylist playlist, boolean locallyDecrypt) throws Exception {
        // With locallyDecrypt false no proxy is made and null goes to the base class.
        ProxyClass proxy = locallyDecrypt ? new ProxyClass(content.getAgent(), url, streamId, port, bufferCount, content.isDownloadAndPlay()) : null;
        HlsNativePlayer player = new HlsNativePlayer(url, headerInfos, streamId, proxy, headerless, playlist);
        player.content = content;
        player.start();
        return player;
    }

    @Override
    protected final void loadManifest() throws Exception {
        // A playlist handed to create is used as is; only a missing one is fetched from the
        // manifest URL.
        if (playlist == null) {
            playlist = HlsPlaylist.fetch(getManifestUrl());
        }
        setPlaylist(playlist);
    }

    /**
     * A live playlist is fetched again when the session opens.
     */
    @Override
    protected final void refreshManifest() throws Exception {
        // A playlist that is not live stays as first loaded.
        if (playlist.isLive()) {
            playlist = HlsPlaylist.fetch(getManifestUrl());
            setPlaylist(playlist);
        }
    }

    @Override
    public final boolean isLive() throws Exception {
        return playlist.isLive();
    }

    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();
        for (HlsPlaylist.Variant v : playlist.variants) {
            // A variant without CODECS becomes an empty string, so it is kept with codec UNKNOWN
            // whatever its height.
            String codecs = v.codecs == null ? "" : v.codecs;
            // Detection is by substring: "avc1.4d401f" gives H264, "hvc1..." or "hev1..." gives
            // H265, anything else UNKNOWN.
            DRMContent.VideoCodec codec = codecs.contains("avc") ? DRMContent.VideoCodec.H264
                    : codecs.contains("hvc") || codecs.contains("hev") ? DRMContent.VideoCodec.H265 : DRMContent.VideoCodec.UNKNOWN;
            // A variant such as CODECS="mp4a.40.2" with height 0 and no video codec is dropped as
            // audio-only.
            if (v.height == 0 && codec == DRMContent.VideoCodec.UNKNOWN && !codecs.isEmpty()) {
                continue; // an audio-only variant
            }
            Map<String, String> metaData = new HashMap<String, String>();
            metaData.put("CODECS", codecs);
            result.add(new DRMContent.VideoQualityLevel(codec, profile(codecs), DRMContent.VideoProfileLevel.UNKNOWN, v.bandwidth, v.width, v.height, metaData));
        }
        return result;
    }

    private static DRMContent.VideoProfile profile(String codecs) {
        int i = codecs.indexOf("avc1.");
        // Reads the two hex digits after "avc1.": for "avc1.640028" the substring "64" is 100, the
        // high profile. No prefix, or fewer than two characters after it, gives -1 and so UNKNOWN.
        switch (i < 0 || codecs.length() < i + 7 ? -1 : Integer.parseInt(codecs.substring(i + 5, i + 7), 16)) {
            case 66:
                return DRMContent.VideoProfile.H264_BASE_PROFILE;
            case 77:
                return DRMContent.VideoProfile.H264_MAIN_PROFILE;
            case 88:
                return DRMContent.VideoProfile.H264_EXTENDED_PROFILE;
            case 100:
                return DRMContent.VideoProfile.H264_HIGH_PROFILE;
            default:
                return DRMContent.VideoProfile.UNKNOWN;
        }
    }

    /**
     * One track per AUDIO rendition name and language, whichever groups list it; without renditions the
     * variants carry the audio: the single track.
     */
    @Override
    public final List<DRMContent.AudioTrack> getAudioTracks() {
        List<DRMContent.AudioTrack> result = new ArrayList<DRMContent.AudioTrack>();
        for (HlsPlaylist.Rendition r : playlist.renditions) {
            if ("AUDIO".equals(r.type)) {
                DRMContent.AudioTrack track = new DRMContent.AudioTrack(r.language, r.name,
                        Collections.singletonList(DRMContent.defaultAudioQualityLevel), Collections.singletonMap("GROUP-ID", r.groupId));
                // A rendition whose name and language match an earlier track is skipped, so a
                // track listed in several groups keeps the GROUP-ID of the first; a null language
                // compares as the text "null".
                boolean known = false;
                for (DRMContent.AudioTrack t : result) {
                    known |= String.valueOf(t.name).equals(r.name) && String.valueOf(t.language).equals(String.valueOf(r.language));
                }
                if (!known) {
                    result.add(track);
                }
            }
        }
        // Without any AUDIO rendition the result is the single default track, never an empty list.
        return result.isEmpty() ? Collections.singletonList(DRMContent.singleAudioTrack) : result;
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        List<DRMContent.SubtitleTrack> result = new ArrayList<DRMContent.SubtitleTrack>();
        for (HlsPlaylist.Rendition r : playlist.renditions) {
            // Closed captions get FourCC UNKNOWN and subtitles VTT; there is no merging here, so
            // one subtitle in two groups appears twice.
            boolean captions = "CLOSED-CAPTIONS".equals(r.type);
            if (captions || "SUBTITLES".equals(r.type)) {
                result.add(new DRMContent.SubtitleTrack(r.language, r.name,
                        captions ? DRMContent.SubtitleTrackType.CLOSED_CAPTIONS : DRMContent.SubtitleTrackType.SUBTITLE,
                        Collections.singletonMap("GROUP-ID", r.groupId), captions ? DRMContent.FourCC.UNKNOWN : DRMContent.FourCC.VTT));
            }
        }
        return result;
    }

    @Override
    protected final boolean isHls() {
        return true;
    }
}
