/*
 * Shows one training item as a PDF streamed from a URL and lets the user switch to its answer PDF,
 * download the exam PDF and play an audio track, with each control shown or hidden by intent
 * extras. After the layout is set, initData reads the extras and sends the detail request, and
 * initUI wires the controls. The detail response fills examUri, answerUri and isFreeFlag and then
 * calls loadPdfStream, which fetches the file on a worker thread and hands the stream to the
 * PDFView on the UI thread. Click handlers read these same fields, so they see empty URIs and a
 * free flag until the response has arrived.
 */
package com.music.zyg.ui.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.TrainDetailResponseResData;
import com.music.zyg.player.PlayerController;
import com.music.zyg.ui.profile.JoinVipActivity;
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
 * The activity is its own PDFView page, load and error listener and its own player progress
 * listener, so it passes itself to PDFView's builder and to PlayerController.
 */
public class ExamActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, PlayerController.UpdatePlayProgress {

    private PDFView mPdfView = null;
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    /**
     * Stays null when playback is hidden, which is why the click handler and onDestroy check it.
     */
    PlayerController mPlayerController = null;
    private SeekBar mSeekBar = null;
    private TextView mAnswerView;
    /**
     * Mirrors the play button icon; it is flipped on each accepted click and reset by
     * completeProgress.
     */
    private boolean isPlaying =false;
    private TextView mTvProgress = null;
    private TextView mTvDuration = null;
    private ImageView mIvPlay = null;

    private String title = "";
    /**
     * processVipAccess flips this before loading, so true means examUri is on screen.
     */
    private boolean currentExam = true; //显示试题还是答案
    /**
     * Starts true, so until the detail response sets it from freeFlag the answer toggle is not
     * gated.
     */
    private boolean isFreeFlag = true;
    /**
     * Compared with TRAIN_TYPE_MONI both to pick the detail endpoint and to decide whether paper
     * or file is the exam document.
     */
    private String mTrainType = "";
    /**
     * Passed as the default page, and nothing here changes it, so each load opens on the same
     * page.
     */
    private int pageNumber = 0;
    private boolean mShowPlay = true;
    private boolean mShowBzy = true;
    private boolean mShowDownload = true;
    private boolean mShowAnswer = true;

    private String musicUrl = "http://file.kuyinyun.com/group1/M00/90/B7/rBBGdFPXJNeAM-nhABeMElAM6bY151.mp3";
    private String answerUri = "";
    private String examUri = "";

