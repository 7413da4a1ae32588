package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.h.n;

/**
 * Gives the renderer builders a new data source for each stream they read.
 */
public interface PlaybackSourceFactory {
    n createDataSource();
}
