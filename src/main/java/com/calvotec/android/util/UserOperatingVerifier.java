/*
 * Validates user input for password change, e-mail change, registration, nickname and phone
 * numbers, and reports the first failing check to the user. Each check runs in a fixed order and
 * stops at the first failure. Most methods then either show an alert dialog built by
 * DialogShowingHelper or show a short Toast, and return whether the input passed. Format rules
 * come from RegularVerifier's static checks. The password-change check also reads the saved
 * password from the SPSetting created with the Context.
 */
package com.calvotec.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.calvotec.android.R;
import com.calvotec.android.storage.SPSetting;

public class UserOperatingVerifier{
	/**
	 * Source of every resource string, and the Context in which each dialog and Toast is shown.
	 */
	private Context context;
	/**
	 * Settings store; only verifyPassword reads it, to get the saved user password.
	 */
	private SPSetting spSetting;
	
	
	public UserOperatingVerifier(Context context){
		this.context = context;
		spSetting = new SPSetting(context);
	}

	/**
	 * 修改密码时对原密码、新密码、确认密码的验证
	 */
	public boolean verifyPassword(String oldPasswordStr, 
			String newPasswordStr, String confirmPasswordStr) {
		
		// Dialog parts shared by all failure branches. Only the message varies, and it is set only
		// when a check fails, so the dialog never shows a null message.
		int iconId = R.drawable.alert_dialog_icon;
		String title = context.getString(R.string.app_err_modify_title);
		String message = null;
		String btnOkString = context.getString(R.string.app_ok);
		boolean status = true;
		//空值检验
		if(oldPasswordStr == null || oldPasswordStr.equals("")) {
			message = context.getString(R.string.modify_password_old_null_tip);
			status = false;
		} else if(newPasswordStr == null || newPasswordStr.equals("")) {
			message = context.getString(R.string.modify_password_new_null_tip);
			status = false;
		} else if(confirmPasswordStr == null || confirmPasswordStr.equals("")) {
			message = context.getString(R.string.verify_password_confirm_null_tip);
			status = false;
		} else {
			 //对比原密码是否与所存密码一样
			String password = spSetting.getUserInfo().getPassword();
			// A missing saved password is handled like a wrong old password and gives the same
			// verify_password_err message.
			if(password != null) {
				if(!password.equals(oldPasswordStr)) {
					message = context.getString(R.string.verify_password_err);
					status = false;
				} else {//新密码检查
					// Format is checked on the new password, then on the confirm password, and
					// only then are the two compared. So a badly formatted new password reports
					// its format tip rather than a mismatch.
					if(!RegularVerifier.checkPassword(newPasswordStr)) {
						message = context.getString(R.string.modify_password_new_tip);
						status = false;
					//确认密码检查
					} else if(!RegularVerifier.checkPassword(confirmPasswordStr)) {
						message = context.getString(R.string.verify_password_confirm_tip);
						status = false;
					//两密码是否一致
					} else if(!newPasswordStr.equals(confirmPasswordStr)) {
						message = context.getString(R.string.verify_password_not_equal_tip);
						status = false;
					}
				}
			} else {
				message = context.getString(R.string.verify_password_err);
				status = false;
			}
		}
		//弹出提示框
		if(!status) {
			AlertDialog ad = DialogShowingHelper.createDialog(context, iconId, title, message, btnOkString, null);
			ad.show();
		}
		
		return status;
	}
	
	/**
	 * @param newEmailStr 修改的邮箱
	 * @return
	 */
	public boolean verifyEmail(String newEmailStr) {
		
		int iconId = R.drawable.alert_dialog_icon;
		String title = context.getString(R.string.app_err_modify_title);
		String message = null;
		String btnOkString = context.getString(R.string.app_ok);
		boolean status = true;
		// Whether null or empty input is rejected depends wholly on RegularVerifier.checkEmail;
		// any false shows the e-mail format tip.
		status = RegularVerifier.checkEmail(newEmailStr);
		//弹出提示框
		if(!status) {
			message = context.getString(R.string.verify_email_tip);
			AlertDialog ad = DialogShowingHelper.createDialog(context, iconId, title, message, btnOkString, null);
			ad.show();
		}
		return status;
	}
	
