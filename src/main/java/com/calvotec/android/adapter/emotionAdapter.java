/*
 * Backs a grid of every image in BaseActivity.mThumbIds. Position i is also the index of the
 * matching code in BaseActivity.strEmotions.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvotec.android.activity.BaseActivity;

/**
 * The emoji grid: item i is the image BaseActivity.mThumbIds[i].
 */
public class emotionAdapter extends BaseAdapter {
	private Context context;

	public emotionAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return BaseActivity.mThumbIds.length;
	}

	public Object getItem(int position) {
		return BaseActivity.mThumbIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// Cells are 40 dp square; e.g. density 1.5 gives 60 px. Only fresh cells are set up
			// here; reused ones keep their params.
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		imageView.setImageResource(BaseActivity.mThumbIds[position]);
		return imageView;
	}
}
