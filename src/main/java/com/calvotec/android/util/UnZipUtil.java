/*
 * Extracts a zip archive's entries into a folder, streaming each file through one buffer and
 * refusing any entry whose resolved path falls outside that folder.
 */
package com.calvotec.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipUtil {

	/** Extracts the zip file zipPath into the folder dirPath. */
	public static void unzip(String zipPath, String dirPath) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buf = new byte[4096];
			String baseDir = new File(dirPath).getCanonicalPath();
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dirPath, entry.getName());
				String filePath = file.getCanonicalPath();
				// The appended separator keeps a sibling such as "out2/x" from passing for base
				// "out"; an entry naming "../x" resolves outside and throws, leaving earlier
				// entries written.
				if (!filePath.equals(baseDir) && !filePath.startsWith(baseDir + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here because an archive may list a file without its
				// folder entry.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the archive.
					while ((len = zis.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
