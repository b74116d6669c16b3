/*
 * Shows one song-library score as a PDF streamed over HTTP, lets a logged-in user open a playback
 * screen or download the file, and reports the server's download count back to the calling screen.
 * onCreate copies the launch extras into fields, wires the views and asks the server for the
 * favorite flag, then loadPdfStream fetches the PDF on a worker thread and hands the stream to
 * PDFView on the UI thread. The button listener checks a stored login token first and the
 * isOnlySeeSingle flag second. Fields such as uri, sId, isHaveFavorite and mDownLoadTimes are
 * shared between these steps and the asynchronous network callbacks, each of which dismisses its
 * own progress dialog.
 */
package com.music.zyg.ui.songlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.training.PlayAndViewCommonActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * Implements the PDFView listener interfaces so the loading dialog can be closed when the document
 * finishes loading or a page fails.
 */
public class SongDetailsActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
	private LinearLayout mllListen = null;
	private LinearLayout mllDownload = null;
	
	/**
	 * Sent as the PARM_SID parameter in every server request here; initData replaces the default
	 * with the sId extra, and if that extra is absent the concatenation "" + sId sends the text
	 * null.
	 */
	private String sId = "";

	private PDFView mPdfView = null;
	private TextView tvTitle = null;
	private LinearLayout llBack = null;

	/**
	 * Seeded from the launch extra, then overwritten by gainFavorite when the server returns
	 * favoriteFlag; processFavorite uses it to pick the add or remove endpoint and flips it on
	 * success.
	 */
	private boolean isHaveFavorite = false;
	private String title = "";
	/**
	 * Passed to PDFView as the default page; nothing here assigns it again, so the viewer always
	 * opens at page index 0.
	 */
	private int pageNumber = 0;
	private String musicUri = "";
	/**
	 * When true, both buttons only show a toast, and loadPdfStream limits the viewer to the first
	 * page.
	 */
	private boolean isOnlySeeSingle = false;
	/**
	 * Stays -1 until updateDownloadTimes reads a downloadTimes value, so the caller receives -1 in
	 * the result when no count arrived during this visit.
	 */
	private int mDownLoadTimes = -1;
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            int id = v.getId();
            // The login check runs before the purchase check, so a logged-out user is sent to
            // LoginActivity even for a score that has not been bought.
            if (!isHaveAccessRight()) {
                Intent intent = new Intent(mCtx, LoginActivity.class);
                startActivity(intent);
                return;
            }
            if (isOnlySeeSingle) {
                Utils.showToast("请购买乐谱后进行后续操作");
                return;
            }
            switch (id) {
                case R.id.ll_listen: {
                	// musicUri keeps its empty default when the musicUrl extra is missing or
                	// empty, which blocks the playback screen.
                	if (TextUtils.isEmpty(musicUri)) {
                		Utils.showToast("当前乐谱没有对应的语音文件！");
                		return;
                	}
					// The playback screen gets the score address as questionUrl and the audio as
					// musicUrl, with the flags enabling only playback.
					Intent intent = new Intent(mCtx, PlayAndViewCommonActivity.class);
					intent.putExtra("name", title);
					intent.putExtra("questionUrl", uri);
					intent.putExtra("musicUrl", musicUri);
					intent.putExtra("showBzy", false);
					intent.putExtra("showPlay", true);
					intent.putExtra("showDownload", false);
					intent.putExtra("showAnswer", false);
					startActivity(intent);
                    break;
                }
                case R.id.ll_download:
                	downloadFile();
                    break;
                default:
                break;
            }
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_details);
		// initData must run first: initUI shows title and gainFavorite sends sId, and
		// loadPdfStream reads uri.
		initData();
		initUI();
        loadPdfStream();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			String name = bundle.getString("name", "");

			// uri is replaced only by a non-empty url extra; otherwise it stays empty and
			// loadPdfStream shows a toast and returns without loading.
			String url = bundle.getString("url");
			if (!TextUtils.isEmpty(url)) {
				uri = url;
			}
			String musicUrl = bundle.getString("musicUrl");
			if (!TextUtils.isEmpty(musicUrl)) {
				musicUri = musicUrl;
			}
			title = name;
			sId = bundle.getString("sId");
			isHaveFavorite = bundle.getBoolean("isHaveFavorite");
			isOnlySeeSingle = bundle.getBoolean("isOnlySeeSingle");
		}
	}
	
	private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mllDownload = (LinearLayout) findViewById(R.id.ll_download);
        mllListen = (LinearLayout) findViewById(R.id.ll_listen);
        mllListen.setOnClickListener(mListener);
        mllDownload.setOnClickListener(mListener);
        mPdfView = (PDFView) findViewById(R.id.pdfView);
        // Runs after the views are found and the extras are read, so the favorite query already
        // has sId.
        gainFavorite();
        tvTitle.setText(title);
        // Mirrors onBackPressed so leaving by either route returns RESULT_OK with the download
        // count.
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _Intent = new Intent();
                Bundle _bundle = new Bundle();
                _bundle.putInt("downloadtimes",mDownLoadTimes);
                _Intent.putExtras(_bundle);
                setResult(RESULT_OK,_Intent);
                finish();
            }
        });
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive the count.
		Intent _Intent = new Intent();
		Bundle _bundle = new Bundle();
		_bundle.putInt("downloadtimes", mDownLoadTimes);
		_Intent.putExtras(_bundle);
		setResult(RESULT_OK, _Intent);

		super.onBackPressed();
	}

	/**
	 * The local target is the temp PDF directory plus the file name taken from uri; an existing
	 * file with that name stops a second download before any request is made.
	 */
	private void downloadFile() {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
        String dirPath = AppContext.getInstance().getTempSongLibPdfPath();
        String filePath = dirPath + File.separator
                + Utils.getFileNameWithEx(uri);
        File file = new File(filePath);
		if (file.exists()) {
			Utils.showToast("该文件已下载，请勿重复下载");
		} else {
			final DialogFragment dialogFragment =
					new ProgressDialogFragment(R.string.downloading);
			dialogFragment.setCancelable(true);
			dialogFragment.show(getSupportFragmentManager(), "");

			// On success the callback gets a path string, shows it, posts the download count
			// update and records the title under the file's base name in SavedDataStore.
			OkHttpClientManager.downloadAsyn(uri, dirPath, new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Utils.showToast("下载失败" + e.toString());
                    dialogFragment.dismissAllowingStateLoss();
                }

                @Override
                public void onResponse(String response) {
                    Utils.showToast("曲谱已存储在" + response);
                    updateDownloadTimes();
					SavedDataStore.getInstance().setStringData(Utils.getFileNameNoEx(response), title);
                    dialogFragment.dismissAllowingStateLoss();
                }
            });
		}
    }

    /**
     * Posts the user id, token and sId, then stores data.downloadTimes from a successful reply in
     * mDownLoadTimes for the activity result.
     */
    private void updateDownloadTimes() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment =
                new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.songlib.example/" + Constants.SERVER_BASE_PATH + Constants.REST_UPDATEDOWNLOADTIMES;
        Map<String, String> params = new HashMap<>();
        // Dereferences the user info without a null check; on the download path the click
        // listener's isHaveAccessRight check has already ensured it exists.
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_SID, "" + sId);

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                // A missing data object or downloadTimes member leaves the previous count
                // untouched; an unsuccessful reply shows the mapped error message instead.
                if (responseData.isSuccess()) {
                    JsonElement element = gson.fromJson(response, JsonElement.class);
                    if (element instanceof JsonObject) {
                        // getAsJsonObject returns null when data is absent, which the next check
                        // covers.
                        JsonObject obj = ((JsonObject) element).getAsJsonObject("data");
                        if (obj != null && obj.has("downloadTimes")) {
                            int times = obj.get("downloadTimes").getAsInt();
                            mDownLoadTimes = times;
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                } else {
                    Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private void updateFavoriteUI() {
    }
	
	/**
	 * Access means only that user info exists locally with a non-empty token; the token is not
	 * checked against the server here.
	 */
	private boolean isHaveAccessRight() {
		return (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getToken()));
	}
	
	/**
	 * Toggles the favorite state on the server: when isHaveFavorite is true the remove endpoint is
	 * used, otherwise add. The flag flips only on a successful reply, so true becomes false after
	 * a successful remove and stays true after a failure.
	 */
	private void processFavorite() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

		final DialogFragment dialogFragment =
				new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");

        String addFavorite = "https://www.songlib.example/" + Constants.SERVER_BASE_PATH + Constants.REST_ADDFAVORITE;
        String removeFavorite = "https://www.songlib.example/" + Constants.SERVER_BASE_PATH + Constants.REST_REMOVEFAVORITE;
        String url = addFavorite;
        if (isHaveFavorite) {
            url = removeFavorite;
        }
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_SID, "" + sId);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                if (responseData.isSuccess()) {
                    isHaveFavorite = !isHaveFavorite;
                    updateFavoriteUI();
                    dialogFragment.dismissAllowingStateLoss();
                } else {
                    Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
	}

    /**
     * Returns silently when the user is not logged in, whereas a missing network shows a toast.
     */
    private void gainFavorite() {
        if (!isHaveAccessRight()) {
            return;
        }
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment =
                new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String gainFavorite = "https://www.songlib.example/" + Constants.SERVER_BASE_PATH + Constants.REST_CHECKSONGFAVORITE;

        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_SID, "" + sId);
        Log.d("TestData", "gainFavorite sId is " + sId);
        OkHttpClientManager.postAsyn(gainFavorite, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                if (responseData.isSuccess()) {
                    JsonElement element = gson.fromJson(response, JsonElement.class);
                    if (element instanceof JsonObject) {
                        JsonObject obj = ((JsonObject) element).getAsJsonObject("data");
                        if (obj != null && obj.has("favoriteFlag")) {
                            // A favoriteFlag of 1 means favorited; any other integer, for example
                            // 0 or 2, sets the flag to false.
                            int type = obj.get("favoriteFlag").getAsInt();
                            isHaveFavorite = (type == 1);
                            Log.d("TestData", "gainFavorite result is " + isHaveFavorite);
                            updateFavoriteUI();
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                } else {
                    Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

	/**
	 * Holds the response body stream: the worker thread assigns it and the runnable posted to the
	 * UI thread passes it to PDFView.
	 */
	static InputStream is;
    /**
     * Set from the url extra and used for viewing, for the download source and file name, and as
     * questionUrl for the playback screen.
     */
    public String uri = "";
    /**
     * Created with the activity and shown only by loadPdfStream under the tag load; loadComplete,
     * onPageError and the failure branches dismiss it.
     */
    final DialogFragment tdialogFragment =
            new ProgressDialogFragment(R.string.processing);
    private void loadPdfStream() {
        if (TextUtils.isEmpty(uri)) {
            Utils.showToast("没有找到曲谱文件");
            return;
        }
        // Not cancelable, so the dialog stays until the load completes, a page fails, or the
        // request fails.
        tdialogFragment.setCancelable(false);
        tdialogFragment.show(getSupportFragmentManager(), "load");
        // The HTTP request runs on a separate thread because Android does not allow network access
        // on the main thread.
        new Thread(new Runnable() {
           @Override
           public void run() {
               HttpURLConnection conn = null;
               try {
                   try {
                       // Waits 500 ms before connecting; an interrupt is only printed and the load
                       // continues.
                       Thread.sleep(500);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }

                   URL _url = new URL(uri);
                   //打开连接
                   conn = (HttpURLConnection)_url.openConnection();
                   conn.setRequestMethod("GET");//设置请求属性

                   conn.setDoInput(true);
                   // 30 * 1000 gives 30000 ms for both the connect and read timeouts.
                   conn.setConnectTimeout(30 * 1000);
                   conn.setReadTimeout(30 * 1000);

                   conn.connect();
                   System.out.println("connection.getResponseCode()=" + conn.getResponseCode());
                   // Only status 200 leads to rendering; any other code, such as 404, disconnects
                   // and closes the dialog without a message.
                   if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                       is = conn.getInputStream();
                       // only the first page is shown when the score has not been bought
                       final int[] pages = {0};
                       // The one-element array {0} restricts the viewer to the first page; null
                       // lets PDFView show every page.
                       final int[] finalPages = isOnlySeeSingle ? pages : null;
                       // PDFView must be configured on the UI thread; the connection is not
                       // disconnected here because the viewer still reads from its stream.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               // spacing(10) puts 10 dp between pages and scrollHandle(null) shows
                               // no scroll handle.
                               mPdfView
                                       .fromStream(is)
                                       .defaultPage(pageNumber)
                                       .pages(finalPages)
                                       .onPageChange(SongDetailsActivity.this)
                                       .enableAnnotationRendering(true)
                                       .onLoad(SongDetailsActivity.this)
                                       .scrollHandle(null)
                                       .spacing(10) // in dp
                                       .onPageError(SongDetailsActivity.this)
                                       .load();
                           }
                       });
                   } else {
                       conn.disconnect();
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               tdialogFragment.dismissAllowingStateLoss();
                           }
                       });
                   }
               } catch (IOException e) {
                   // Also reached for a malformed uri or a timeout, since both surface as
                   // IOException subclasses.
                   e.printStackTrace();
                   if (conn != null) {
                       conn.disconnect();
                   }
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           tdialogFragment.dismissAllowingStateLoss();
                       }
                   });
               }
           }
        }).start();
    }

    /**
     * Required by OnPageChangeListener; page changes are not recorded, so pageNumber keeps its
     * value.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void loadComplete(int nbPages) {
        // Closes the loading dialog once PDFView has parsed the document.
        tdialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page rendering error also closes the dialog; the error itself is not shown to the
        // user.
        tdialogFragment.dismissAllowingStateLoss();
    }
}
