/*
 * Shows one `ImageView` per contact, drawn from a per-position avatar cache, with a male or female
 * default image until an avatar arrives or when the contact has none. On a cache miss, `getView`
 * starts `AsyncLoadImg`, which resizes the image in the background. The result is stored in the
 * shared map on the UI thread and the adapter is notified, so the next `getView` for that position
 * finds the drawable. The cache is keyed by position, so `clearCache` should be called whenever
 * the contact list changes.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.util.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SameCityFriendsAdapter extends BaseAdapter {
	private Context mContext;
	private List<Contact> contacts;
	/**
	 * Cache keyed by row position, not by contact, so entries follow the position rather than the
	 * contact.
	 */
	Map<Integer,Drawable> avatar=new HashMap<Integer,Drawable>();
	private int imageW;
	private int imageH;
	public SameCityFriendsAdapter(Context c,List<Contact> list) {
		mContext = c;
		this.contacts=list;
		// The female default avatar sets the target width and height for every downloaded image.
		Bitmap femailIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_female);
		imageW=femailIcon.getWidth();
		imageH=femailIcon.getHeight();
	}
	public void clearCache(){
		avatar.clear();
	}
	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact=contacts.get(position);
		ImageView i;
		if (convertView == null) {
			i = new ImageView(mContext);
		} else {
			i = (ImageView) convertView;
		}
		String sex=contact.getSex();
		// Gender is matched against the localized `app_female` string; any other value, or none,
		// gets the male image.
		if(contact.getAvatar()==null||contact.getAvatar().equals("")){
			if(sex!=null&&sex.equals(mContext.getString(R.string.app_female))){
			i.setBackgroundResource(R.drawable.avatar_female);
			}else{
				i.setBackgroundResource(R.drawable.avatar_male);
			}
		}else{
			Drawable drawable=this.avatar.get(position);
			if (drawable == null) {
				try {
					// Passes the cache, the vcard avatar URL and the position, in the order
					// `doInBackground` casts them.
					new AsyncLoadImg().execute(avatar,contact.getVcard().getAvatar(),position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(drawable!=null)
				i.setBackgroundDrawable(drawable);
			else{
				if(sex!=null&&sex.equals(mContext.getString(R.string.app_female))){
					i.setBackgroundResource(R.drawable.avatar_female);
				}else{
					i.setBackgroundResource(R.drawable.avatar_male);
				}
			}
		}
	
		return i;
	}
	class AsyncLoadImg extends AsyncTask<Object, Object, Void>{
		@Override
		protected Void doInBackground(Object... params) {
			Map<Integer,Drawable> avatar = (Map<Integer,Drawable>) params[0];
			String url = (String) params[1];
			int position = (Integer) params[2];
				Bitmap bitmap= ImageUtil.resize(url, imageW, imageH);
				Drawable drawable = null;
				if (bitmap != null)
					drawable = new BitmapDrawable(bitmap);
				// The cache write is handed to `onProgressUpdate`, which runs on the UI thread, so
				// the map and `notifyDataSetChanged` are only touched there.
				publishProgress(avatar,position,drawable);
				return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... progress) {
			Map<Integer,Drawable> avatar = (Map<Integer,Drawable>) progress[0];
			int position = (Integer) progress[1];
			Drawable drawable=(Drawable)progress[2];
			avatar.put(position,  drawable);
			notifyDataSetChanged();
		}
	}
}
