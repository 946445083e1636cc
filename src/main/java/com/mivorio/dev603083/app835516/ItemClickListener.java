/*
 * Callback that receives a clicked view along with a row holder.
 */
package com.mivorio.dev603083.app835516;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, BindingViewHolder holder);
}
