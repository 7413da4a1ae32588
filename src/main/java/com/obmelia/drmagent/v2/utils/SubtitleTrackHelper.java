package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Utility class for SubtitleTracks
 */
public class SubtitleTrackHelper {

    /**
     * Will return true if both tracks seem to refer to the same subtitle track.
     *
     * @param one The first track.
     * @param two The second track.
     * @return True if both tracks refer to the same track.
     */
    public static boolean isSameSubtitleTrack(DRMContent.SubtitleTrack one, DRMContent.SubtitleTrack two) {
        // Shortcut
        if (one == two) {
            // The same object, including two nulls, counts as the same. Otherwise only names are
            // compared, and a null name never matches.
            return true;
        } else {
            // Otherwise just check names
            return one != null && one.name != null && one.name.equals(two.name);
        }
    }
}
