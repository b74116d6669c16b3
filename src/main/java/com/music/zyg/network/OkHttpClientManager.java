/*
 * Sends HTTP requests through one shared OkHttp client and hands the results back on the main
 * thread. Every request passes through buildRequest, which rewrites its target when a server
 * override is set. Calls are queued on OkHttp's own threads, and their outcomes go through
 * sendSuccess or sendFailed, which post to a Handler on the main looper. String requests deliver
 * the response text, downloads deliver the saved file path, and images are set on an ImageView
 * directly, with failures only logged.
 */
package com.music.zyg.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.music.zyg.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * OkHttp 单例：表单 POST、文件上传、下载和网络图片显示。回调都在主线程执行。
 * 设置了系统属性 musicstore.server（如 http://127.0.0.1:8080/）时，所有请求改发到该地址的协议、主机和端口，路径和参数不变。
 */
public class OkHttpClientManager {
    private static OkHttpClientManager mInstance;
    /**
     * Timeouts are 15 seconds to connect and 60 seconds between reads, shared by every request.
     */
    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery;

    private OkHttpClientManager() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Bound to the main looper, so every callback posted through it runs on the UI thread
        // whatever thread the network result arrived on.
        mDelivery = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized so two threads asking at once cannot each create a client; the first call
     * creates it and later calls reuse it.
     */
    public static synchronized OkHttpClientManager getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpClientManager();
        }
        return mInstance;
    }

    /**
     * 表单 POST，返回的字符串交给 callback。
     */
    public static void postAsyn(String url, StringCallback callback, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        // Each map entry becomes one form field, encoded by FormBody.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        getInstance().deliverString(buildRequest(url).post(builder.build()).build(), callback);
    }

    /**
     * multipart 上传：params 作为普通字段，file 放在 fileKey 字段。
     */
    public static void postAsyn(String url, StringCallback callback, File file, String fileKey,
                                Map<String, String> params) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // The MIME type comes from the file name's extension, e.g. a name ending in .png gives
        // image/png; an unknown extension falls back to application/octet-stream.
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        if (mime == null) {
            mime = "application/octet-stream";
        }
        builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mime), file));
        getInstance().deliverString(buildRequest(url).post(builder.build()).build(), callback);
    }

    /**
     * 下载 url 到 destDir 目录，文件名取链接中的文件名；成功后把保存路径交给 callback.onResponse。
     */
    public static void downloadAsyn(final String url, final String destDir, final StringCallback callback) {
        final OkHttpClientManager manager = getInstance();
        manager.mOkHttpClient.newCall(buildRequest(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                manager.sendFailed(call.request(), e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(destDir, Utils.getFileNameWithEx(url));
                try (ResponseBody body = response.body()) {
                    // A non-2xx status is turned into an IOException so it takes the same path as
                    // a network error, including the cleanup below.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(body.source());
                    }
                    manager.sendSuccess(file.getAbsolutePath(), callback);
                } catch (IOException e) {
                    // 不留下不完整的文件，否则会被当作已下载
                    file.delete();
                    manager.sendFailed(call.request(), e, callback);
                }
            }
        });
    }

    /**
     * 从网络加载图片并显示到 view 中。
     */
    public static void displayImage(final ImageView view, final String url) {
        final OkHttpClientManager manager = getInstance();
        manager.mOkHttpClient.newCall(buildRequest(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("TestData", "displayImage failed " + url + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The whole image is read into memory before decoding.
                    byte[] data = body.bytes();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // decodeByteArray returns null for bytes that are not an image, and in that
                    // case the view is left as it was.
                    if (bitmap != null) {
                        manager.mDelivery.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.d("TestData", "displayImage failed " + url + " " + e);
                }
            }
        });
    }

    private static Request.Builder buildRequest(String url) {
        return new Request.Builder().url(rewriteUrl(url));
    }

    /**
     * 设置了 musicstore.server 时，把 url 的协议、主机、端口换成该地址的，路径和参数保留；未设置时不变。
     */
    private static HttpUrl rewriteUrl(String url) {
        // HttpUrl.get throws IllegalArgumentException for a malformed url, so a bad address fails
        // in the calling method and not in a callback. The property is read on every request, so
        // setting or clearing it affects the next request.
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("musicstore.server");
        if (server == null || server.isEmpty()) {
            return httpUrl;
        }
        HttpUrl base = HttpUrl.get(server);
        // Example: with the property set to http on loopback port 8080, a request to https on a
        // remote host at default port 443 with path /api/list?page=2 goes to http on loopback port
        // 8080 with the same /api/list?page=2.
        return httpUrl.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    private void deliverString(Request request, final StringCallback callback) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailed(call.request(), e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // The body text is delivered for every status code, so an error response also
                    // reaches onResponse; only transport or read errors reach onFailure.
                    sendSuccess(body.string(), callback);
                } catch (IOException e) {
                    sendFailed(call.request(), e, callback);
                }
            }
        });
    }

    private void sendFailed(final Request request, final IOException e, final StringCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                // Both sendFailed and sendSuccess post to mDelivery, so StringCallback methods
                // always run on the main thread and may touch views.
                callback.onFailure(request, e);
            }
        });
    }

    private void sendSuccess(final String response, final StringCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    /**
     * Callers implement both methods; one of the two is called for each request.
     */
    public static abstract class StringCallback {
        public abstract void onFailure(Request request, IOException e);

        public abstract void onResponse(String response);
    }
}
