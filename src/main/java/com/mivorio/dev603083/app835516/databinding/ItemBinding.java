/*
 * Binds the item row: the constructor looks up the five views once by id and keeps them in final
 * fields, and inflate creates the row and then wraps it.
 */
package com.mivorio.dev603083.app835516.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev603083.app835516.R;

/**
 * Binding of the list row layout R.layout.item: its five views by position.
 */
public class ItemBinding extends ViewDataBinding {
	public final View primaryView;
	public final View secondaryView;
	public final View tertiaryView;
	public final View quaternaryView;
	public final View quinaryView;

	public ItemBinding(View root) {
		super(root);
		// findViewById gives null for any id the inflated layout lacks, and that null is stored as
		// is.
		primaryView = root.findViewById(R.id.primaryView);
		secondaryView = root.findViewById(R.id.secondaryView);
		tertiaryView = root.findViewById(R.id.tertiaryView);
		quaternaryView = root.findViewById(R.id.quaternaryView);
		quinaryView = root.findViewById(R.id.quinaryView);
	}

	public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return new ItemBinding(inflater.inflate(R.layout.item, parent, attachToParent));
	}
}
