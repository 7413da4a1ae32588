// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// an HTTP data source (the SDK implements it) and its error.
package com.obmelia.android.exoplayer.h;

import java.io.IOException;

public interface n extends f {
	class a_2 extends IOException {
		public final h dataSpec;
		public final int type;

		public a_2(String message, h dataSpec, int type) {
			super(message);
			this.dataSpec = dataSpec;
			this.type = type;
		}

		public a_2(IOException cause, h dataSpec, int type) {
			super(cause);
			this.dataSpec = dataSpec;
			this.type = type;
		}
	}

	@Override
	long open(h dataSpec) throws a_2;

	@Override
	int read(byte[] buffer, int offset, int length) throws a_2;

	@Override
	void close() throws a_2;
}
