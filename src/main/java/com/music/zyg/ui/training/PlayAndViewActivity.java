/*
 * Shows a training item's PDF sheet next to an audio player, both filled from one detail request.
 * onCreate reads the intent extras, and initData posts the item id to a detail endpoint chosen by
 * trainType. The response sets musicUrl, examUri and answerUri; processLogicalByType then loads
 * the exam PDF, and initPlayer starts PlayerController if the audio URL is reachable. The answer
 * button flips currentExam to swap between the exam and answer PDFs, behind a membership prompt
 * for paid listening items, and the download button saves examUri into a folder chosen by
 * trainType. PlayerController reports back through updateProgress and completeProgress, and
 * onDestroy stops it and releases the SoundPool.
 */
package com.music.zyg.ui.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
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
 * Implements the PDFView listeners and the player progress callback so that both report back to
 * this same instance.
 */
public class PlayAndViewActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener,
        OnPageErrorListener, PlayerController.UpdatePlayProgress {
    private PDFView mPdfView = null;

    private TextView tvTitle = null;

    private LinearLayout llBack = null;

    private TextView mTvProgress = null;

    private TextView mTvDuration = null;

    private ImageView mIvPlay = null;

    private TextView mAnswerView = null;

    private String title = "";
    /**
     * These three flags default to true and are overridden by intent extras in initData; initUI
     * uses them to show or hide the accompaniment, download and answer buttons.
     */
    private boolean mShowBzy = true;
    private boolean mShowDownload = true;
    private boolean mShowAnswer = true;

    /**
     * Only ever 0 here and passed as defaultPage, so each PDF load opens at the first page.
     */
    private int pageNumber = 0;

    /**
     * Stays null until the detail response supplies a reachable audio URL, which is why the play
     * tap and onDestroy check for null.
     */
    private PlayerController mPlayerController = null;
    private SeekBar mSeekBar = null;
    /**
     * [TINGYIN], [SHICHANG], [FASHENG], [MONI]
     */
    private String trainType = "";
    /**
     * Defaults to true so no membership prompt appears before the detail arrives; the response
     * sets it from freeFlag == 1.
     */
    private boolean isFreeFlag = true;

    /**
     * Replaced by the response's audio field before initPlayer runs, because initPlayer is only
     * called after that assignment.
     */
    private String musicUrl = "http://file.kuyinyun.com/group1/M00/90/B7/rBBGdFPXJNeAM-nhABeMElAM6bY151.mp3";
    /**
     * The SoundPool and the sample id returned by sp.load in initSoundPool are used only by the
     * accompaniment button.
     */
    private SoundPool sp = null;
    private int musicId = 0;

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_play:
                    // Taps are ignored until the player reports it is prepared; isPlaying flips
                    // only when a tap is acted on, so the icon and the state stay in step.
                    if (mPlayerController != null && mPlayerController.getIsHavePrepared()) {
                        if (isPlaying) {
                            mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
                            mPlayerController.pause();
                        } else {
                            mPlayerController.play();

                            mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_pause));
                        }
                        isPlaying = !isPlaying;
                    }

                    break;
                case R.id.tv_downlaod:
                    // Downloads the exam sheet only, never answerUri.
                    downloadFile(examUri);
                    break;
                case R.id.tv_show_music:
                    processVipAccess();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Mirrors the play/pause icon; completeProgress resets it to false when playback ends.
     */
    private boolean isPlaying = false;

    /**
     * True while the exam sheet is the one shown; processVipAccess flips it on each tap that
     * passes the membership check.
     */
    public boolean currentExam = true;

    /**
     * Both stay empty until the detail response fills them, and an empty value means that sheet
     * does not exist for this item.
     */
    public String examUri = "";
    public String answerUri = "";
    /**
     * One progress dialog shared by every loadPdfStream call; downloadFile declares its own local
     * dialog with the same name.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_view);
        // The detail request in initData is asynchronous, and its response uses mPdfView and
        // mSeekBar, which initUI binds right after.
        initData();
        initUI();
        initSoundPool();
    }

    private void initPlayer() {
        // Needs mSeekBar from initUI and passes this activity as the progress listener that
        // receives updateProgress and completeProgress.
        mPlayerController = new PlayerController(mSeekBar, this);
        mPlayerController.playUrl(musicUrl);
    }

    private void initData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("name", "");
            // getInt returns 0 when the extra is missing, and that 0 is then sent as the item id.
            int id = extras.getInt("id");
            trainType = extras.getString("trainType");
            mShowBzy = extras.getBoolean("showBzy", true);
            mShowDownload = extras.getBoolean("showDownload", true);
            mShowAnswer = extras.getBoolean("showAnswer", true);

            // Without extras no request is made, so the screen keeps its defaults and shows no
            // sheet or audio.
            gainDetails(id);
        }
    }

    private void initUI() {
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        llBack = (LinearLayout) this.findViewById(R.id.ll_back);
        mIvPlay = (ImageView) this.findViewById(R.id.iv_play);
        mAnswerView = (TextView) this.findViewById(R.id.tv_show_music);
        mTvProgress = (TextView) this.findViewById(R.id.tv_progress);
        mTvDuration = (TextView) this.findViewById(R.id.tv_duration);

        View bzyView = this.findViewById(R.id.tv_bzy);
        if (mShowBzy) {
            bzyView.setVisibility(View.VISIBLE);
            bzyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    sp.play(musicId, 1, // 左声道音量
                            1, // 右声道音量
                            1, // 优先级，0为最低
                            0, // 循环次数，0无不循环，-1无永远循环
                            1 // 回放速度，该值在0.5-2.0之间，1为正常速度
                    );
                }
            });

        } else {
            // INVISIBLE rather than GONE keeps the button's layout space, so the other controls do
            // not move.
            bzyView.setVisibility(View.INVISIBLE);
        }

        mSeekBar = (SeekBar) this.findViewById(R.id.seekBar);

        mIvPlay.setOnClickListener(mListener);
        // When the answer button is hidden it gets no listener, so processVipAccess cannot be
        // reached.
        if (mShowAnswer) {
            mAnswerView.setOnClickListener(mListener);
            mAnswerView.setVisibility(View.VISIBLE);
        } else {
            mAnswerView.setVisibility(View.INVISIBLE);
        }

        View downloadView = this.findViewById(R.id.tv_downlaod);
        if (mShowDownload) {
            downloadView.setOnClickListener(mListener);
            downloadView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.INVISIBLE);
        }

        mPdfView = (PDFView) this.findViewById(R.id.pdfView);

        tvTitle.setText(title);

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayAndViewActivity.this.finish();
            }
        });
    }

    /**
     * 初始化音效资源
     */
    private void initSoundPool() {
        // SoundPool.Builder exists from Lollipop on; older devices use the constructor on the
        // music stream. Both allow up to 20 streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sp = new SoundPool.Builder().setMaxStreams(20).build();
        } else {
            sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 1);
        }
        // load returns the sound id that the accompaniment button later passes to sp.play.
        musicId = sp.load(mCtx, R.raw.sample, 1);
    }

    /**
     * 根据不同的训练模块，处理业务逻辑
     */
    private void processLogicalByType() {
        // Only examUri is checked, so an item that has only an answer (for example a category 1
        // listening item) starts with the PDF view hidden until the answer button is tapped.
        if (TextUtils.isEmpty(examUri)) {
            mPdfView.setVisibility(View.INVISIBLE);
        } else {
            mPdfView.setVisibility(View.VISIBLE);
            loadPdfStream(examUri);
        }
    }

    private void processVipAccess() {
        // 先提示会员
        if (trainType.equals("TINGYIN") && !isFreeFlag && !AppContext.getInstance().getUserInfo().isVip()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("会员提醒");
            builder.setMessage("查看此内容需要会员权限，是否充值会员?");
            builder.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mCtx, JoinVipActivity.class);
                    PlayAndViewActivity.this.startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } else {
            // 显示试卷和答案
            currentExam = !currentExam;
            // Answer-only item: the first tap (true to false) shows and loads the answer, and the
            // second hides the view and resets the label.
            if (!TextUtils.isEmpty(answerUri) && TextUtils.isEmpty(examUri)) {
                if (!currentExam) {
                    mPdfView.setVisibility(View.VISIBLE);
                    mAnswerView.setText("显示试题");
                    loadPdfStream(answerUri);
                } else {
                    mPdfView.setVisibility(View.INVISIBLE);
                    mAnswerView.setText("显示答案");
                }
            } else if (!TextUtils.isEmpty(answerUri) && !TextUtils.isEmpty(examUri)) {
                // 显示试卷和答案
                if (currentExam) {
                    // With both sheets, the label names the sheet not currently shown. If only
                    // examUri exists, currentExam still flips but nothing visible changes.
                    mAnswerView.setText("显示答案");
                    loadPdfStream(examUri);
                } else {
                    mAnswerView.setText("显示试题");
                    loadPdfStream(answerUri);
                }
            }
        }
    }

    /**
     * Static field that hands the connection's input stream from the worker thread to the
     * UI-thread runnable that feeds PDFView.
     */
    static InputStream pdfStream;

    /**
     * Shows the shared dialog, fetches the PDF with GET on a new thread (30 s connect, 60 s read
     * timeout), passes the body stream to PDFView on the UI thread, and always dismisses the
     * dialog from finally.
     */
    private void loadPdfStream(final String uriIn) {
        // An empty URL only shows a toast and returns before the dialog is shown, so no dialog is
        // left open.
        if (TextUtils.isEmpty(uriIn)) {
            Utils.showToast("pdf地址为空");
            return;
        }
        // Not cancelable, so the user waits until the finally block dismisses it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "");
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uriIn);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(60 * 1000);
                    conn.connect();
                    System.out.println("connection.getResponseCode()=" + conn.getResponseCode());
                    // On a non-200 status the connection is closed and the PDF view keeps whatever
                    // it showed before; no message is shown.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The connection is left open on success because PDFView still has to read
                        // from this stream.
                        pdfStream = conn.getInputStream();
                        PlayAndViewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Opens at pageNumber with 10 dp between pages, and routes
                                // page-change, load and page-error events back to this activity.
                                mPdfView.fromStream(pdfStream)
                                        .defaultPage(pageNumber)
                                        .onPageChange(PlayAndViewActivity.this)
                                        .enableAnnotationRendering(true)
                                        .onLoad(PlayAndViewActivity.this)
                                        .scrollHandle(null)
                                        .spacing(10) // in dp
                                        .onPageError(PlayAndViewActivity.this)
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
                    // On success this runnable is posted after the load runnable, so the dialog
                    // closes after load() has been called; on any IOException it still closes.
                    PlayAndViewActivity.this.runOnUiThread(new Runnable() {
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
     * 获取训练详情
     *
     * @param id
     */
    private void gainDetails(int id) {
        // Without network only a toast is shown, and every field keeps its default.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        // A separate, cancelable dialog, unlike the shared one used for PDF loads.
        final ProgressDialogFragment progressDialog = new ProgressDialogFragment(R.string.processing);
        progressDialog.setCancelable(true);
        progressDialog.show(getSupportFragmentManager(), "");
        String url = "";
        // The endpoint depends on trainType; an unknown type leaves url as the empty string.
        if (trainType.equals(Constants.TRAIN_TYPE_TINGYIN)) {
            // 听音训练
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETLISTENDETAIL;
        } else if (trainType.equals(Constants.TRAIN_TYPE_SHICHANG)) {
            // 试唱训练
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETSINGDETAIL;
        } else if (trainType.equals(Constants.TRAIN_TYPE_FASHENG)) {
            // 发声训练
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETFASHENGDETAIL;
        } else if (trainType.equals(Constants.TRAIN_TYPE_MONI)) {
            // 模拟考试训练
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETMODELEXAMDETAIL;
        }

        // Every request carries the user id, the token and the item id.
        Map<String, String> map = new HashMap<String, String>();
        map.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        map.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        map.put(Constants.PARM_ID, "" + id);

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request only closes the dialog, leaving no sheet and no player.
                progressDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    TrainDetailResponseResData info = gson.fromJson(response, TrainDetailResponseResData.class);
                    if (info.isSuccess()) {
                        progressDialog.dismissAllowingStateLoss();
                        musicUrl = info.data.trainningDetail.audio;
                        // Sheets are mapped by category and type: category 2 sing or voice items
                        // use opern as the exam, while other category 2 items use exam for the
                        // exam and opern for the answer; category 1 listening uses opern as the
                        // answer; every other case uses opern as the exam.
                        if (info.data.trainningDetail.category == 2) {
                            if (trainType.equals(Constants.TRAIN_TYPE_SHICHANG) || trainType.equals(Constants.TRAIN_TYPE_FASHENG)) {
                                // 获得试卷
                                examUri = info.data.trainningDetail.opern;
                            } else {
                                // 获得试卷和答案
                                examUri = info.data.trainningDetail.exam;
                                answerUri = info.data.trainningDetail.opern;
                            }
                        } else if (info.data.trainningDetail.category == 1) {
                            if (trainType.equals(Constants.TRAIN_TYPE_TINGYIN)) {
                                answerUri = info.data.trainningDetail.opern;
                            } else {
                                examUri = info.data.trainningDetail.opern;
                            }
                        } else {
                            // 其他类型，直接赋值给examUri
                            examUri = info.data.trainningDetail.opern;
                        }
                        isFreeFlag = info.data.trainningDetail.freeFlag == 1;

                        // The PDF is loaded before the audio check, so the sheet appears even when
                        // the audio link fails.
                        processLogicalByType();

                        // If the audio URL fails Utils.isUrlAccess, no player is created and the
                        // play button stays inert because mPlayerController is null.
                        if (Utils.isUrlAccess(musicUrl)) {
                            initPlayer();
                        } else {
                            Utils.showToast("音频链接无效，请稍后重试");
                        }
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, info.getCode()));
                        progressDialog.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // Any exception while parsing or reading nested fields of the response only
                    // closes the dialog.
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        }, map);

    }

    @Override
    public void loadComplete(int nbPages) {
        // Makes the view visible once a document finishes loading, including an answer sheet
        // loaded into a view that was hidden.
        mPdfView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    @Override
    protected void onDestroy() {
        // The player is null when the detail never produced a usable audio URL.
        if (mPlayerController != null) {
            mPlayerController.stop();
        }
        sp.release();
        super.onDestroy();
    }

    @Override
    public void updateProgress(int duration, int currentTime) {
        // The duration label is updated only for positive values, while the position label is
        // refreshed on every call.
        if (duration > 0) {
            mTvDuration.setText(Utils.secToPlayTime(duration));
        }
        mTvProgress.setText(Utils.secToPlayTime(currentTime));
    }

    @Override
    public void completeProgress() {
        // Resets the icon and isPlaying when playback ends, so the next tap calls play instead of
        // pause.
        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
        isPlaying = false;
    }

    /**
     * 下载试题PDF文件
     *
     * @param url
     */
    private void downloadFile(String url) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        // Files go to the general temp PDF folder, except listening and mock-exam items, which
        // have their own folders.
        String dirPath = AppContext.getInstance().getTempPdfPath();
        if (trainType.equals(Constants.TRAIN_TYPE_TINGYIN)) {
            dirPath = AppContext.getInstance().getTempTingyinPdfPath();
        } else if (trainType.equals(Constants.TRAIN_TYPE_MONI)) {
            dirPath = AppContext.getInstance().getTempJibenyueliPdfPath();
        }

        // The local name comes from the URL, so downloading the same URL twice hits the exists
        // check and shows a toast instead.
        String filePath = dirPath + File.separator + Utils.getFileNameWithEx(url);

        File itemFile = new File(filePath);
        if (itemFile.exists()) {
            Utils.showToast("该文件已下载，请勿重复下载");
            return;
        }

        final ProgressDialogFragment dialogFragment = new ProgressDialogFragment(R.string.downloading);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        OkHttpClientManager.downloadAsyn(url, dirPath, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("下载失败" + e.toString());
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                // 下载成功
                Utils.showToast("文件已存储在" + response);
                // The callback's string is treated as the saved file path; the item title is
                // stored under that file name without its extension.
                SavedDataStore.getInstance().setStringData(Utils.getFileNameNoEx(response), title);
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }
}
