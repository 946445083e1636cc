/*
 * A Binder that holds its object only weakly, so the binder never keeps that object alive by
 * itself.
 */
package com.mivorio.dev603083.app835516;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakBinder<S> extends Binder {
	WeakReference<S> reference;

	public WeakBinder(S s) {
		reference = new WeakReference<S>(s);
	}
}
