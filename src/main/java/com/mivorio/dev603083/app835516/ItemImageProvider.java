/*
 * Picks the image view out of a given item data binding.
 */
package com.mivorio.dev603083.app835516;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageProvider {
	View getItemImageViewFromBinding(ViewDataBinding binding);
}
