package com.calvotec.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;

public class ImageUtil {
	/** Longest side of a picture shown in a chat bubble, in px. */
	private static final int CHAT_IMAGE_SIZE = 120;
	/** Side of an avatar, in px. */
	private static final int AVATAR_SIZE = 96;

	/** Decodes the file sampled down to about w x h and scales it to exactly w x h; null on failure. */
	public static Bitmap resize(String path, int w, int h) {
		if (path == null) {
			return null;
		}
		Bitmap b = decode(path, w * h);
		if (b == null || w <= 0 || h <= 0) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	/** Decodes the file sampled down for showing in a chat; null on failure. */
	public static Bitmap decodeFile(File file) {
		return decode(file.getPath(), 4 * CHAT_IMAGE_SIZE * CHAT_IMAGE_SIZE);
	}

	private static Bitmap decode(String path, int maxPixels) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			opts.inSampleSize = ComputeSampleSizeOOM.computeSampleSize(opts, -1,
					maxPixels > 0 ? maxPixels : -1);
			opts.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Scales the bitmap so that its longer side is at most CHAT_IMAGE_SIZE. */
	public static Bitmap autoResizeChattingBitmap(Bitmap b) {
		int w = b.getWidth();
		int h = b.getHeight();
		int max = w > h ? w : h;
		if (max <= CHAT_IMAGE_SIZE) {
			return b;
		}
		return Bitmap.createScaledBitmap(b, w * CHAT_IMAGE_SIZE / max,
				h * CHAT_IMAGE_SIZE / max, true);
	}

	/** The bitmap turned clockwise by degree. */
	public static Bitmap rotation(Bitmap b, int degree) {
		Matrix m = new Matrix();
		m.postRotate(degree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}

	/** The rotation in degrees (0, 90, 180, 270) the EXIF data of the JPEG at path asks for. */
	public static int getExifOrientation(String path) {
		try {
			int o = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** A square avatar: the centre of the bitmap scaled to AVATAR_SIZE. */
	public static Bitmap createAvatar(Bitmap b) {
		int side = Math.min(b.getWidth(), b.getHeight());
		Bitmap square = Bitmap.createBitmap(b, (b.getWidth() - side) / 2,
				(b.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
	}
}
