package com.calvotec.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;

import com.calvotec.android.R;
import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.storage.PublicDBPersistentHelper;
import com.calvotec.android.storage.SPSetting;
import com.calvotec.android.util.UserOperatingVerifier;

/**
 * Base of the app's screens: settings, input checks, the shared public database, the title bar's
 * back button, progress dialogs by id and the emotion table.
 */
public class BaseActivity extends Activity {
	/** Set when the back key was pressed; update prompts are not shown then. */
	public static boolean isBack_baseA = false;
	protected static PublicDBPersistentHelper publicDB;
	protected SPSetting setting;
	protected UserOperatingVerifier verifier;
	protected boolean isDoing = false;

	/** Emotion images; strEmotions holds the text (code point) of each at the same index. */
	public static final Integer[] mThumbIds = {
			R.drawable.e009, R.drawable.e00a, R.drawable.e00d, R.drawable.e00e, R.drawable.e00f,
			R.drawable.e010, R.drawable.e011, R.drawable.e012, R.drawable.e013, R.drawable.e014,
			R.drawable.e015, R.drawable.e016, R.drawable.e018, R.drawable.e01b, R.drawable.e01d,
			R.drawable.e020, R.drawable.e021, R.drawable.e022, R.drawable.e023, R.drawable.e024,
			R.drawable.e025, R.drawable.e026, R.drawable.e027, R.drawable.e028, R.drawable.e029,
			R.drawable.e02a, R.drawable.e02b, R.drawable.e02c, R.drawable.e02d, R.drawable.e02e,
			R.drawable.e02f, R.drawable.e030, R.drawable.e032, R.drawable.e033, R.drawable.e036,
			R.drawable.e043, R.drawable.e044, R.drawable.e045, R.drawable.e047, R.drawable.e04a,
			R.drawable.e04b, R.drawable.e04c, R.drawable.e056, R.drawable.e057, R.drawable.e058,
			R.drawable.e059, R.drawable.e103, R.drawable.e105, R.drawable.e106, R.drawable.e107,
			R.drawable.e108, R.drawable.e10c, R.drawable.e10f, R.drawable.e110, R.drawable.e112,
			R.drawable.e114, R.drawable.e11a, R.drawable.e11d, R.drawable.e12f, R.drawable.e132,
			R.drawable.e13c, R.drawable.e13d, R.drawable.e154, R.drawable.e203, R.drawable.e20b,
			R.drawable.e20e, R.drawable.e210, R.drawable.e214, R.drawable.e21c, R.drawable.e21d,
			R.drawable.e21e, R.drawable.e21f, R.drawable.e220, R.drawable.e221, R.drawable.e222,
			R.drawable.e223, R.drawable.e224, R.drawable.e225, R.drawable.e230, R.drawable.e231,
			R.drawable.e24d, R.drawable.e303, R.drawable.e306, R.drawable.e311, R.drawable.e326,
			R.drawable.e327, R.drawable.e328, R.drawable.e329, R.drawable.e32a, R.drawable.e32b,
			R.drawable.e32c, R.drawable.e32d, R.drawable.e32f, R.drawable.e401, R.drawable.e402,
			R.drawable.e403, R.drawable.e404, R.drawable.e405, R.drawable.e406, R.drawable.e407,
			R.drawable.e408, R.drawable.e409, R.drawable.e40a, R.drawable.e40b, R.drawable.e40c,
			R.drawable.e40d, R.drawable.e40e, R.drawable.e40f, R.drawable.e410, R.drawable.e411,
			R.drawable.e412, R.drawable.e413, R.drawable.e414, R.drawable.e415, R.drawable.e416,
			R.drawable.e417, R.drawable.e418, R.drawable.e419, R.drawable.e41b, R.drawable.e41c,
			R.drawable.e41e, R.drawable.e41f, R.drawable.e420, R.drawable.e421, R.drawable.e422,
			R.drawable.e42a, R.drawable.e42b, R.drawable.e42c, R.drawable.e437, R.drawable.e445,
			R.drawable.e507 };
	public static final String[] strEmotions = {
			"\ue009", "\ue00a", "\ue00d", "\ue00e", "\ue00f", "\ue010", "\ue011", "\ue012", "\ue013", "\ue014",
			"\ue015", "\ue016", "\ue018", "\ue01b", "\ue01d", "\ue020", "\ue021", "\ue022", "\ue023", "\ue024",
			"\ue025", "\ue026", "\ue027", "\ue028", "\ue029", "\ue02a", "\ue02b", "\ue02c", "\ue02d", "\ue02e",
			"\ue02f", "\ue030", "\ue032", "\ue033", "\ue036", "\ue043", "\ue044", "\ue045", "\ue047", "\ue04a",
			"\ue04b", "\ue04c", "\ue056", "\ue057", "\ue058", "\ue059", "\ue103", "\ue105", "\ue106", "\ue107",
			"\ue108", "\ue10c", "\ue10f", "\ue110", "\ue112", "\ue114", "\ue11a", "\ue11d", "\ue12f", "\ue132",
			"\ue13c", "\ue13d", "\ue154", "\ue203", "\ue20b", "\ue20e", "\ue210", "\ue214", "\ue21c", "\ue21d",
			"\ue21e", "\ue21f", "\ue220", "\ue221", "\ue222", "\ue223", "\ue224", "\ue225", "\ue230", "\ue231",
			"\ue24d", "\ue303", "\ue306", "\ue311", "\ue326", "\ue327", "\ue328", "\ue329", "\ue32a", "\ue32b",
			"\ue32c", "\ue32d", "\ue32f", "\ue401", "\ue402", "\ue403", "\ue404", "\ue405", "\ue406", "\ue407",
			"\ue408", "\ue409", "\ue40a", "\ue40b", "\ue40c", "\ue40d", "\ue40e", "\ue40f", "\ue410", "\ue411",
			"\ue412", "\ue413", "\ue414", "\ue415", "\ue416", "\ue417", "\ue418", "\ue419", "\ue41b", "\ue41c",
			"\ue41e", "\ue41f", "\ue420", "\ue421", "\ue422", "\ue42a", "\ue42b", "\ue42c", "\ue437", "\ue445",
			"\ue507" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isBack_baseA = false;
		setting = new SPSetting(this);
		verifier = new UserOperatingVerifier(this);
		if (publicDB == null) {
			publicDB = new PublicDBPersistentHelper(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isBack_baseA = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isBack_baseA = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Wires the title bar's back button, where the layout has one, to back(). */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View backBt = findViewById(R.id.back_bt);
		if (backBt != null) {
			backBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					back();
				}
			});
		}
	}

	protected void back() {
		finish();
	}

	public SPSetting getSetting() {
		return setting;
	}

	public void showMyDialog(int id) {
		showDialog(id);
	}

	/** Closes the dialog of showMyDialog(id); nothing happens if it is not open. */
	public void cancelMyDialog(int id) {
		try {
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Tab screens show their dialogs through the tab host.
		ProgressDialog dialog = new ProgressDialog(getParent() != null ? getParent() : this);
		dialog.setMessage(getString(id == 4356 ? R.string.app_creating_chat_room
				: R.string.app_getting_contact_infomation));
		return dialog;
	}

	public void stopServer() {
		stopService(new Intent(this, MessagesReceiveService.class));
	}

	/** A buddy was added: marks the JID as a contact in the local database. */
	public void addBodySucces(String jid) {
		if (jid != null && MessagesReceiveService.dbHelpler != null) {
			MessagesReceiveService.dbHelpler.isContact(jid, 1);
		}
	}

	/** Emotion text for a chat bubble or the input box; mode 1 (notification) keeps the text. */
	public static CharSequence convertToEmotion(Context context, String text, int mode) {
		return convert(context, text, mode, 30);
	}

	/** Emotion text for the conversation list. */
	public static CharSequence convertToEmotions(Context context, String text, int mode) {
		return convert(context, text, mode, 24);
	}

	/** Emotion text for one-line room messages. */
	public static CharSequence convertToEmotionSmall(Context context, String text, int mode) {
		return convert(context, text, mode, 20);
	}

	/**
	 * Each emotion code in text becomes an object replacement character carrying an ImageSpan of
	 * its image, size x size px, whose source is the drawable id, as ChattingActivity inserts them
	 * and sendMessage turns them back into the codes.
	 */
	private static CharSequence convert(Context context, String text, int mode, int size) {
		if (text == null) {
			return "";
		}
		if (mode == 1) {
			return text;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int j = strEmotions.length - 1;
			while (j >= 0 && strEmotions[j].charAt(0) != c) {
				j--;
			}
			if (j < 0) {
				ssb.append(c);
				continue;
			}
			Drawable d = context.getResources().getDrawable(mThumbIds[j]);
			d.setBounds(0, 0, size, size);
			ssb.append('\ufffc');
			ssb.setSpan(new ImageSpan(d, String.valueOf(mThumbIds[j])), ssb.length() - 1,
					ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
}
