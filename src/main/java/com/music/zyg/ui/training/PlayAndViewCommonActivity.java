/*
 * Shows a screen that renders a question PDF downloaded over HTTP, can play an audio track with a
 * seek bar, and plays a bundled sound sample on tap. Launch extras are read in initData; initUI
 * then binds the views, and initBtn uses those flags to choose which controls show, start the PDF
 * download, and create the PlayerController and SoundPool. The download runs on a worker thread
 * and hands the stream to PDFView on the UI thread. loadComplete sets isHaveLoadPdf, which later
 * makes the answer button toggle the view instead of downloading again. PlayerController reports
 * playback through updateProgress and completeProgress, and onDestroy stops it and releases the
 * pool.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.player.PlayerController;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Acts as its own PDF load, page and error listener and as the progress callback that
 * PlayerController calls back into.
 */
public class PlayAndViewCommonActivity extends BaseActivity implements OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener, PlayerController.UpdatePlayProgress {
    private PDFView mPdfView = null;
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    private TextView mTvProgress = null;
    private TextView mTvDuration = null;
    private ImageView mIvPlay = null;
    private TextView mAnswerView = null;
    private String title = "";
    private int pageNumber = 0;
    private PlayerController mPlayerController = null;
    private SeekBar mSeekBar = null;

    /**
     * These defaults apply only when the intent has no extras; when a bundle exists, initData
     * replaces every flag with its own defaults.
     */
    private boolean mIsShowBzy = true;
    private boolean mIsShowDownload = false;
    private boolean mIsShowAnswer = false;
    private boolean mIsShowPlay = true;
    private boolean isFreeFlag = true;
    private boolean mNeedVip = false;
    private int mCategoryType = 1;
    private String mMusicUrl;
    private String mAnswerPdfUrl;
    private String mQuestionUrl;
    /**
     * Stays null until initSoundPool runs, which happens only when the bzy view is shown; musicId
     * is the sample handle that load returns.
     */
    private SoundPool sp = null;
    private int musicId = 0;

