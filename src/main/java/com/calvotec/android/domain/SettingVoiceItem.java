/*
 * Holds one selectable item with a mutable title, summary and checked flag, plus an int degree
 * that is fixed once the item is built.
 */
package com.calvotec.android.domain;

public class SettingVoiceItem {
	private String voiceTitle;
	private String voiceSummary;
	private boolean checked;
	/**
	 * Final with no setter, so the degree given to the constructor stays for the item's whole
	 * life.
	 */
	private final int degree;
	public SettingVoiceItem(String voiceTitle, String voiceSummary, boolean checked,int degree) {
		this.voiceTitle = voiceTitle;
		this.voiceSummary = voiceSummary;
		this.checked = checked;
		this.degree = degree;
	}
	public int getDegree() {
		return degree;
	}
	public String getVoiceTitle() {
		return voiceTitle;
	}
	public void setVoiceTitle(String voiceTitle) {
		this.voiceTitle = voiceTitle;
	}
	public String getVoiceSummary() {
		return voiceSummary;
	}
	public void setVoiceSummary(String voiceSummary) {
		this.voiceSummary = voiceSummary;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	
}
