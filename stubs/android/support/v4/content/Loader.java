// Stand-in for the Android support library's Loader: wraps a framework android.content.Loader.
package android.support.v4.content;

public class Loader<D> {
	final android.content.Loader<D> loader;

	/**
	 * The library's Loader is built from a Context instead.
	 */
	public Loader(android.content.Loader<D> loader) {
		this.loader = loader;
	}

	/** The id the LoaderManager registered the loader under. */
	public int getId() {
		return loader.getId();
	}

	/** The framework loader this one hands on to. */
	public android.content.Loader<D> getFrameworkLoader() {
		return loader;
	}
}
