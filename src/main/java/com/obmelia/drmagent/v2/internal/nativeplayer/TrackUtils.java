package com.obmelia.drmagent.v2.internal.nativeplayer;

import java.util.List;

/**
 * Finds a track's index in the content's track list, as the player's track selection takes it.
 */
public final class TrackUtils {
    private TrackUtils() {
    }

    /**
     * @return the index of track in tracks (by equals), or -1 when it is absent or null
     */
    public static <T> int indexOf(List<T> tracks, T track) {
        return track == null || tracks == null ? -1 : tracks.indexOf(track);
    }
}
