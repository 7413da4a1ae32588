package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status (not served), as the cast code reads it: f() is the
 * reason of a failed remote display session.
 */
public final class Status {
	private final String message;

	public Status(String message) {
		this.message = message;
	}

	public String f() {
		return message;
	}
}
