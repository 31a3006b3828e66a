/*
 * Splits address strings on '@' and '/' into their parts and reads a one-digit level from an audio
 * file name. The contact, participant and room parsers return null when their separator is
 * missing.
 */
package com.calvotec.android.util;

import java.util.regex.Pattern;

public class InfoParser {
	
	private final static String TAG = "MessageParser";
	
	
	public static String findOwner(String from){
		// find the "core jid", e.g. "user@host"
		String owner = from;
		int slash = owner.lastIndexOf('/');
		// Because the test is slash > 0, a string that starts with '/' stays unchanged;
		// user@host/phone becomes user@host.
		if (slash > 0) {
			owner = owner.substring(0, slash);
		}
		return owner;
	}
	
	public static String parseContactName(String userJID){
		String contactName = null;
		int atPos = userJID.indexOf("@");
		if(atPos!=-1){
			contactName = userJID.substring(0, atPos);
		}
		return contactName;
	}
	
	public static String parseMultParticipantName(String participant){
		String participantName = null;
		int slashPos = participant.lastIndexOf("/");
		if(slashPos!=-1){
			participantName = participant.substring(slashPos+1);
		}
		return participantName;
	}
	
	/**
	 * This uses the first slash, while the participant-name parser uses the last: for
	 * room@conf/a/b the room is room@conf and the name is b.
	 */
	public static String parseMultParticipantChatRoomName(String participant){
		String chatRoomName = null;
		int slashPos = participant.indexOf("/");
		if(slashPos!=-1){
			chatRoomName = participant.substring(0,slashPos);
		}
		return chatRoomName;
	}
	
	public static int parseAudioDegree(String fileName){
		int degree =1;
		try{
			if (Pattern.matches(".+_\\d\\.ogg", fileName)) {
				// The digit sits just before '.ogg'. In rec_3.ogg (length 9) it is charAt(4),
				// giving 3; a name that does not match keeps the default of 1.
				String degreeS = String.valueOf(fileName.charAt(fileName.length()-5));
				degree = Integer.parseInt(degreeS);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return degree;
	}
	
	

}
