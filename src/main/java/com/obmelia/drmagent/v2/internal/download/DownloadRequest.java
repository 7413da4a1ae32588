package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.List;

/**
 * Represents the common data of a download & play request, extended with the streaming format specific data.
 */
public class DownloadRequest {

    /**
     * The filter on the video quality to be downloaded
     */
    public DRMContent.VideoQualityLevel videoQuality;

    /**
     * Any audio track filter for that identifies what audio tracks would be downloaded
     */
    public List<DRMContent.AudioTrack> audioTracks;

    /**
     * Any captions to download filter
     */
    public List<DRMContent.SubtitleTrack> subtitleTracks;

    /**
     * Defines a new empty request
     */
    public DownloadRequest() {
        // Every field stays null until assigned.
        super();
    }

    /**
     * Initializes a new instance using the provided reference request
     */
    public DownloadRequest(DownloadRequest request) {
        super();

        // Shares the same list objects with the source request, so changes made through either
        // request are seen by both. A null request throws NullPointerException.
        this.videoQuality = request.videoQuality;
        this.audioTracks = request.audioTracks;
        this.subtitleTracks = request.subtitleTracks;
    }
}
