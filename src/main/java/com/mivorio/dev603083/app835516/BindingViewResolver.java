/*
 * Answers the five view lookups for ItemBinding layouts by returning the matching named field of
 * the binding. Any other binding type yields null, and so does a null binding, since instanceof is
 * false for null.
 */
package com.mivorio.dev603083.app835516;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev603083.app835516.databinding.ItemBinding;

public final class BindingViewResolver implements BindingViewProvider {
	@Override
	public final View getPrimaryView(ViewDataBinding binding) {
		// Each method checks the type before casting, so a different generated binding class
		// cannot cause a ClassCastException.
		if (binding instanceof ItemBinding) {
			return ((ItemBinding) binding).primaryView;
		} else {
			return null;
		}
	}

	@Override
	public final View getSecondaryView(ViewDataBinding binding) {
		if (binding instanceof ItemBinding) {
			return ((ItemBinding) binding).secondaryView;
		} else {
			return null;
		}
	}

	@Override
	public final View getTertiaryView(ViewDataBinding binding) {
		if (binding instanceof ItemBinding) {
			return ((ItemBinding) binding).tertiaryView;
		} else {
			return null;
		}
	}

	@Override
	public final View getQuaternaryView(ViewDataBinding binding) {
		if (binding instanceof ItemBinding) {
			return ((ItemBinding) binding).quaternaryView;
		} else {
			return null;
		}
	}

	@Override
	public final View getQuinaryView(ViewDataBinding binding) {
		if (binding instanceof ItemBinding) {
			return ((ItemBinding) binding).quinaryView;
		} else {
			return null;
		}
	}
}
