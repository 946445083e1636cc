/*
 * Declares five lookups that each take a data binding and return one of its views, ranked first
 * through fifth.
 */
package com.mivorio.dev603083.app835516;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface BindingViewProvider {
	View getPrimaryView(ViewDataBinding binding);

	View getSecondaryView(ViewDataBinding binding);

	View getTertiaryView(ViewDataBinding binding);

	View getQuaternaryView(ViewDataBinding binding);

	View getQuinaryView(ViewDataBinding binding);
}
