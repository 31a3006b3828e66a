/*
 * Static fields shared across the whole process, starting as empty strings and -1.
 */
package com.calvotec.android.domain;

public class CopyInfo {
	public static String fileType="";
	public static String filePath="";
	public static String fileHash="";
	public static int recordDegree=-1;
}
