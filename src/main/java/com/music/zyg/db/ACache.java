/*
 * Stores JSON arrays as text files, one per key, and reads them back. Each call to get builds a
 * new instance over the same directory, so instances share files but no state in memory. put
 * overwrites any earlier file for the key; a missing file, a read error or malformed content all
 * come back as null, and write errors are only logged.
 */
package com.music.zyg.db;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 简单的文件缓存：每个 key 一个文件，存放在应用缓存目录下的 ACache 文件夹。
 */
public class ACache {
    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    public static ACache get(Context ctx) {
        // The key is used as the file name as it stands.
        return new ACache(new File(ctx.getCacheDir(), "ACache"));
    }

    public void put(String key, JSONArray value) {
        try (OutputStream out = new FileOutputStream(new File(mCacheDir, key))) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.d("TestData", "ACache put failed " + e);
        }
    }

    /**
     * 没有缓存或内容不是 JSON 数组时返回 null。
     */
    public JSONArray getAsJSONArray(String key) {
        File file = new File(mCacheDir, key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length, and the loop keeps reading because one
            // read may return fewer bytes than asked; off counts the bytes actually read, so only
            // those are parsed.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
                off += len;
            }
            return new JSONArray(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.d("TestData", "ACache read failed " + e);
            return null;
        }
    }
}
