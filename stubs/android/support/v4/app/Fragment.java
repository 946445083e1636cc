// Stand-in for the Android support library's Fragment: the framework's own android.app.Fragment
// under the support name; the support FragmentManager hands its transactions on to the
// framework one.
package android.support.v4.app;

/**
 * The library's support Fragment does not extend android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {
	public Fragment() {
	}
}
