// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// receives the cues of a text renderer.
package com.obmelia.android.exoplayer.text;

import java.util.List;

public interface h {
	void onCues(List<b_2> cues);
}
