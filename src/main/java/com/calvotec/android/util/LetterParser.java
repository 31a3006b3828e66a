/*
 * Converts Chinese text to pinyin with pinyin4j, keeps other characters as they are, and uses the
 * result for first-letter grouping and search matching. The shared static formatter (lowercase, no
 * tone marks, ü written as v) is assigned only in the constructor. The pinyin methods pass it as
 * it stands, so it is null until a LetterParser has been constructed. When a character has several
 * readings, the first one returned is used.
 */
package com.calvotec.android.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class LetterParser{

	private static HanyuPinyinOutputFormat formatter = null;


	public LetterParser(){
		formatter = new HanyuPinyinOutputFormat();
		formatter.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		formatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		formatter.setVCharType(HanyuPinyinVCharType.WITH_V);
	}


	public static char getFirstAlpha(String sourceString){
		char c = ' ';
		// The result holds one initial per character. Zhang contains no Chinese, stays Zhang and
		// gives 'z'; an empty or blank string gives ' '.
		String firstCollection = getSpell(sourceString, true);
		firstCollection=firstCollection.toLowerCase();
		if(firstCollection==null||firstCollection.length()==0){
			c = ' ';
		}else{
			c = firstCollection.charAt(0);
		}
		return c;
	}


	public static String getSpell(String cnStr,boolean onlyFirstSpell){
		char[] chars = cnStr.trim().toCharArray();
		StringBuffer sb = new StringBuffer(  );

		try {
			for(int i=0;i<chars.length;i++){
				String[] result = PinyinHelper.toHanyuPinyinStringArray(chars[i],formatter);
				if(result==null||result.length<=0){
					// Non-Chinese chars get no pinyin and are copied as they are; with
					// onlyFirstSpell, 中 gives z, and otherwise it gives zhong.
					sb.append(chars[i]);
				}else{
					if(onlyFirstSpell){
						sb.append(result[0].charAt(0));
					}else{
						sb.append(result[0]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString().toLowerCase();
	}


	public static List<String> getSpellArray(String cnStr,boolean onlyFirstSpell){
		List<String> resultArray = new ArrayList<String>();
		char[] chars = cnStr.trim().toCharArray();

		try {
			for(int i=0;i<chars.length;i++){
				String[] result = PinyinHelper.toHanyuPinyinStringArray(chars[i],formatter);
				if(result==null||result.length<=0){
					resultArray.add(String.valueOf(chars[i]));
				}else{
					if(onlyFirstSpell){
						resultArray.add(String.valueOf(result[0].charAt(0)));
					}else{
						resultArray.add(result[0]);
					}
				}
			}
			return resultArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultArray;
	}


	public static boolean isNumeric(String str) {
		// The * also matches the empty string, so "" counts as numeric while 12a does not.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}


	public static boolean numberMatch(String string, String s) {
		if(string==null){
			return false;
		}

		// Only the searched string loses its dashes and spaces: 138-0013 8000 becomes 13800138000,
		// which contains 0013.
		string = string.replace("-", "");
		string = string.replace(" ", "");
		if (string.contains(s)) {
			return true;
		}

		return false;
	}


	public static boolean alphaMatch(String string, String s) {
		if(string==null){
			return false;
		}
		string = string.replace(" ","");
		String firStr = getSpell(string,true);
		String totalStr =  getSpell(string,false);
		// Matches as a prefix of either the initials or the full pinyin, ignoring case: 张三 matches
		// zs and zhang but not san.
		if(firStr.toLowerCase().startsWith(s.toLowerCase())||totalStr.toLowerCase().startsWith(s.toLowerCase())){
			return true;
		}

		return false;
	}
}
