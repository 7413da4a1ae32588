// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the CEA-608 caption renderer (see text.i: no captions are decoded).
package com.obmelia.android.exoplayer.text.a;

import android.os.Looper;

import com.obmelia.android.exoplayer.text.h;
import com.obmelia.android.exoplayer.text.i;
import com.obmelia.android.exoplayer.w;

public final class f extends i {
	public f(w source, h output, Looper looper) {
		super(source, output, looper);
	}
}
