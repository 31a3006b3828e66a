package com.calvotec.android.util;

import android.graphics.BitmapFactory;

/**
 * inSampleSize for a decode whose bounds are in options: the smallest size that keeps the image
 * within maxNumOfPixels, or larger if the shorter side still holds minSideLength that many
 * times. -1 leaves a limit out. Sizes up to 8 are powers of 2, larger ones multiples of 8.
 */
public class ComputeSampleSizeOOM {

	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int size = 1;
		if (maxNumOfPixels != -1) {
			size = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		}
		if (minSideLength != -1) {
			int bySide = (int) Math.min(Math.floor(w / minSideLength),
					Math.floor(h / minSideLength));
			if (maxNumOfPixels == -1 || bySide > size) {
				size = bySide;
			}
		}
		if (size < 1) {
			size = 1;
		}
		if (size <= 8) {
			int p = 1;
			while (p < size) {
				p <<= 1;
			}
			return p;
		}
		return (size + 7) / 8 * 8;
	}
}
