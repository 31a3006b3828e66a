package com.calvotec.android.util;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyingUtil {

	/**
	 * One entry per char: the first letter of its first pinyin reading, or the char itself when
	 * it has none. "张a" gives {"z", "a"}.
	 */
	public static String[] getHeadByString(String str) {
		String[] heads = new String[str.length()];
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
			heads[i] = py != null && py.length > 0 ? py[0].substring(0, 1) : String.valueOf(c);
		}
		return heads;
	}

	public static String stringArrayToString(String[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
		}
		return sb.toString();
	}
}
