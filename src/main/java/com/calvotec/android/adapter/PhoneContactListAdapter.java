/*
 * Shows the phone's contacts as rows with an avatar badge, name, number and a letter header that
 * appears only where a row's initial differs from the row above, plus two click targets whose
 * actions depend on the contact's kind. The adapter holds two lists: `list` keeps the full set it
 * was built with, and `phoneContacts` is what is on screen, which the filter swaps for its
 * results. As rows are drawn, `getView` writes each contact id and row position into the static
 * `selectPs`, and the row click handlers read it back into `PhoneContactUI.selectPosition`. The
 * dialogs and toasts call `getParent()` on the context, so the context is expected to be an
 * `Activity` hosted inside a parent activity.
 */
package com.calvotec.android.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.activity.ChattingUI;
import com.calvotec.android.activity.MyApplication;
import com.calvotec.android.activity.PhoneContactUI;
import com.calvotec.android.activity.WeiCall_DialInterface;
import com.calvotec.android.activity.userInfoUI;
import com.calvotec.android.domain.PhoneContact;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.sms.EntityListManager;
import com.calvotec.android.sms.PhoneContactInvitor;
import com.calvotec.android.util.DeviceImei;
import com.calvotec.android.util.DialogShowingHelper;
import com.calvotec.android.util.LetterParser;
import com.calvotec.android.util.LocalIpAddress;
import com.calvotec.android.util.PinyingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneContactListAdapter extends BaseAdapter implements Filterable{
	/**
	 * Rows shown now; `publishResults` replaces it, and it starts as the same reference as `list`.
	 */
	private List<PhoneContact> phoneContacts;
	/**
	 * Full contact set. The filter always searches this list rather than the shown one, so
	 * widening a query brings back rows an earlier, narrower query removed.
	 */
	private List<PhoneContact> list ;
	private Context context;
	/**
	 * Static map from contact id to row position, both kept as strings, shared by every instance
	 * and filled only as rows are drawn. A repeated id keeps the position of whichever row was
	 * drawn last.
	 */
	public static HashMap<String, String> selectPs = new HashMap<String, String>(); 
    Resources r;
	private String lightStr;
    private MyApplication application;
    private EntityListManager manager;
    
	public PhoneContactListAdapter(Context context,List<PhoneContact> phoneContacts){
		this.phoneContacts = phoneContacts;
		this.list =phoneContacts;
		this.context = context;
		r = context.getResources();
		application=new MyApplication();
		manager = EntityListManager.initDefaultEntityListManage(context);
	}
	
	/**
	 * Reports zero rows when no list was given, so an empty list view is shown instead of a failed
	 * `size()` call.
	 */
	public int getCount() {
		return phoneContacts==null?0:phoneContacts.size();
	}

	public Object getItem(int position) {
		return phoneContacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final PhoneContact contact = phoneContacts.get(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Recycled rows keep their old listeners and icons, but each of the three contact
			// branches below sets the add icon and both click listeners again.
			convertView = inflater.inflate(R.layout.phone_friend_item,null);
		}
		if (contact != null) {
			
			//存放选中项
			selectPs.put((contact.getId())+"", (position+""));
			TextView nameTv = (TextView) convertView.findViewById(R.id.phone_fri_name);
			TextView infoTv = (TextView) convertView.findViewById(R.id.phone_fri_info);
			TextView textView = (TextView) convertView.findViewById(R.id.alpha);
			
			QuickContactBadge imageView = (QuickContactBadge) convertView.findViewById(R.id.phone_fri_avatar);
			// Ties the badge to the system contact through a lookup URI built from the id and the
			// lookup key.
			imageView.assignContactUri(ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey()));
			//判断是否获取到头像
			if(contact.getContactIcon()!=null&&contact.getContactIcon().length!=0){
				Bitmap headBitmap = BitmapFactory.decodeByteArray(contact.getContactIcon(), 0, contact.getContactIcon().length); 
				imageView.setImageBitmap(headBitmap);
			}
			else{
				Bitmap bm = ((BitmapDrawable) r.getDrawable(R.drawable.ic_contact_picture)).getBitmap(); 
				imageView.setImageBitmap(bm);
			}
			nameTv.setText(contact.getName());
			String pinPhone=contact.getPhone();
			infoTv.setText(contact.getPhone());
			// Header letter of this row's first character. The row before it is compared the same
			// way, and the first row is compared against " ", so it normally gets a header. For
			// example, if three rows give heads "a", "a", "b", then row 0 shows "A", row 1 hides
			// its header and row 2 shows "B".
			String currentStr = PinyingUtil.stringArrayToString(PinyingUtil.getHeadByString(contact.getName().substring(0, 1)));
			String previewStr =  (position - 1) >= 0 ? PinyingUtil.stringArrayToString(PinyingUtil.getHeadByString(phoneContacts.get(position - 1).getName().substring(0, 1))) : " ";
			if (!currentStr.equals(previewStr)) {
				textView.setVisibility(View.VISIBLE);
				//不能获得焦点
				textView.setFocusable(false);
				textView.setText(currentStr.toUpperCase());
			} else {
				textView.setVisibility(View.GONE);
			}
			final ImageView addIv = (ImageView) convertView.findViewById(R.id.sug_fri_add);
			 final View sug_fri_num = convertView.findViewById(R.id.sug_fri_main);
			 // Three cases. For a Weiliao contact, the arrow icon opens a chat and the row starts
			 // an audio call. For a registered contact, the add icon asks to send a friend request
			 // and the row opens the profile. For anyone else, the icon sends an invitation and
			 // the row dials the number.
			 if(contact.isWeiliaoContact()){
				 addIv.setImageResource(R.drawable.mm_submenu_down);
				 final View.OnClickListener clicker=new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							// Relies on `selectPs` holding this id; `getView` put it there when
							// this row was drawn.
							PhoneContactUI.selectPosition=Integer.parseInt(selectPs.get(contact.getId()+""));
							// The chat address is the phone number plus "@" and the service's
							// server name, for example `5551234@` followed by that name.
							String jid=contact.getPhone()+"@"+MessagesReceiveService.getserverName();
							Intent intent=new Intent(context,ChattingUI.class);
							intent.putExtra("user", jid);
							intent.putExtra("userName", contact.getName());
							// Clears the unread count for this address before the chat screen
							// opens.
							manager.resetUnReadMessageCount(jid);
							context.startActivity(intent);
						}
					};
				sug_fri_num.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							LocalIpAddress as=new LocalIpAddress();
							String ip = as.getLocalIpAddress();
							// Sends the audio request to the same address with "/wl" appended,
							// passing 8000, 1 and the device's local IP as given. It then opens
							// the dial screen with the number and records the dial flag and
							// address on `application`.
							MessagesReceiveService.jni.sendAudioRequest(contact.getPhone()+"@"+MessagesReceiveService.getserverName()+"/wl", 8000, 1,ip);
							Intent it=new Intent(context, WeiCall_DialInterface.class);
							it.putExtra("diall_num", contact.getPhone());
							application.setDIAL_TAG(true);
							application.setDial_Jid(contact.getPhone()+"@"+MessagesReceiveService.getserverName());
							context.startActivity(it);
						}
					});
					addIv.setOnClickListener(clicker);
			 }else if(contact.isIshaveReg()){
				 addIv.setImageResource(R.drawable.contacts_addfriend);
				 sug_fri_num.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String serverName=MessagesReceiveService.getserverName();
							String userJid=contact.getPhone()+"@"+serverName;
							Intent intent=new Intent(context,userInfoUI.class);
							intent.putExtra("userjid", userJid);
							intent.putExtra("userFrom", "userinfo_from_findui");
							context.startActivity(intent);
						}
					});
				 addIv.setOnClickListener(new View.OnClickListener() {
						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Shows the toast first, then runs `addFriends` on a new thread,
								// so the confirm click returns at once.
								Toast.makeText(((Activity)context).getParent(),context.getString(R.string.sendtoserver), Toast.LENGTH_SHORT).show();
								
								(new Thread() {
									public void run() {
										String jid=contact.getPhone() + '@'+MessagesReceiveService.getserverName();
										EntityListManager.initDefaultEntityListManage(context).addFriends(jid,"");
									}
								}).start();
							}
						};

						@Override
						public void onClick(View v) {
						
							// The confirm button runs `l`, and the cancel button gets no listener
							// of its own.
							Dialog d = DialogShowingHelper
							.createDialog(
									((Activity) context).getParent(),
									context.getString(R.string.app_add_contact),
									context.getString(R.string.app_add)+contact.getName() + context.getString(R.string.app_whether_friend_success),
									context.getString(R.string.app_ok),
									l,
									context.getString(R.string.app_cancel),
									null);

							d.show();
						}
					});
			 }else{
					addIv.setImageResource(R.drawable.contacts_invite);
					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DeviceImei deviceImei=new DeviceImei(context);
							boolean isHaveSim=deviceImei.isHaveSim();
							// The invitation is sent only when a SIM is present; otherwise a long
							// toast is shown.
							if(isHaveSim)
							PhoneContactInvitor.invite1(context,contact.getPhone());
							else{
								Toast.makeText(context, context.getString(R.string.sendsmsfuncation), Toast.LENGTH_LONG).show();
							}
						}
					});
				 sug_fri_num.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 //存放选中项（通讯录联系人）联系人id 
						 PhoneContactUI.selectPosition=Integer.parseInt(selectPs.get(contact.getId()+""));
						String phoneNumber=contact.getPhone();
					 	// Builds a URL such as "tel:5551234". `ACTION_CALL` places the call
					 	// directly, and `FLAG_ACTIVITY_NEW_TASK` lets the start succeed even when
					 	// the context is not an activity.
					 	final String url = createTelUrl(phoneNumber);
					 	if (url != null) {
					 		final Intent intent =
					 				new Intent(Intent.ACTION_CALL, Uri.parse(url));
					 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 		context.startActivity(intent);
					 	}
					 }
				 });
			}
		}
		return convertView;
	}
	
	/**
	 * Adds the scheme with no encoding or checks, so a null number gives "tel:null".
	 */
	private String createTelUrl(String number) {
	    return "tel:" + number;
	  }

	@Override
	public Filter getFilter() {
		Filter filter = new Filter(){
			@Override
			protected void publishResults(CharSequence charSequence,FilterResults filterResults) {
				// A result with no rows invalidates the list instead of just refreshing it.
				phoneContacts=(List<PhoneContact>)filterResults.values;
				if(filterResults.count>0)
					notifyDataSetChanged();
				else
					notifyDataSetInvalidated();	
			}
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				//过滤输入字符
				if(charSequence!=null){
					// Only the query is lowercased; names are searched as stored, so a lowercase
					// query matches an uppercase name only through one of the two spellings.
					charSequence=charSequence.toString().toLowerCase();
				}
				FilterResults filerResult = new FilterResults();
				//开始过滤
				List<PhoneContact> result = new ArrayList<PhoneContact>();
				for (PhoneContact c:list) {
					boolean add = false;
					// An all-digit query matches phone numbers by substring, so "13" keeps every
					// number containing "13". Any other query matches the raw name or either
					// `LetterParser` spelling of it.
					if (LetterParser.isNumeric(charSequence.toString())){
							if (c.getPhone() !=null && c.getPhone().contains(charSequence)){
								result.add(c);
							}
					} else{
						if(!add && c.getName() != null &&
									(c.getName().contains(charSequence) || LetterParser.getSpell(c.getName(),true).contains(charSequence)
											|| LetterParser.getSpell(c.getName(),false).contains(charSequence))){
								result.add(c);
						}
						
					}
				}
				filerResult.values = result;
				filerResult.count = result.size();
				return filerResult;
			}
		};
		return filter;
	}

}
