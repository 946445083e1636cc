/*
 * Wraps a data-binding layout as a RecyclerView row holder. It keeps the binding for later view
 * lookups and stores one image-loading request that callers can set and read back.
 */
package com.mivorio.dev603083.app835516;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
	public final ViewDataBinding binding;
	private Request request;

	/**
	 * The observers are kept in a set, so adding the same observer twice keeps only one entry.
	 */
	public Set<HolderObserver> observers = new android.support.v4.util.ArraySet<>();

	public BindingViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
		// binds this holder to the data-binding variable with id 49
		binding.setVariable(49, this);
	}

	@Override
	public final void setRequest(Request request) {
		this.request = request;
	}

	@Override
	public final Request getRequest() {
		return request;
	}
}
