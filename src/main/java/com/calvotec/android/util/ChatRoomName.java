/*
 * Fixed room identifiers kept in one shared, mutable static array.
 */
package com.calvotec.android.util;

//多人聊天室名称，均以“rm”开头

public class ChatRoomName {
	public static String[] roomName = new String[]{"rmc348575d", "rmef75e29b", "rmd2649034", "rm502c3613", "rmb5e0bd10"};
}
