// Stand-in for the AppBrain ad SDK's interstitial listener (obfuscated com.appbrain.h_2,
// InterstitialListener): e() = loaded, a(int) = failed to load, f() = presented,
// a(boolean) = dismissed (argument: clicked), g() = clicked.
package com.appbrain;

public interface h_2 {
	void e();

	void a(int error);

	void f();

	void a(boolean clicked);

	void g();
}
