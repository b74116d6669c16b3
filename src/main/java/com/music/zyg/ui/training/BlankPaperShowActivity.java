/*
 * Shows one blank score-paper PDF, streamed over HTTP from the "uri" extra, and offers a download
 * button that saves that file into the app's temp PDF folder. initData must run before initUI,
 * which puts the title into the header, and loadPdfStream runs last because it needs both uri and
 * mPdfView. A worker thread opens the connection and stores the stream in the static field is,
 * then the UI thread hands that stream to the PDF viewer. The shared progress-dialog field is
 * shown by loadPdfStream and dismissed both by the worker's finally block and by loadComplete.
 */
package com.music.zyg.ui.training;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Request;

/**
 * 空白乐谱显示页
 */
public class BlankPaperShowActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
												OnPageErrorListener{
	//主容器
	private PDFView mPdfView = null;
	private TextView tvTitle = null;
	private LinearLayout llBack = null;
	private ImageView mIvDownLoad = null;

	private String title = "";

	/**
	 * Written by the loader thread and read by the UI-thread runnable it posts. Being static, it
	 * is shared across instances.
	 */
	static InputStream is;

	private String uri = "";
	private boolean isFreeFlag = true;

	/**
	 * Start page handed to the viewer. onPageChanged does not update it, so it stays 0.
	 */
	private int pageNumber = 0;
	private boolean isNeedShowAnswerBtn = false;
	/**
	 * Created with the activity and shown non-cancellable while the page stream loads. The
	 * loader's finally block and loadComplete may both dismiss it.
	 */
	final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blankpaper);

		initData();
		initUI();
		
		loadPdfStream();
	}

	private void initData() {
		// Without extras, title stays "" and uri stays "". A missing "uri" key gives null, which
		// the TextUtils.isEmpty checks also reject.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null) {
			title = bundle.getString("name", "");
			uri = bundle.getString("uri");
		}
	}
	
	private void initUI() {
		//1.主容器
		tvTitle = (TextView) findViewById(R.id.tv_title);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		mPdfView = (PDFView) findViewById(R.id.pdfView);
		mIvDownLoad = (ImageView)findViewById(R.id.iv_download);

		//1.主容器
		tvTitle.setText(title);

		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mIvDownLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(TextUtils.isEmpty(uri)) {
					Utils.showToast("没有找到曲谱文件");
					return;
				}
				downloadFile(uri, title);
			}
		});
	}

	/**
	 * The target is the temp PDF folder plus the URL's file name with its extension. An existing
	 * file of that name stops the download with a toast. On success the callback's response is the
	 * stored path; its base name becomes the SavedDataStore key and the display name the value.
	 */
	private void downloadFile(String fileUrl, final String name) {
		//判断网络是否可用
		if(!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final String path = AppContext.getInstance().getTempBlankPdfPath();
		String filePath = path + File.separator + Utils.getFileNameWithEx(fileUrl);
		File file = new File(filePath);

		Log.d("TestData", "file path is " + filePath);
		if(file.exists()) {
			Utils.showToast("该文件已下载，请勿重复下载");
			return;
		}
		// This local dialog hides the field of the same name, so download progress never touches
		// the page-load dialog.
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.downloading);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		OkHttpClientManager.downloadAsyn(fileUrl, path, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("下载失败" + e.toString());
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Utils.showToast("文件已存储在" + response);

				SavedDataStore.getInstance().setStringData(Utils.getFileNameNoEx(response), name);

				dialogFragment.dismissAllowingStateLoss();
			}
		});
	}

	/**
	 * 从网络获取谱面流并显示
	 */
	private void loadPdfStream() {
		if(TextUtils.isEmpty(uri)) {
			Utils.showToast("没有找到曲谱文件");
			return;
		}
		
		// The URL is checked before the dialog is shown, so an invalid link only produces a toast.
		if(!Utils.isUrlAccess(uri)) {
			Utils.showToast("曲谱链接无效，请稍后重试");
			return;
		}
		
		dialogFragment.setCancelable(false);
		dialogFragment.show(getSupportFragmentManager(), "");
		// The connection runs on its own thread, because Android throws
		// NetworkOnMainThreadException for network I/O on the main thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				HttpURLConnection conn = null;
				try {
					URL myFileUrl = new URL(uri);
					conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Timeouts are in milliseconds: 30*1000 gives 30 s to connect and 60*1000
					// gives 60 s between reads.
					conn.setConnectTimeout(30*1000);
					conn.setReadTimeout(60*1000);
					conn.connect();
					System.out.println("connection.getResponseCode()="+conn.getResponseCode());
					// Only HTTP 200 hands the stream to the viewer. Any other code closes the
					// connection and ends with the dialog dismissed in finally.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

						is = conn.getInputStream();
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Built on the UI thread because PDFView is a view. It opens at
								// pageNumber with annotations drawn, 10 spacing, no scroll handle,
								// and reports page, load and error events back to this activity.
								mPdfView.fromStream(is)
									.defaultPage(pageNumber)
									.onPageChange(BlankPaperShowActivity.this)
									.enableAnnotationRendering(true)
									.onLoad(BlankPaperShowActivity.this)
									.scrollHandle(null)
									.spacing(10)
									.onPageError(BlankPaperShowActivity.this)
									.load();
							}
						});
					} else {
						conn.disconnect();
					}
					
					
				} catch (IOException e) {
					e.printStackTrace();
					if (conn != null) {
						conn.disconnect();
					}
				} finally {
					// Runs on every outcome. On success it runs right after the load is posted, so
					// the dialog can close before loadComplete fires.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dialogFragment.dismissAllowingStateLoss();
						}
					});
				}
				
			}
		}).start();
	}
	
	/**
	 * Page changes are ignored; pageNumber keeps its start value.
	 */
	@Override
	public void onPageChanged(int page, int pageCount) {
	}
	/**
	 * Dismisses the shared dialog once the viewer reports nbPages loaded.
	 */
	@Override
	public void loadComplete(int nbPages) {
		dialogFragment.dismissAllowingStateLoss();
	}
	/**
	 * Page render errors are not reported to the user.
	 */
	@Override
	public void onPageError(int page, Throwable t) {
	}
}
