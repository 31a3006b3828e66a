/*
 * Shows a list of Contact entries, inflating a row once and reusing it for later positions. Name
 * and number come from the contact; the avatar comes from a file path resized to 75x75 and
 * rounded, with a bundled default when no usable file exists.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.List;

/**
 * Favourite numbers: avatar, name and phone number of each.
 */
public class LoveListAdapter extends BaseAdapter {
	private Context context;
	private List<Contact> contacts;

	public LoveListAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
	}

	public int getCount() {
		// The list must not be null. It is held as given, so later changes to it show after
		// notifyDataSetChanged.
		return contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.weicall_phone_contact_item, null);
		}
		Contact contact = contacts.get(position);
		((TextView) convertView.findViewById(R.id.nick_tv)).setText(contact.getName());
		((TextView) convertView.findViewById(R.id.telphone_tv)).setText(contact.getVcard().getPhoneNumber());
		// The path comes from Contact.getAvatar here, while the number comes from the contact's
		// VCard.
		String avatar = contact.getAvatar();
		Bitmap icon = null;
		if (avatar != null && !avatar.equals("") && new File(avatar).exists()) {
			icon = ImageUtil.resize(avatar, 75, 75);
		}
		// No path, a missing file or a null resize result leads here.
		if (icon == null) {
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
		}
		((ImageView) convertView.findViewById(R.id.avatar_iv)).setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));
		return convertView;
	}
}
