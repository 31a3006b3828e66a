/*
 * Holds one byte array as given, with no copy on get or set.
 */
package com.calvotec.android.domain;

public class FileData {
	private byte[] data;
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
}
