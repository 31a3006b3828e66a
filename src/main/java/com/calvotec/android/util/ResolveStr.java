/*
 * Parses a system message for an {update:...} marker and decides whether it offers a version newer
 * than the installed one. The constructor does all the work once: it sets valid and, for a
 * well-formed marker, the split field array that getSystemMsg returns. Version splits dotted
 * numbers and compares them field by field.
 */
package com.calvotec.android.util;

import android.content.Context;

public class ResolveStr {
	private String[] updateInfo = null;
	
	private boolean valid = false;

	/**
	 * <ul>
	 * <li>isValid()，不含更新标记或有新版本时返回true
	 * <li>isUpdateInfo()，用于检测是否有更新提示
	 * <li>getSystemMsg()，如果是有更新提示，则{@link #getSystemMsg()}会非空
	 * </ul>
	 * @param sysMsg
	 * @param context
	 */
	public ResolveStr(String sysMsg, Context context) {
		// Spaces are removed first, so spacing inside the marker or the version fields doesn't
		// matter.
		sysMsg = sysMsg.replace(" ","");
		if(!sysMsg.trim().contains("{update:")){
			valid = true;
			return;
		}
		if(!sysMsg.contains(",")||!sysMsg.contains("}")){
			return;
		}
		// Takes the text between the marker and the first } after it. For example,
		// {update:x,2.1.0,y} yields the fields x, 2.1.0 and y, with full-width commas treated as
		// commas.
		int start = sysMsg.indexOf("{update:")+"{update:".length();
		int end = sysMsg.indexOf("}", start);
		if(end<0)return;
		String tmp = sysMsg.substring(start, end);
		if(tmp==null||tmp.equals(""))return;
		
		// 新版本
		updateInfo = tmp.replaceAll("，", ",").trim().split(",");
		// At least three fields are required, and the second is the offered version. valid stays
		// false when either version is malformed or the offered one is not newer.
		if(updateInfo.length<3)return;
		
		// 当前版本
		NowVersion nv = new NowVersion(context);
		Version currVer = new Version(nv.getCurrentVersion());
		if(!currVer.valid)return;
		
		// 判断是否需要更新
		Version newVer = new Version(updateInfo[1]);
		if(!newVer.valid)return;
		if(!currVer.hasNewVersion(newVer))return;
		
		valid = true;
	}
	
	/**
	 * 返回解析出的更新信息
	 * @return
	 */
	public String[] getSystemMsg(){
		return updateInfo;
	}
	
	/**
	 * 此处理是微聊的更新提示
	 * @return
	 */
	public boolean isUpdateInfo(){
		// True only for a valid message that carried the marker; getSystemMsg may still return
		// fields for a rejected one.
		if(!valid)return valid;
		return updateInfo!=null;
	}
	
	/**
	 * 不含更新标记，或含有较新版本的更新信息时返回true
	 * @return
	 */
	public boolean isValid(){
		return valid;
	}
	
	class Version{
		public int major=0;
		public int sub=0;
		public int min=0;
		public int micro=0;
		public boolean valid = false;

		/**
		 * 构造函数设置{major.sub.min.micro}。当Major解析失败或不大于0时，错误的版本号
		 * @param ver
		 */
		public Version(String ver){
			// Dots become commas before splitting, so 2.1.0 yields major 2, sub 1, min 0. At least
			// two parts and a positive major are required; a missing min or micro stays 0.
			if(ver==null||ver.equals(""))return;
			String[] vers = ver.replace(".",",").split(",");
			if(vers.length<2)return;
			this.major = getInt(vers[0]);
			if(this.major<=0)return;
			this.sub = getInt(vers[1]);
			if(this.sub<0)return;
			if(vers.length>2){
				this.min = getInt(vers[2]);
				if(this.min<0)return;
			}
			if(vers.length>3){
				this.micro = getInt(vers[3]);
				if(this.micro<0)return;
			}
			valid = true;
		}
		
		private boolean newVersion = false;

		/**
		 * 当前版本，是否存在新版本
		 * @param ver
		 * @return
		 */
		public boolean hasNewVersion(Version ver){
			// Compares from major downward, and the first unequal pair decides. For current 2.0.5
			// against offered 2.1.0, majors tie and sub 1 > 0, so the result is true. Equal
			// versions return false.
			if(hasNewVersion(ver.major,major))return newVersion;
			if(hasNewVersion(ver.sub,sub))return newVersion;
			if(hasNewVersion(ver.min,min))return newVersion;
			if(hasNewVersion(ver.micro,micro))return newVersion;
			return false;
		}

		private boolean hasNewVersion(int newVer,int currVer) {
			if(newVer>currVer){
				newVersion = true;
				return true;
			}else if(newVer<currVer){
				newVersion = false;
				return true;
			}
			return false;
		}
		
		/**
		 * Non-integer text falls back to its leading digits: 3beta gives 3, and text with no
		 * leading digit gives 0.
		 */
		private int getInt(String val){
			try{
				return Integer.parseInt(val);
			}catch (Exception e) {
				String tmp	=	"";
				for (int i = 0; i < val.length(); i++) {
					char c = val.charAt(i);
					if(c<48||c>57)break;
					tmp +=c;
				}
				try{
					return Integer.parseInt(tmp);
				}catch (Exception e2) {
					return 0;
				}
			}
		}
	}
}
