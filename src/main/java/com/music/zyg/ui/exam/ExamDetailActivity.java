/*
 * Shows one exam: it reads an item id and display flags from the launching intent, posts the id
 * with the user's uid and token, and gets back audio, paper and answer URLs. The paper PDF is then
 * streamed into the PDFView, and the audio URL goes to a PlayerController that reports progress
 * back through updateProgress and completeProgress. The fetched URLs are fields shared with the
 * click handlers, so the answer toggle and download buttons see empty strings until the detail
 * response has been handled. A separate SoundPool plays a bundled sample for the tuning button.
 */
package com.music.zyg.ui.exam;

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
import com.music.zyg.network.ExamDetailResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.player.PlayerController;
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
 * Registers itself as the PDFView's page-change, load-complete and page-error listener and as the
 * player's progress callback; of these, only loadComplete and the two progress methods do any
 * work.
 */
public class ExamDetailActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, PlayerController.UpdatePlayProgress {


    private PDFView mPdfView = null;                                                     //PDFView
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    /*播放进度*/
    private TextView mTvProgress = null;
    /*播放总时长*/
    private TextView mTvDuration = null;
    /*播放按钮*/
    private ImageView mIvPlay = null;
    private TextView mAnswerView = null;

    private String title = "";
    private boolean mShowBzy = true;                                                    //定音AB
    private boolean mShowDownload = true;                                               //下载
    private boolean mShowAnswer = true;                                                 //答案

    private int pageNumber = 0;

    private PlayerController mPlayerController = null;

    private SeekBar mSeekBar = null;

    private String trainType = "";

    private boolean isFreeFlag = true;

    /**
     * Replaced by the audio URL from the detail response before initPlayer runs, so the player is
     * never given this initial value.
     */
    private String musicUrl = "http://file.kuyinyun.com/group1/M00/90/B7/rBBGdFPXJNeAM-nhABeMElAM6bY151.mp3";

    private SoundPool sp = null;//声明一个SoundPool

    /**
     * SoundPool.load returns this id at once while decoding continues in the background, so a tap
     * on the tuning button right after opening may play nothing.
     */
    private int musicId = 0;//创建某个声音对应的音频ID

    /**
     * Shared by the play, download and answer buttons; the last two only get it when their show
     * flags are true.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_play:
                    // Taps are ignored until the controller exists and has prepared, which also
                    // covers a failed detail request or an unreachable audio URL.
                    if (mPlayerController == null || !mPlayerController.getIsHavePrepared())
                        return;

                    // isPlaying flips after each accepted tap, so the icon shows the action that
                    // the next tap will take.
                    if (isPlaying) {
                        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
                        mPlayerController.pause();
                    } else {
                        mPlayerController.play();
                        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_pause));
                    }
                    isPlaying = !isPlaying;
                    break;
                case R.id.tv_downlaod:
                    // Always downloads the paper URL, even while the answer PDF is on screen.
                    downloadFile(examUri);
                    break;
                case R.id.tv_show_music:
                    processVipAccess();
                    break;
            }
        }
    };
    /**
     * Set to false again by completeProgress when playback ends, so the next tap plays instead of
     * pausing.
     */
    private boolean isPlaying = false;

    /**
     * True while the paper is the selected PDF; processVipAccess flips it before it decides what
     * to show.
     */
    public boolean currentExam = true;
    public String examUri = "";
    public String answerUri = "";

    /**
     * One dialog instance, reused by every call to loadPdfStream.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_view);

        // initData must run first because initUI reads the title and the show flags that initData
        // fills in.
        initData();
        initUI();

        // Created after initUI; the tuning click handler reads sp only when tapped, by which time
        // it is set.
        initSoundPool();//实例化SoundPool
    }

    /**
     * Called only once the detail response has supplied a reachable audio URL; the controller
     * drives mSeekBar and calls back into this activity.
     */
    private void initPlayer() {
        mPlayerController = new PlayerController(mSeekBar, this);
        mPlayerController.playUrl(musicUrl);
    }

