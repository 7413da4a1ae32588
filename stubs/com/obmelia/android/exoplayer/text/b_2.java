// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a cue: its text and placement (Float.MIN_VALUE: unset).
package com.obmelia.android.exoplayer.text;

public class b_2 {
	public final CharSequence a;
	public final float c_3;
	public final float f;

	public b_2(CharSequence text) {
		this(text, Float.MIN_VALUE, Float.MIN_VALUE);
	}

	public b_2(CharSequence text, float line, float position) {
		this.a = text;
		this.c_3 = line;
		this.f = position;
	}
}
