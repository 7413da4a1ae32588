// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// finds a decoder for a MIME type in the device's codec list.
package com.obmelia.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class q {
	public static final class b extends Exception {
		public b(Throwable cause) {
			super(cause);
		}
	}

	/** Null when the device has no decoder for the type. */
	public static e_2 a(String mime, boolean secure) throws b {
		try {
			for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
				if (info.isEncoder()) continue;
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(mime)) {
						return new e_2(info.getName(), info.getCapabilitiesForType(type)
								.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
					}
				}
			}
			return null;
		} catch (RuntimeException e) {
			throw new b(e);
		}
	}
}
