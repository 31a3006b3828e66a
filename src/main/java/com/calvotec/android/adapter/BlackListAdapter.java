/*
 * Backs a list of contacts with rows that show a rounded avatar, a display name, an optional
 * bracketed number and a button that puts the contact on or takes it off the blacklist. Each
 * button opens a confirm dialog. The dialog's OK handler calls the native layer through
 * MessagesReceiveService.jni. Only when that call returns 0 does it update the Contact, its
 * DBPersistentHelper record and, for removals, the row list, before redrawing. The context is cast
 * to Activity for toasts and dialogs, so it must be one, or a ClassCastException follows.
 */
package com.calvotec.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.calvotec.android.activity.userInfoUI;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.List;

public class BlackListAdapter extends BaseAdapter
{

	private Context context;
	/**
	 * Rows are read from this list by position. A confirmed removal deletes the contact from it,
	 * so a list shared with the caller shrinks too.
	 */
	private List<Contact> currentInfoList;
	/**
	 * Keeps each contact's stored blacklist flag in step with the native result after a confirmed
	 * change.
	 */
	private DBPersistentHelper DBHelpe;

	public List<Contact> getCurrentContactList()
	{
		return currentInfoList;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setCurrentContactList(List<Contact> currentContactList)
	{
		this.currentInfoList = currentContactList;
	}

	public BlackListAdapter(Context context, List<Contact> currentInfoList, DBPersistentHelper DBHelpe)
	{
		this.context = context;
		this.currentInfoList = currentInfoList;
		this.DBHelpe = DBHelpe;
	}

	@Override
	public int getCount()
	{
		return currentInfoList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return currentInfoList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		final Contact contact = currentInfoList.get(position);

		// A recycled row is reused as it is, so every image, text and listener below is set again
		// and nothing from the row's previous contact survives.
		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.black_list_item, null);
		}

		if (contact != null)
		{
			ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);

			String avatarurl = contact.getVcard().getAvatar();

