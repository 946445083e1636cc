// Stand-in for the Android support library's Loader: wraps a framework android.content.Loader.
// The code reads the loader's id through the obfuscated field n.
package android.support.v4.content;

public class Loader<D> {
	/** The loader's id (getId). */
	public int n;
	final android.content.Loader<D> loader;

	public Loader(android.content.Loader<D> loader) {
		this.loader = loader;
		this.n = loader.getId();
	}

	/** The framework loader this one hands on to. */
	public android.content.Loader<D> getFrameworkLoader() {
		return loader;
	}
}
