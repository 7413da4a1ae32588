package com.google.android.gms.internal;

import java.io.IOException;

/**
 * Stand-in (stubs/) for the Play Services protocol-buffer message base that com.google.ads.a.a
 * extends: a() gives the encoded size of the fields, a(fg) writes them; S caches the size.
 */
public abstract class fm {
	protected int S;

	protected int a() {
		return 0;
	}

	public void a(fg output) throws IOException {
	}
}
