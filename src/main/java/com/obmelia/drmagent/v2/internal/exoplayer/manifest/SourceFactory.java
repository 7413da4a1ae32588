/*
 * Decides how data sources are made for one content item. Download-and-play content gets
 * DownloadAndPlayHttpDataSource instances with connect and read timeouts, and all other content
 * gets HttpDataSource. Both kinds use the runtime user agent and the given allocator, and each
 * createDataSource call builds a new instance.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.manifest;

import com.obmelia.android.exoplayer.h.d;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.DownloadAndPlayHttpDataSource;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackSourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.http.HttpDataSource;

/**
 * Factory for producing PlaybackSourceFactory instances for a piece of content.
 */
public final class SourceFactory {

	public static PlaybackSourceFactory createSource(DRMContentImpl content, d allocator) {
		// The choice is made once, when the factory is created; later changes to isDownloadAndPlay
		// do not switch an existing factory.
		if (content.isDownloadAndPlay()) {
			return createDownloadSource(content, allocator);
		}
		else {
			return new PlaybackSourceFactory() {
				@Override
				public final n createDataSource() {
					// Unlike the download variant, no timeouts are passed here.
					return new HttpDataSource(DRMAgentRuntime.getUserAgent(), allocator);
				}
			};
		}
	}

	public static PlaybackSourceFactory createDownloadSource(final DRMContentImpl content, final d allocator) {
		return new PlaybackSourceFactory() {
			@Override
			public final n createDataSource() {
				// The timeouts are read and converted from seconds to milliseconds on each call,
				// so 30 becomes 30000, and runtime changes apply to later data sources.
				return new DownloadAndPlayHttpDataSource(content, DRMAgentRuntime.getUserAgent(),
					allocator, DRMAgentRuntime.connectTimeoutSeconds * 1000, DRMAgentRuntime.readTimeoutSeconds * 1000);
			}
		};
	}
}
