package com.obmelia.drmagent.v2.subtitles;

import com.obmelia.drmagent.v2.DRMContent;

import java.io.InputStream;
import java.util.List;

/**
 * Subtitles loaded by the application beside the content's own: added to a subtitle track as cues or as a file
 * (parsed by the track's FourCC: TTML/DFXP, SRT/VTT, SUB), and cleared.
 */
public interface SideloadedSubtitleManager {

	boolean hasSideloadedSubtitleTracks();

	void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, List<Subtitle> subtitles);

	void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, InputStream is, long playPosition);

	void clearSubtitles(DRMContent.SubtitleTrack subtitleTrack);
}
