/*
 * Builds and posts the status-bar notification for an incoming chat message. sendingDefault stops
 * early when a one-to-one message has no contact, when notifications are off in SPSetting, or when
 * the message's room or owner is the current entity. Otherwise it clears earlier notifications and
 * chooses the activity a tap opens. It then derives the text from the message type and the title
 * from the contact or chat room, and posts the notification under an id chosen by type. The
 * NotificationManager is fetched on first use and kept in a public field.
 */
package com.calvotec.android.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvotec.android.R;
import com.calvotec.android.activity.BaseActivity;
import com.calvotec.android.activity.ChatRoomUI;
import com.calvotec.android.activity.ChattingUI;
import com.calvotec.android.activity.userInfoSetUI;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.CheckPhone;

public class NotificationSender {

	private static final String TAG = "NotificationSender";
	private Context context;
	public NotificationManager mNotificationManager;
	SPSetting setting;
	/**
	 * Action of the broadcast sent just before posting, and only when
	 * MessagesReceiveService.havaNickName is true.
	 */
	public static final String NEWMESSAGE_ACTION = "notification_sender_action";
	public NotificationSender(Context context) {
		this.context = context;
		setting = new SPSetting(context);
	}

	public void sendingDefault(ChatMessage msg, Contact contact) {

		// A one-to-one message needs a contact for the intent extras and the title. Group messages
		// may arrive with a null contact and take their title from the chat room instead.
		if(contact==null &&! msg.isInChatGroup()){
			//error .person is not exist
			Log.e(TAG,"sendingDefault error, contact is null, no such person.");
			return;
		}
		if (!setting.isNotificationOn()) {
			return;
		}
		if(setting.getCurrentEntity()!=null){
			Log.i(TAG, "current entity:"+setting.getCurrentEntity());
			Log.i(TAG, "ower="+msg.getOwner()+" room jid="+msg.getRoomJID());
			// If the current entity equals either the room JID or the owner, nothing is raised,
			// whether it is a group or a private chat.
			if(setting.getCurrentEntity().equals(msg.getRoomJID())||setting.getCurrentEntity().equals(msg.getOwner())){
				return;
			}
		}
		Log.i(TAG, "is notification on?"+setting.isNotificationOn()+" is sound on"+setting.isNotificationSoundOn()+" is vibrate on"+setting.isNotificationVibrateOn());
	

		
		// Zero means neither sound nor vibration. Both settings on gives DEFAULT_ALL, which also
		// turns on the default lights.
		int defaultOption = 0;
		if (setting.isNotificationSoundOn() && setting.isNotificationVibrateOn()) {
			 defaultOption = Notification.DEFAULT_ALL;
		}else if (setting.isNotificationSoundOn()){
			defaultOption = Notification.DEFAULT_SOUND;
		}else if (setting.isNotificationVibrateOn()){
			defaultOption = Notification.DEFAULT_VIBRATE;
		}
		if(mNotificationManager == null){
			mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);}
		if (mNotificationManager != null) {
			// Clearing every notification of this app first means the new one replaces earlier
			// ones, including any posted under other ids.
			mNotificationManager.cancelAll();
		}
		Intent intent ;
		// Without a nickname, a tap leads to the user info screen, tagged with
		// FROM_NotificationSender, instead of the chat.
		if(MessagesReceiveService.havaNickName){//判断登录先设置昵称
			Intent BCintent = new Intent(NotificationSender.NEWMESSAGE_ACTION);
			context.sendBroadcast(BCintent);
			
			if (msg.isInChatGroup()) {
				Log.i(TAG, "in chat group");
				intent = new Intent(context,ChatRoomUI.class);
				// CLEAR_TOP closes any activities above an existing instance of the chat screen in
				// the task, rather than stacking a new one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("address",msg.getRoomJID());
			}else{
				Log.i(TAG, "not in chat group");
				intent = new Intent(context,ChattingUI.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("IsShowNum", String.valueOf(contact.getIsShowNum()));	
				intent.putExtra("PhoneName", contact.getPhoneName());
				intent.putExtra("NickName", contact.getVcard().getNickname());
				intent.putExtra("name", contact.getName());
				intent.putExtra("user",  msg.getOwner());
				intent.putExtra("userName", contact.getScreenName());
			}
			
		}
		else{
			intent = new Intent(context,userInfoSetUI.class);
			intent.putExtra("comeFrom", userInfoSetUI.FROM_NotificationSender);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the chat of the latest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


		String content = null;
		int notiId = 0;
		// Maps the message type to a notification id and text. For example, type 2 gives id 2 and
		// the voice text, while type 1 gives id 3. An unlisted type keeps id 0 and null content.
		switch (msg.getType()) {
		case 0:
			notiId = 1;
			String owner = msg.getOwner();
			String reason = msg.getInvitorJid();
			// A type-0 message counts as a friend request only when the owner has no "@", an
			// invitor JID is present and non-empty, and it is not a group message. Otherwise its
			// text is shown with emotions converted.
			if (!owner.contains("@")&&reason != null && !reason.equals("")&&!msg.isInChatGroup()) {
				content = context
						.getString(R.string.app_receive_friend_request);
			} else {
				content = BaseActivity.convertToEmotion(context,
						msg.getContent(),1).toString();
			}
			break;
		case 2:
			notiId = 2;
			content = context.getString(R.string.receive_new_voice);
			break;
		case 1:
			notiId = 3;
			content = context.getString(R.string.receive_new_image);		
			break;
		case 3:
			notiId = 4;
			content = context.getString(R.string.receive_new_profile);		
			break;
		case 5:
			notiId = 5;
			content = context.getString(R.string.receive_new_html);		
			break;
		default:
			break;
		}
		if(msg.isDelay()){
			// Delayed messages get the offline suffix appended. The null content of an unlisted
			// type becomes just the suffix.
			content = (content == null ? "" : content) + context.getString(R.string.app_offline_message);
		}
		Notification notification = new Notification(
				R.drawable.notification_icon,content, System.currentTimeMillis());
		String acceptName="";
		
		if (contact != null) {
			String userjid=contact.getUserJID();
			// A user JID without "@" gets a fixed string resource as title. A null JID falls
			// through to the else branch.
			if(userjid != null && !userjid.contains("@")){
				
				acceptName=context.getString(R.string.app_weiliao_assistant);
			}else{
				acceptName=contact.getScreenName();
				String phonename=contact.getPhoneName();
				String nickname=contact.getVcard().getNickname();
				// This one fixed JID gets its own string resource. Otherwise, when phone name and
				// nickname are both null or empty, the title falls back to the number from
				// CheckPhone.getScreenNum.
				if ("13012341234@".equals(userjid)) {
					acceptName=context.getString(R.string.weicall_stock_send);
				}else if ((phonename == null || (phonename != null && phonename.equals("")))
						&&(nickname == null || (nickname != null && nickname.equals("")))){
					acceptName = CheckPhone.getScreenNum(contact);
				} 
			}
		}else {
			// Group messages without a contact use the room's screen name from the database
			// helper. A null name leaves the title empty.
			String screenName = MessagesReceiveService.dbHelpler.findChatRoom(msg.getRoomJID()).getScreenName();
			if (screenName != null )
				acceptName=screenName;
			
		}
		notification.setLatestEventInfo(context,
				acceptName, content, pendingIntent);

		notification.defaults = defaultOption;
		// FLAG_AUTO_CANCEL removes the notification when tapped. Assigning instead of OR-ing
		// replaces any flags already set.
		notification.flags =Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(notiId, notification);
	}
}
