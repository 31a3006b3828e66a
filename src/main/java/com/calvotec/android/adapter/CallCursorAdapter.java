package com.calvotec.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Call-log rows: each column in from is shown in the view with the matching id in to.
 */
@SuppressWarnings("deprecation")
public class CallCursorAdapter extends SimpleCursorAdapter {

	public CallCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
