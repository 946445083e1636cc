/*
 * Installs the application's foreground listener once at startup; the class holds no state and
 * cannot be instantiated.
 */
package com.mivorio.dev603083.app835516;

/**
 * Runs once from MivorioApplication.onCreate, after the application context is set.
 */
final class StartupInitializer {

	private StartupInitializer() {
	}

	static void initialize() {
		// The application's activity callbacks report foreground changes through this listener.
		MivorioApplication.foregroundListener = MivorioApplication::handleForegroundChange;
	}
}
