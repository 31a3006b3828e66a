package com.calvotec.android.gallery;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter-backed view of this package, with its own item-click interface.
 */
public interface MyAdapterView<T extends Adapter> {

	T getAdapter();

	public interface OnItemClickListener {
		void onItemClick(MyAdapterView<?> parent, View view, int position, long id);
	}
}
