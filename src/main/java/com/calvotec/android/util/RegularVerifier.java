/*
 * Static regex checks for emails, accounts, passwords, phone numbers and JIDs, plus timestamp
 * extraction from delay-extension XML; no state is shared.
 */
package com.calvotec.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularVerifier {
	
	public static boolean checkEmail( String mail)
	{
		Pattern p = Pattern.compile("^\\w+(\\.\\w+)*@\\w+(\\.\\w+)*\\.(com|cn)");
		Matcher m = p.matcher(mail);
		return m.find();
	}
	
	public static boolean checkAccount( String account)
	{
		// One letter or digit, then 3 to 15 word characters or hyphens: 4 to 16 characters in all.
		Pattern p = Pattern.compile("^[a-zA-Z0-9]{1}[\\w-]{3,15}$");
		Matcher m = p.matcher( account);
		return m.find();
	}
	
	public static boolean checkPassword( String password)
	{
        Pattern p = Pattern.compile("^\\w{6,20}$");
     	Matcher m = p.matcher( password );
     	return m.find();
	}
	
	public static Date parserDateFromDelayExtensionXML(String xml)
	{
		// Takes the first digits-T-time run and parses it as yyyyMMdd'T'HH:mm:ss in UTC; returns
		// null if nothing matches or parsing fails.
		Pattern p = Pattern.compile("\\d+T[\\d+:]+\\d");
     	Matcher m = p.matcher( xml );
	 	if( m.find() )
	 	{
	 		String dateStr = m.group();
	 		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
	 		format.setTimeZone(TimeZone.getTimeZone("UTC"));
	 		try {
				return format.parse( dateStr );
			} catch (ParseException e) {
				e.printStackTrace();
			}
	 	}
	 	return null;
	}
	
	public static boolean checkTelphone( String number ){
        String regex= "(0([3-9]\\d\\d|10|2[1-9])[2-8]\\d{6,7}|0?(13|15|18)\\d{9})"; 
        // After hyphens and parentheses are stripped, the number must be either a 0-prefixed area
        // code followed by a 7 or 8 digit number starting 2 to 8, or a 13/15/18 mobile number with
        // an optional leading 0.
        number = number.replaceAll("-|\\(|\\)", "");
        return number.matches(regex);
	}
	
	public static boolean checkMobilePhone( String number ){
        String regex= "^(13[0-9]|14[5|7]|15[0-9]|18[0-9])\\d{8}$";
        return number.matches(regex);
	}
	
	public static boolean checkUserJID( String userJID )
	{
		// Needs at least one character on each side of an @.
		Pattern p = Pattern.compile("^.+@.+$");
     	Matcher m = p.matcher( userJID );
     	return m.find();
	}
}
