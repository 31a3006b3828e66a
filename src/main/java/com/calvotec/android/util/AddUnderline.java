/*
 * Turns the URL spans already in a TextView into one clickable span that opens the user info
 * screen for a stored user id. The constructor stores the view, context and tags; underline must
 * then be called with the span to install.
 */
package com.calvotec.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.calvotec.android.activity.userInfoUI;

public class AddUnderline extends ClickableSpan{
	private Context context;
	private TextView tv;
	private boolean isGroup;
	private String receiver;
	private String userjid;
	@Override
	public void onClick(View widget) {
		// A null or empty id makes the click do nothing.
		if(userjid != null && !userjid.equals("")){
			Intent intent = new Intent(context, userInfoUI.class);
			intent.putExtra("userjid", userjid);
			
			// A system-message receiver takes precedence over the group flag when choosing the
			// source tag.
			if(CheckSysMsg.isSystemMsg(receiver)){
				intent.putExtra("userFrom", "userinfo_from_invite");
			}else if(isGroup)
				intent.putExtra("userFrom", "userinfo_from_chatgroup");
			else
				intent.putExtra("userFrom", "userinfo_from_chatui");
			
			context.startActivity(intent);
			
		}
	}
	
	public AddUnderline(Context pContext, TextView pTextView, String pUserjid, boolean isGroup, String receiver){
		this.context = pContext;
		this.tv = pTextView;
		this.userjid = pUserjid;
		this.isGroup = isGroup;
		this.receiver = receiver;
	}
	
	/**
	 * The same span object is set over every URL range, so all links in the text open the same
	 * user.
	 */
	public void underline(AddUnderline addUnderline){
		// Without LinkMovementMethod, taps never reach a ClickableSpan's onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		// Text that is not spannable has no URL spans, so it is left unchanged.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Dropping the copied spans, URLSpans included, leaves only the new clickable ones;
			// positions are still read from the original sp.
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				
				style.setSpan(addUnderline, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			}
			tv.setText(style);
		}
	}
}
