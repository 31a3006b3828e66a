package com.calvotec.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Per-user folders on the external storage: &lt;storage&gt;/calvotec/&lt;user&gt;/msg for message
 * files and &lt;storage&gt;/calvotec/&lt;user&gt;/avatar for avatars and photos.
 */
public class FileDeskAllocator {
	private static final String ROOT = "calvotec";

	private static File userDir(String user) {
		return new File(new File(Environment.getExternalStorageDirectory(), ROOT),
				String.valueOf(user));
	}

	/** The folder, created when create is true; null when it is missing. */
	private static File allocate(String user, String name, boolean create) {
		File dir = new File(userDir(user), name);
		if (create) {
			dir.mkdirs();
		}
		return dir.isDirectory() ? dir : null;
	}

	public static File allocateMsgDir(Context context, boolean create, String user) {
		return allocate(user, "msg", create);
	}

	public static File allocateAvaterDir(Context context, boolean create, String user) {
		return allocate(user, "avatar", create);
	}

	/** Whether the user's folders exist, i.e. the user has logged in here before. */
	public static boolean checkDir(String user) {
		return userDir(user).isDirectory();
	}
}
