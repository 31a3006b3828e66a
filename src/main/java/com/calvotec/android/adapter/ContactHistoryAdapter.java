/*
 * Fills the call history list, one row per PhoneContact. Each row gets a name color and state icon
 * chosen by call type, a name or number shown partly masked for app users, the call time as a
 * formatted date, and an avatar decoded from a local file, or a default image if there is none.
 * Nothing is cached: every bind decodes and formats again.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.RegularVerifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 通话记录列表适配器
 * 
 */
public class ContactHistoryAdapter extends BaseAdapter {

	private List<PhoneContact> phoneContacts;
	public static HashMap<String, String> selectPs = new HashMap<String, String>();
	private Context context;

	public ContactHistoryAdapter(List<PhoneContact> phoneContacts, Context mContext) {
		this.phoneContacts = phoneContacts;
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return phoneContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return phoneContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final PhoneContact contact = phoneContacts.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Fields set here are looked up again below on every bind; contactNum and contact_date
			// both point at the calltime_tv view.
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_history_item, null);
			holder = new ViewHolder();
			holder.contactName = (TextView) convertView.findViewById(R.id.nickname_tv);
			holder.contactNum = (TextView) convertView.findViewById(R.id.calltime_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null contact leaves the row exactly as inflated or as recycled.
		if (contact != null) {
			holder.icon = (ImageView) convertView.findViewById(R.id.avatar_iv);
			holder.contactName = (TextView) convertView.findViewById(R.id.nickname_tv);
			holder.contact_date = (TextView) convertView.findViewById(R.id.calltime_tv);
			// 类型图片
			ImageView addIv = (ImageView) convertView.findViewById(R.id.state_img);
			// Types 1 and 2 share the blue name color and differ only in icon; type 3 is red. Any
			// other value leaves the color and icon from the row's previous bind.
			switch (contact.getPhone_type()) {
			case 1:
				holder.contactName.setTextColor(Color.parseColor("#ff00b7ee"));
				addIv.setBackgroundResource(R.drawable.record_incall_receive_ico);
				break;
			case 2:
				holder.contactName.setTextColor(Color.parseColor("#ff00b7ee"));
				addIv.setBackgroundResource(R.drawable.record_outcall_ico);
				break;
			case 3:
				holder.contactName.setTextColor(Color.RED);
				addIv.setBackgroundResource(R.drawable.record_incall_miss_ico);
				break;
			}
			if (contact.getName() != null && !contact.getName().equals("")) {
				// Masking keeps characters 0 to 2 and 7 to 10, so "12345678901" shows as
				// "123****8901"; substring(7, 11) needs at least 11 characters.
				if (RegularVerifier.checkMobilePhone(contact.getName()) && contact.isWeiliaoContact()) {// 闪聊用户
					holder.contactName.setText(contact.getName().substring(0, 3) + "****"
							+ contact.getName().substring(7, 11));
				} else {
					holder.contactName.setText(contact.getName());
				}
			} else {
				String name = contact.getPhone();
				// The exact-length check of 11 keeps the substring calls in range; other numbers
				// show unmasked.
				if (name.length() == 11 && contact.isWeiliaoContact()) {
					holder.contactName.setText(name.substring(0, 3) + "****" + contact.getPhone().substring(7, 11));
				}else{
					holder.contactName.setText(name);
				}
			}

			// 设置通话日期
			holder.contact_date.setText(formatDate(Long.valueOf(contact.getPhone_time())));

			// 设置头像
			String avatarURL = contact.getAvatar();
			// The full file is decoded on the UI thread on every bind; the default avatar is used
			// if the path is empty or the file is missing.
			if (avatarURL != null && !avatarURL.equals("") && new File(avatarURL).exists()) {
				Bitmap tempBMP = BitmapFactory.decodeFile(avatarURL);
				tempBMP = IOOperationUtil.getRoundedCornerBitmap(tempBMP, context);
				holder.icon.setImageBitmap(tempBMP);
			} else {
				Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar_top))
						.getBitmap();
				holder.icon.setImageBitmap(bm);
			}
		}
		return convertView;
	}

	/**
	 * A new formatter is built per call, using the default locale and time zone; 0 gives
	 * "1970-01-01 00:00:00" when the zone is UTC.
	 */
	private String formatDate(Long timeLong) {
		// 设置通话日期
		SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(timeLong);
		return sfd.format(date);
	}

	class ViewHolder {
		ImageView icon;
		ImageView state;
		TextView contactName;
		TextView contactNum;
		TextView contact_date;
	}

}
