/*
 * Adapts Gallery's click callback to this package's own listener type. The gallery still does all
 * measuring, scrolling and selection itself, and only the listener's parameter type changes.
 */
package com.calvotec.android.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Horizontal strip of items (android.widget.Gallery, taking its android: attributes) that reports
 * item taps through MyAdapterView.OnItemClickListener.
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery implements MyAdapterView<SpinnerAdapter> {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final MyAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MyGallery.this is passed instead of the AdapterView parent so the listener gets
				// a MyAdapterView; both refer to the same object.
				listener.onItemClick(MyGallery.this, view, position, id);
			}
		});
	}
}
