/*
 * Edits one profile field chosen by the "personinfo" extra (nickname, signature, privacy level or
 * email) and returns the new value to the caller through setResult. onCreate shows only the
 * matching input and fills it from the extra of the same name. The save button then checks that
 * input, adds the value to the launching intent and finishes with a result code per mode: 13 for
 * nickname, 12 for signature, 3 for privacy and 0 for email. For privacy, prepareDataForSettingSex
 * builds three choices, the item click listener keeps at most one checked, and save reads the
 * checked one. The text modes open the soft keyboard after a short delay through showSoftLey.
 */
package com.calvotec.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.adapter.SetSecrecyAdapter;
import com.calvotec.android.domain.UserInfo;
import com.calvotec.android.util.InputDisappear;
import com.calvotec.android.util.RegularVerifier;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactNickName extends BaseActivity {

	private Button backButton;
	private Button button;
	private EditText editSignature;
	private EditText editText;
	private EditText email;
	ListView listView;
	private SetSecrecyAdapter setSexAdapter;
	private List<UserInfo> userInfos;
	Calendar dateAndTime;
	DateFormat fmtDateAndTime;
	InputMethodManager imm;
	private String personinfo;
	/**
	 * 用来获得数据，便于带回去
	 */
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactnickname);
		// The mode string decides which block below runs; when it is null, no input is set up.
		this.personinfo = getIntent().getStringExtra("personinfo");
		if (personinfo != null) {
			// 传来的类型为nickname更改昵称
			if (personinfo.equals("nickname")) {
				// 获得原来的昵称
				String nickname = getIntent().getStringExtra("nickname");
				TextView textView = (TextView) findViewById(R.id.title_text);
				textView.setText(getString(R.string.app_nickname));
				// 新昵称的输入框
				this.editText = ((EditText) findViewById(R.id.contact_nick_name));
				editText.setText(nickname);
				this.editText.setVisibility(View.VISIBLE);
				showSoftLey();
			}
			// 传来的类型为signature更改签名
			if (personinfo.equals("signature")) {
				// 得到原来的签名
				String signature = getIntent().getStringExtra("signature");
				TextView textView2 = (TextView) findViewById(R.id.title_text);
				textView2.setText(getString(R.string.app_signature));
				// 更改后的签名
				this.editSignature = ((EditText) findViewById(R.id.contact_signature));
				this.editSignature.setVisibility(View.VISIBLE);
				this.editSignature.requestFocus();
				if (signature != null) {
					editSignature.setText(signature);
					// Putting the selection at the text length places the caret after the last
					// character, so a 10-character signature gets the caret at 10.
					Editable etable = editSignature.getText();
					Selection.setSelection(etable, etable.length());
				}
				showSoftLey();
			}
			// 传来的类型为secrecy设置隐私
			if (personinfo.equals("secrecy")) {
				TextView textView = (TextView) findViewById(R.id.title_text);
				textView.setText(getString(R.string.privacySetting));
				// Privacy mode uses a list instead of a text field. userInfos must be built by
				// prepareDataForSettingSex before the adapter is created, because the adapter
				// receives that list.
				listView = ((ListView) findViewById(R.id.setting_sex_lv));
				listView.setVisibility(View.VISIBLE);
				prepareDataForSettingSex();
				setSexAdapter = new SetSecrecyAdapter(this, userInfos);
				listView.setAdapter(setSexAdapter);
				listView.setOnItemClickListener(itemClickListener);

			}
			if (personinfo.equals("email")) {
				String emails = getIntent().getStringExtra("email");
				TextView textView2 = (TextView) findViewById(R.id.title_text);
				textView2.setText(getString(R.string.app_email));
				this.email = (EditText) findViewById(R.id.contact_email);
				this.email.setVisibility(View.VISIBLE);
				this.email.setText(emails);
				// bringToFront raises the email field above its sibling views in the same parent.
				this.email.bringToFront();
				showSoftLey();
			}
		}
		// 返回上一层
		this.backButton = ((Button) findViewById(R.id.info_back_bt));
		// Back hides the keyboard for whichever text field is in use and then calls back().
		// Privacy mode has no field, so it goes straight to back(), and no result is set on this
		// path.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (personinfo.equals("nickname")) {

					InputDisappear.inputDisappear(editText,
							ContactNickName.this);
				}
				if (personinfo.equals("signature")) {
					InputDisappear.inputDisappear(editSignature,
							ContactNickName.this);
				}
				if (personinfo.equals("email")) {
					InputDisappear.inputDisappear(email, ContactNickName.this);
				}
				back();
			}

		});

		// 点击＂保存＂按钮，返回当前更新的信息
		button = (Button) findViewById(R.id.info_save);
		// 为当前界面的按钮获取intent
		intent = getIntent();
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击按钮，进行数据设置，返回到之前的界面
				// 更改昵称
				if (personinfo.equals("nickname")) {
					// 获得更改的昵称
					String nickName = editText.getText().toString();
					// Empty input keeps the screen open and shows a toast instead of returning.
					if (nickName != null && !nickName.equals("")) {
						InputDisappear.inputDisappear(editText,
								ContactNickName.this);
						Bundle bundle = new Bundle();
						bundle.putString("nickname", nickName);
						intent.putExtras(bundle);
						// 设定回传码 为 13
						setResult(13, intent);
						finish();
					} else {
						Toast.makeText(ContactNickName.this,
								getString(R.string.app_content_null), Toast.LENGTH_SHORT)
								.show();
					}
				}
				// 更改签名
				if (personinfo.equals("signature")) {
					String signature = editSignature.getText().toString();
					if (signature != null && !signature.equals("")) {
						InputDisappear.inputDisappear(editSignature,
								ContactNickName.this);
						Bundle bundle = new Bundle();
						bundle.putString("signature", signature);
						intent.putExtras(bundle);
						setResult(12, intent);
						finish();
					} else {
						Toast.makeText(ContactNickName.this,
								getString(R.string.app_content_null), Toast.LENGTH_SHORT)
								.show();
					}
				}

				if (personinfo.equals("secrecy")) {
					Bundle bundle = new Bundle();
					// Each checked entry adds a key named after its code; a checked entry with
					// code "2" puts "secrecy2" mapped to the only-friends label. Because the click
					// listener unchecks every other entry, at most one key is set. With nothing
					// checked the bundle stays empty and result code 3 is still returned.
					for (UserInfo item : userInfos) {
						if (item.checked) {
							if ("1".equals(item.getSecrecy())) {
								bundle.putString("secrecy1", getString(R.string.app_confidentiality_of_employer));
							}
							if ("2".equals(item.getSecrecy())) {
								bundle.putString("secrecy2", getString(R.string.app_only_friends_see));
							}
							if ("3".equals(item.getSecrecy())) {
								bundle.putString("secrecy3",getString(R.string.app_visible_everyone));
							}

						}
					}
					intent.putExtras(bundle);
					setResult(3, intent);
					finish();
				}

				// 更改邮件
				if (personinfo.equals("email")) {
					String emailname = email.getText().toString();
					// Only an address that RegularVerifier.checkEmail accepts is returned.
					// Otherwise a format-error toast is shown and the screen stays open.
					if (emailname != null && RegularVerifier.checkEmail(emailname)) {
						InputDisappear.inputDisappear(email,
								ContactNickName.this);
						Bundle bundle = new Bundle();
						bundle.putString("email", emailname);
						intent.putExtras(bundle);
						setResult(0, intent);
						finish();
					} else {
						Toast.makeText(ContactNickName.this,getString(R.string.app_email_fomate_wrong),
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		});

	}

	/**
	 * Gives single-choice behavior: every entry is unchecked before the tapped position is
	 * checked, and notifyDataSetChanged redraws the rows so the check marks match.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			for (UserInfo userInfo : userInfos) {
				userInfo.setChecked(false);
			}
			UserInfo userInfo = userInfos.get(position);
			userInfo.setChecked(true);
			setSexAdapter.notifyDataSetChanged();
		}
	};

	public void showSoftLey() {
		// A one-shot Timer waits 300 ms before toggling the soft keyboard. The task runs on the
		// timer's own thread and cancels its timer, so that thread ends after the single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) ContactNickName.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, 2);
				timer.cancel();
			}
		}, 300);
	}

	public void prepareDataForSettingSex() {
		// The entries run from most open to most closed with codes 3, 2 and 1, which are the codes
		// the save handler checks.
		userInfos = new ArrayList<UserInfo>();
		userInfos.add(new UserInfo(getString(R.string.app_visible_everyone), "3", false));
		userInfos.add(new UserInfo(getString(R.string.app_only_friends_see), "2", false));
		userInfos.add(new UserInfo(getString(R.string.app_confidentiality_of_employer), "1", false));
		// The caller passes the current privacy as its display label, not its code, so the label
		// is mapped back here; the only-friends label becomes "2". A value matching no label, or
		// null, matches no entry below, and every entry stays unchecked.
		String secrecy = getIntent().getStringExtra("secrecy");
		if (getString(R.string.app_visible_everyone).equals(secrecy)) {
			secrecy = "3";
		}
		if (getString(R.string.app_only_friends_see).equals(secrecy)) {
			secrecy = "2";
		}
		if (getString(R.string.app_confidentiality_of_employer).equals(secrecy)) {
			secrecy = "1";
		}

		// The first entry whose code matches is checked, and the method returns at once.
		for (UserInfo userInfo : userInfos) {
			if (userInfo.getSecrecy().equals(secrecy)) {
				userInfo.setChecked(true);
				return;
			}
		}
	}

}