    private void initData() {
        // With no extras, no request is sent and every field keeps its default, so the screen
        // shows only the layout.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("name", "");
            // getInt returns 0 when the key is absent, and that 0 is sent as the id.
            int id = bundle.getInt("id");
            trainType = bundle.getString("trainType");
            mShowBzy = bundle.getBoolean("showBzy", true);
            mShowDownload = bundle.getBoolean("showDownload", true);
            mShowAnswer = bundle.getBoolean("showAnswer", true);
            gainDetails(id);
        }
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mAnswerView = (TextView) findViewById(R.id.tv_show_music);
        mTvProgress = (TextView) findViewById(R.id.tv_progress);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);

        // The tuning button plays the bundled sample once, at full volume on both channels and at
        // normal speed.
        View bzyView = findViewById(R.id.tv_bzy);                   //定音
        if (mShowBzy) {
            bzyView.setVisibility(View.VISIBLE);
            bzyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sp.play(musicId,     //播放的音乐id
                            1,          //左声道音量
                            1,          //右声道音量
                            1,          //优先级，0为最低
                            0,          //循环次数，0无不循环，-1无永远循环
                            1);         //回放速度 ，该值在0.5-2.0之间 1为正常速度
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            bzyView.setVisibility(View.INVISIBLE);
        }


        // Must be found here, because initPlayer later passes it to the controller.
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);

        mIvPlay.setOnClickListener(mListener);
        if (mShowAnswer) {
            mAnswerView.setOnClickListener(mListener);
            mAnswerView.setVisibility(View.VISIBLE);
        } else {
            mAnswerView.setVisibility(View.INVISIBLE);
        }

        View downloadView = findViewById(R.id.tv_downlaod);
        if (mShowDownload) {
            downloadView.setOnClickListener(mListener);
            downloadView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.INVISIBLE);
        }


        mPdfView = (PDFView) findViewById(R.id.pdfView);
        tvTitle.setText(title);
        llBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initSoundPool() {
        // The Builder exists only from API 21; older devices use the deprecated constructor on the
        // music stream. Both allow up to 20 sounds at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();//21以上安卓版本
            builder.setMaxStreams(20);//传入音频数量
            sp = builder.build();
        } else {
            /**第一个参数：int maxStreams：SoundPool对象的最大并发流数
             * 第二个参数：int streamType：AudioManager中描述的音频流类型
             *第三个参数：int srcQuality：采样率转换器的质量。目前没有效果。使用0作为默认值。*/
            sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 1);//低版本
        }
        //第一个参数：Context:应用上下文
        //第二个参数：资源Id
        //第三个参数：优先级
        musicId = sp.load(mCtx, R.raw.sample, 1);//加载音频文件
    }

    /**
     * Shows the paper if the response gave one; otherwise the PDF view stays hidden until the
     * answer toggle loads something.
     */
    private void processLogicalByType() {
        if (TextUtils.isEmpty(examUri)) {
            mPdfView.setVisibility(View.INVISIBLE);
        } else {
            mPdfView.setVisibility(View.VISIBLE);
            loadPdfStream(examUri);
        }
    }

    /**
     * Flips the selection, then acts on which URLs exist. With both set, starting from true: the
     * first tap flips to false, labels the button "显示试题" and loads the answer; the second loads
     * the paper again. With only an answer, taps switch between showing it and hiding the view.
     * With only a paper, it toasts, yet currentExam is still flipped.
     */
    private void processVipAccess() {
        currentExam = !currentExam;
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
            if (currentExam) {
                mAnswerView.setText("显示答案");
                loadPdfStream(examUri);
            } else {
                mAnswerView.setText("显示试题");
                loadPdfStream(answerUri);
            }
        } else if (TextUtils.isEmpty(answerUri) && !TextUtils.isEmpty(examUri)) {
            Utils.showToast("暂时还没有答案！");
        }
    }

    //load pdf
    private void loadPdfStream(final String uriIn) {
        if (TextUtils.isEmpty(uriIn)) {
            Utils.showToast("pdf地址为空");
            return;
        }
        // Not cancelable, so the user cannot dismiss it while the stream is being fetched.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "");

        // Android does not allow network I/O on the main thread, so the request runs on a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(uriIn).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // Connect timeout is 30 000 ms, read timeout 60 000 ms.
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    connection.connect();
                    System.out.println("connection.getResponseCode()=" + connection.getResponseCode());
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();  // 获取流
                        // PDFView calls must be made on the UI thread. It opens at pageNumber,
                        // renders annotations, puts 10 dp between pages and reports load and page
                        // errors to this activity.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mPdfView.fromStream(is).defaultPage(pageNumber).onPageChange(ExamDetailActivity.this).enableAnnotationRendering(true).onLoad(ExamDetailActivity.this).scrollHandle(null).spacing(10) // in dp
                                        .onPageError(ExamDetailActivity.this).load();
                            }
                        });
                    } else {
                        // For a response other than 200, nothing is shown and no message is given;
                        // the finally block still dismisses the dialog.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                } finally {
                    // Runs on success, on a non-200 response and on an IOException.
                    // dismissAllowingStateLoss does not throw if the activity state has already
                    // been saved.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialogFragment.dismissAllowingStateLoss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Required by the interface; pageNumber is never updated, so every load starts on page 0.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }

    static InputStream is;

    /*获取详情*/
    private void gainDetails(int id) {
        // Offline: a toast only, with no dialog and no request, so the URLs stay empty.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        // Its own cancelable dialog, separate from the one that loadPdfStream reuses.
        final DialogFragment tdialogFragment = new ProgressDialogFragment(R.string.processing);
        tdialogFragment.setCancelable(true);
        tdialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.app-server.example/" + Constants.SERVER_BASE_PATH + Constants.EXAM_MODEL_DETAIL;
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_ID, id + "");

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                tdialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    ExamDetailResponseResData responseResData = gson.fromJson(response, ExamDetailResponseResData.class);
                    // On success the dialog closes, the three URLs are stored, the paper is shown,
                    // and then the player starts only if the audio URL passes the access check.
                    if (responseResData.isSuccess()) {
                        tdialogFragment.dismissAllowingStateLoss();
                        musicUrl = responseResData.data.modelExamDetail.audio;
                        examUri = responseResData.data.modelExamDetail.paper;
                        answerUri = responseResData.data.modelExamDetail.answer;
                        processLogicalByType();

                        if (Utils.isUrlAccess(musicUrl)) {
                            initPlayer();
                        } else {
                            Utils.showToast("音频链接无效，请稍后重试");
                        }

                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseResData.getCode()));
                        tdialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    tdialogFragment.dismissAllowingStateLoss();
                }
            }

        }, params);
    }

    @Override
    public void loadComplete(int nbPages) {
        // Also makes the view visible again when it was hidden by processVipAccess or
        // processLogicalByType before this load.
        mPdfView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The controller exists only after a successful response. sp is always created in
        // onCreate, so it is released without a check.
        if (mPlayerController != null)
            mPlayerController.stop();
        sp.release();
        super.onDestroy();
    }

    @Override
    public void updateProgress(int max, int position) {

        // The duration text is updated only for a positive max, so the earlier text stays while
        // the length is not yet known.
        if (max > 0)
            mTvDuration.setText(Utils.secToPlayTime(max));

        mTvProgress.setText(Utils.secToPlayTime(position));
    }

    @Override
    public void completeProgress() {
        // Puts the icon and flag back to stopped, so the next tap on play starts playback.
        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
        isPlaying = false;
    }

    private void downloadFile(String uri) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        String tempPdfPath = AppContext.getInstance().getTempPdfPath();
        // Local path is the temp PDF folder plus the file name taken from the URI; an existing
        // file there stops the download with a toast.
        String localPath = tempPdfPath + File.separator + Utils.getFileNameWithEx(uri);
        if (new File(localPath).exists()) {
            Utils.showToast("该文件已下载，请勿重复下载");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.downloading);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        // The success string is treated as the saved file's path: it is shown to the user, and its
        // name without the extension is stored against the exam title.
        OkHttpClientManager.downloadAsyn(uri, tempPdfPath, new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("下载失败" + e.toString());
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Utils.showToast("文件已存储在" + response);
                SavedDataStore.getInstance().setStringData(Utils.getFileNameNoEx(response), title);
                dialogFragment.dismissAllowingStateLoss();
            }
        });
    }
}
