/*
 * Stand-in for the ads SDK's ad request (com.google.android.gms.ads.AdRequest and its Builder),
 * which is not served under the names the app calls: only the members WBGoogleAdMob uses. A
 * request holds the test devices it names; this stand-in's device counts as the emulator.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	/** The test-device id that names an emulator. */
	public static final String a = "emulator";

	final Set<String> testDevices;

	private AdRequest(Set<String> testDevices) {
		this.testDevices = testDevices;
	}

	public static final class Builder {
		private final Set<String> testDevices = new HashSet<>();

		/** Adds a test device: ads for it are test ads. */
		public Builder b(String device) {
			testDevices.add(device);
			return this;
		}

		/** Builds the request. */
		public AdRequest a() {
			return new AdRequest(new HashSet<>(testDevices));
		}
	}
}
