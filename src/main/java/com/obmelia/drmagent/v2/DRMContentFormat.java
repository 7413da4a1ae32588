package com.obmelia.drmagent.v2;

/**
 * The format of a content. The ordinal is handed to the native layer.
 */
public enum DRMContentFormat {
    HTTP_LIVE_STREAMING,
    SMOOTH_STREAMING,
    WINDOWS_MEDIA,
    PLAYREADY_ASF,
    PIFF,
    CFF,
    MPEG_DASH,
    MP4
}
