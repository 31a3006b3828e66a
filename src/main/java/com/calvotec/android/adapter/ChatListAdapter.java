package com.calvotec.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.activity.BaseActivity;
import com.calvotec.android.activity.userInfoUI;
import com.calvotec.android.domain.ChatRoom;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.Entity;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.DBPersistentHelper;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DateParser;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Conversation list adapter over both contacts and chat rooms. Each row shows avatar, unread
 * badge, name, last message and last contact time.
 */
public class ChatListAdapter extends BaseAdapter
{

	private static final String TAG = "ChattListAdapter";

	private Context				context;

	private List<Entity>		list;

	private DBPersistentHelper	info;
	
	/**
	 * Resources are cached once in the constructor for the drawable lookups below.
	 */
	Resources r;

	public ChatListAdapter(Context context, List<Entity> list, DBPersistentHelper info)
	{
		this.context = context;
		this.list = list;
		this.info = info;
		r = context.getResources();
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Entity entity = list.get(position);
		LayoutInflater inflater = LayoutInflater.from(context);
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.conversation_item, null);
		}

		if (entity != null)
		{
			TextView tv = (TextView) convertView.findViewById(R.id.tipcnt_tv);

			final ImageView iconView = (ImageView) convertView.findViewById(R.id.avatar_iv);
			Bitmap bm;
			if (entity instanceof ChatRoom)
			{
				// For rooms the value is a drawable resource id; 0 means none is set, so the
				// generic room icon is used.
				if (entity.getIconUrl()!=0){
					bm = ((BitmapDrawable)r.getDrawable(entity.getIconUrl())).getBitmap();
				}
				else{
					bm = ((BitmapDrawable)r.getDrawable(R.drawable.chatting_room_icon_down)).getBitmap();
				}
				final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(bm, context));
				
				iconView.setBackgroundDrawable(drawable);
			}
			else
			{
				final String avatarurl = ((Contact) entity).getVcard().getAvatar();
				if (avatarurl == null || avatarurl.equals("") || !new File(avatarurl).exists())
				{
					
					// This fixed JID always gets the stock-push icon, with or without an avatar
					// file.
					if (entity.getEntityJID().equals("13012341234@"))
					{
						bm = ((BitmapDrawable)r.getDrawable(R.drawable.weiapplaction_stockpush)).getBitmap();
						final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(bm, context));
						
						iconView.setBackgroundDrawable(drawable);
					}
					else if (!entity.getEntityJID().contains("@"))
					{
						bm =((BitmapDrawable)r.getDrawable(R.drawable.assistant_ico)).getBitmap();
						final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(bm, context));
						
						iconView.setBackgroundDrawable(drawable);
					}
					else
					{
						bm =((BitmapDrawable)r.getDrawable(R.drawable.default_avatar_top)).getBitmap();
						final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(bm, context));
						iconView.setBackgroundDrawable(drawable);
					}
				}
				else
				{
					if (entity.getEntityJID().equals("13012341234@"))
					{
						bm = ((BitmapDrawable)r.getDrawable(R.drawable.weiapplaction_stockpush)).getBitmap();
						final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(bm, context));
						
						iconView.setBackgroundDrawable(drawable);
					}
					else
					{
						Bitmap icon = ImageUtil.resize(avatarurl, 75, 75);
						if (icon != null)
						{
							final BitmapDrawable drawable = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(icon, context));
							
							iconView.setBackgroundDrawable(drawable);
						}
					}
				}

				iconView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The profile screen opens only for ordinary users. System-message JIDs
						// and the fixed stock-push JID ignore the tap.
						if (!(CheckSysMsg.isSystemMsg(entity.getEntityJID()) || entity.getEntityJID().equals("13012341234@")))
						{
							Intent intent = new Intent(context, userInfoUI.class);
							intent.putExtra("userjid", entity.getEntityJID());
							intent.putExtra("userFrom", "userinfo_from_chatui");
							context.startActivity(intent);
						}

					}
				});
			}
			int unReadCount = 0;
			if (entity instanceof ChatRoom)
			{
				unReadCount = info.getUnReadMessageCountByRoomJID(entity.getEntityJID());
			}
			else
				unReadCount = info.getUnReadMessageCountByUserJID(entity.getEntityJID());

			// The badge is INVISIBLE rather than GONE at zero, so the layout keeps its space.
			// Counts from 100 up show "+": 99 shows "99", 100 shows "+".
			if (unReadCount > 0)
			{
				tv.setVisibility(View.VISIBLE);
				tv.setTextSize(14);
				if (unReadCount < 100)
				{
					tv.setText(unReadCount + "");
				}
				else
					tv.setText("+");
			}
			else
			{
				tv.setVisibility(View.INVISIBLE);
			}

			TextView nameTv = (TextView) convertView.findViewById(R.id.nickname_tv);
			TextView lastChatTv = (TextView) convertView.findViewById(R.id.last_msg_tv);

			// Non-room JIDs without '@' are the assistant and get a fixed title.
			if (!entity.getEntityJID().contains("@") && !(entity instanceof ChatRoom))
			{
				nameTv.setText(context.getString(R.string.app_weiliao_assistant));
				lastChatTv.setVisibility(View.VISIBLE);
				String recentMsg = entity.getLastMessage();
				// The text after the first ':' must be a plain integer, or parseInt throws.
				// Example: "invitionCount###:3" becomes the receive text, then 3, then the
				// contact-request text.
				if (recentMsg != null && recentMsg.contains("invitionCount###:"))
				{
					recentMsg = recentMsg.substring(recentMsg.indexOf(":") + 1, recentMsg.length());
					recentMsg = context.getString(R.string.app_receive) + Integer.parseInt(recentMsg)
							+ context.getString(R.string.app_more_contact_request);
				}
				lastChatTv.setText(BaseActivity.convertToEmotions(context, recentMsg, 0));

			}
			else
			{
				String phoneName = entity.getPhoneName();
				String nickName = entity.getVcard().getNickname();
				// Rooms always use the screen name. Contacts without a phone-book name or nickname
				// fall back to the screen-number form.
				String screenNum = ((phoneName == null || phoneName.equals("")) && (nickName == null || nickName.equals(""))) && !(entity instanceof ChatRoom) ? CheckPhone.getScreenNum(entity) : entity.getScreenName();
				if (entity.getEntityJID().equals("13012341234@"))
				{
					screenNum = context.getString(R.string.weicall_stock_send);
				}
				nameTv.setText(screenNum);
				if (entity.getLastMessage() != null)
				{
					lastChatTv.setVisibility(View.VISIBLE);

					if (entity instanceof Contact)
					{
						// Queries the database on every bind. A contact with exactly one stored
						// message shows no preview line.
						final List<?> ms = MessagesReceiveService.dbHelpler.getMessagesByUser(entity.getEntityJID());
						if (ms.size() == 1)
						{
							lastChatTv.setVisibility(View.GONE);
						}
						else
							lastChatTv.setText(BaseActivity.convertToEmotions(context, entity.getLastMessage(), 0));
					}
					else
						lastChatTv.setText(BaseActivity.convertToEmotions(context, entity.getLastMessage(), 0));
				}
				else
				{
					lastChatTv.setVisibility(View.GONE);
				}
			}

			TextView updateTimeTv = (TextView) convertView.findViewById(R.id.update_time_tv);

			Date date = entity.getLastContactTime();
			updateTimeTv.setText(DateParser.parseTimeForChatList(date, context));
		}

		return convertView;
	}
}
