/*
 * A plain mutable holder of decoder event counts; each field starts at zero and is set by
 * MediaPlayer.updateCodecCounters, with no logic of its own.
 */
package com.obmelia.drmagent.v2.mediaplayer;

/**
 * Decoder statistics of a player, filled by {@link MediaPlayer#updateCodecCounters(CodecCounters)}.
 */
public class CodecCounters {
    public int codecInitCount;
    public int codecReleaseCount;
    public int inputBufferCount;
    public int outputFormatChangedCount;
    public int outputBuffersChangedCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
    public int droppedOutputBufferCount;
    public int maxConsecutiveDroppedOutputBufferCount;
}
