/*
 * Groups ad-related types; CONTENT is the only placement defined.
 */
package com.mivorio.dev603083.app835516;

/**
 * Ad settings shared by the screens.
 */
final class AdSettings {

	private AdSettings() {
	}

	/**
	 * Where on a screen an ad is placed.
	 */
	enum AdPlacement {
		CONTENT
	}
}
