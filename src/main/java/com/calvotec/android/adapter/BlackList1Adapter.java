/*
 * A list adapter that shows contacts, each with an avatar, a display name, an optional bracketed
 * number, and a button that adds the contact to the blacklist or removes it. The button opens a
 * confirmation dialog. Its OK handler calls the service's add or remove method and, on success,
 * updates the Contact flag and the database, then redraws through notifyDataSetChanged. Removal
 * also drops the contact from the backing list, which the adapter holds by reference.
 */
package com.calvotec.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.List;

public class BlackList1Adapter extends BaseAdapter {
	private static final String TAG = "BlacklistAdapter";
	private Context context;
	/**
	 * Held by reference: callers that change this list or call setCurrentContactList must call
	 * notifyDataSetChanged themselves.
	 */
	private List<Contact> currentInfoList;
	private DBPersistentHelper DBHelpe;

	public List<Contact> getCurrentContactList() {
		return currentInfoList;
	}

	public void setCurrentContactList(List<Contact> currentContactList) {
		this.currentInfoList = currentContactList;
	}

	public BlackList1Adapter(Context context, List<Contact> list, DBPersistentHelper DBHelpe) {
		this.context = context;
		this.currentInfoList = list;
		this.DBHelpe = DBHelpe;
	}

	public int getCount() {
		return currentInfoList.size();
	}

	public Object getItem(int position) {
		return currentInfoList.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids shift when a contact is removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact contact = currentInfoList.get(position);
		// Rows are recycled. Every bind resets the avatar, the button listener and the number
		// line's visibility, so nothing is left over from a previous contact.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.black_list_item, null);
		}
		if (contact != null) {
			ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
			String avatarurl = contact.getVcard().getAvatar();
			// The stored avatar path is used only if it is non-empty and the file exists.
			// Otherwise an icon matching the blacklist state is used.
			if (avatarurl != null && !avatarurl.equals("")
					&& new File(avatarurl).exists()) {
				// The image is scaled to 75 by 75 before its corners are rounded. A null result
				// falls back to the same icons.
				Bitmap icon = ImageUtil.resize(avatarurl, 75, 75);
				if (icon != null) {
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));
				} else {
					if (contact.isInBlacklist()) {
						avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.blacklist_ico), context));
					} else {
						avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top), context));// 缺省图标
					}
				}
			} else {
				if (contact.isInBlacklist()) {
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.blacklist_ico), context));
				} else {
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top), context));// 缺省图标
				}
			}
			// showNum is used in both the dialog text and the bracketed number line.
			final String showNum = CheckPhone.getScreenNum(contact);

			ImageView addImageView = (ImageView) convertView.findViewById(R.id.add_to_blacklist);
			if (contact.isInBlacklist()) {// 黑名单
				addImageView.setImageResource(R.drawable.blacklist);
				addImageView.setOnClickListener(new View.OnClickListener() {
					// The listener is built on each bind and captures this row's final contact, so
					// the dialog always acts on the row that was tapped.
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int errcode = MessagesReceiveService.jni.removeFromBlacklist(contact.getUserJID());
							// Code 12 triggers a new login and changes nothing locally. Code 0
							// applies the removal, and any other code only shows a failure toast.
							if (errcode == 12) {
								MessagesReceiveService.loginServer(context, false);
							} else if (errcode == 0) {
								Toast.makeText((Activity) context, context.getString(R.string.black_have_remove), Toast.LENGTH_SHORT).show();
								// The contact is removed from the list before notifying, so its
								// row disappears from the view.
								currentInfoList.remove(contact);
								contact.setInBlacklist(false);
								String userJid = contact.getUserJID();
								// A contact whose state is 1 keeps its database row with the flag
								// cleared. Any other state deletes the row entirely.
								if (DBHelpe.quryContactState(userJid) == 1) {
									DBHelpe.setInBlackList(userJid, false);
								} else {// 未知好友
									DBHelpe.deleteContact(userJid);
								}
								notifyDataSetChanged();
							} else {
								Toast.makeText((Activity) context, context.getString(R.string.black_not_remove), Toast.LENGTH_SHORT).show();
							}
						}
					};
					public void onClick(View v) {
						Dialog dialog = DialogShowingHelper.createDialog((Activity) context, context.getString(R.string.app_black), context.getString(R.string.app_indeed) + getShowName(contact, showNum)
								+ context.getString(R.string.black_is_not_remove), context.getString(R.string.app_ok), okListener,
								context.getString(R.string.app_cancel), null);
						dialog.show();
					}
				});
			} else {// 非黑名单
				addImageView.setImageResource(R.drawable.search_add_friend_btn);
				addImageView.setOnClickListener(new View.OnClickListener() {
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Toast.makeText((Activity) context, context.getResources().getString(R.string.sendtoserver), Toast.LENGTH_SHORT).show();
								
								// addToBlacklist takes an array, and here it holds only this
								// contact's JID.
								String[] c = new String[] { contact.getUserJID() };
								int code = MessagesReceiveService.jni.addToBlacklist(c);
								Log.i("BlackList   ", "errcode" + code);
								if (code==12) {
									MessagesReceiveService.loginServer(context, false);
								} else if (code == 0) {
									contact.setInBlacklist(true);
									DBHelpe.setInBlackList(contact.getUserJID(), true);
								}
								// Runs for every code. Only code 0 has changed the flag, so only
								// then does the row switch to the blacklist icon.
								notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					public void onClick(View v) {
						Dialog dialog = DialogShowingHelper.createDialog((Activity) context, context.getString(R.string.app_black), context.getString(R.string.app_input_black) + getShowName(contact, showNum)
								+ context.getString(R.string.app_whether_set_black), context.getString(R.string.app_ok), okListener,
								context.getString(R.string.app_cancel), null);
						dialog.show();
					}
				});
			}
			TextView nameTv = (TextView) convertView.findViewById(R.id.nickname_tv);
			TextView phoneTv = (TextView) convertView.findViewById(R.id.phone_num);
			String showName = getShowName(contact, showNum);
			SpannableString screenName = new SpannableString(showName);
			SpannableString name = new SpannableString("[" + showNum + "]");
			nameTv.setText(screenName);
			String contactScreenName = contact.getScreenName();
			// The number line is hidden only when the screen name equals the name. A null screen
			// name keeps it visible.
			if (contactScreenName != null
					&& contactScreenName.equals(contact.getName())) {
				phoneTv.setVisibility(View.GONE);
			} else {
				phoneTv.setVisibility(View.VISIBLE);
				phoneTv.setText(name);
			}
		}
		return convertView;
	}

	/**
	 * Chooses the text shown for a contact, both in the row and in the dialogs.
	 */
	public String getShowName(Contact contact, String showNum) {
		// 先判断是否有昵称
		String showName;
		String phoneName = contact.getPhoneName();
		String nickName = contact.getVcard().getNickname();

		// The screen name is used if either phoneName or nickname is non-empty. For example,
		// phoneName "" and nickname null give showNum.
		if ((phoneName != null
				&& (phoneName != null && !phoneName.equals("")))
				|| (nickName != null && (nickName != null && !nickName
						.equals("")))) {
			showName = contact.getScreenName();
		} else {
			showName = showNum;
		}
		return showName;
	}

}
