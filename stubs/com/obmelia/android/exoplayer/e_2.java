// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// what is known of a decoder: its name and whether it adapts to size changes.
package com.obmelia.android.exoplayer;

public final class e_2 {
	public final String a;
	public final boolean c;

	public e_2(String name, boolean adaptive) {
		this.a = name;
		this.c = adaptive;
	}
}
