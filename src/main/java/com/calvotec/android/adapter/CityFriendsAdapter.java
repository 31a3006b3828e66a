/*
 * Fills a grid of nearby people, one cell per OnlinePeople, showing the nickname over a
 * see-through label and an avatar as the cell background. getView uses a cached avatar drawable
 * for the position if it has one; if not, it shows a female or male placeholder and starts an
 * AsyncLoadImg task. That task passes the avatar URL and the placeholder's pixel size to
 * ImageUtil.resize on a worker thread, then hands the drawable back on the UI thread through
 * publishProgress. There it goes into the position-keyed cache, which may first drop one entry
 * outside a window around the scroll position held in CityFriendsActivity's static fields. Then
 * notifyDataSetChanged makes getView run again and pick up the cached image.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.activity.CityFriendsActivity;
import com.calvotec.android.domain.OnlinePeople;
import com.calvotec.android.util.ImageUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * 同城好友网格适配器
 * 
 */
public class CityFriendsAdapter extends BaseAdapter {
	private List<OnlinePeople> onlinePeoples;
	private Context mContext;
	/**
	 * Cache of loaded avatars keyed by list position, not by person; each task gets this map as
	 * its first parameter and writes its result into it.
	 */
	Map<Integer, Drawable> avatar = new HashMap<Integer, Drawable>();
	/**
	 * Target avatar size, taken in the constructor from the female placeholder bitmap so loaded
	 * avatars come out at the placeholder's dimensions.
	 */
	private int imageW;
	private int imageH;

	public CityFriendsAdapter(Context c, List<OnlinePeople> onlinePeoples) {
		mContext = c;
		this.onlinePeoples = onlinePeoples;
		Bitmap femailIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_female);
		imageW = femailIcon.getWidth();
		imageH = femailIcon.getHeight();
	}

	/**
	 * Swaps in a new map instead of clearing the old one, so tasks still running store their
	 * result in the discarded map and the next getView for that position loads the image again.
	 */
	public void clearCache() {
		avatar = new HashMap<Integer, Drawable>();
	}

	public int getCount() {
		return onlinePeoples.size();
	}

	public Object getItem(int position) {
		return onlinePeoples.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final OnlinePeople onlinePeople = onlinePeoples.get(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cityfriends_item, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String sex = onlinePeople.getSex();

		// Views are looked up again on every bind; the holder only carries them between the two
		// steps of this call.
		holder.gridViewImage = convertView.findViewById(R.id.gridViewImage);
		holder.gridViewText = (TextView) convertView.findViewById(R.id.gridViewText);
		holder.gridViewText.setText(onlinePeople.getNickname());
		// Alpha runs from 0 to 255, so 75 leaves the label background about 29% opaque.
		holder.gridViewText.getBackground().setAlpha(75);

		if (onlinePeople.getAvatar() != null && !onlinePeople.getAvatar().equals("")) {
			Drawable drawable = avatar.get(position);
			// A task starts on every getView pass for a position that has no cached drawable yet,
			// including passes made while an earlier load is still running.
			if (drawable == null) {
				try {
					new AsyncLoadImg().execute(avatar, onlinePeople.getAvatar(), position);
				}catch (RejectedExecutionException e) {
					// execute throws this when the executor cannot take another task; the load is
					// dropped and the placeholder shows until a later getView tries again.
					Log.e("CityFriendsAdapter", "----------- RejectedExecutionException") ;
				}
				catch (Exception e) {
				}
			}

			if (drawable != null) {
				holder.gridViewImage.setBackgroundDrawable(drawable);
			} else {
				// Sex is compared with the localized female string; null or any other value falls
				// through to the male placeholder.
				if (sex != null && sex.equals(mContext.getString(R.string.app_female))) {
					holder.gridViewImage.setBackgroundResource(R.drawable.avatar_female);
				} else {
					holder.gridViewImage.setBackgroundResource(R.drawable.avatar_male);
				}
			}
		} else {
			if (sex != null && sex.equals(mContext.getString(R.string.app_female))) {
				holder.gridViewImage.setBackgroundResource(R.drawable.avatar_female);
			} else {
				holder.gridViewImage.setBackgroundResource(R.drawable.avatar_male);
			}
		}

		return convertView;
	}

	static class ViewHolder {
		View gridViewImage;
		TextView gridViewText;

	}

	/**
	 * 异步加载图片
	 */
	class AsyncLoadImg extends AsyncTask<Object, Object, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			Map<Integer, Drawable> avatar = (Map<Integer, Drawable>) params[0];
			String url = (String) params[1];
			int position = (Integer) params[2];
			Drawable drawable = null;
			// Runs on the worker thread; params come in the order map, URL, position, matching the
			// execute call in getView.
			Bitmap bitmap = ImageUtil.resize(url, imageW, imageH);

			if (bitmap != null) {
				drawable = new BitmapDrawable(bitmap);
			}

			// Publishing progress moves the result to the UI thread, so the cache map is only
			// written there, never from the worker.
			publishProgress(avatar, position, drawable);

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			Map<Integer, Drawable> avatar = (Map<Integer, Drawable>) progress[0];
			int position = (Integer) progress[1];
			Drawable drawable = (Drawable) progress[2];
			// A failed load publishes null and is ignored, so the placeholder stays and the next
			// getView for that position retries.
			if (drawable != null) {
				// With firstPosition 40 and totalVisibleCount 12, eviction starts once the cache
				// holds 44 entries and keeps keys 24 to 84. Because of the break, at most one
				// out-of-window entry is removed per load, namely the first one met in HashMap
				// order.
				if (avatar.size() >= CityFriendsActivity.totalVisibleCount + 32) {
					int first = CityFriendsActivity.firstPosition - 16;
					int last = CityFriendsActivity.firstPosition + 32 + CityFriendsActivity.totalVisibleCount;
					Iterator<Map.Entry<Integer, Drawable>> iter = avatar.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Drawable> entry = iter.next();
						int key = entry.getKey();
						if (key < first || key > last) {
							iter.remove();
							break;
						}
					}
				}

				// Replaces any drawable already stored for this position.
				avatar.put(position, drawable);
				CityFriendsAdapter.this.notifyDataSetChanged();
			}
		}
	}

}
