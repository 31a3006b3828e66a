/*
 * Binds a list of ChatMessage objects to the chat ListView and shows only the newest limitCount
 * messages (20 at first). The window grows by 20 each time the "more" header on the top row is
 * tapped. getView inflates an incoming or outgoing row layout by message direction and reuses a
 * recycled row only when its ViewHolder flag matches that direction. It then hands the row to a
 * text, image, voice or zip/html renderer by message type. Long-press menus, resend, cancel and
 * retry buttons call back into the owning ChattingActivity and the static MessagesReceiveService
 * database helper, and voice taps play audio on a worker thread that posts its animation reset
 * back through a Handler.
 */
package com.calvotec.android.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvotec.android.R;
import com.calvotec.android.activity.BaseActivity;
import com.calvotec.android.activity.ChattingActivity;
import com.calvotec.android.activity.ChattingUI;
import com.calvotec.android.activity.ImageBrowserUI;
import com.calvotec.android.activity.userInfoSetUI;
import com.calvotec.android.activity.userInfoUI;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Contact;
import com.calvotec.android.domain.CopyInfo;
import com.calvotec.android.domain.OfflineFileInfo;
import com.calvotec.android.record.AudioPlayer;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.AddUnderline;
import com.calvotec.android.util.CheckPhone;
import com.calvotec.android.util.CheckSysMsg;
import com.calvotec.android.util.DateParser;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.FileDeskAllocator;
import com.calvotec.android.util.IOOperationUtil;
import com.calvotec.android.util.ImageUtil;
import com.calvotec.android.util.InviteState;
import com.calvotec.android.util.IsCompleteOfSelfInfo;
import android.util.LruCache;
import com.calvotec.android.util.ResolveStr;
import com.calvotec.android.util.UnZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * The adapter keeps the caller's message list by reference, not a copy, so LongClick's delete
 * changes the list the caller holds, and getCount and getView read its current size on every call.
 */
public class ChattingAdapter extends BaseAdapter {

	/**
	 * Typed as ChattingActivity rather than Context so the adapter can call sendMessage, sendFile,
	 * startSendAudioFile and setPasteInfo, and can change messageHistoryLv's transcript mode.
	 */
	private ChattingActivity context;
	private List<ChatMessage> chatMessages;
	/**
	 * The user's own avatar, set on every outgoing row in getView. It starts as a rounded bitmap
	 * and is reassigned whenever a group message sent by the user is bound.
	 */
	private Bitmap drawable;
	/**
	 * The peer avatar drawn above incoming bubbles. The constructor builds it, but group rows and
	 * setInvitoAvatar overwrite it, so a later one-to-one row shows whatever the last binding left
	 * here.
	 */
	private BitmapDrawable drawable_from;
	private String receiver;
	private Contact singleContact;
	private WebSettings mWebSettings;
	protected static final String TAG = "ChattingAdapter";
	protected PopupWindow funWindow = null;
	/**
	 * Size of the window of newest messages shown. It is raised by 20 per "more" tap in
	 * showMoreMessage and set to 1000 when a history-tagged row is bound.
	 */
	private int limitCount = 20;
	EditText textEditor;
	/**
	 * Menu labels for LongClick. The label index matches the "which" switch there: 0 deletes; 1
	 * copies, or resends when the message failed; 2 resends text. items1 and items3 serve text
	 * (items3 when status is 4), and items2 and items4 serve media (items4 when status is 4).
	 */
	String[] items1;
	String[] items2;
	String[] items3;
	String[] items4;
	private SPSetting setting;

	/**
	 * Bound to the looper of the thread that builds the adapter. The playback thread and the
	 * history-row path use it to run code back on that thread.
	 */
	private Handler myHandler = new Handler();
	/**
	 * One player shared by every row, so starting a clip always goes through stopPlay first and at
	 * most one clip plays at a time from this adapter.
	 */
	private AudioPlayer player = new AudioPlayer();
	private AnimationDrawable rocketAnimation = null;
	private Thread playThread = null;
	/**
	 * Path of the clip most recently started by RecordIconClickListener.
	 */
	private String currPlayFile = "";

