/*
 * Describes a PIFF/CFF file to the native player framework from an MP4Manifest parsed before the
 * session is made, so loadManifest has nothing to do and the content is never live. Each list
 * method walks the manifest's tracks by handler type: 'soun' gives audio tracks, 'text' and 'subt'
 * TTML subtitle tracks, 'vide' video quality levels. With a null manifest every list is empty and
 * the session is not headerless.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Session of a PIFF/CFF file; its tracks come from the file's header boxes.
 */
public final class Mp4NativePlayer extends NativePlayer {

    private final MP4Manifest manifest;

    private Mp4NativePlayer(URL url, List<DRMHeaderInfo> headerInfos, UUID streamId, ProxyClass proxy, MP4Manifest manifest) {
        // Headerless only when the manifest saw encrypted samples and no protection header.
        super(url, headerInfos, streamId, proxy, manifest != null && manifest.isHeaderless());
        this.manifest = manifest;
    }

    public static Mp4NativePlayer create(DRMContentImpl content, List<DRMHeaderInfo> headerInfos, URL url, UUID streamId, int port, MP4Manifest manifest, boolean locallyDecrypt) throws Exception {
        // The proxy, made only for local decryption, gets 1 as its mode argument.
        ProxyClass proxy = locallyDecrypt ? new ProxyClass(content.getAgent(), url, streamId, port, 1, content.isDownloadAndPlay()) : null;
        Mp4NativePlayer player = new Mp4NativePlayer(url, headerInfos, streamId, proxy, manifest);
        player.content = content;
        player.start();
        return player;
    }

    @Override
    protected final void loadManifest() {
    }

    @Override
    public final boolean isLive() {
        return false;
    }

    @Override
    public final List<DRMContent.AudioTrack> getAudioTracks() {
        List<DRMContent.AudioTrack> result = new ArrayList<DRMContent.AudioTrack>();
        if (manifest == null) return result;
        for (MP4Manifest.Track t : manifest.getTracks()) {
            if ("soun".equals(t.handler)) {
                // Track carries no name, so its language serves as both language and name, null
                // when no 'mdhd' was read.
                result.add(new DRMContent.AudioTrack(t.language, t.language,
                        Collections.singletonList(DRMContent.defaultAudioQualityLevel), Collections.<String, String>emptyMap()));
            }
        }
        return result;
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        List<DRMContent.SubtitleTrack> result = new ArrayList<DRMContent.SubtitleTrack>();
        if (manifest == null) return result;
        for (MP4Manifest.Track t : manifest.getTracks()) {
            if ("text".equals(t.handler) || "subt".equals(t.handler)) {
                result.add(new DRMContent.SubtitleTrack(t.language, t.language, DRMContent.SubtitleTrackType.SUBTITLE,
                        Collections.<String, String>emptyMap(), DRMContent.FourCC.TTML));
            }
        }
        return result;
    }

    /**
     * The file's video track; its bit rate is not in the header.
     */
    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();
        if (manifest == null) return result;
        for (MP4Manifest.Track t : manifest.getTracks()) {
            if ("vide".equals(t.handler)) {
                // Bit rate is given as 0; width and height are the integer part of the 'tkhd'
                // size, 0 when that box was absent or too short.
                result.add(new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN,
                        0, t.width, t.height, Collections.<String, String>emptyMap()));
            }
        }
        return result;
    }

    @Override
    protected final boolean isHls() {
        return false;
    }
}
