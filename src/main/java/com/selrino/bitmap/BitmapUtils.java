package com.selrino.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding helpers.
 */
public class BitmapUtils {
    /**
     * Expects positive requested sizes, because the loop stops only when a halved dimension falls
     * below its request.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight
    ) {
        // Raw image height
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // This selects the largest inSampleSize that is a power of 2 and keeps both
            // half height and half width at least the requested height and width
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                // For 4000x3000 with 500x500 requested, the value goes 1, 2, 4 and stops because
                // 1500/4 = 375 is below 500. A sample size of 4 decodes to 1000x750.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decode and scale bitmap. Use to avoid OutOfMemoryError.
     *
     * @param filePath      filePath of thumbnail.
     * @param reqThumbWidth  requested thumbnail width.
     * @param reqThumbHeight requested thumbnail height.
     * @return Bitmap subsampled by a power of 2 towards the requested size.
     */
    static public Bitmap decodeSampledBitmap(String filePath, int reqThumbWidth, int reqThumbHeight) {
        // First decode with inJustDecodeBounds = true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds-only decoding, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqThumbWidth, reqThumbHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be false here, or no bitmap is returned.
        return BitmapFactory.decodeFile(filePath, options);
    }
}
