/*
 * Encodes a string's UTF-16 chars into UTF-8 bytes by hand and can rebuild a String from those
 * bytes.
 */
package com.calvotec.android.util;

import java.io.UnsupportedEncodingException;

public class GetUTF8StringFromGB {
	
	public static String getUTF8StringFromGBKString(String gbkStr) {
		try {
			return new String(getUTF8BytesFromGBKString(gbkStr), "UTF-8");
		}

		catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch cannot be reached on a
			// conforming runtime.
			throw new InternalError();
		}
	}

	public static byte[] getUTF8BytesFromGBKString(String gbkStr) {

		int n = gbkStr.length();

		// Three bytes per char is the upper bound. A single char takes 1 to 3 bytes and a
		// surrogate pair takes 4 bytes for two chars, so k never passes 3n; the unused tail is
		// trimmed at the end.
		byte[] utfBytes = new byte[3 * n];

		int k = 0;

		for (int i = 0; i < n; i++) {

			int m = gbkStr.charAt(i);

			if (m < 128 && m >= 0) {

				utfBytes[k++] = (byte) m;

				continue;

			}

			if (m < 0x800) {

				// Two-byte form, for example é (U+00E9): 0xC0|3 gives C3 and 0x80|0x29 gives A9.
				utfBytes[k++] = (byte) (0xc0 | (m >> 6));

				utfBytes[k++] = (byte) (0x80 | (m & 0x3f));

				continue;

			}

			// A high surrogate with no low surrogate after it, or a lone low surrogate, is not
			// paired here and falls into the three-byte form.
			if (Character.isHighSurrogate((char) m) && i + 1 < n
					&& Character.isLowSurrogate(gbkStr.charAt(i + 1))) {

				int cp = Character.toCodePoint((char) m, gbkStr.charAt(++i));

				utfBytes[k++] = (byte) (0xf0 | (cp >> 18));

				utfBytes[k++] = (byte) (0x80 | ((cp >> 12) & 0x3f));

				utfBytes[k++] = (byte) (0x80 | ((cp >> 6) & 0x3f));

				utfBytes[k++] = (byte) (0x80 | (cp & 0x3f));

				continue;

			}

			// Remaining chars take the three-byte form; U+4E2D becomes E4 B8 AD.
			utfBytes[k++] = (byte) (0xe0 | (m >> 12));

			utfBytes[k++] = (byte) (0x80 | ((m >> 6) & 0x3f));

			utfBytes[k++] = (byte) (0x80 | (m & 0x3f));

		}

		if (k < utfBytes.length) {

			byte[] tmp = new byte[k];

			System.arraycopy(utfBytes, 0, tmp, 0, k);

			return tmp;

		}

		return utfBytes;

	}
}
