/*
 * Holds the three strings of an update notice as given. enforce is text, not a flag, so compare it
 * with equals("1").
 */
package com.calvotec.android.domain;

/**
 * The update notice: enforce is "1" when the update is forced.
 */
public class UpdateInfo {
	private String enforce;
	private String version;
	private String updateUrl;
	public String getEnforce() {
		return enforce;
	}
	public void setEnforce(String enforce) {
		this.enforce = enforce;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUpdateUrl() {
		return updateUrl;
	}
	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
}
