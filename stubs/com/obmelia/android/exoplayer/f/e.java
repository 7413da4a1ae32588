// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// an HLS master playlist: variants, audio and subtitle renditions, muxed languages.
package com.obmelia.android.exoplayer.f;

import java.util.List;

public final class e extends h {
	public final List<p> a;
	public final List<p> b;
	public final List<p> c;
	public final String d;
	public final String e;

	public e(String baseUri, List<p> variants, List<p> audios, List<p> subtitles, String muxedAudioLanguage,
			String muxedCaptionLanguage) {
		super(baseUri);
		this.a = variants;
		this.b = audios;
		this.c = subtitles;
		this.d = muxedAudioLanguage;
		this.e = muxedCaptionLanguage;
	}
}
