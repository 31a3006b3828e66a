package com.calvotec.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.UserInfo;

import java.util.List;

/**
 * Privacy choices: each item's label (kept in its sex field) with a radio button showing whether
 * it is the chosen one. The list's item click does the choosing.
 */
public class SetSecrecyAdapter extends BaseAdapter {
	private Context context;
	private List<UserInfo> userInfos;

	public SetSecrecyAdapter(Context context, List<UserInfo> userInfos) {
		this.context = context;
		this.userInfos = userInfos;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.setting_secrecy_item, null);
		}
		UserInfo item = userInfos.get(position);
		((TextView) convertView.findViewById(R.id.contact_secrecy_m)).setText(item.getSex());
		((RadioButton) convertView.findViewById(R.id.audio_secrecy)).setChecked(item.isChecked());
		return convertView;
	}
}
