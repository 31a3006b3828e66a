/*
 * Backs a contact picker in which rows whose entity JID is "member" or "more" are caption headers
 * and every other row is a checkable contact with an avatar, a name and a number. A checkbox
 * change writes the new state into the Contact and passes it, with its position, to the
 * ContactChooseChangedListener. Contacts whose user JID is in mucMembers show no checkbox. Each
 * getView call inflates a new view.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseContactAdapter extends BaseAdapter
{
	
	protected static final String TAG = "ChooseContactAdapter";
	private Context context;
	private List<Contact> contacts;
	private ContactChooseChangedListener listener;
	/**
	 * User JIDs whose rows hide the checkbox; null means every contact row shows one.
	 */
	private ArrayList<String> mucMembers;

	public ChooseContactAdapter(Context context,List<Contact> contacts,ContactChooseChangedListener listener,ArrayList<String> mucMembers)
	{
		this.context = context;
		this.contacts = contacts;
		this.listener = listener;
		this.mucMembers = mucMembers;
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = null;
		final Contact contact = contacts.get(position);

		LayoutInflater inflater = LayoutInflater.from(context);
		String entityJID = contact.getEntityJID();
		// The two header rows share the caption layout and differ only in their text; they have no
		// avatar or checkbox.
		if (entityJID!=null&&entityJID.equals("member"))
		{
			v = inflater.inflate(R.layout.inviteitemcaption, null);
			TextView itemcaption = (TextView) v.findViewById(R.id.item_caption);
			itemcaption.setText(context.getString(R.string.app_chat_room_person));
		}
		else if("more".equals(entityJID)){
			v = inflater.inflate(R.layout.inviteitemcaption, null);
			TextView itemcaption = (TextView) v.findViewById(R.id.item_caption);
			itemcaption.setText(context.getString(R.string.app_add_more_chat_room_person));
		}else
		{
			v = inflater.inflate(R.layout.choose_friends_item, null);
			ImageView avatar = (ImageView) v.findViewById(R.id.contact_avatar);

			String avatarurl = contact.getVcard().getAvatar();
			// A null, empty or missing avatar path, or a file that fails to decode at 75 by 75,
			// shows the default avatar.
			if (avatarurl == null || avatarurl.equals("") || !new File(avatarurl).exists())
				
			{
				avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
						context.getResources(), R.drawable.default_avatar_top),context));
			}
			else
			{
				Bitmap icon = ImageUtil.resize(avatarurl, 75, 75);
				if (icon != null)
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(icon, context));
				else
					avatar.setImageBitmap(IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(
							context.getResources(), R.drawable.default_avatar_top),context));
			}
			
			CheckBox checked = (CheckBox) v.findViewById(R.id.select_check_box);
			
			if(mucMembers!=null&&mucMembers.contains(contact.getUserJID())){
				checked.setVisibility(View.GONE);
			}else
				checked.setVisibility(View.VISIBLE);
			// A contact with canCheck false keeps a visible checkbox that shows its state but does
			// not respond to taps.
			checked.setClickable(contact.isCanCheck());
			// The stored state is applied before the listener is attached, so restoring it does
			// not report a change.
			checked.setChecked(contact.isChecked());
			checked.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
						{
						
							Log.i(TAG, contact.getScreenName()+"ischecked?"+isChecked);
							
							contact.setChecked(isChecked);
							listener.onContactCheckedChanged(contact, position,isChecked);
						}		
					});
			// The listener is attached by now, but the box already holds this state, so no change
			// event fires.
			if(contact.isChecked()){
				checked.setChecked(true);
			}
			
			
			TextView nameTv = (TextView) v.findViewById(R.id.contact_name);

			TextView phoneNumTv = (TextView) v.findViewById(R.id.sug_fri_info);

			String showNum = CheckPhone.getScreenNum(contact);
			String phoneName = contact.getPhoneName();
			String nickName = contact.getVcard().getNickname();
			String screenNum;
			// With a phone name or nickname, the name line shows the screen name and the second
			// line shows the CheckPhone number. With neither, the number becomes the name and the
			// second line is hidden.
			if (!((phoneName == null || phoneName.equals("")) && (nickName == null || nickName.equals("")))){
				screenNum = contact.getScreenName();
				phoneNumTv.setVisibility(View.VISIBLE);
				phoneNumTv.setText(showNum);
			}
			else {
				screenNum = showNum;
				phoneNumTv.setVisibility(View.GONE);
			}
			
			nameTv.setText(screenNum);
		}
		
	
		return v;
	}
	/**
	 * Receives each checkbox change made after a row is bound, with the contact, its row position
	 * and the new state.
	 */
	public interface ContactChooseChangedListener
	{
		void onContactCheckedChanged(Contact contact,int position,boolean isChecked);
	}
}
