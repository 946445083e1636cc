/*
 * Groups the two row callbacks a list screen implements: one to open a row and one to share it.
 */
package com.mivorio.dev603083.app835516;

import android.database.Cursor;

/**
 * Row callbacks of the cursor-backed list in MivorioRecyclerActivity. Both are called with the
 * cursor already moved to the row's position.
 */
public final class ItemListeners {
	public interface OnItemClickListener {
		void openItem(Cursor data, int position);
	}

	public interface OnItemShareListener {
		void shareItem(Cursor data, int position);
	}
}
