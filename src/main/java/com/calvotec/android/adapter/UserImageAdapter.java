/*
 * Shows user photos from a list of string maps, one cell per map. An entry whose "add" value is
 * "1" shows the add-photo tile, and any other entry is drawn from the file at its "localpath".
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvotec.android.R;

import java.util.HashMap;
import java.util.List;

public class UserImageAdapter extends BaseAdapter {
	private List<HashMap<String, String>> pohotoList;
	Context context;
	LayoutInflater inflater;
	public UserImageAdapter(Context context, List<HashMap<String, String>> list) {
		inflater=LayoutInflater.from(context);
		this.context=context;
		this.pohotoList=list;
	}

	public int getCount() {
		return pohotoList.size();
	}

	public Object getItem(int position) {
		return pohotoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	private HashMap<Integer, View> viewMap = new HashMap<Integer,View>();
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView =inflater.inflate(R.layout.user_image_item, null);
		}
		ImageView i = (ImageView)  convertView.findViewById(R.id.imageView);
		View view=null;
		// Returns no view when the list is null, the position is past its end or the entry is
		// null.
		if(pohotoList == null)
			view = null;
		else if(pohotoList.size()<=position)
			view = null;
		else if(pohotoList.get(position)==null)
			view = null;
		else{	
			// The "add" value must be exactly "1"; a missing key or any other value falls through
			// to the local file.
			if(pohotoList.get(position).get("add")!=null&&pohotoList.get(position).get("add").equals("1")){
				i.setBackgroundResource(R.drawable.userinfo_addphoto);
			}else{
				if(pohotoList.size() == 0){
					i.setBackgroundResource(R.drawable.userinfo_nophoto);
				}
				else if(pohotoList != null && pohotoList.get(position) != null){
					// `Drawable.createFromPath` returns null for a file that cannot be read or
					// decoded, which leaves the cell with no background.
					i.setBackgroundDrawable(Drawable.createFromPath(pohotoList.get(position).get("localpath")));
					i.setScaleType(ImageView.ScaleType.CENTER);
				}
			}
			view = convertView;
		}
		return view;
	}
}
