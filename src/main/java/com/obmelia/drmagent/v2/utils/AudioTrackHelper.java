package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Utility class for AudioTracks
 */
public class AudioTrackHelper {

    /**
     * Will return true if both tracks seem to refer to the same audio track.
     *
     * @param one The first track.
     * @param two The second track.
     * @return True if both tracks refer to the same track.
     */
    public static boolean isSameAudioTrack(DRMContent.AudioTrack one, DRMContent.AudioTrack two) {
        // Stays false when either track is null, even when both are.
        boolean result = false;

        // Deal with nulls
        if (one == null && two != null || one != null && two == null || one == null && two == null) {

        } else {
            // The same object
            if (one == two) {
                result = true;
            } else {
                // The names match

                boolean areNamesTheSame = one.name != null && one.name.equals(two.name);
                // Two null names never match, so nameless tracks are never equal unless they are
                // the same object.
                if (areNamesTheSame) {
                    // Check languages
                    if ((one.language != null || two.language != null) && (one.language == null || two.language == null || !one.language.equals(two.language))) {

                    } else {
                        // Check group id's
                        String id1 = one.getMetaData().get("GROUP-ID");
                        String id2 = two.getMetaData().get("GROUP-ID");

                        // Languages and GROUP-ID metadata follow the same rule: both absent, or
                        // both present and equal.
                        if ((id1 != null || id2 != null) && (id1 == null || id2 == null || !id1.equals(id2))) {

                        } else {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }
}
