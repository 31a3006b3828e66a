/*
 * Re-encodes an image file for sending. It decodes a downsampled copy, turns it upright from its
 * EXIF orientation, scales the longer side to 640 pixels, compresses it to JPEG at quality 60 and
 * writes it into the given directory under a millisecond-timestamp name. It returns the new file's
 * path, or an empty string if decoding fails, memory runs out or any exception is thrown.
 */
package com.calvotec.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class EncodeImageUtil {
    
    public static String encodeImage(String encodeImageSrc,
            String fileImageSendDir, String type) {

        String imagePath = "";
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // This first pass reads only the dimensions, so the sample size can be chosen before
            // any pixels are allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(encodeImageSrc, opts);
            opts.inSampleSize = ComputeSampleSizeOOM.computeSampleSize(opts,
                    -1, 968 * 1024);
            opts.inJustDecodeBounds = false;

            // RGB_565 uses 2 bytes per pixel instead of 4, which halves the size of the decoded
            // bitmap.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inInputShareable = true;

            Bitmap bgimage;
            try {
                bgimage = BitmapFactory.decodeFile(encodeImageSrc, opts);
                
                if (bgimage == null) {
                    return imagePath;
                }
            } catch (OutOfMemoryError e) {
                return imagePath;
            }
            int degree = ImageUtil.getExifOrientation(encodeImageSrc);
            if (0 != degree) {
                bgimage = ImageUtil.rotation(bgimage,degree);
            }
            int w = bgimage.getWidth();
            int h = bgimage.getHeight();

            float zoomWidth = 640;
            // 缩放比例
            float scale = zoomWidth / (w > h ? w : h);
            w = (int) (w * scale);
            h = (int) (h * scale);
            Bitmap bitmap = Bitmap.createScaledBitmap(bgimage, w,
                    h, false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            InputStream isBm = new ByteArrayInputStream(baos.toByteArray());

            // The bitmaps are recycled only after the JPEG bytes have been copied into isBm, which
            // does not depend on either bitmap.
            bitmap.recycle();
            bgimage.recycle();

            File sendFile = new File(fileImageSendDir,
                    System.currentTimeMillis() + ".jpg");
            IOOperationUtil.writeToFile(sendFile, isBm);
            imagePath = sendFile.toString();
        } catch (Exception e) {
            imagePath = "";
        } catch (OutOfMemoryError e) {
            imagePath = "";
        }

        return imagePath;
    }
    

}