	/**
	 * 用户注册时对邮箱、登录名、密码的验证
	 * @param mailStr
	 * @param accountStr
	 * @param passwordStr
	 * @param comfirmPassStr
	 * @return
	 */
	public boolean verifyReg(String mailStr, String accountStr, 
			String passwordStr, String comfirmPassStr){
		int iconId = R.drawable.alert_dialog_icon;
		// Uses the registration error title, unlike the modify title used by the other dialog
		// checks.
		String title = context.getString(R.string.app_err_reg_title);
		String message = null;
		String btnOkString = context.getString(R.string.app_ok);
		boolean status = true;
		//空值检验
		if(mailStr == null || mailStr.equals("")) {
			message = context.getString(R.string.verify_email_null_tip);
			status = false;
		} else if(accountStr == null || accountStr.equals("")) {
			message = context.getString(R.string.verify_username_null_tip);
			status = false;
		} else if(passwordStr == null || passwordStr.equals("")) {
			message = context.getString(R.string.verify_password_null_tip);
			status = false;
		} else if(comfirmPassStr == null || comfirmPassStr.equals("")) {
			message = context.getString(R.string.verify_password_confirm_null_tip);
			status = false;
		} else {
			//邮箱格式
			if(!RegularVerifier.checkEmail(mailStr)) {
				message = context.getString(R.string.verify_email_tip);
				status = false;
			//用户名格式
			} else if(!RegularVerifier.checkAccount(accountStr)) {
				message = context.getString(R.string.verify_account_tip);
				status = false;
			//密码格式
			} else if(!RegularVerifier.checkPassword(passwordStr)) {
				message = context.getString(R.string.verify_password_tip);
				status = false;
			//确认密码检查
			} else if(!RegularVerifier.checkPassword(comfirmPassStr)) {
				message = context.getString(R.string.verify_password_confirm_tip);
				status = false;
			//两密码对比
			} else if(!passwordStr.equals(comfirmPassStr)) {
				message = context.getString(R.string.verify_password_not_equal_tip);
				status = false;
			}
		}
		//弹出提示框
		if(!status) {
			AlertDialog ad = DialogShowingHelper.createDialog(context, iconId, title, message, btnOkString, null);
			ad.show();
		}
		return status;
	}
	
	/**
	 * 修改用户昵称的验证
	 * @param newNameStr
	 * @return
	 */
	public boolean verifyName(String newNameStr) {
		
		int iconId = R.drawable.alert_dialog_icon;
		String title = context.getString(R.string.app_err_modify_title);
		String message = null;
		String btnOkString = context.getString(R.string.app_ok);
		boolean status = true;
		//空值检验
		if(newNameStr == null || newNameStr.trim().equals("")) {
			message = context.getString(R.string.verify_nickname_invalid);
			status = false;
		} 
		
		//弹出提示框
		if(!status) {
			AlertDialog ad = DialogShowingHelper.createDialog(context, iconId, title, message, btnOkString, null);
			ad.show();
		}
		
		return status;
	}
	
	/**
	 * Reports failure in a short Toast instead of a dialog, using RegularVerifier.checkTelphone as
	 * the format rule.
	 */
	public boolean verifyTelphone(String telphone, Dialog dl) {
		
		boolean ok = true;
		
		String message = null;
		// Blank input, meaning null or whitespace only, gets the empty-number message and skips
		// the format check; otherwise the format check alone decides.
		if (telphone != null && !telphone.trim().equals("")) {
			ok = RegularVerifier.checkTelphone(telphone);
			if (!ok) {
				// Literal text rather than a string resource, so it does not follow the app's
				// resource localization.
				message = "非法的电话号码，请重新输入";
			}
		} else {
			ok = false;
			message = "电话号码不能为空！";
		}
		if (!ok) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		
		return ok;
	}
	/**
	 * check the mobile phone number
	 */
	public boolean checkMobilePhone(String mobilePhoneStr) {
		boolean status = false;
		// Returns RegularVerifier.checkMobilePhone's result directly and shows nothing to the
		// user.
		status = RegularVerifier.checkMobilePhone(mobilePhoneStr);
		return status;
	}	
	
	/**
	 * 验证手机号码
	 * @param telphone 手机号码
	 */
	public boolean  verifyMobilePhone(String telphone) {
		boolean ok = true;
		String message = null;
		// Same flow as verifyTelphone but with the mobile rule: blank input and bad format each
		// return false with their own Toast.
		if (telphone != null && !telphone.trim().equals("")) {
			ok = RegularVerifier.checkMobilePhone(telphone);
			if (!ok) {
				message = "非法的手机号码，请重新输入！";
			}
		} else {
			ok = false;
			message = "手机号码不能为空！";
		}
		if (!ok) {
			String btnOkString = context.getString(R.string.app_ok);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
	
	/**
	 * 呼叫或增加好友前的手机号码判断
	 * @param telphone  手机号码
	 * @return
	 */
	public boolean verifyMobilePhoneForDial(String telphone) {
		boolean ok = true;
		String message = null;
		// Keeps blank input silent: a null or empty number returns false without a Toast, and only
		// a non-blank number failing the format check is reported.
		boolean needMessage = false;
		if (telphone != null && !telphone.trim().equals("")) {
			ok = RegularVerifier.checkMobilePhone(telphone);
			if (!ok) {
				message = "非法的手机号码，请重新输入！";
				needMessage = true;
			}
		} else {
			ok = false;
		}
		if (needMessage) {
			String btnOkString = context.getString(R.string.app_ok);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
	
	/**
	 * 验证手机号码, 用户在通讯录中显示创建的联系人前的验证
	 * @param telphone 手机号码
	 */
	public boolean  verifyMobilePhoneForContactListUi(String telphone) {
		boolean ok = true;
		String message = null;
		// The reverse of verifyMobilePhoneForDial: only blank input shows a Toast, while a
		// non-blank number that fails checkMobilePhone returns false silently.
		boolean needMessage = false;
		if (telphone != null && !telphone.trim().equals("")) {
			ok = RegularVerifier.checkMobilePhone(telphone);
		} else {
			ok = false;
			message = "手机号码不能为空！";
			needMessage = true;
		}
		if (needMessage) {
			String btnOkString = context.getString(R.string.app_ok);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		return ok;
	}
}
