/*
 * Loads bitmaps from local files and fills image views from the network. decodeBitmap reads the
 * image size first, decodes at a power-of-two sample, then passes the bitmap, the bounds and the
 * EXIF rotation from getRotation to BitmapUtils.resizeBitmap. getLoacalBitmap and
 * setImageViewWithUrl work on their own.
 */
package com.music.zyg.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.music.zyg.image.utils.BitmapUtils;
import com.music.zyg.network.OkHttpClientManager;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * 读取本地图片，文件不存在或无法解码时返回 null。
     */
    public static Bitmap getLoacalBitmap(String path) {
        // The stream is closed on every path; a readable file that cannot be decoded gives null
        // from decodeStream rather than an exception.
        try (FileInputStream fis = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            Log.d("TestData", "getLoacalBitmap failed " + e);
            return null;
        }
    }

    /**
     * 解码本地图片并缩小到 maxWidth x maxHeight 以内（保持比例，按 EXIF 方向旋转）。
     */
    public static Bitmap decodeBitmap(String path, float maxWidth, float maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        // 先按 2 的幂粗略缩小解码，避免大图占用过多内存
        int sample = 1;
        // Doubles the sample only while both halved sides still reach the limits: 1280x960 with
        // limits 640x480 gets sample 2 (640 >= 640, 480 >= 480) and stops, since 320 < 640.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return BitmapUtils.resizeBitmap(bitmap, (int) maxWidth, (int) maxHeight, getRotation(path));
    }

    private static int getRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees; flipped orientations, a missing tag
            // and a read failure all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * 先显示默认图，再从网络加载图片。
     */
    public static void setImageViewWithUrl(Context ctx, String url, ImageView imageView, int defaultResId) {
        // The default is set first, so a null or empty url leaves the view showing it.
        imageView.setImageResource(defaultResId);
        if (!TextUtils.isEmpty(url)) {
            OkHttpClientManager.displayImage(imageView, url);
        }
    }
}
