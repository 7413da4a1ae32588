package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.ChunkInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.StreamElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chunk addressing for Smooth Streaming: URL templates and grouping chunks for downloads.
 */
public final class SmoothChunkUtils {

    private SmoothChunkUtils() {
    }

    /**
     * Fills the stream's URL template, e.g. "QualityLevels({bitrate})/Fragments(video={start time})",
     * and resolves it against the manifest's folder.
     */
    public static URI buildChunkUri(URI baseUri, String urlTemplate, QualityLevel qualityLevel, long startTime, int index) {
        StringBuilder attributes = new StringBuilder();
        for (Map.Entry<String, String> a : qualityLevel.customAttributes.entrySet()) {
            attributes.append(attributes.length() > 0 ? "," : "").append(a.getKey()).append('=').append(a.getValue());
        }
        String path = urlTemplate.replace("{bitrate}", String.valueOf(qualityLevel.bitrate))
                .replace("{Bitrate}", String.valueOf(qualityLevel.bitrate))
                .replace("{start time}", String.valueOf(startTime))
                .replace("{start_time}", String.valueOf(startTime))
                .replace("{CustomAttributes}", attributes.toString())
                .replace("{index}", String.valueOf(index));
        return baseUri.resolve(path.replace(" ", "%20"));
    }

    /**
     * One download request per buffered segment: the player keeps segmentsToBuffer chunks.
     */
    public static int calculateChunksPerRequest(StreamElement streamElement, int segmentsToBuffer) {
        return Math.max(1, Math.min(segmentsToBuffer, streamElement.getChunks().size()));
    }

    /**
     * Takes from the iterator the chunks that start before startTime + length; the first chunk
     * starting later stays for the next call.
     */
    public static List<ChunkInfo> selectChunks(java.util.ListIterator<ChunkInfo> chunks, long startTime, long length) {
        List<ChunkInfo> result = new ArrayList<ChunkInfo>();
        while (chunks.hasNext()) {
            ChunkInfo c = chunks.next();
            if (c.getStartTime() >= startTime + length) {
                chunks.previous();
                break;
            }
            result.add(c);
        }
        return result;
    }
}
