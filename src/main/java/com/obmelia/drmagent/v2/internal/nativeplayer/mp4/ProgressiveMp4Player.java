/*
 * Describes a plain MP4 file played progressively: there is no proxy and no header to read, so
 * loadManifest does nothing, the content is never live, and the lists are fixed to the one default
 * audio track, no subtitles and no video quality levels.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Session of a plain MP4 file played progressively: one stream, nothing to choose.
 */
public final class ProgressiveMp4Player extends NativePlayer {

    private ProgressiveMp4Player(URL url, List<DRMHeaderInfo> headerInfos, UUID streamId) {
        // No proxy is made and the file is never treated as headerless.
        super(url, headerInfos, streamId, null, false);
    }

    public static ProgressiveMp4Player create(DRMContentImpl content, List<DRMHeaderInfo> headerInfos, URL url, UUID streamId, int bufferSize) throws Exception {
        ProgressiveMp4Player player = new ProgressiveMp4Player(url, headerInfos, streamId);
        player.content = content;
        // Content and buffer size are both set before start is called.
        player.setBufferSize(bufferSize);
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
        return Collections.singletonList(DRMContent.singleAudioTrack);
    }

    @Override
    public final List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return Collections.emptyList();
    }

    @Override
    public final List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        return Collections.emptyList();
    }

    @Override
    protected final boolean isHls() {
        return false;
    }
}
