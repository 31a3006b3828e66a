/*
 * Lists the city of each user as a row; when the mode value `temp` is 1, each row also shows the
 * edit icon. A fresh row is inflated on every call, so `convertView` is never reused.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;

import java.util.List;

public class SetCityAdapter extends BaseAdapter {
	private Context context;
	private List<UserInfo> userInfos;
	ImageView imageView;
	/**
	 * Mode fixed at construction; only 1 changes the layout.
	 */
	int temp;
	public SetCityAdapter(Context context, List<UserInfo> userInfos,int temp) {
		this.userInfos = userInfos;
		this.context = context;
		this.temp=temp;
	}
	public int getCount() {
		return userInfos.size();
	}
	public Object getItem(int position) {
		return userInfos.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserInfo uInfo = userInfos.get(position);
		View view=LayoutInflater.from(context).inflate(R.layout.setting_city_item, null);
		TextView cityTv=(TextView) view.findViewById(R.id.contact_city);
		cityTv.setText(uInfo.getCity());
		if(temp==1){
			// The view is kept in a field but is overwritten on every row, so only the last row
			// drawn is referenced.
			imageView=(ImageView) view.findViewById(R.id.avatar_city_edit);
			imageView.setVisibility(View.VISIBLE);
		}
		return view;	
	}
}
