/*
 * Shows the voice-quality options as radio rows and keeps exactly one option checked. Checking a
 * row saves a degree for that position through `SPSetting`, marks that item checked, unchecks
 * every other item and redraws the list from the items' flags.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.SettingVoiceItem;
import com.calvotec.android.storage.SPSetting;

import java.util.List;

public class SettingVoiceAdapter extends BaseAdapter {
	protected static final String TAG = "SettingVoiceAdapter";
	private Context context;
	private List<SettingVoiceItem> settingVoiceItems;
	private SPSetting setting;	
	public SettingVoiceAdapter(Context context, List<SettingVoiceItem> settingVoiceItems) {
		this.settingVoiceItems = settingVoiceItems;
		this.context = context;
		setting= new SPSetting(context);
	}
	public int getCount() {
		return settingVoiceItems.size();
	}
	public Object getItem(int position) {
		return settingVoiceItems.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SettingVoiceItem item = settingVoiceItems.get(position);
		View  view=LayoutInflater.from(context).inflate(R.layout.setting_voice_item, null);
		TextView textView=(TextView) view.findViewById(R.id.voice_item_title);
		textView.setText(item.getVoiceTitle());
		TextView textView2=(TextView) view.findViewById(R.id.voice_item_summary);
		textView2.setText(item.getVoiceSummary());
		final RadioButton rb=(RadioButton) view.findViewById(R.id.audio_grade);
		// The checked state is set before the listener is attached, so drawing a row does not save
		// a setting.
		rb.setChecked(item.isChecked());
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "current position"+ position+" checked?" +isChecked);
					if(isChecked){
						// Maps the position to a degree, with higher rows giving larger values: 0
						// gives 4, 1 gives 3, 2 gives 2, and 3 or any later row gives 1.
						switch (position) {
						case 0:
							setting.setDegree(4);
							break;
						case 1:
							setting.setDegree(3);
							break;
						case 2:
							setting.setDegree(2);
							break;
						case 3:
							setting.setDegree(1);
							break;
						default:
							setting.setDegree(1);
							break;
						}
						item.setChecked(true);
						for (  SettingVoiceItem  temp: settingVoiceItems) {
							// Compares by reference, so only the exact item clicked stays checked
							// even if two items are equal.
							if(temp!=item){
								temp.setChecked(false);
								notifyDataSetChanged();
							}
						}
					}
			}
		});
		return view;	
	}
}
