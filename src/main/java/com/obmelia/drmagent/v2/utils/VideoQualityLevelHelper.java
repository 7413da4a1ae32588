package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoQualityLevelHelper {

    private static final String TAG = VideoQualityLevelHelper.class
            .getSimpleName();

    /**
     * Gets all Quality Levels keys from DRMContent
     *
     * @param drmContent DRMContent to get the Quality Levels from
     * @return a Set containing all Quality Levels keys
     */
    public static Set<String> getQualityLevelKeys(DRMContent drmContent) {
        // Union of selector keys across all levels; duplicates collapse, and an empty level list
        // gives an empty set.
        Set<String> result = new HashSet<String>();

        List<DRMContent.VideoQualityLevel> levels = drmContent.getVideoQualityLevels();

        for (DRMContent.VideoQualityLevel level : levels) {
            for (String key : level.selectors.keySet()) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Gets all Quality Levels values from DRMContent
     *
     * @param drmContent DRMContent to get the Quality Levels from
     * @param filteredBy key of the selectors whose values are collected
     * @return a Set containing all Quality Levels values
     */
    public static Set<String> getQualityLevelValues(DRMContent drmContent, String filteredBy) {
        // Union of the value sets stored under filteredBy in every level.
        Set<String> result = new HashSet<String>();

        List<DRMContent.VideoQualityLevel> levels = drmContent.getVideoQualityLevels();

        for (DRMContent.VideoQualityLevel level : levels) {
            for (Map.Entry<String, Set<String>> entry : level.selectors.entrySet()) {
                if (entry.getKey().equals(filteredBy)) {
                    result.addAll(entry.getValue());
                }
            }
        }

        return result;
    }

    /**
     * Given a list of VideoQualityLevels, generate a list of unique VideoQualityLevels, where uniqueness is defined by using
     * {@link #isSameQualityLevel(DRMContent.VideoQualityLevel, DRMContent.VideoQualityLevel)}
     */
    public static List<DRMContent.VideoQualityLevel> getUniqueQualityLevels(List<DRMContent.VideoQualityLevel> qualityLevels) {
        // Keeps the first level of each equal group in input order, comparing each level against
        // every kept one. For example, A(1000, same metadata as B), B(1000) and C(0) give [A, C].
        List<DRMContent.VideoQualityLevel> result = new ArrayList<DRMContent.VideoQualityLevel>();

        for (DRMContent.VideoQualityLevel level : qualityLevels) {
            boolean match = false;
            for (DRMContent.VideoQualityLevel existingLevel : result) {
                if (VideoQualityLevelHelper.isSameQualityLevel(existingLevel, level)) {
                    match = true;
                }
            }

            if (!match) {
                result.add(level);
            }
        }

        return result;
    }

    /**
     * Determines if two VideoQualityLevels are the same (where the same is if they have the same bitrate and metadata,
     * or the profiles are the same if both bitrates are 0)
     */
    public static boolean isSameQualityLevel(DRMContent.VideoQualityLevel one, DRMContent.VideoQualityLevel two) {
        // A zero bitrate paired with a non-zero one is never the same.
        boolean result = false;

        // If the bitrates are both 0 then check videoProfiles
        if (one.bitRate == 0 && two.bitRate == 0) {
            // When both bitrates are 0, only profile names are compared and metadata is ignored.
            result = one.videoProfile.name().equals(two.videoProfile.name());
        } else if (one.bitRate == two.bitRate) {
            // If the bitrates are != 0 then check bitrates & metadata
            Map<String, String> oneFilters = one.metaData;
            Map<String, String> twoFilters = two.metaData;

            result = true;

            // Maps must have equal size and equal values per key. A key missing from two gives
            // null there, which counts as a mismatch.
            if (oneFilters.size() != twoFilters.size()) {
                result = false;
            } else {
                for (String key : oneFilters.keySet()) {
                    if (!oneFilters.get(key).equals(twoFilters.get(key))) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }
}
