/*
 * For each OnlinePeople entry, builds the full JID from the bare name and the service's server
 * name, then looks that JID up in the local DBPersistentHelper. A stored non-empty nickname and
 * any stored avatar path override what the search result carried. Tapping the row starts
 * userInfoUI with the JID and a marker of the screen it came from. Tapping the add icon shows a
 * toast and sends the buddy request on a new thread, keeping the network call off the UI thread.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.activity.userInfoUI;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.OnlinePeople;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.List;

/**
 * People found online. Name and avatar come from the local contact row once the user's info has
 * arrived; a tap opens the profile, the add icon (shown for non-buddies) sends a buddy request.
 */
public class OnlinePeopleListAdapter extends BaseAdapter {
	private Context context;
	private List<OnlinePeople> peoples;
	private DBPersistentHelper db;

	public OnlinePeopleListAdapter(Context context, List<OnlinePeople> peoples, DBPersistentHelper db) {
		this.context = context;
		this.peoples = peoples;
		this.db = db;
	}

	public int getCount() {
		return peoples.size();
	}

	public Object getItem(int position) {
		return peoples.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.online_friend_item, null);
		}
		OnlinePeople people = peoples.get(position);
		// Built the same way as OnlinePeople.getFullName; final so the click listeners can capture
		// it.
		final String jid = people.getName() + "@" + MessagesReceiveService.getserverName();
		Contact contact = db.findContact(jid);
		String nick = people.getNickname();
		String avatar = people.getAvatar();
		if (contact != null) {
			if (contact.getVcard().getNickname() != null && !contact.getVcard().getNickname().equals("")) {
				nick = contact.getVcard().getNickname();
			}
			// Any non-null stored path wins, even an empty one, which then falls through to the
			// default image below.
			if (contact.getVcard().getAvatar() != null) {
				avatar = contact.getVcard().getAvatar();
			}
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.online_people_name);
		// With no nickname from either source, the name comes from CheckPhone.getOnlineScreenNum.
		nameTv.setText(nick == null || nick.equals("") ? CheckPhone.getOnlineScreenNum(people) : nick);

		Bitmap icon = null;
		if (avatar != null && !avatar.equals("") && new File(avatar).exists()) {
			icon = ImageUtil.resize(avatar, 75, 75);
		}
		if (icon == null) {
			icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
		}
		ImageView avatarIv = (ImageView) convertView.findViewById(R.id.online_people_avatar);
		avatarIv.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));

		ImageView addIv = (ImageView) convertView.findViewById(R.id.online_people_add);
		// Rows are reused, so visibility and both listeners are set again on every bind.
		addIv.setVisibility(people.isWeiliaoContact() ? View.GONE : View.VISIBLE);
		addIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, context.getString(R.string.sendtoserver), Toast.LENGTH_SHORT).show();
				new Thread() {
					public void run() {
						// A result of 12 leads to logging in to the server again from this same
						// thread; the request itself is not sent again here.
						if (MessagesReceiveService.addFriend(jid, "", context) == 12) {
							MessagesReceiveService.loginServer(context, false);
						}
					}
				}.start();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, userInfoUI.class);
				intent.putExtra("userjid", jid);
				intent.putExtra("userFrom", "userinfo_from_findui");
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
