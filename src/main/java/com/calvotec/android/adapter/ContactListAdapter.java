/*
 * Binds each Contact to a row, reading presence and unread counts from the static state of
 * MessagesReceiveService as it draws, so notifyDataSetChanged shows fresh values. The filter
 * always searches the full list given to the constructor, never the narrowed one. It publishes its
 * result into the static currentContactList, which getCount, getItem and getView all read. Because
 * that field is static, creating another adapter or filtering through one replaces what every
 * instance shows.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Buddy list: avatar, name, online state and unread count. currentContactList is what the list
 * shows: the given list itself until a non-empty filter narrows it to a new list.
 */
public class ContactListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Static, so it is shared by all instances; the latest constructor call or published filter
	 * result wins.
	 */
	public static List<Contact> currentContactList;
	private List<Contact> list;
	private Context context;

	public ContactListAdapter(Context context, List<Contact> list) {
		this.context = context;
		this.list = list;
		currentContactList = list;
	}

	public List<Contact> getCurrentContactList() {
		return currentContactList;
	}

	public int getCount() {
		// A null list counts as empty; getItem and getView still expect a non-null list.
		return currentContactList == null ? 0 : currentContactList.size();
	}

	public Object getItem(int position) {
		return currentContactList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item1, null);
		}
		Contact contact = currentContactList.get(position);
		ImageView avatarIv = (ImageView) convertView.findViewById(R.id.avatar_iv);
		TextView nameTv = (TextView) convertView.findViewById(R.id.nickname_tv);
		TextView stateTv = (TextView) convertView.findViewById(R.id.state);
		TextView countTv = (TextView) convertView.findViewById(R.id.tipcnt_tv);
		String jid = contact.getUserJID();
		boolean system = CheckSysMsg.isSystemMsg(jid);

		String avatar = contact.getVcard().getAvatar();
		Bitmap icon = null;
		// No path, a missing file or a null resize result falls back to a bundled image.
		if (avatar != null && !avatar.equals("") && new File(avatar).exists()) {
			icon = ImageUtil.resize(avatar, 75, 75);
		}
		if (icon == null) {
			// System-message senders get the assistant icon, everyone else the default avatar.
			icon = BitmapFactory.decodeResource(context.getResources(), system ? R.drawable.assistant_ico
					: R.drawable.default_avatar_top);
		}
		avatarIv.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));

		String phoneName = contact.getPhoneName();
		String nickName = contact.getVcard().getNickname();
		// Name priority: system senders show the assistant label; with neither a phone-book name
		// nor a nickname, a number from CheckPhone; otherwise getScreenName.
		if (system) {
			nameTv.setText(context.getString(R.string.app_weiliao_assistant));
		} else if ((phoneName == null || phoneName.equals("")) && (nickName == null || nickName.equals(""))) {
			nameTv.setText(CheckPhone.getScreenNum(contact));
		} else {
			nameTv.setText(contact.getScreenName());
		}

		// handleRosterPresence keeps an entry only for buddies online.
		boolean online = !system && jid != null && MessagesReceiveService.rtPresence.get(jid) != null;
		// The label text is fixed; only its visibility carries the online state.
		stateTv.setText(context.getString(R.string.app_online));
		stateTv.setVisibility(online ? View.VISIBLE : View.GONE);

		// A contact without a JID gets 0 without querying the database.
		int count = jid == null ? 0 : MessagesReceiveService.dbHelpler.getUnReadMessageCountByUserJID(jid);
		// Worked: 7 shows "7", 250 shows "+"; zero uses INVISIBLE, so the badge keeps its space in
		// the row.
		countTv.setText(count < 100 ? count + "" : "+");
		countTv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or empty constraint yields the original list itself, not a copy, which
				// restores the unfiltered view.
				List<Contact> result = list;
				if (constraint != null && constraint.length() > 0) {
					// Matching is a case-insensitive substring test on JID, phone name or
					// nickname; e.g. "ann" matches the nickname "Joanna".
					String key = constraint.toString().toLowerCase();
					result = new ArrayList<Contact>();
					for (Contact c : list) {
						if (c == null) {
							continue;
						}
						String nick = c.getVcard().getNickname();
						if ((c.getUserJID() != null && c.getUserJID().toLowerCase().contains(key))
								|| (c.getPhoneName() != null && c.getPhoneName().toLowerCase().contains(key))
								|| (nick != null && nick.toLowerCase().contains(key))) {
							result.add(c);
						}
					}
				}
				results.values = result;
				results.count = result.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs after performFiltering; it swaps the shared list, then redraws.
				currentContactList = (List<Contact>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