	/**
	 * Builds the menu labels and both avatars once. If receiver is null, drawable_from stays null,
	 * and singleContact stays null too, so the incoming branch in getView that uses drawable_from
	 * is never entered.
	 */
	public ChattingAdapter(ChattingActivity context, List<ChatMessage> messages,
			String receiver, PopupWindow funWindow) {
		this.context = context;
		this.receiver = receiver;
		this.chatMessages = messages;
		// Looked up in the activity's own layout, so the activity must already have its content
		// view set. Click uses this editor's window token to hide the keyboard.
		textEditor = (EditText) context.findViewById(R.id.text_editor);
		this.funWindow = funWindow;

		items1 = new String[] { context.getString(R.string.app_delete),
				context.getString(R.string.app_copy) };
		items2 = new String[] { context.getString(R.string.app_delete),
				context.getString(R.string.app_copy) };
		items3 = new String[] {
				context.getString(R.string.app_delete),
				context.getString(R.string.app_copy),
				context.getString(R.string.chatting_long_click_menu_resend_msg_img) };
		items4 = new String[] {
				context.getString(R.string.app_delete),
				context.getString(R.string.chatting_long_click_menu_resend_msg_img) };

		setting = new SPSetting(context);
		String avatarURL = setting.getUserInfo().getAvatar();
		// Uses the stored avatar file only when the path is non-empty and the file exists;
		// otherwise the bundled default avatar is rounded instead.
		if (avatarURL != null && !avatarURL.equals("") && (new File(avatarURL).exists())) {
			drawable = IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeFile(avatarURL), context);
		} else {
			drawable = IOOperationUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top), context);
		}
		if (receiver != null) {
			// With no database helper, singleContact stays null and the fallback branch below
			// picks a bundled icon.
			if (MessagesReceiveService.dbHelpler != null) {
				singleContact = MessagesReceiveService.dbHelpler.findContact(receiver);
			}
			if (singleContact != null) {
				avatarURL = singleContact.getVcard().getAvatar();

				Bitmap tempBMP;
				// The fixed receiver "13012341234@" always gets a bundled icon, whatever avatar is
				// stored. Otherwise a stored file wins, and when there is none, a receiver without
				// "@" gets the assistant icon and any other receiver gets the default avatar.
				if ((avatarURL != null && !avatarURL.equals("") && (new File(avatarURL).exists())) || receiver.equals("13012341234@")) {
					if (receiver.equals("13012341234@")) {
						tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.weiapplaction_stockpush);
					} else {
						tempBMP = BitmapFactory.decodeFile(avatarURL);
					}
				} else {
					if (!receiver.contains("@")) {
						tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.assistant_ico);
					} else {
						tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
					}
				}
				drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(tempBMP, context));
				// The bounds are required because rows attach this with setCompoundDrawables,
				// which draws a drawable at its own bounds and shows nothing without them.
				drawable_from.setBounds(0, 0, 45, 45);
			} else {
				// Contact not in the database: only the fixed receiver gets its special icon;
				// every other receiver, with or without "@", gets the default avatar.
				Bitmap tempBMP;
				if (receiver.equals("13012341234@")) {
					tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.weiapplaction_stockpush);
				} else {
					tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
				}
				drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(tempBMP, context));
				drawable_from.setBounds(0, 0, 45, 45);
			}
		}
	}

	/**
	 * min(size, limitCount): with 45 messages and a limit of 20 the list shows 20 rows; with 7
	 * messages it shows 7.
	 */
	@Override
	public int getCount() {
		return chatMessages.size() > limitCount ? limitCount : chatMessages.size();
	}

	/**
	 * Returns the position itself as an Integer, not the ChatMessage, so callers of getItem get
	 * only the index.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps a row to the tail of the list. With 45 messages and limitCount 20 the offset is 25, so
	 * row 0 shows message 25 and row 19 shows message 44.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		Click shortClick = new Click();

		final ChatMessage message;
		if (limitCount < chatMessages.size()) {
			int count = chatMessages.size() - limitCount;
			message = chatMessages.get(position + count);
		} else {
			message = chatMessages.get(position);
		}
		// A recycled row is reused only when it was inflated for the same direction, because the
		// two layouts hold different children: recordState and the invitation buttons exist only
		// in the incoming one. Every view passed in is expected to carry a ViewHolder tag.
		if (convertView != null && ((ViewHolder) convertView.getTag()).flag == message.getDirection()) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			// Direction 0 uses the incoming layout; any other value uses the outgoing layout with
			// flag 1.
			if (message.getDirection() == 0) {
				holder.flag = 0;
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.chatting_item_from_picture, null);
				holder.recordState = (TextView) convertView
						.findViewById(R.id.record_state);
				holder.incitionButton = convertView
						.findViewById(R.id.invitionbutton);
				holder.accept_button = (Button) convertView
						.findViewById(R.id.accept);
				holder.refuse_button = (Button) convertView
						.findViewById(R.id.refuse);
			} else {
				holder.flag = 1;
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.chatting_item_to_picture, null);
			}
			// Tapping anywhere on the row hides the keyboard and the function popup through Click.
			convertView.setOnClickListener(shortClick);
			holder.content = (TextView) convertView
					.findViewById(R.id.chatting_content_itv);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.chatting_content_iv);
			holder.time = (TextView) convertView
					.findViewById(R.id.chatting_time_tv);
			holder.recordTime = (TextView) convertView
					.findViewById(R.id.record_time);
			holder.recordIcon = (ImageView) convertView
					.findViewById(R.id.chatting_record_iv);
			holder.chattingContent = convertView
					.findViewById(R.id.chatting_content);
			holder.chatting_content_load = (TextView) convertView
					.findViewById(R.id.chatting_content_load);
			holder.reprogress = (TextView) convertView
					.findViewById(R.id.reprogress);
			holder.chatContent = (LinearLayout) convertView
					.findViewById(R.id.record_content);
			holder.webView = (WebView) convertView
					.findViewById(R.id.chatting_content_zip);
			convertView.setTag(holder);
		}
		// Reset on every bind because a recycled row may still show another message's
		// accept/refuse buttons; setForText shows them again only for a pending invitation.
		if (holder.incitionButton != null) {

			holder.incitionButton.setVisibility(View.GONE);
		}

		// Called for every row, not only voice ones, so a recycled row never keeps a previous
		// clip's width.
		setVoiceBgLength(holder.chatContent, message.getDirection(), message
				.getRecordTime());
		// Clears the tap handler a recycled row may carry from another message; the type branches
		// below attach the right one again.
		holder.chattingContent.setOnClickListener(null);
		// These header views are not cached in ViewHolder, so they are looked up on each bind.
		TextView more = (TextView) convertView.findViewById(R.id.more_message);
		ImageView more_icon = (ImageView) convertView.findViewById(R.id.more_icon);

		// Binding a history-tagged message raises the cap to 1000 once the current layout pass is
		// done, followed by a notify. Up to 1000 rows can then show, and the "more" header is not
		// set up for that row.
		if (!message.isTagHistory()) {
			showMoreMessage(position, more, more_icon);
		} else if (limitCount != 1000) {
			myHandler.post(new Runnable() {
				public void run() {
					limitCount = 1000;
					notifyDataSetChanged();
				}
			});
		}

		// The info and clear buttons are only configured for one-to-one chats whose receiver
		// contains "@" and is not the fixed receiver, and showClear shows them only on row 0.
		if (!message.isInChatGroup() && receiver != null && receiver.contains("@")) {
			if(!receiver.equals("13012341234@")){
				TextView info_button = (TextView) convertView
						.findViewById(R.id.info_button);
				TextView clear_button = (TextView) convertView
						.findViewById(R.id.clear_button);
				showClear(position, info_button, clear_button);
			}
		}
		String packetId = message.getPacketId();  //加入聊天分页多加一条 含有聊天记录 的消息   其PacketId=-1；
		// The placeholder row that clearChatTip inserts hides the time and the incoming bubble and
		// skips all type rendering, so only the header views of row 0 remain.
		if (packetId != null && packetId.equals("-1")) {

			holder.time.setVisibility(View.GONE);
			if (message.getDirection() == 0) {
				convertView.findViewById(R.id.from_content).setVisibility(
						View.GONE);
			}

		} else {
			if (message.getDirection() == 0) {
				convertView.findViewById(R.id.from_content).setVisibility(
						View.VISIBLE);
			}
			// The time is always shown on row 0 so the top of the window has a date; on other rows
			// it shows only when the message asks for it.
			if (!message.isShowSendTime() && position != 0) {
				holder.time.setVisibility(View.GONE);
			} else {
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(DateParser.parseTimeForCurrentChat(message
						.getSendTime()));
			}
			if (message.getDirection() == 0) {

				// Type 4 incoming messages are drawn as a plain banner in extend_info and return
				// early, before any listener or type renderer below is attached.
				if (message.getType() == 4) {
					convertView.findViewById(R.id.extend_info).setVisibility(
							View.VISIBLE);
					convertView.findViewById(R.id.from_content).setVisibility(
							View.GONE);
					TextView extendMsg = (TextView) convertView
							.findViewById(R.id.extend_message);
					extendMsg.setText(message.getContent());
					return convertView;

				} else {
					convertView.findViewById(R.id.extend_info).setVisibility(
							View.GONE);
					convertView.findViewById(R.id.from_content).setVisibility(
							View.VISIBLE);
				}
				// 增加提示用户收听录音的方式
				if (message.getType() == 2
						&& message.getContent() != null
						&& !message.getContent().equals("")
						&& message.getStatus() == 5) {

					// The listening hint appears only for a non-empty incoming voice clip that has
					// not been played (status 5) and is not a history row.
					if (!message.isTagHistory()) {
						holder.recordState.setVisibility(View.VISIBLE);
					}
				} else {
					holder.recordState.setVisibility(View.GONE);
				}
				View panel = convertView.findViewById(R.id.contact_panel);
				TextView tv = (TextView) convertView.findViewById(R.id.contact_name);

				// Group rows show the sender above the bubble. Other users are looked up as owner
				// + "@" + server name; the user's own messages use the stored profile.
				if (message.isInChatGroup()) {
					panel.setVisibility(View.VISIBLE);

					if (message.getOwner() != null) {

						if (!message.getOwner().equals(setting.getUserInfo().getJid())) { // 显示发送方s JID
							Contact contact = MessagesReceiveService.dbHelpler.findContact(message.getOwner() + "@" + MessagesReceiveService.getserverName());
							if (contact != null) {
								String avatarURL = contact.getVcard().getAvatar();
								Bitmap tempBMP;
								if (avatarURL != null && !avatarURL.equals("") && new File(avatarURL).exists()) {
									tempBMP = BitmapFactory.decodeFile(avatarURL);
									
								} else {
									tempBMP = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
								}
								drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(tempBMP, context));
								drawable_from.setBounds(0, 0, 45, 45);
								tv.setCompoundDrawables(null, drawable_from, null, null);
								String showNum = contact.getScreenName();
							
								String phoneName = contact.getPhoneName();
								String nickName = contact.getVcard().getNickname();

								tv.setEllipsize(TextUtils.TruncateAt.END);
								// With neither a phone name nor a nickname, the CheckPhone screen
								// number is shown, ellipsized at the start so its last digits stay
								// visible.
								if ((phoneName == null || phoneName != null && phoneName.equals("")) && (nickName == null || nickName != null && nickName.equals(""))) {
									tv.setEllipsize(TextUtils.TruncateAt.START);
									showNum = CheckPhone.getScreenNum(contact);
								}
								tv.setText(showNum);
								avatarOnClick avatoronclick = new avatarOnClick(contact.getUserJID(), message.isInChatGroup());
								tv.setOnClickListener(avatoronclick);
							} else { // 当本地无此人信息时。显示JID
								Bitmap tempBMP = BitmapFactory.decodeResource(
										context.getResources(), R.drawable.default_avatar_top);
								drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(tempBMP, context));
								drawable_from.setBounds(0, 0, 45, 45);
								tv.setCompoundDrawables(null, drawable_from, null, null);
								String showNum = message.getOwner();
								// An unknown 11-character owner is masked as chars 0–2, four
								// stars, then chars 7–10, e.g. "abcdefghijk" becomes
								// "abc****hijk"; other lengths are shown whole.
								if (showNum != null && showNum.length() == 11) {
									showNum = showNum.substring(0, 3) + "****" + showNum.substring(7, 11);
								}
								tv.setEllipsize(TextUtils.TruncateAt.START);
								tv.setText(showNum);

								avatarOnClick avatoronclick = new avatarOnClick(showNum, message.isInChatGroup());
								tv.setOnClickListener(avatoronclick);
							}

						} else if (message.getOwner().equals(setting.getUserInfo().getJid())) { // 显示自己的JID
							// A group message the user sent: the own avatar is rebuilt from the
							// stored file, or from the default, on each bind.
							String avatarURLOwn = setting.getUserInfo().getAvatar();
							if (avatarURLOwn != null && !avatarURLOwn.equals("") && new File(avatarURLOwn).exists()) {
								drawable = BitmapFactory.decodeFile(avatarURLOwn);
								drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(drawable, context));
								drawable_from.setBounds(0, 0, 45, 45);
								tv.setCompoundDrawables(null, drawable_from, null, null);
								tv.setText(setting.getUserInfo().getNickname());
							} else {
								drawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_top);
								drawable_from = new BitmapDrawable(IOOperationUtil.getRoundedCornerBitmap(drawable, context));
								drawable_from.setBounds(0, 0, 45, 45);
								tv.setCompoundDrawables(null, drawable_from, null, null);
								tv.setText(setting.getUserInfo().getNickname());
							}

						}

					}
				} else if (MessagesReceiveService.dbHelpler != null && singleContact != null) {

					// An owner containing "@" is a user and gets a profile click. An owner without
					// "@" is a system sender whose invitation avatar is loaded by setInvitoAvatar.
					String owner = message.getOwner();
					if (owner != null && owner.contains("@")) {
						avatarOnClick avatoronclick = new avatarOnClick(owner, message.isInChatGroup());
						tv.setOnClickListener(avatoronclick);
					} else if (owner != null && !owner.contains("@")) { // 通讯录邀请加好友
						setInvitoAvatar(message, tv);
					}

					panel.setVisibility(View.VISIBLE);
					// drawable_from may just have been replaced by setInvitoAvatar, which sets no
					// bounds, so bounds are set again before setCompoundDrawables.
					drawable_from.setBounds(0, 0, 45, 45);
					tv.setCompoundDrawables(null, drawable_from, null, null);

					Button aginReceive = (Button) convertView.findViewById(R.id.receiveFileFail);
					// Non-text incoming messages whose receive failed (status 4) get a retry
					// button; every other row hides it, because the view may be recycled.
					if (message.getType() != 0
							&& message.getStatus() == 4) {
						aginReceive.setVisibility(View.VISIBLE);

						aginReceive
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// The retry rebuilds the offline-file request from the
										// message's hash, size, type and sender and asks the
										// native layer to fetch it again. It then stores status 5
										// in both the database and the message, so the redraw
										// hides the button.
										OfflineFileInfo ofinfo = new OfflineFileInfo();
										ofinfo.setFileHash(message.getFileHash());
										ofinfo.setFileSize(message.getFileSize());
										ofinfo.setFileType(message.getType());
										ofinfo.setJidFrom(message.getOwner());
										MessagesReceiveService.jni
												.getOfflineFile(ofinfo, true);
										MessagesReceiveService.dbHelpler.updateReceiveFileStatus(message.getFileHash(), 5);
										message.setStatus(5);
										notifyDataSetChanged();
									}
								});
					} else {
						aginReceive.setVisibility(View.GONE);
					}
				}

			} else if (message.getDirection() == 1) {
				// Outgoing-only views are not in ViewHolder, so they are looked up on each bind.
				ProgressBar progress = (ProgressBar) convertView
						.findViewById(R.id.uploading_pb);
				TextView progressTv = (TextView) convertView
						.findViewById(R.id.read_state_tv);
				TextView statusIv = (TextView) convertView
						.findViewById(R.id.chatting_state_iv);
				final Button resendButton = (Button) convertView
						.findViewById(R.id.chatting_fail);
				ImageView iamgeView = (ImageView) convertView.findViewById(R.id.to_avatar);
				iamgeView.setImageBitmap(drawable);
				if (message.isInChatGroup()) {
					statusIv.setVisibility(View.GONE);
				} else {
					// The status text comes from changeStatusToResouceId; group messages show no
					// delivery status.
					String resouceId = changeStatusToResouceId(message
							.getStatus());
					if (statusIv != null) { // 不返回则会包空指针
						statusIv.setText(resouceId);
						// A failed send (status 4) swaps the status text for a resend button. Text
						// resends through sendMessage, images through sendFile, and voice through
						// startSendAudioFile, with a worker thread encoding the clip through
						// jni.encode and passing the encoded name as the second argument.
						if (message.getStatus() == 4) {
							statusIv.setTextColor(0xFFee7942);
							resendButton.setVisibility(View.VISIBLE);
							resendButton.setBackgroundResource(R.drawable.resent_btn);
							statusIv.setVisibility(View.GONE);
							resendButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (message.getType() == 0) {
												context.sendMessage(message);
											} else if (message.getType() == 1) {
												context.sendFile(
														message.getContent(),
														"", 1, 0, message
																.getPacketId(),
														null, message.getDegree());
											} else if (message.getType() == 2) {
												context
														.startSendAudioFile(
																message
																		.getContent(),
																"", message
																		.getRecordTime(),
																message
																		.getPacketId(),
																message.getDegree(),
																message.getFileHash());
												new Thread() {
													public void run() {
														String fileName = MessagesReceiveService.jni.encode(message.getContent());
														//需要发送编码过后的文件
														context.startSendAudioFile(message.getContent(), fileName, message.getRecordTime()
																,message.getPacketId(), message.getDegree(), message.getFileHash());
													}
												}.start();
											}
										}
									});
						} else {
							// An image still pending (status 0) gets a cancel button. Cancelling
							// aborts the transfer in the native layer, then stores status 4 both
							// in memory and in the database, so the next bind shows the resend
							// button.
							if (message.getType() == 1 && message.getStatus() == 0) {
								resendButton.setVisibility(View.VISIBLE);
								resendButton.setBackgroundResource(R.drawable.cancel_send_image);
								statusIv.setVisibility(View.GONE);
								resendButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										MessagesReceiveService.jni.abortSendFile(
												message.getOwner(),
												message.getContent(),
												message.getType());
										message.setStatus(4);
										MessagesReceiveService.dbHelpler.updateMsgByID(message);
										notifyDataSetChanged();
									}
								});
							} else {
								statusIv.setTextColor(Color.GRAY);
								statusIv.setVisibility(View.VISIBLE);
								resendButton.setVisibility(View.GONE);
							}

						}
					}
				}
				System.out.println("chatmess..type............"+message.getType());
				// The progress bar shows only for images strictly between 0 and 100 percent that
				// have not failed; 0, 100 or status 4 hide it.
				if (message.getType() == 1
						&& message.getProgress() > 0
						&& message.getProgress() < 100 && (message.getStatus()!= 4)) {
					progress.setVisibility(View.VISIBLE);
					progressTv.setVisibility(View.VISIBLE);
					progressTv.setText(message.getProgress() + "%");
				} else {
					progress.setVisibility(View.GONE);
					progressTv.setVisibility(View.GONE);
				}
			}
			// Dispatch by type. 0 is text with the items1 or items3 menu; 6 is text with no
			// listeners set here; 5 is a zip page. Every other type gets a tap and the items2 or
			// items4 menu on both the bubble and the icon, and only 1 (image) and 2 (voice) get a
			// renderer.
			if (message.getType() == 0) {
				holder.chattingContent.setOnClickListener(shortClick);
				LongClick click;
				if (message.getStatus() == 4) {
					click = new LongClick(message, items3);
				} else {
					click = new LongClick(message, items1);
				}
				holder.chattingContent.setOnLongClickListener(click);
				// Clears any media menu a recycled row left on the icon, since text rows hide the
				// icon anyway.
				holder.icon.setOnLongClickListener(null);
				setForText(holder, message);
			} else if (message.getType() == 6) {
				setForText(holder, message);
			} else if (message.getType() == 5) {
				setForZip(holder, message);
			} else {
				holder.chattingContent.setOnClickListener(shortClick);
				holder.icon.setOnClickListener(shortClick);
				LongClick click;
				if (message.getStatus() == 4) {
					click = new LongClick(message, items4);
				} else {
					click = new LongClick(message, items2);
				}
				holder.chattingContent.setOnLongClickListener(click);
				holder.icon.setOnLongClickListener(click);
				if (message.getType() == 1) {
					setForImage(holder, message);
				} else if (message.getType() == 2) {
					setForRecording(holder, message, position);
				}
			}

		}

		return convertView;
	}

	public class Click implements View.OnClickListener {// 键盘和功能列表不同显示互斥

		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
			if (funWindow != null) {
				funWindow.dismiss();
				ChattingActivity.isShowPopu = true;
			}
		}
	}

	/**
	 * Only row 0, the first row of the current window, shows the info and clear buttons; every
	 * other row hides them.
	 */
	public void showClear(int position, TextView info_button,
			TextView clear_button) {

		if (position == 0) {
			lookInfo(info_button);
			clearChatting(clear_button);
		} else {
			info_button.setVisibility(View.GONE);
			clear_button.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing while the server name is unknown. The button is hidden when the receiver is the
	 * server itself; otherwise a tap opens userInfoUI for the receiver.
	 */
	public void lookInfo(TextView info_button) {
		if (MessagesReceiveService.getserverName() != null
				&& !"".equals(MessagesReceiveService.getserverName())) {
			if (MessagesReceiveService.getserverName().equals(receiver)) {
				info_button.setVisibility(View.GONE);
			} else {
				info_button.setVisibility(View.VISIBLE);
			}
			info_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, userInfoUI.class);
					intent.putExtra("userjid", receiver);
					intent.putExtra("userFrom", "userinfo_from_chatui");
					context.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Same rules as lookInfo: nothing while the server name is unknown, and the button is hidden
	 * for the server's own conversation.
	 */
	public void clearChatting(TextView clear_button) {
		if (MessagesReceiveService.getserverName() != null
				&& !"".equals(MessagesReceiveService.getserverName())) {
			if (MessagesReceiveService.getserverName().equals(receiver)) {
				clear_button.setVisibility(View.GONE);
			} else {
				clear_button.setVisibility(View.VISIBLE);
			}
			clear_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearChatTip();
				}
			});
		}
	}

	/**
	 * On confirm, the receiver's messages are deleted from the database and
	 * ChattingUI.historyMessages is reset to one placeholder with packet id "-1". The adapter
	 * redraws from its own list, so it shows the reset only when that list is the same object as
	 * historyMessages. Any playing clip is then stopped.
	 */
	public void clearChatTip() {
		Dialog dialog = DialogShowingHelper.createDialog(context,
				context.getString(R.string.app_tip), context
						.getString(R.string.app_confirm_delete_conversation),
				context.getString(R.string.app_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// 清楚消息记录,但保留联系人
						MessagesReceiveService.dbHelpler.deleteMessageByContact(receiver);
						ChattingUI.historyMessages.clear();
						ChatMessage nullMsg = new ChatMessage();
						nullMsg.setPacketId("-1");							 //需要在消息记录上方加上一条包含时间 消息
						ChattingUI.historyMessages.add(nullMsg);
						notifyDataSetChanged();
						stopPlay();
					}
				}, context.getString(R.string.app_cancel), null);
		dialog.show();
	}

	/**
	 * The "more" header appears only on row 0, and only while older messages lie outside the
	 * window.
	 */
	private void showMoreMessage(final int position, final TextView more,
			final ImageView more_icon) {
		if (position == 0) {
			if (limitCount < chatMessages.size()) {
				more.setVisibility(View.VISIBLE);
				more_icon.setVisibility(View.VISIBLE);
				more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Transcript mode is disabled first so the refresh does not scroll to the
						// bottom, which would undo the setSelection below.
						context.messageHistoryLv
								.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						// The list was just grown at the top, so the selection moves to keep the
						// old first row in place. Normally that is 20 rows down. On the last page
						// it is the number of new rows: with 45 messages and limitCount
						// going from 40 to 60, it is 20 - 15 = 5.
						int addCount = 20;
						limitCount = limitCount + 20;

						// Once the window passes the list size the header is hidden, and the
						// number of new rows is clamped at 0.
						if (limitCount > chatMessages.size()) {
							more.setVisibility(View.GONE);
							addCount = 20 - (limitCount - chatMessages.size());
							if (addCount < 0) {
								addCount = 0;
							}
						}
						notifyDataSetChanged();
						context.messageHistoryLv.setSelection(addCount);
					}
				});
			} else {
				more.setVisibility(View.GONE);
				more_icon.setVisibility(View.GONE);
			}

		} else {
			more.setVisibility(View.GONE);
			more_icon.setVisibility(View.GONE);
		}
	}

	/**
	 * Turns a delivery status into display text: 0 pending, 1 sent, 2 reached the server, 3 read,
	 * and 4 or any other value failure.
	 */
	private String changeStatusToResouceId(int status) {
		context.getString(R.string.app_to_go);
		String resouceId = null;
		switch (status) {
		case 1:
			resouceId = context.getString(R.string.app_have_send);
			break;
		case 2:
			resouceId = context.getString(R.string.app_have_service);
			break;
		case 3:
			resouceId = context.getString(R.string.app_have_read);
			break;
		case 4:
			resouceId = context.getString(R.string.app_failure);
			break;
		case 0:
			resouceId = context.getString(R.string.app_to_go);
			break;
		default:
			resouceId = context.getString(R.string.app_failure);
			break;
		}
		return resouceId;
	}

	/**
	 * Shows only the image view. When getFileData is null, nothing beyond these visibility changes
	 * is set.
	 */
	private void setForImage(ViewHolder holder, final ChatMessage message) {
		holder.chatContent.setVisibility(View.GONE);
		holder.content.setVisibility(View.GONE);
		holder.icon.setVisibility(View.VISIBLE);
		holder.recordIcon.setVisibility(View.GONE);
		holder.recordTime.setVisibility(View.GONE);
		holder.webView.setVisibility(View.GONE);

		if (message.getFileData() != null) {
			BitmapDrawable drawable = null;
			if (message.getContent() != null) { 
				// The local file at the content path is decoded and resized. The reprogress
				// overlay is sized to the bitmap so it covers the image while it transfers, and it
				// is hidden at 100 percent or when the transfer failed (status 4).
				Bitmap b = ImageUtil.decodeFile(new File(message.getContent()));  
				if (b != null) {
					b = ImageUtil.autoResizeChattingBitmap(b);
					drawable = new BitmapDrawable(b);
					if (holder.reprogress != null) {
						holder.reprogress.setVisibility(View.VISIBLE);
						holder.reprogress.setHeight(b.getHeight());
						holder.reprogress.setWidth(b.getWidth());
						if (message.getProgress() == 100
								|| message.getStatus() == 4 ) {//取消下载之后的显示状态
							holder.reprogress.setVisibility(View.GONE);
						}
					}
				}
			}
			if (drawable != null) {
				if (holder.chatting_content_load != null) {
					holder.chatting_content_load.setVisibility(View.GONE);
				}
				holder.icon.setBackgroundDrawable(drawable);
				// Cached under the content path. This LruCache keeps the default sizeOf of 1 per
				// entry, so it holds up to 128 drawables.
				mCache.put(message.getContent(), drawable);
			} else {
				// No decodable image: a placeholder is shown instead. A failed receive (status 4)
				// shows the failure image, status 6 shows the sender_cancel image, and anything
				// else shows the loading image.
				holder.icon.setVisibility(View.GONE);
				if (holder.chatting_content_load != null) {
					holder.chatting_content_load.setVisibility(View.VISIBLE);
					//如果图片接收失败
					if (message.getType()!= 0 && message.getStatus() == 4) {
						holder.chatting_content_load.setBackgroundResource(R.drawable.chatting_picture_failure);
					}else if (message.getType()!= 0 && message.getStatus() == 6) {
						holder.chatting_content_load.setBackgroundResource(R.drawable.sender_cancel);
					}
					else{
						holder.chatting_content_load.setBackgroundResource(R.drawable.chatting_picture_load);
					}
					
				}
			}
			// A tap opens ImageBrowserUI only when the file exists. It passes the path, a
			// direction tag, the original size and encoded path, the hash and the sender.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String filePath = message.getContent();
					File file = new File(filePath);
					if (file.exists()) {

						String fromWhere;
						if (message.getDirection() == 0) {
							fromWhere = "lookImage_from";
						} else {
							fromWhere = "lookImage_to";
						}
						Intent intent = new Intent(context,
								ImageBrowserUI.class);
						intent.putExtra("image_file_path", message.getContent());
						intent.putExtra("fromWhere", fromWhere);
						intent.putExtra("orgImageSize", message.getFileSize());
						intent.putExtra("orgImagePath", message.getEncodePath());
						intent.putExtra("fileHash", message.getFileHash());
						intent.putExtra("jidFrom", message.getOwner());
						context.startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Shows the voice container and hides the other content views. An empty content path means the
	 * clip is not available yet, so a loading image replaces the icon and duration.
	 */
	private void setForRecording(ViewHolder holder, final ChatMessage message,
			int position) {
		if (holder.reprogress != null) {
			holder.reprogress.setVisibility(View.GONE);
		}
		holder.content.setVisibility(View.GONE);
		holder.icon.setVisibility(View.GONE);
		holder.webView.setVisibility(View.GONE);
		holder.chatContent.setVisibility(View.VISIBLE);
		if (holder.chatting_content_load != null) {
			holder.chatting_content_load.setVisibility(View.GONE);
		}
		if (message.getContent() == null || message.getContent().equals("")) {
			holder.recordIcon.setVisibility(View.GONE);
			holder.recordTime.setVisibility(View.GONE);
			holder.chatting_content_load.setVisibility(View.VISIBLE);
			holder.chatting_content_load
					.setBackgroundResource(R.drawable.voice_chatto_loading);
		} else {
			holder.recordIcon.setVisibility(View.VISIBLE);
			holder.recordTime.setVisibility(View.VISIBLE);
			// The duration is shown with a trailing double quote, e.g. a recordTime of 12 shows
			// 12".
			holder.recordTime.setText(message.getRecordTime() + "\"");
		}

		// The whole bubble starts playback, while the record icon is the view that animates.
		RecordIconClickListener c = new RecordIconClickListener(message,
				holder.recordIcon);
		holder.chattingContent.setOnClickListener(c);
	}

	/**
	 * One-to-one incoming messages whose owner has no "@" are system or invitation notices drawn
	 * below; all other text goes through convertToEmotion.
	 */
	private void setForText(ViewHolder holder, ChatMessage message) {
		holder.chatContent.setVisibility(View.GONE);
		if (holder.chatting_content_load != null) {
			holder.chatting_content_load.setVisibility(View.GONE);
		}
		if (holder.reprogress != null) {
			holder.reprogress.setVisibility(View.GONE);
		}
		holder.content.setVisibility(View.VISIBLE);
		holder.icon.setVisibility(View.GONE);
		holder.recordIcon.setVisibility(View.GONE);
		holder.recordTime.setVisibility(View.GONE);
		holder.webView.setVisibility(View.GONE);

		String owner = message.getOwner();
		String invitorJid = message.getInvitorJid();
		String nickName = message.getInviteNikName();
		if (owner != null && !owner.contains("@")
				&& message.getDirection() == 0 && !message.isInChatGroup()) {

			ResolveStr rl = new ResolveStr(message.getContent(), context);
			// ResolveStr parses the content; an update notice shows a fixed prefix followed by the
			// second element of getSystemMsg.
			if (rl.isUpdateInfo()) {
				holder.content.setText(context
						.getString(R.string.app_have_new_version_update)
						+ rl.getSystemMsg()[1]);
			} else if (invitorJid != null && !invitorJid.equals("")) {
				if (holder.incitionButton != null) {
					// Keeps the last four characters of the part before "@", e.g. "12345678@host"
					// gives "5678"; shorter parts are kept whole. The JID must contain "@", since
					// substring(0, -1) would throw.
					String phoneNum = invitorJid.substring(0, invitorJid
							.indexOf("@"));
					String endNum;
					if (phoneNum != null && phoneNum.length() > 4) {
						endNum = phoneNum.substring(phoneNum.length() - 4,
								phoneNum.length());

					} else {
						endNum = phoneNum;
					}
					// Both values are HTML-escaped before they are placed in markup for
					// Html.fromHtml, so a "<" or "&" in a nickname shows as text instead of being
					// parsed.
					endNum = TextUtils.htmlEncode(endNum);
					if (nickName != null) {
						nickName = TextUtils.htmlEncode(nickName);
					}
					String invitionMsg;

					// Invitation state 0 is pending and shows the accept/refuse buttons; 1 shows
					// the added text; any other value, such as the 2 set by refuse, shows the
					// ignored text.
					if (message.getInvitionState() == 0) {
						holder.incitionButton.setVisibility(View.VISIBLE);

						invitionListener(holder.accept_button,
								holder.refuse_button, message);
						if (nickName != null && !nickName.equals("")) {
							// The empty href only makes the quoted name render as link-styled
							// text.
							invitionMsg = "<a href=\"\">" + "\"" + nickName
									+ "\"" + "</a>"
									+ context
											.getString(R.string.app_request_join_contact);

							holder.content.setText(Html.fromHtml(invitionMsg));

						} else {
							invitionMsg = context
									.getString(R.string.app_phone_number_end)
									+ "<a href=\"\">"
									+ "\""
									+ endNum
									+ "\""
									+ "</a>"
									+ context.getString(R.string.app_user)
									+ context
											.getString(R.string.app_request_join_contact);
							holder.content.setText(Html.fromHtml(invitionMsg));
						}
					} else {
						holder.incitionButton.setVisibility(View.GONE);
						if (message.getInvitionState() == 1) {
							if (nickName != null && !nickName.equals("")) {
								invitionMsg = context
										.getString(R.string.app_success_add_contact)
										+ "<a href=\"\">"
										+ "\""
										+ nickName
										+ "\""
										+ "</a>"
										+ context
												.getString(R.string.app_friend_success);
								holder.content.setText(Html
										.fromHtml(invitionMsg));

							} else {

								invitionMsg = context
										.getString(R.string.app_have_been_success_add_contact_phone_end)
										+ "<a href=\"\">"
										+ "\""
										+ endNum
										+ "\""
										+ "</a>"
										+ context
												.getString(R.string.app_friend_success);

								holder.content.setText(Html
										.fromHtml(invitionMsg));
							}
						} else {
							if (nickName != null && !nickName.equals("")) {
								invitionMsg = context
										.getString(R.string.app_have_been_ignore)
										+ "<a href=\"\">"
										+ "\""
										+ nickName
										+ "\""
										+ "</a>"
										+ context
												.getString(R.string.app_friend_request);
								holder.content.setText(Html
										.fromHtml(invitionMsg));
							} else {
								invitionMsg = context
										.getString(R.string.app_have_been_ignore_phone_end)
										+ "<a href=\"\">"
										+ "\""
										+ endNum
										+ "\""
										+ "</a>"
										+ context
												.getString(R.string.app_friend_request);
								holder.content.setText(Html
										.fromHtml(invitionMsg));
							}
						}
					}
				}

				// Runs for every invitation message, on the text that was just set, whether or not
				// the buttons exist in this layout.
				AddUnderline addUnderline = new AddUnderline(context,
						holder.content, message.getInvitorJid(), message
								.isInChatGroup(), receiver);
				addUnderline.underline(addUnderline);
			} else {
				holder.content.setText(message.getContent());
			}
			holder.content.getText().toString();
		} else {
			holder.content.setText(BaseActivity.convertToEmotion(context,
					message.getContent(), 0));
		}
	}

	/**
	 * Shows only the WebView. The content must contain ".zip": everything before it is the
	 * extraction folder, e.g. "/x/pack.zip" extracts into "/x/pack". The archive is extracted
	 * again on every bind.
	 */
	private void setForZip(ViewHolder holder, ChatMessage message) {
		holder.chatContent.setVisibility(View.GONE);
		holder.content.setVisibility(View.GONE);
		holder.icon.setVisibility(View.GONE);
		holder.recordIcon.setVisibility(View.GONE);
		holder.recordTime.setVisibility(View.GONE);
		holder.webView.setVisibility(View.VISIBLE);
		holder.chatting_content_load.setVisibility(View.GONE);
		System.out.println("messge........"+message);
		System.out.println("messge....content............"+message.getContent());

		if (message != null && message.getContent() != null
				&& !message.getContent().equals("")) {
			String zipFile = message.getContent();
			String saveFile = zipFile
					.substring(0, zipFile.indexOf(".zip"));
			File file = new File(saveFile);
			System.out.println("filefilefile......"+file);
			System.out.println("saveFilesaveFile......" + saveFile);
			if (!file.exists()) {
				System.out.println("make..FILE...." +file);
				file.mkdirs();
			}
			unZip(zipFile, saveFile);

			// The static result is cleared before scanning, so a page found for an earlier zip is
			// not reused. Each scanDirRecursion call below walks the folder again.
			html = null;
			System.out.println("scanDirRecursion::" + scanDirRecursion(file));
			if (scanDirRecursion(file) != null
					&& !scanDirRecursion(file).equals("")) {
				
				System.out.println("zip  file....." + file);
				System.out.println("遍历。。。  file....." + scanDirRecursion(file));
				// The found file's path is appended to the content-provider prefix to form the URL
				// the WebView loads.
				String htmlUrl = "content://com.android.htmlfileprovider/"+scanDirRecursion(file);
				holder.webView .loadUrl(htmlUrl);
			}

			

		}

	}

	/**
	 * Caches the child views of one inflated row. In an outgoing holder, recordState,
	 * incitionButton, accept_button and refuse_button stay null because only the incoming layout
	 * has them.
	 */
	static class ViewHolder {
		TextView content;
		ImageView icon;
		TextView time;
		TextView recordTime;
		TextView progressTv;
		ProgressBar progress;
		public ImageView recordIcon;
		ImageView chatting_state_iv;
		View chattingContent;
		TextView reprogress;
		TextView chatting_content_load;
		LinearLayout chatContent;
		TextView recordState;
		View incitionButton;
		Button accept_button;
		Button refuse_button;
		TextView showMore;

		WebView webView;

		/**
		 * 是否是来的新消息
		 */
		int flag;
	}

	/**
	 * Returns true only when a clip was playing and has now been stopped. RecordIconClickListener
	 * relies on this so that a tap during playback just stops it and the next tap starts playback
	 * again.
	 */
	public boolean stopPlay() {
		boolean isPlay = false;
		if (player.isPlaying()) {
			isPlay = true;
			if (rocketAnimation != null) {
				rocketAnimation.stop();
			}
			player.stop();
		}
		return isPlay;
	}

	/**
	 * Holds the message and the labels captured at bind time; the chosen index is interpreted in
	 * itemListener.
	 */
	private class LongClick implements View.OnLongClickListener {
		String[] items;
		ChatMessage message;

		public LongClick(ChatMessage message, String[] items) {
			this.items = items;
			this.message = message;
		}

		public boolean onLongClick(View v) {
			Dialog dialog = DialogShowingHelper.createDialog(context, null,
					items, itemListener);
			dialog.show();
			return true;
		}

		DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.e(TAG, which + "");
				switch (which) {
				case 0: {// 删除
					Log.i(TAG, "delete " + message.getContent());
					// The message is removed from the shared list first, which slides the window.
					// With 45 messages and a limit of 20, deleting one leaves 44 and an offset of
					// 24, so an older message appears at the top.
					context.messageHistoryLv
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					chatMessages.remove(message);
					// Deleting an incoming message in a system-sender conversation, when
					// haveInvition returns 0 for its inviter, lowers the server JID's unread count
					// by one in the database and in the recent-message entry.
					if (message.getDirection() == 0
							&& CheckSysMsg.isSystemMsg(receiver)
							&& (MessagesReceiveService.dbHelpler
									.haveInvition(message.getInvitorJid()) == 0)) {
						String serviceJId = MessagesReceiveService
								.getserverName();
						int count = MessagesReceiveService.dbHelpler
								.getUnReadMessageCountByUserJID(serviceJId);
						count--;
						MessagesReceiveService.dbHelpler
								.updateUnReadMessageCountByUserJID(serviceJId,
										count);
						MessagesReceiveService.updateSerRecentMsg(serviceJId,
								count);
					}
					MessagesReceiveService.dbHelpler
							.deleteMessageByPacketId(message.getPacketId());
					notifyDataSetChanged();
					break;
				}
				case 1: {
					// Index 1 depends on status. A failed image or voice message is resent; a
					// failed text is copied. Otherwise the message is copied into the static
					// CopyInfo fields and handed to setPasteInfo.
					if (message.getStatus() == 4) {
						if (message.getType() == 1) {
							// Prepares the message folder for the logged-in name before the image
							// is sent again.
							FileDeskAllocator.allocateMsgDir(context,true, MessagesReceiveService.lognName);
							context.sendFile(message.getContent(), "", 1, 0,
									message.getPacketId(), null, message.getDegree());
						} else if (message.getType() == 2) {
							context
									.startSendAudioFile(
											message.getContent(), "", message
													.getRecordTime(), message
													.getPacketId(), message.getDegree(), message.getFileHash());
							new Thread() {
								public void run() {
									String fileName = MessagesReceiveService.jni.encode(message.getContent());
									context.startSendAudioFile(
											message.getContent(), fileName,
											message.getRecordTime(), message
													.getPacketId(), message.getDegree(), message.getFileHash());
								}
							}.start();
						} else {
							CopyInfo.fileType = "";
							context.
									setPasteInfo(message.getContent());
						}
					} else {
						if (message.getType() == 1) {
							CopyInfo.fileType = "image";
							String orgImagePath = message.getEncodePath();
							// The encoded original image path is preferred; the displayed content
							// path is the fallback.
							if (orgImagePath!= null && !orgImagePath.equals("")) {
								CopyInfo.filePath = orgImagePath;
							}else{
								CopyInfo.filePath =  message.getContent();
							}
							CopyInfo.fileHash = message.getFileHash();
						} else if (message.getType() == 2) {
							CopyInfo.fileType = "record";
							CopyInfo.recordDegree = message.getDegree();
							CopyInfo.filePath = message.getContent();
							CopyInfo.fileHash = message.getFileHash();
						} else {

							CopyInfo.fileType = "";
							CopyInfo.filePath = message.getContent();
						}
						context.setPasteInfo(CopyInfo.filePath);
					}
					break;
				}
				// Index 2 exists only in items3, so this resend is reached only for failed text
				// messages.
				case 2: {
					context.sendMessage(message);
					break;
				}
				}
			}
		};
	}

	/**
	 * Toggles playback for one voice message, with animView as the icon that animates while it
	 * plays.
	 */
	private class RecordIconClickListener implements View.OnClickListener {

		private ChatMessage chatMessage;
		private View animView;

		public RecordIconClickListener(ChatMessage chatMessage, View animView) {
			this.chatMessage = chatMessage;
			this.animView = animView;
		}

		public void onClick(View v) {
			// Starts only when nothing was playing, so a tap during playback only stops it.
			if (stopPlay() == false) {
				currPlayFile = chatMessage.getContent();
				if (currPlayFile == null || currPlayFile.equals("")) {
					return;
				}
				// The first play of an unplayed incoming clip (status 5) marks it read (3) in
				// memory and in the database, which removes the listening hint.
				if (chatMessage.getDirection() == 0
						&& chatMessage.getStatus() == 5) {
					chatMessage.setStatus(3);
					notifyDataSetChanged();
					MessagesReceiveService.dbHelpler
							.updateRecordState(chatMessage);
				}
				if (chatMessage.getDirection() == 0) {
					animView.setBackgroundResource(R.anim.voice_from_icon_anim);
					Log.i(TAG, "message direction is from...");
				} else {
					animView.setBackgroundResource(R.anim.voice_to_icon_anim);
					Log.i(TAG, "message direction is to...");
				}
				// The cast needs the background to be an AnimationDrawable, which the animation
				// resource set just above provides.
				rocketAnimation = (AnimationDrawable) animView.getBackground();
				rocketAnimation.start();
				playThread = new Thread() {
					public void run() {
						try {
							Log.e(TAG, chatMessage.getContent());
							File inFile = new File(chatMessage.getContent());
							// Outgoing clips and incoming ".inspeex" files are played as streams
							// with the message's degree; any other incoming file is played through
							// a Uri.
							if (chatMessage.getDirection() == 1) {
								player.play(new FileInputStream(inFile), chatMessage.getDegree());
							} else {
								if (inFile.toString().contains(".inspeex")) {
									player.play(new FileInputStream(inFile), chatMessage.getDegree());
								}else{
									player.play(context, Uri.parse(inFile.toString()));
									
								}
							}
							
							Log.e(TAG, "current degree=" + chatMessage.getDegree());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Whether play returns or throws, the reset is posted to the handler's
						// thread. It stops whatever animation the shared rocketAnimation field
						// holds at that moment and restores the idle icon.
						myHandler.post(new Runnable() {
							public void run() {
								rocketAnimation.stop();
								if (chatMessage.getDirection() == 0) {
									animView
											.setBackgroundResource(R.drawable.chatfrom_voice_playing);
								} else {
									animView
											.setBackgroundResource(R.drawable.chatto_voice_playing);
								}
							}
						});
					}
				};
				playThread.start();
			}
		}
	}

	/**
	 * Points the name view's click at the inviter and builds the avatar from the inviter's stored
	 * file or the default. With no inviter JID, the assistant icon is used. The result goes into
	 * drawable_from without bounds; getView sets them.
	 */
	public void setInvitoAvatar(ChatMessage message, TextView tv) {
		final Contact invitor;
		Bitmap tempBMP;
		final String invitorJid = message.getInvitorJid();
		if (invitorJid != null && !invitorJid.equals("")) {

			avatarOnClick avatoronclick = new avatarOnClick(invitorJid,
					message.isInChatGroup());
			tv.setOnClickListener(avatoronclick);

			invitor = MessagesReceiveService.dbHelpler
					.findContact(invitorJid);
			if (invitor != null) {
				final String invitorAvatar = invitor.getVcard().getAvatar();
				if (invitorAvatar != null && !invitorAvatar.equals("")
						&& (new File(invitorAvatar).exists())) {

					tempBMP = BitmapFactory.decodeFile(invitorAvatar);
				} else {
					tempBMP = BitmapFactory.decodeResource(context
							.getResources(), R.drawable.default_avatar_top);

				}
			} else {
				tempBMP = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.default_avatar_top);
			}
		} else {
			tempBMP = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.assistant_ico);
		}

		drawable_from = new BitmapDrawable(IOOperationUtil
				.getRoundedCornerBitmap(tempBMP, context));
	}

	/**
	 * Accept needs the context to be a ChattingUI for showDialog before InviteState accepts.
	 * Refuse sets state 2 and redraws before InviteState refuses, so the row switches to the
	 * ignored text and hides the buttons at once.
	 */
	public void invitionListener(Button accept_button, Button refuse_button,
			final ChatMessage message) {
		if (accept_button != null) {
			accept_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.messageHistoryLv
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					((ChattingUI) context).showDialog();
					InviteState inviteState = new InviteState();
					inviteState.acceptInvition(message.getInvitorJid(),
							context);

				}
			});

		}
		if (refuse_button != null) {
			refuse_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					context.messageHistoryLv
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					message.setInvitionState(2);
					notifyDataSetChanged();

					InviteState inviteState = new InviteState();
					inviteState.refuseInvition(message.getInvitorJid());

				}
			});
		}
	}

	/**
	 * Shared by every adapter instance and written by scanDirRecursion; it holds the html file of
	 * the most recent scan.
	 */
	private static File html = null;

	/**
	 * Extraction errors are printed and swallowed, so setForZip goes on to scan whatever was
	 * extracted.
	 */
	private void unZip(String path, String filePath) {
		try {
			UnZipUtil.unzip(path, filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the tree depth-first and records any readable file whose name ends in "html" in the
	 * static field. Results of the recursive calls are ignored and the walk continues after a
	 * match, so the last match in File.list order wins. Unreadable entries are skipped, and null
	 * comes back when nothing matched.
	 */
	public static File scanDirRecursion(File file) {
		try {
			if (file.canRead()) {
				if (file.isDirectory()) {
					String[] files = file.list();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							scanDirRecursion(new File(file, files[i]));
						}
					}
				} else {
					String fileName = file.getName();
					if (fileName.endsWith("html")) {
						html = file;

						return html;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * Opens a user's profile from a name or avatar tap and carries whether the row came from a
	 * group chat.
	 */
	private class avatarOnClick implements View.OnClickListener {
		String userjid;
		boolean isgroup;

		public avatarOnClick(String ujid, boolean isGroup) {
			this.userjid = ujid;
			this.isgroup = isGroup;
		}

		public void onClick(View v) {
			// Nothing happens for a null or empty JID or for the fixed receiver. When the user's
			// own profile is incomplete, a dialog that cannot be cancelled offers userInfoSetUI
			// with comeFrom 1 instead of the profile.
			if (userjid != null && !userjid.equals("")) {
				if (!userjid.equals("13012341234@")) {
					final IsCompleteOfSelfInfo selfInfo = new IsCompleteOfSelfInfo(
							context);
					if (!selfInfo.isCompleteOfSelfInfo()) { 
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder
								.setCancelable(false)
								.setMessage(
										context
												.getString(R.string.completeSelfInfoTips))
								.setPositiveButton(
										context.getString(R.string.app_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent intent = new Intent(
														context,
														userInfoSetUI.class);
												intent.putExtra("comeFrom", 1);
												context.startActivity(intent);
											}
										})
								.setNegativeButton(
										context.getString(R.string.app_cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						builder.show();
					} else {
						// 正常跳转
						Intent intent = new Intent(context, userInfoUI.class);
						intent.putExtra("userjid", userjid);
						// The userFrom extra is "userinfo_from_invite" in a system-sender
						// conversation; group and one-to-one rows both send
						// "userinfo_from_chatui".
						if (CheckSysMsg.isSystemMsg(receiver)) {

							intent.putExtra("userFrom", "userinfo_from_invite");

						} else if (isgroup) {
							intent.putExtra("userFrom", "userinfo_from_chatui");
						} else {
							intent.putExtra("userFrom", "userinfo_from_chatui");
						}
						context.startActivity(intent);

					}

				}
			}
		}
	}

	/**
	 * Width grows with duration: under 1 gives WRAP_CONTENT; 1 to 30 gives 70 + 2 × (t − 1), e.g.
	 * 1 → 70, 10 → 88, 30 → 128; above 30 gives 150. The params class must match the container's
	 * parent in each layout: LinearLayout for incoming rows, FrameLayout for outgoing ones.
	 */
	public void setVoiceBgLength(final LinearLayout recordContent,
			int derection, final long recordTime) {
		int bgLength = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (recordTime > 30) { // 大于30秒记为30秒
			bgLength = 150;

		} else if (recordTime >= 1) {

			bgLength = (int) (70 + (recordTime - 1) * 2);
		}
		if (derection == 0) {
			recordContent.setLayoutParams(new LinearLayout.LayoutParams(
					bgLength, ViewGroup.LayoutParams.WRAP_CONTENT));

		} else {
			recordContent.setLayoutParams(new FrameLayout.LayoutParams(
					bgLength, ViewGroup.LayoutParams.WRAP_CONTENT));

		}

	}
	/**
	 * Static, so every adapter instance shares it. With the default sizeOf, the 128 limit counts
	 * entries, not bytes.
	 */
	private static LruCache<String, BitmapDrawable> mCache = new LruCache<String, BitmapDrawable>(128);

}
