/*
 * Fills a list of chat room rows from a list of WLChatRoom items. Positions 0 and 6 become section
 * headers, and every other row becomes an icon plus a place name. getView reuses recycled rows
 * through a ViewHolder stored as the view tag, so each branch resets the visibility of both the
 * row layout and the header text. The list passed in is held as given, and its size drives
 * getCount.
 */
package com.calvotec.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.domain.ChatRoomEnmu;
import com.calvotec.android.domain.WLChatRoom;

import java.util.List;

public class WeiLiao_ChatRoomAdapter extends BaseAdapter{
	
	private Context context;
	private List<WLChatRoom> list;
	
	
	
	
	public WeiLiao_ChatRoomAdapter(Context context, List<WLChatRoom> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an item only while the list order
		// does not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WLChatRoom room = list.get(position);
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.weiliao_chatroom_item, null);
			holder = new ViewHolder();
			holder.tv1 = (TextView) convertView.findViewById(R.id.wl_chatroom_tv);
			holder.iv = (ImageView) convertView.findViewById(R.id.wl_chatroom_icon);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.weiliao_chatroom_ll);
			holder.tv2 = (TextView) convertView.findViewById(R.id.weiliao_chatroom_helper_tv);
			// Caching the looked-up views on the tag means later binds of this recycled row skip
			// findViewById.
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (room != null)
		{
			// Positions 0 and 6 are section headers
			if (position == 0)
			{
				holder.layout.setVisibility(View.GONE);
				holder.tv2.setVisibility(View.VISIBLE);
				holder.tv2.setText("    "+context.getString(R.string.chat_room_huati));  
				// Alpha 75 out of 255 makes the header background about 29 percent opaque.
				holder.tv2.getBackground().setAlpha(75);
			}else if (position == 6) {
				holder.layout.setVisibility(View.GONE);				
				holder.tv2.setVisibility(View.VISIBLE);
				holder.tv2.setText("    "+context.getString(R.string.chat_room_local));
				holder.tv2.getBackground().setAlpha(75);
			}else {
				holder.layout.setVisibility(View.VISIBLE);				
				holder.tv2.setVisibility(View.GONE);
				// Types 1 to 5 are the ChatRoomEnmu codes. Types 7 and 8 both use the
				// friend-search icon, and any other type sets no icon in this block.
				if(room.getType()==ChatRoomEnmu.TALK_STOCK)
				{
					holder.iv.setBackgroundResource(R.drawable.chatroom_stock);
				}else if(room.getType()==ChatRoomEnmu.MIUSC)
				{
					holder.iv.setBackgroundResource(R.drawable.chatroom_music);
				}else if(room.getType()==ChatRoomEnmu.MOIVE)
				{
					holder.iv.setBackgroundResource(R.drawable.chatroom_movie);
				}else if(room.getType()==ChatRoomEnmu.START)
				{
					holder.iv.setBackgroundResource(R.drawable.chatroom_start);
				}else if(room.getType()==ChatRoomEnmu.SCHOOL)
				{
					holder.iv.setBackgroundResource(R.drawable.chatroom_school);
				}else if(room.getType()==7)
				{
					holder.iv.setBackgroundResource(R.drawable.friendsearch_chatroom);
				}
				else if(room.getType()==8)
				{
					holder.iv.setBackgroundResource(R.drawable.friendsearch_chatroom);
				}
				// For example, a null province with a set city shows just the city; otherwise
				// province and city are joined by one space.
				if (room.getProvice() == null)
				{
					holder.tv1.setText(room.getCity());
				}else 
				{
					holder.tv1.setText(room.getProvice()+" " +room.getCity());
				}
				
			}
		}
		return convertView;
	}
	
	
	static class ViewHolder
	{
		TextView tv1;
		ImageView iv;
		LinearLayout layout;
		TextView tv2;
	}
}
