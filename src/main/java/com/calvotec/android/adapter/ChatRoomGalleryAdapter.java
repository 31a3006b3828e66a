/*
 * Turns a list of contacts into icon views, one per position, each showing the contact's avatar
 * with rounded corners, or the default avatar when the file is missing or cannot be decoded.
 * getView inflates a fresh view on every call rather than reusing convertView.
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

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.List;

public class ChatRoomGalleryAdapter extends BaseAdapter
{

	protected static final String TAG = "ChatRoomGalleryAdapter";
	private Context context;
	
	private List<Contact> contacts;

	public ChatRoomGalleryAdapter(Context context,List<Contact> contacts)
	{
		this.context = context;
		this.contacts = contacts;
	}
	@Override
	public int getCount()
	{
		return contacts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		// Positions past the end of the list, including any position when the list is empty, yield
		// null instead of a view.
		if (contacts.size() == 0)
		{
			return null;
		}
		if (contacts.size() <= position)
		{
			return null;
		}
		final Contact contact = contacts.get(position);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		v = inflater.inflate(R.layout.chatroom_member_icon, null);
		
		ImageView avatar = (ImageView) v.findViewById(R.id.chatroom_icon);

		// A null contact gets the inflated layout with no image set.
		if (contact != null)
		{
			String avatarurl = contact.getVcard().getAvatar();
			if (avatarurl == null || avatarurl.equals("") || !new File(avatarurl).exists())
				
			{
				avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.default_avatar_top),context));
			}
			else
			{
				// Scaled to 75 by 75 before rounding; a null result falls back to the default
				// avatar, just like a missing path.
				Bitmap icon = ImageUtil.resize(avatarurl, 75, 75);
				if (icon != null)
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));
				else
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
							context.getResources(), R.drawable.default_avatar_top),context));
			}
		}
		
	
		return v;
	}
}