    /**
     * Shared by every loadPdfStream call. It is dismissed both in the fetch thread's finally block
     * and in loadComplete.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_view);

        // initData has to run before initUI because initUI reads the mShow flags it sets.
        // gainDetails only starts an asynchronous request here.
        initData();
        initUI();
    }

    private void initData() {
        // Without extras no request is sent, every mShow flag stays true and the exam URI stays
        // empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("name", "");
            mTrainType = extras.getString("trainType", "");
            mShowBzy = extras.getBoolean("showBzy", true);
            mShowDownload = extras.getBoolean("showDownload", true);
            mShowAnswer = extras.getBoolean("showAnswer", true);
            mShowPlay = extras.getBoolean("showPlay", true);

            // getInt returns 0 when the key is missing, and that 0 is sent as the id.
            gainDetails(extras.getInt("id"));
        }
    }

    private void initPlayer(String url) {
        // The controller is built with the seek bar and this activity, and reports back through
        // updateProgress and completeProgress.
        mPlayerController = new PlayerController(mSeekBar, this);
        mPlayerController.playUrl(url);
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mPdfView = (PDFView)findViewById(R.id.pdfView);
        View bzyBtn = findViewById(R.id.tv_bzy);
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        if (mShowBzy) {
            bzyBtn.setVisibility(View.VISIBLE);
        } else {
            bzyBtn.setVisibility(View.INVISIBLE);
        }
        mSeekBar = (SeekBar)findViewById(R.id.seekBar);

        mIvPlay = (ImageView)findViewById(R.id.iv_play);
        mTvProgress = (TextView)findViewById(R.id.tv_progress);
        mTvDuration = (TextView)findViewById(R.id.tv_duration);
        if (mShowPlay) {
            initPlayer(musicUrl);
            mIvPlay.setVisibility(View.VISIBLE);
            mIvPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until the player is prepared, so isPlaying only changes
                    // when play or pause is actually called.
                    if (mPlayerController == null || !mPlayerController.getIsHavePrepared()) {
                        return;
                    }
                    if (isPlaying) {
                        mIvPlay.setImageDrawable(getResources().getDrawable(
                                R.drawable.selector_play));
                        mPlayerController.pause();
                    } else {
                        mPlayerController.play();
                        mIvPlay.setImageDrawable(getResources().getDrawable(
                                R.drawable.selector_pause));
                    }
                    isPlaying=!isPlaying;
                }
            });
        } else {
            // Without a player, the seek bar and the time row are collapsed rather than just
            // hidden.
            mSeekBar.setVisibility(View.GONE);
            mIvPlay.setVisibility(View.INVISIBLE);
            findViewById(R.id.llyt_progress_duration).setVisibility(View.GONE);
        }

        mAnswerView = (TextView) findViewById(R.id.tv_show_music);
        if (mShowAnswer) {
            mAnswerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processVipAccess();
                }
            });
            mAnswerView.setVisibility(View.VISIBLE);
        } else {
            mAnswerView.setVisibility(View.INVISIBLE);
        }

        View downloadBtn = findViewById(R.id.tv_downlaod);
        if (mShowDownload) {
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // examUri is empty until a successful detail response, so early taps only show
                    // a toast.
                    if (TextUtils.isEmpty(examUri)) {
                        Utils.showToast("没有找到曲谱文件");
                        return;
                    }
                    downloadFile(examUri);
                }
            });
        } else {
            downloadBtn.setVisibility(View.INVISIBLE);
        }

        tvTitle.setText(title);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void processVipAccess() {
        // Free items and VIP users may switch documents; anyone else gets a dialog offering to
        // open JoinVipActivity.
        if (isFreeFlag || AppContext.getInstance().getUserInfo().isVip()) {
            // For example, with currentExam true a tap sets it to false, relabels the button to
            // show the exam and loads answerUri.
            currentExam = !currentExam;
            if (currentExam ) {
                mAnswerView.setText("显示答案");
                loadPdfStream(examUri);
            } else {
                mAnswerView.setText("显示试题");
                loadPdfStream(answerUri);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("会员提醒");
            builder.setMessage("查看此内容需要会员权限，是否充值会员?");
            builder.setPositiveButton("去充值", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 跳转到充值页面
                    Intent intentUpdate = new Intent(mCtx,
                            JoinVipActivity.class);
                    startActivity(intentUpdate);
                }
            });
            // A null listener means Cancel just closes the dialog.
            builder.setNegativeButton("取消", null);
            builder.show();
        }
    }

    private void downloadFile(String pdfUri) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        String fileDirPath = AppContext.getInstance().getTempJibenyueliPdfPath();
        // The file name with extension comes from the URI, so a second download of the same URI
        // finds this file and stops.
        String filePath = fileDirPath + File.separator + Utils.getFileNameWithEx(pdfUri);

        File localFile = new File(filePath);
        if (localFile.exists()) {
            Utils.showToast("该文件已下载，请勿重复下载");
            return;
        }

        // A local cancelable dialog, separate from the shared field, so downloads do not interfere
        // with PDF loading.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.downloading);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        OkHttpClientManager.downloadAsyn(pdfUri,
                fileDirPath,
                new OkHttpClientManager.StringCallback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Utils.showToast("下载失败" + e.toString());
                        dialogFragment.dismissAllowingStateLoss();
                    }

                    @Override
                    public void onResponse(String response) {
                        Utils.showToast("文件已存储在" + response);
                        // Stores the exam title under the saved file's name without extension.
                        SavedDataStore.getInstance().setStringData(
                                Utils.getFileNameNoEx(response), title);
                        dialogFragment.dismissAllowingStateLoss();
                    }
                });
   }

    private void gainDetails(int id) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment tdialogFragment = new ProgressDialogFragment(R.string.processing);
        tdialogFragment.setCancelable(true);
        tdialogFragment.show(getSupportFragmentManager(), "");

        String musicTheoryUrl = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH +
                Constants.REST_GETMUSICTHEORYDETAIL;
        // TRAIN_TYPE_MONI uses the model exam detail endpoint; any other type, including an empty
        // one, uses the music theory endpoint.
        String url = mTrainType.equals(Constants.TRAIN_TYPE_MONI) ? "https://www.music-app.example/" + Constants.SERVER_BASE_PATH +
                    Constants.REST_GETMODELEXAMDETAIL : musicTheoryUrl;
        Map<String, String> sParams = new HashMap<>();
        // The user id, token and item id are sent as POST parameters.
        sParams.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        sParams.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        sParams.put(Constants.PARM_ID, "" + id);

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                tdialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response );
                try {
                    TrainDetailResponseResData trainDetailData = gson.fromJson(response, TrainDetailResponseResData.class);
                    if (trainDetailData.isSuccess()) {
                        tdialogFragment.dismissAllowingStateLoss();
                        // For TRAIN_TYPE_MONI the paper field replaces file as the exam document.
                        examUri = trainDetailData.data.trainningDetail.file;
                        if (mTrainType.equals(Constants.TRAIN_TYPE_MONI)) {
                            examUri = trainDetailData.data.trainningDetail.paper;
                        }
                        answerUri = trainDetailData.data.trainningDetail.answer;
                        // Only a freeFlag of exactly 1 counts as free; any other value gates the
                        // answer behind VIP.
                        isFreeFlag = trainDetailData.data.trainningDetail.freeFlag == 1;
                        loadPdfStream(examUri);
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, trainDetailData.getCode()));
                        tdialogFragment.dismissAllowingStateLoss();
                    }

                } catch (Exception e) {
                    tdialogFragment.dismissAllowingStateLoss();
                }
            }
        }, sParams);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    /**
     * Carries the response stream from the worker thread into the UI runnable that builds the PDF
     * view.
     */
    static InputStream pdfStream;
    private void loadPdfStream(final String uriIn) {

        // Both checks run on the caller's thread before any dialog is shown, so a rejected URI
        // gives a toast and no progress dialog.
        if (TextUtils.isEmpty(uriIn)) {
            Utils.showToast("没有找到曲谱文件");
            return;
        }
        if (!Utils.isUrlAccess(uriIn)) {
            Utils.showToast("曲谱链接无效，请稍后重试");
            return;
        }

        // Not cancelable, so the user cannot dismiss it while the fetch is running.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "");

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uriIn);
                    conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // The connect timeout is 30 seconds and the read timeout 60 seconds; exceeding
                    // either raises an IOException handled below.
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(60 * 1000);
                    conn.connect();
                    System.out.println("connection.getResponseCode()="
                            + conn.getResponseCode());
                    // Any status other than 200 disconnects without a message to the user.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The stream is left open for PDFView to read, so the connection is not
                        // disconnected on this path.
                        pdfStream = conn.getInputStream();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The builder runs on the UI thread because PDFView is a view.
                                // Registering this activity delivers loadComplete, onPageChanged
                                // and onPageError back here.
                                mPdfView.fromStream(pdfStream)
                                        .defaultPage(pageNumber)
                                        .onPageChange(ExamActivity.this)
                                        .enableAnnotationRendering(true)
                                        .onLoad(ExamActivity.this)
                                        .scrollHandle(null)
                                        .spacing(10)
                                        .onPageError(ExamActivity.this)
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
                    // The finally block runs after success, a non-200 status and an IOException
                    // alike, so the dialog is always scheduled to close.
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
        // Also closes the shared dialog once PDFView reports the page count.
        dialogFragment.dismissAllowingStateLoss();
    }

    @Override
    public void onPageError(int page, Throwable t) {
    }

    @Override
    protected void onDestroy() {
        // Null when playback was hidden, so only a created player is stopped.
        if (mPlayerController != null) {
            mPlayerController.stop();
        }
        super.onDestroy();
    }

    @Override
    public void updateProgress(int duration, int position) {
        // The duration is only written when positive, so an unknown length leaves the previous
        // text.
        if (duration > 0) {
            mTvDuration.setText(Utils.secToPlayTime(duration));
        }
        mTvProgress.setText(Utils.secToPlayTime(position));

    }

    @Override
    public void completeProgress() {
        // Resets the icon and flag so the next tap calls play again.
        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
        isPlaying = false;
    }
}