    private OnClickListener mListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_play:
                    // Taps are ignored until the player exists and has prepared its source, so
                    // pause and play never reach an unprepared controller.
                    if (mPlayerController == null || !mPlayerController.getIsHavePrepared()) {
                        return;
                    }
                    if (isPlaying) {
                        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
                        mPlayerController.pause();
                    } else {
                        mPlayerController.play();
                        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_pause));
                    }
                    // isPlaying follows the icon rather than querying the player, so
                    // completeProgress must reset it when the track ends.
                    isPlaying = !isPlaying;
                    break;
                case R.id.tv_show_music:
                    processVipAccess();
                    break;
            }
        }
    };
    private boolean isPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, or Android
        // throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_view);
        // initData must run first because initUI and initBtn read the flags and URLs it fills in.
        initData();
        initUI();
    }

    private void initPlayer(String playUrl) {
        // Passing this as the listener routes progress and completion back to updateProgress and
        // completeProgress.
        mPlayerController = new PlayerController(mSeekBar, this);
        mPlayerController.playUrl(playUrl);
    }

    //从intent里获取数据
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("name", "");
            bundle.getInt("id");
            // With a bundle present, missing boolean keys default to true; for example, an intent
            // without "showDownload" shows the download view, although the field default is false.
            mIsShowBzy = bundle.getBoolean("showBzy", true);
            mIsShowPlay = bundle.getBoolean("showPlay", true);
            mIsShowDownload = bundle.getBoolean("showDownload", true);
            mIsShowAnswer = bundle.getBoolean("showAnswer", true);
            mMusicUrl = bundle.getString("musicUrl");
            mAnswerPdfUrl = bundle.getString("answerUrl");
            mQuestionUrl = bundle.getString("questionUrl");
            mNeedVip = bundle.getBoolean("needVip", true);
            mCategoryType = bundle.getInt(Constants.EXTRA_INFO, 1);
        }
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mAnswerView = (TextView) findViewById(R.id.tv_show_music);
        mTvProgress = (TextView) findViewById(R.id.tv_progress);
        mTvDuration = (TextView) findViewById(R.id.tv_duration);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mIvPlay.setOnClickListener(mListener);
        mAnswerView.setOnClickListener(mListener);
        mPdfView = (PDFView) findViewById(R.id.pdfView);
        tvTitle.setText(title);
        llBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayAndViewCommonActivity.this.finish();
            }
        });
        initBtn();
    }


    private void initSoundPool() {

        // SoundPool.Builder exists from API 21; older devices use the constructor with the music
        // stream. Both allow up to 20 simultaneous streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sp = new SoundPool.Builder().setMaxStreams(20).build();
        } else {
            sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 1);
        }
        // load is asynchronous, so a tap that arrives before the sample has finished loading plays
        // nothing.
        musicId = sp.load(mCtx, R.raw.sample, 1);//bzy
    }

    //控制按钮显示
    private void initBtn() {
        if (!mIsShowAnswer) {
            mAnswerView.setVisibility(View.INVISIBLE);
        }
        // The question PDF is fetched immediately whenever a URL was passed, independent of the
        // answer button.
        if (!TextUtils.isEmpty(mQuestionUrl)) {
            mPdfView.setVisibility(View.VISIBLE);
            loadPdfStream(mQuestionUrl);
        }
        // Without a music URL, or with play disabled, the whole bottom bar is hidden and
        // mPlayerController stays null.
        if (!TextUtils.isEmpty(mMusicUrl) && mIsShowPlay) {
            initPlayer(mMusicUrl);
        } else {
            findViewById(R.id.llyt_bottom_control).setVisibility(View.GONE);
        }
        View downloadView = findViewById(R.id.tv_downlaod);
        if (mIsShowDownload) {
            downloadView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.INVISIBLE);
        }

        if (mIsShowAnswer) {
            mAnswerView.setVisibility(View.VISIBLE);
            mAnswerView.setOnClickListener(mListener);
        } else {
            mAnswerView.setVisibility(View.INVISIBLE);
        }

        View bzyView = findViewById(R.id.tv_bzy);
        if(mIsShowBzy){
            bzyView.setVisibility(View.VISIBLE);
            initSoundPool();
        }else{
            bzyView.setVisibility(View.INVISIBLE);
        }
        bzyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the sample at full left and right volume, priority 1, no loop, normal
                // rate.
                sp.play(musicId, 1, 1, 1, 0, 1f);
            }
        });
    }

    private void processVipAccess() {
        // Three outcomes: a VIP prompt for non-VIP users when the content is paid, a show or hide
        // toggle once the PDF has loaded, otherwise a fresh download attempt.
        if (mNeedVip && !isFreeFlag && !AppContext.getInstance().getUserInfo().isVip()) {//需要非vip用户购买
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("会员提醒");
            builder.setMessage("查看此内容需要会员权限，是否充值会员?");
            builder.setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(mCtx, JoinVipActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } else if (isHaveLoadPdf) {
            // After loading, the button only flips visibility and never downloads again.
            if (mPdfView.getVisibility() == View.VISIBLE) {
                mPdfView.setVisibility(View.INVISIBLE);
            } else {
                mPdfView.setVisibility(View.VISIBLE);
            }
        } else {
            loadPdfStream(mQuestionUrl);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {


    }


    /**
     * One progress dialog instance is shared by every download attempt this screen makes.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);

    static InputStream is;

    private boolean isHaveLoadPdf = false;

    //此方法用于加载pdf文件流
    private void loadPdfStream(final String url) {
        // Once loadComplete has run, further calls return at once, so repeated taps do not start
        // new downloads.
        if (isHaveLoadPdf) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Utils.showToast("pdf地址为空");
            return;
        }
        // The dialog cannot be dismissed by the user; only the worker thread's callbacks close it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "");

        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                try {
                    URL pdfUrl = new URL(url);
                    connection = (HttpURLConnection) pdfUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // Connect waits up to 30 s and each read up to 60 s before an IOException ends
                    // the attempt.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);

                    connection.connect();
                    System.out.println("connection.getResponseCode()=" + connection.getResponseCode());
                    // Any status other than 200 drops the connection without loading anything and
                    // without a message to the user.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        // PDFView must be configured on the UI thread; it reads the stream from
                        // the shared static field starting at pageNumber.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPdfView
                                        .fromStream(is)
                                        .defaultPage(pageNumber)
                                        .onPageChange(PlayAndViewCommonActivity.this)
                                        .enableAnnotationRendering(true)
                                        .onLoad(PlayAndViewCommonActivity.this)
                                        .scrollHandle(null)
                                        .spacing(10) // in dp
                                        .onPageError(PlayAndViewCommonActivity.this)
                                        .load();
                            }
                        });
                    } else {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogFragment.dismissAllowingStateLoss();
                        }
                    });
                } finally {
                    // The finally block runs on every path, so the dialog is dismissed once the
                    // HTTP exchange ends, even while PDFView may still be rendering.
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
    public void onPageError(int page, Throwable t) {

    }

    @Override
    public void loadComplete(int nbPages) {
        // Marking the load here, not when the download starts, means a failed download leaves the
        // answer button able to retry.
        isHaveLoadPdf = true;
        mPdfView.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onDestroy() {
        // Stops playback and frees the sound pool when the screen goes away. The controller is
        // null when no music was set up, the pool when the bzy button was hidden.
        if (mPlayerController != null) {
            mPlayerController.stop();
        }
        if (sp != null) {
            sp.release();
        }
        super.onDestroy();
    }

    @Override
    public void updateProgress(int duration, int currentProgress) {
        // A zero duration, which can occur before the player knows the length, leaves the previous
        // duration text unchanged.
        if (duration > 0) {
            mTvDuration.setText(Utils.secToPlayTime(duration));
        }
        mTvProgress.setText(Utils.secToPlayTime(currentProgress));
    }

    @Override
    public void completeProgress() {
        // Resets both the icon and isPlaying so the next tap on the play button starts playback
        // again.
        mIvPlay.setImageDrawable(getResources().getDrawable(R.drawable.selector_play));
        isPlaying = false;

    }
}
