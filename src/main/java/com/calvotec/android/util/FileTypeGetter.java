/*
 * Classifies a file path by its extension as 1 for image, 2 for audio or 3 for anything else.
 */
package com.calvotec.android.util;

public class FileTypeGetter {
	public static final String IMAGE_REGEX = ".*\\.bmp|.*\\.jpg|.*\\.jpeg|.*\\.jpe|.*\\.png|.*\\.gif|.*\\.psd|.*\\.vsd";
	public static final String AUDIO_REGEX = ".*\\.aac|.*\\.amr|.*\\.ogg|.*\\.m4a|.*\\.mid|.*\\.wav|.*\\.wma|.*\\.mp3";

	public static int checkEndsWithRegex(String uri) {
		int type = 0;
		// The match is case-sensitive and covers the whole string, so photo.JPG falls through to
		// 3.
		if (uri.matches(IMAGE_REGEX)) {
			type = 1;
		} else if (uri.matches(AUDIO_REGEX)) {
			type = 2;
		} else {
			type = 3;
		}
		return type;
	}
}
