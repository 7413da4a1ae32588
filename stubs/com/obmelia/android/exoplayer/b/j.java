// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a format: id, MIME type, bit rate, video size, codecs, language.
package com.obmelia.android.exoplayer.b;

public class j {
	public final String a;
	public final String b;
	public final int c_3;
	public final int d;
	public final int e;
	public final String i;
	public final String j;

	public j(String id, String mimeType, int width, int height, int bitrate, String codecs, String language) {
		this.a = id;
		this.b = mimeType;
		this.d = width;
		this.e = height;
		this.c_3 = bitrate;
		this.i = codecs;
		this.j = language;
	}
}
