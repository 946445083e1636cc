// Stand-in for the Android support library's FragmentTransaction: wraps a framework
// android.app.FragmentTransaction. It takes any android.app.Fragment (the support Fragment is
// one), so the support preference fragment, which is a framework PreferenceFragment here, can be
// placed with it too.
package android.support.v4.app;

public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction add(int containerViewId, android.app.Fragment fragment) {
		transaction.add(containerViewId, fragment);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, android.app.Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	public FragmentTransaction remove(android.app.Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}

	public void commitNowAllowingStateLoss() {
		transaction.commitNowAllowingStateLoss();
	}
}