			// A null, empty or missing avatar path falls back to a bundled picture: the blacklist
			// icon for blacklisted contacts and the default avatar otherwise.
			if (avatarurl == null || avatarurl.equals("") || !new File(avatarurl).exists())
			{
				if (contact.isInBlacklist())
				{
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
							context.getResources(), R.drawable.blacklist_ico), context));
				}
				else
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
							context.getResources(), R.drawable.default_avatar_top), context));
			}
			else
			{
				// Decoding to 75 by 75 keeps the row bitmap small. A null result takes the same
				// fallback as a missing path.
				Bitmap icon = ImageUtil.resize(avatarurl, 75, 75);
				if (icon != null)
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));
				else
				{
					if (contact.isInBlacklist())
					{
						avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
								context.getResources(), R.drawable.blacklist_ico), context));
					}
					else
						avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
								context.getResources(), R.drawable.default_avatar_top), context));
				}
			}
			// Tapping the avatar opens the user info screen for this contact's JID.
			avatar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, userInfoUI.class);
					intent.putExtra("userjid", contact.getUserJID());
					intent.putExtra("userFrom", "userinfo_from_other");
					context.startActivity(intent);
				}
			});
			final ImageView addImageView = (ImageView) convertView.findViewById(R.id.add_to_blacklist);
			String showNum = CheckPhone.getScreenNum(contact);
			String phoneName = contact.getPhoneName();
			String nickName = contact.getVcard().getNickname();

			// Uses the contact's screen name unless both the phone name and the vCard nickname are
			// null or empty, in which case the CheckPhone number is used; for example, phone name
			// "" and nickname null give the number.
			String screenNum = (((phoneName == null || phoneName.equals("")) && (nickName == null || nickName
					.equals(""))) ? showNum : contact.getScreenName());

			// Both the button icon and its dialog follow the current flag, so a row redrawn after
			// a change offers the opposite action.
			if (contact.isInBlacklist())
			{
				addImageView.setImageResource(R.drawable.blacklist);
				addImageView.setOnClickListener(new View.OnClickListener()
				{
					DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// A return of 12 leads to a new login via loginServer and changes
							// nothing else. Only 0 changes local state, and any other value shows
							// the black_not_remove message.
							int errcode = MessagesReceiveService.jni.removeFromBlacklist(contact.getUserJID());
							if (errcode == 12)
							{
								MessagesReceiveService.loginServer(context, false);
							}
							else if (errcode == 0)
							{
								Toast.makeText((Activity) context, context.getString(R.string.black_have_remove),
										Toast.LENGTH_SHORT).show();

								// The contact leaves this list, and the redraw at the end of this
								// branch drops its row.
								currentInfoList.remove(contact);
								contact.setInBlacklist(false);
								String userJid = contact.getUserJID();
								// A stored state of 1 keeps the contact record and only clears its
								// blacklist flag; any other state deletes the record.
								if (DBHelpe.quryContactState(userJid) == 1)
								{
									DBHelpe.setInBlackList(userJid, false);
								}
								else
								{
									DBHelpe.deleteContact(userJid);
								}
								notifyDataSetChanged();
							}
							else
								Toast.makeText((Activity) context, context.getString(R.string.black_not_remove),
										Toast.LENGTH_SHORT).show();

						}
					};

					@Override
					public void onClick(View v)
					{
						Dialog d = null;
						// The prompt puts the display name between two strings. The cancel button
						// has no handler, so it only closes the dialog.
						d = DialogShowingHelper.createDialog((Activity) context, context.getString(R.string.app_black),
								context.getString(R.string.app_indeed) + screenNum
										+ context.getString(R.string.black_is_not_remove), context.getString(R.string.app_ok),
								l, context.getString(R.string.app_cancel), null);
						d.show();

					}
				});
			}
			else
			{
				addImageView.setImageResource(R.drawable.search_add_friend_btn);
				addImageView.setOnClickListener(new View.OnClickListener()
				{
					DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								Toast.makeText((Activity) context,
										context.getResources().getString(R.string.sendtoserver), Toast.LENGTH_SHORT)
										.show();
								String[] c = new String[]
								{ contact.getUserJID() };
								// The native call takes an array of JIDs; here it holds just this
								// contact.
								int errcode = MessagesReceiveService.jni.addToBlacklist(c);
								Log.i("BlackList   ", "errcode" + errcode);
								if (errcode == 12)
								{
									MessagesReceiveService.loginServer(context, false);
								}
								else if (errcode == 0)
								{
									contact.setInBlacklist(true);
									DBHelpe.setInBlackList(contact.getUserJID(), true);
								}
								// Runs for every return code, so the row redraws even when nothing
								// changed. After a 0 the contact stays in the list and now shows
								// the blacklist icon. An exception skips the redraw.
								notifyDataSetChanged();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					};

					@Override
					public void onClick(View v)
					{
						Dialog d = null;
						d = DialogShowingHelper.createDialog((Activity) context, context.getString(R.string.app_black),
								context.getString(R.string.app_input_black) + screenNum
										+ context.getString(R.string.app_whether_set_black), context.getString(R.string.app_ok),
								l, context.getString(R.string.app_cancel), null);
						d.show();

					}
				});

			}

			TextView nameTv = (TextView) convertView.findViewById(R.id.nickname_tv);

			TextView phoneNumTv = (TextView) convertView.findViewById(R.id.phone_num);

			SpannableString ss = new SpannableString(screenNum);
			SpannableString nn = new SpannableString("[" + showNum + "]");

			nameTv.setText(ss);
			// The bracketed number is hidden when the screen name equals getName and shown
			// otherwise.
			if (contact.getScreenName().equals(contact.getName()))
			{
				phoneNumTv.setVisibility(View.GONE);
			}
			else
			{
				phoneNumTv.setVisibility(View.VISIBLE);
				phoneNumTv.setText(nn);

			}

		}

		return convertView;
	}

}
