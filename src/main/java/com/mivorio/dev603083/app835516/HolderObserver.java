package com.mivorio.dev603083.app835516;

/**
 * Something that watches a BindingViewHolder (BindingViewHolder.observers).
 */
public interface HolderObserver {
}
