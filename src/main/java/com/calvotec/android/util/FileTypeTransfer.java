package com.calvotec.android.util;

public class FileTypeTransfer {
	
	/**
	 * Maps a MIME type prefix to the same codes: 1 image, 2 audio, 3 anything else.
	 */
	public static int transferToChatMessageType(String type){
		int temp = 0;
		if(type.startsWith("image")){
			temp = 1;
		}else if(type.startsWith("audio")){
			temp = 2;
		}else {
			temp = 3;
		}
		return temp;
	}
	
	/**
	 * Reverse mapping; audio is always reported as audio/speex.
	 */
	public static String transferToMimeType(int type){
		String temp = "";
		if(type==1){
			temp = "image";
		}else if(type==2){
			temp = "audio/speex";
		}else {
			temp = "*/*";
		}
		return temp;
	}
	

}
