package com.music.zyg.image.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
	/**
	 * Shrinks the bitmap to fit within width x height, keeping its aspect ratio.
	 * Returns the original bitmap when no scaling is needed.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) throws OutOfMemoryError {
	    return resizeBitmap(bitmap, width, height, 0);
	}

	/**
	 * rotation is in degrees. Only 90 and 270 swap the bounds, because after such a turn the
	 * output's width comes from the source height.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height,
	        int rotation) throws OutOfMemoryError {
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    if (rotation == 90 || rotation == 270) {
	        int temp = width;
	        width = height;
	        height = temp;
	    }
	    boolean scaleDown = false;
	    // An image that already fits is never enlarged.
	    if (w <= width && h <= height) {
	        width = w;
	        height = h;
	    } else {
	        // The side with the smaller ratio decides the scale. For example, 400x200 in a 100x100
	        // box gives a height of 200*(100/400)=50, so the result is 100x50.
	        if (width / (float) w < height / (float) h) {
	            height = (int) (h * (width / (float) w));
	        } else {
	            width = (int) (w * (height / (float) h));
	        }
	        scaleDown = true;
	    }
	    if (scaleDown || rotation != 0) {
	        if (rotation == 0) {
	            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
	        } else {
	            Matrix matrix = new Matrix();
	            matrix.postScale((float) width / w, (float) height / h);
	            matrix.postRotate(rotation);

	            // This returns a new bitmap; the source bitmap is not recycled here.
	            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	        }
	    }
	    return bitmap;
	}
}
