/*
 * Integer codes for chat room types, compared against WLChatRoom types to pick row icons.
 */
package com.calvotec.android.domain;

public class ChatRoomEnmu {
   public static final int TALK_STOCK = 1;    //聊股
   public static final int MIUSC = 2;    //点歌
   public static final int MOIVE = 3;    //影评
   public static final int START = 4;    //星宿
   public static final int SCHOOL = 5;   //校园
}
