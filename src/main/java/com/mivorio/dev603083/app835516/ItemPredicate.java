/*
 * Returns true or false for a given BindingViewHolder row.
 */
package com.mivorio.dev603083.app835516;

public interface ItemPredicate {
	boolean test(BindingViewHolder holder);
}
