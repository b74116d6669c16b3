/*
 * Downloads a PDF from the uri extra and shows it in a PDFView. onCreate reads the extras and
 * binds the views, then starts the load. The load checks the URL, shows a non-cancelable progress
 * dialog and opens an HTTP GET on a background thread. On a 200 reply the stream is handed to the
 * PDFView on the UI thread; other status codes and I/O errors disconnect. The dialog is dismissed
 * from the thread's finally block and again when the PDFView reports the load complete.
 */
package com.music.zyg.ui.training;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 功能:新闻资讯详细界面
 */
public class ZiXunDetailsActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
    private PDFView mPdfView = null;

    private TextView tvTitle = null;
    private LinearLayout llBack = null;

    private String title = "";
    /**
     * 页面位置
     */
    private int pageNumber = 0;
    /**
     * pdf网络链接
     */
    private String uri = "";

    /**
     * Static; it is set on the worker thread and read in the UI-thread runnable that passes it to
     * PDFView.
     */
    static InputStream inputStream = null;

    /**
     * Created along with the activity and used by loadPdfStream, its worker thread and
     * loadComplete.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zixun_details);
        // initData must run before loadPdfStream, which reads uri. initUI must also come first,
        // since the load targets mPdfView.
        initData();
        initUI();
        loadPdfStream();
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bundle.getString("name", "");
            // This is null when the extra is absent, and loadPdfStream then stops at its empty
            // check.
            uri = bundle.getString("uri");
        }
    }

    private void initUI() {
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        llBack = (LinearLayout) this.findViewById(R.id.ll_back);
        mPdfView = (PDFView) this.findViewById(R.id.pdfView);

        tvTitle.setText("资讯详情");

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * stream流加载pdf
     */
    private void loadPdfStream() {
        //首先判断链接不为空
        if (TextUtils.isEmpty(uri)) {
            Utils.showToast("pdf地址为空");
            return;
        }
        //第二步判断网络链接有效
        if (!Utils.isUrlAccess(uri)) {
            Utils.showToast("pdf链接无效，请稍后重试");
            return;
        }

        // Not cancelable, so the spinner stays until the worker's finally block or loadComplete
        // dismisses it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(this.getSupportFragmentManager(), "");

        // Network I/O runs off the main thread, because Android throws
        // NetworkOnMainThreadException for it on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Waits up to 30 s to connect and 60 s between reads before throwing an
                    // IOException.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(60000);
                    conn.connect();
                    System.out.println("connection.getResponseCode()=" + conn.getResponseCode());
                    // Only HTTP 200 is loaded; any other status code disconnects and just closes
                    // the dialog.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //从网络获取InputStream
                        inputStream = conn.getInputStream();
                        // PDFView is driven from the UI thread, and the connection stays open on
                        // this path because PDFView still reads from its stream.
                        ZiXunDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Opens at page index pageNumber, which starts at 0, with
                                // annotations rendered, no scroll handle and a spacing of 10
                                // between pages. This activity receives the load, page-change and
                                // page-error callbacks.
                                mPdfView.fromStream(inputStream)
                                        .defaultPage(pageNumber)
                                        .onPageChange(ZiXunDetailsActivity.this)
                                        .enableAnnotationRendering(true)
                                        .onLoad(ZiXunDetailsActivity.this)
                                        .scrollHandle(null)
                                        .spacing(10)
                                        .onPageError(ZiXunDetailsActivity.this)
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
                    // Runs on every path, so the dialog closes once the connection step ends,
                    // whatever its result.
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

    @Override
    public void loadComplete(int nbPages) {
        dialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }
}
