/*
 * Plain int constants behind a private constructor, so the class cannot be instantiated from
 * outside and kinds are compared by number.
 */
package com.mivorio.dev603083.app835516;

/**
 * Kinds of interstitial provider, as the interstitial helpers' getProviderKind() returns them.
 */
final class AdProviderKind {
	// A placeholder that never shows an ad.
	static final int STUB_PROVIDER = 0;
	// A provider backed by an ad SDK.
	static final int SDK_PROVIDER = 1;

	private AdProviderKind() {
	}
}
