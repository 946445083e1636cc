// Stand-in for the Android support library's LoaderManager: wraps the activity's framework
// android.app.LoaderManager, handing the support Loader's framework loader to it and the
// framework callbacks back to the support LoaderCallbacks.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.IdentityHashMap;

/**
 * A concrete wrapper here; the library's LoaderManager is abstract and also offers restartLoader,
 * destroyLoader and getLoader, which are absent.
 */
public class LoaderManager {
	private final android.app.LoaderManager loaderManager;
	private final IdentityHashMap<android.content.Loader<?>, Loader<?>> loaders = new IdentityHashMap<>();

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	LoaderManager(android.app.LoaderManager loaderManager) {
		this.loaderManager = loaderManager;
	}

	public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callback) {
		android.content.Loader<D> loader = loaderManager.initLoader(id, args,
				new android.app.LoaderManager.LoaderCallbacks<D>() {
					@Override
					public android.content.Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
						Loader<D> created = callback.onCreateLoader(loaderId, loaderArgs);
						android.content.Loader<D> framework = created.getFrameworkLoader();
						loaders.put(framework, created);
						return framework;
					}

					@Override
					public void onLoadFinished(android.content.Loader<D> loader, D data) {
						callback.onLoadFinished(wrap(loader), data);
					}

					@Override
					public void onLoaderReset(android.content.Loader<D> loader) {
						callback.onLoaderReset(wrap(loader));
					}
				});
		return wrap(loader);
	}

	@SuppressWarnings("unchecked")
	private <D> Loader<D> wrap(android.content.Loader<D> loader) {
		if (loader == null) {
			return null;
		}
		Loader<D> wrapper = (Loader<D>) loaders.get(loader);
		if (wrapper == null) {
			// A loader kept by the framework across a configuration change.
			wrapper = new Loader<>(loader);
			loaders.put(loader, wrapper);
		}
		return wrapper;
	}
}
