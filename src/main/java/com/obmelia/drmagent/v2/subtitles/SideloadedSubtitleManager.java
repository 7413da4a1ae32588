package com.obmelia.drmagent.v2.subtitles;

/**
 * Reports only whether sideloaded subtitle tracks are available.
 */
public interface SideloadedSubtitleManager {

	boolean hasSideloadedSubtitleTracks();
}
