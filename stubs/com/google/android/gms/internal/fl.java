package com.google.android.gms.internal;

/**
 * Stand-in (stubs/) for the Play Services protocol-buffer helper: a is the lock that guards the
 * lazily made empty message arrays.
 */
public final class fl {
	public static final Object a = new Object();

	private fl() {
	}
}
