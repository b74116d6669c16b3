/*
 * Static helpers for toasts, permission checks, saved login credentials, path and url strings,
 * request logging, fonts and turning a picked Uri into a file path. The credential helpers share
 * the same two SavedDataStore keys. Whatever saveNumberAndPwd writes is what getPhoneNumber and
 * getPassword read back.
 */
package com.music.zyg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.music.zyg.AppContext;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.define.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class Utils {

    public static void showToast(String msg) {
        // Uses the application context, so it works from code that holds no activity.
        Toast.makeText(AppContext.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean checkPermission(Context ctx, String permission) {
        // True only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 保存登录用的手机号和（MD5 后的）密码，传入 "" 即清除。
     */
    public static void saveNumberAndPwd(String number, String pwd) {
        SavedDataStore.getInstance().setStringData(Constants.DB_KEY_ACCOUNT, number);
        SavedDataStore.getInstance().setStringData(Constants.DB_KEY_PWD, pwd);
    }

    public static String getPhoneNumber() {
        return SavedDataStore.getInstance().getStringData(Constants.DB_KEY_ACCOUNT);
    }

    public static String getPassword() {
        return SavedDataStore.getInstance().getStringData(Constants.DB_KEY_PWD);
    }

    /**
     * 取路径或链接最后一个 "/" 之后的文件名（含扩展名），如 http://a/b/c.pdf 得到 c.pdf。
     */
    public static String getFileNameWithEx(String path) {
        if (path == null) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and the whole string comes back; a trailing slash
        // gives an empty string.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 去掉文件名的扩展名，如 /sdcard/a/c.pdf 得到 /sdcard/a/c；目录部分保留。
     */
    public static String getFileNameNoEx(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // The dot must follow the last slash, so /a.b/c comes back unchanged, and a name starting
        // with a dot, as in /a/.x, leaves /a/.
        if (dot > path.lastIndexOf('/')) {
            return path.substring(0, dot);
        }
        return path;
    }

    /**
     * 毫秒转为播放时间 mm:ss。
     */
    public static String secToPlayTime(int time) {
        // Integer division drops the leftover milliseconds and minutes are not capped at 59:
        // 3725000 ms is 3725 s, shown as 62:05.
        int sec = time / 1000;
        return String.format("%02d:%02d", sec / 60, sec % 60);
    }

    /**
     * 链接是否为有效的 http/https 地址。
     */
    public static boolean isUrlAccess(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URL u = new URL(url);
            return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
                    && !TextUtils.isEmpty(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * 把链接中的中文等非 ASCII 字符按 UTF-8 编码。
     */
    public static String getUtf8Url(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : url.toCharArray()) {
            // Only characters above 0x7f and spaces are encoded, one at a time, so ASCII such as %
            // or ? passes through untouched. URLEncoder writes a space as +, hence the swap to
            // %20, so a b becomes a%20b.
            if (c > 0x7f || c == ' ') {
                try {
                    sb.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
                } catch (UnsupportedEncodingException e) {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void printRequestParameter(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        String sep = "?";
        // Keys and values are appended as they are, without encoding, since the result only goes
        // to the log.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(sep).append(entry.getKey()).append("=").append(entry.getValue());
            sep = "&";
        }
        Log.d("TestData", "request: " + sb);
    }

    /**
     * 给 TextView（或 ViewGroup 中所有 TextView）设置 assets 里的字体。
     */
    public static void applyFont(Context ctx, View view, String fontPath) {
        // Recurses through every ViewGroup level; any TextView subclass gets the font and other
        // views are skipped. A new Typeface is created for each TextView reached.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.createFromAsset(ctx.getAssets(), fontPath));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(ctx, group.getChildAt(i), fontPath);
            }
        }
    }

    /**
     * 取选择图片返回的 Uri 对应的本地文件路径。content Uri 查不到文件路径时，把内容复制到缓存目录再返回该文件路径。
     */
    public static String getRealPathFromUri(Context ctx, Uri uri) {
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // Falls back to copying when the cursor is null or empty, the column is missing or the
            // path is empty. A query exception is only logged and also falls through to the copy.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0 && !TextUtils.isEmpty(cursor.getString(index))) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.d("TestData", "query path failed " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The time in the name keeps successive picks from writing over each other's copy.
        File file = new File(ctx.getCacheDir(), "pick_" + System.currentTimeMillis());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // A null stream from the resolver gives a null result.
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The caller gets the cached copy's path in place of the content Uri.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d("TestData", "copy uri failed " + e);
            return null;
        }
    }
}
