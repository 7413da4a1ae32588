// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the DASH manifest parser. The app plays no DASH, and the stand-in parses none.
package com.obmelia.android.exoplayer.c.a;

import com.obmelia.android.exoplayer.i.k;

import java.io.IOException;
import java.io.InputStream;

public final class e implements k.Parser<d> {
	@Override
	public d parse(String url, InputStream in) throws IOException {
		throw new IOException("DASH is not supported by the stand-in player: " + url);
	}
}
