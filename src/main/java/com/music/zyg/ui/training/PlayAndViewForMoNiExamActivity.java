/*
 * Shows a mock-exam paper as a PDF next to its audio track, with controls to switch between paper
 * and answer, download the paper, and play or pause the audio. onCreate reads the intent extras,
 * which also starts the details request, then binds the views and applies the visibility flags.
 * When the details arrive, the response sets the audio, paper and answer URLs. It then streams the
 * paper into the PDF view through a worker thread and creates the player if the audio URL is
 * reachable. The player reports back through updateProgress and completeProgress, while the click
 * listener drives play state, PDF switching and downloads through shared fields such as isPlaying,
 * currentExam and the static stream is.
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

public class PlayAndViewForMoNiExamActivity extends BaseActivity implements
	OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener,
	PlayerController.UpdatePlayProgress {

    private PDFView mPdfView = null;

    private TextView tvTitle = null;

    private LinearLayout llBack = null;

    private TextView mTvProgress = null;

    private TextView mTvDuration = null;

    private ImageView mIvPlay = null;

    private String title = "";

    private int pageNumber = 0;

    private PlayerController mPlayerController = null;

    private SeekBar mSeekBar = null;

    private String trainType = "";

    /**
     * Visibility flags taken from the intent extras; each stays true when its extra is absent.
     */
    private boolean mShowPlay = true;

    private boolean mShowBzy = true;

    private boolean mShowDownload = true;

    private boolean mShowAnswer = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// The window feature must be requested before setContentView, or Android throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_play_view);

	// Must run before initUI, because initUI reads the show flags set here.
	initData();

	initUI();

    }

    /**
     * Reads mSeekBar, so it only works after initUI has bound the views; it is called from the
     * details response once the audio URL passes its check.
     */
    private void initPlayer() {
	mPlayerController = new PlayerController(this.mSeekBar, this);

	mPlayerController.playUrl(musicUrl);
    }

    private void initData() {
	Bundle bundle = getIntent().getExtras();
	if (null != bundle) {
	    title = bundle.getString("name", "");
	    // Bundle.getInt yields 0 when the extra is missing, so the request is then sent with id 0.
	    int id = bundle.getInt("id");

	    trainType = bundle.getString("trainType");

	    mShowBzy = bundle.getBoolean("showBzy", true);
	    mShowDownload = bundle.getBoolean("showDownload", true);
	    mShowAnswer = bundle.getBoolean("showAnswer", true);
	    mShowPlay = bundle.getBoolean("showPlay", true);

	    // Only reached with extras present; without them no request is sent, and no PDF or player
	    // is ever set up.
	    gainDetails(id);

	}
    }

    private void initUI() {

	tvTitle = (TextView) findViewById(R.id.tv_title);
	llBack = (LinearLayout) findViewById(R.id.ll_back);
	mIvPlay = (ImageView) findViewById(R.id.iv_play);
	mAnswerView = (TextView) findViewById(R.id.tv_show_music);
	View tvDownlaod = findViewById(R.id.tv_downlaod);

	mPdfView = (PDFView) findViewById(R.id.pdfView);

	mTvProgress = (TextView) findViewById(R.id.tv_progress);
	mTvDuration = (TextView) findViewById(R.id.tv_duration);
	mSeekBar = (SeekBar) findViewById(R.id.seekBar);

	mIvPlay.setOnClickListener(mListener);

	if (mShowAnswer) {
	    mAnswerView.setVisibility(View.VISIBLE);
	    mAnswerView.setOnClickListener(mListener);
	} else {
	    // INVISIBLE rather than GONE keeps the view's space, so the header layout does not shift.
	    mAnswerView.setVisibility(View.INVISIBLE);
	}
	if (mShowDownload) {
	    tvDownlaod.setVisibility(View.VISIBLE);
	    tvDownlaod.setOnClickListener(mListener);
	} else {
	    tvDownlaod.setVisibility(View.INVISIBLE);
	}

	View bzyView = findViewById(R.id.tv_bzy);
	if (mShowBzy) {
	    bzyView.setVisibility(View.VISIBLE);
	} else {
	    bzyView.setVisibility(View.INVISIBLE);
	}

	if (mShowPlay) {
	    mIvPlay.setVisibility(View.VISIBLE);
	} else {
	    // Without playback, the seek bar and the time row are removed from the layout, while the
	    // play button only becomes invisible.
	    mSeekBar.setVisibility(View.GONE);
	    mIvPlay.setVisibility(View.INVISIBLE);
	    findViewById(R.id.llyt_progress_duration).setVisibility(View.GONE);
	}

	tvTitle.setText(title);
	llBack.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});

	mPdfView.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

	    switch (v.getId()) {
	    case R.id.iv_play:
		// Taps are ignored until the details response has created the controller and it reports
		// itself prepared.
		if (mPlayerController == null
			|| !mPlayerController.getIsHavePrepared()) {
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
		// Flipped after the call, so isPlaying records which action the next tap performs.
		isPlaying = !isPlaying;
		break;

	    case R.id.tv_downlaod:

		if (TextUtils.isEmpty(examUri)) {
		    Utils.showToast("没有找到曲谱文件");
		    return;
		}
		downloadFile(examUri);

		break;
	    case R.id.tv_show_music:

		// Starts true, so the first tap sets it false, loads answerUri and relabels the button; a
		// second tap returns to examUri.
		currentExam = !currentExam;
		if (currentExam) {
		    mAnswerView.setText("显示答案");

		    loadPdfStream(examUri);
		} else {
		    mAnswerView.setText("显示试题");

		    loadPdfStream(answerUri);
		}

		break;

	    default:
		break;
	    }
	}
    };

    /**
     * Mirrors player state for the play button and is reset by completeProgress when the track
     * ends.
     */
    private boolean isPlaying = false;

    public String examUri = "";

    public String answerUri = "";

    public boolean currentExam = true;

    /**
     * Static hand-off of the open HTTP stream from the worker thread to the UI runnable that feeds
     * it to the PDF view.
     */
    static InputStream is;


    /**
     * One dialog instance is shared by every loadPdfStream call; it is shown non-cancelable so the
     * user waits for the load.
     */
    final DialogFragment dialogFragment = new ProgressDialogFragment(
	    R.string.processing);

    private void loadPdfStream(final String uriIn) {
	if (TextUtils.isEmpty(uriIn)) {
	    Utils.showToast("pdf地址为空");
	    return;
	}

	dialogFragment.setCancelable(false);
	dialogFragment.show(getSupportFragmentManager(), "");
	// The connection runs off the main thread, since Android forbids network access there; only
	// the PDF view setup is posted back to the UI thread.
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(uriIn);
		    connection = (HttpURLConnection) url
			    .openConnection();
		    connection.setRequestMethod("GET");
		    connection.setDoInput(true);
		    // Gives up after 30 seconds connecting or 60 seconds without data, which ends up in
		    // the IOException branch.
		    connection.setConnectTimeout(30000);
		    connection.setReadTimeout(60000);

		    connection.connect();

		    System.out.println("connection.getResponseCode()="
			    + connection.getResponseCode());

		    // Only a 200 response reaches the PDF view; any other code just disconnects, and the
		    // finally block still closes the dialog.
		    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

			is = connection.getInputStream();

			PlayAndViewForMoNiExamActivity.this
				.runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
					// defaultPage uses pageNumber, which starts at 0, so each load opens on the
					// first page, with 10 dp between pages.
					mPdfView
						.fromStream(is)
						.defaultPage(pageNumber)
						.onPageChange(
							PlayAndViewForMoNiExamActivity.this)
						.enableAnnotationRendering(
							true)
						.onLoad(
							PlayAndViewForMoNiExamActivity.this)
						.scrollHandle(null)
						.spacing(10)
						// in dp
						.onPageError(
							PlayAndViewForMoNiExamActivity.this)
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

		    // The dialog is dismissed both here and in finally; the AllowingStateLoss form avoids
		    // an exception if the activity state was already saved.
		    PlayAndViewForMoNiExamActivity.this
			    .runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    dialogFragment
					    .dismissAllowingStateLoss();

				}
			    });

		} finally {
		    PlayAndViewForMoNiExamActivity.this
			    .runOnUiThread(new Runnable() {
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
     * Replaced by the audio URL from the details response before the player is ever created.
     */
    private String musicUrl = "http://file.kuyinyun.com/group1/M00/90/B7/rBBGdFPXJNeAM-nhABeMElAM6bY151.mp3";

    private TextView mAnswerView;

    private void gainDetails(int id) {
	if (!NetWrapper.isNetworkAvailable()) {
	    Utils.showToast("无法连接到网络，请检查");
	    return;
	}
	final DialogFragment tdialogFragment = new ProgressDialogFragment(
		R.string.processing);
	tdialogFragment.setCancelable(true);
	tdialogFragment.show(getSupportFragmentManager(), "");

	String url = "https://www.app-server.example/" + Constants.SERVER_BASE_PATH
		+ Constants.REST_GETMODELEXAMDETAIL;
	Map<String, String> params = new HashMap<>();
	// User id, token and item id all go as strings in the POST parameters.
	params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
	params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
	params.put(Constants.PARM_ID, "" + id);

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
		    TrainDetailResponseResData trainDetailData = gson
			    .fromJson(response, TrainDetailResponseResData.class);

		    // On success, the paper, answer and audio URLs are stored before the paper PDF loads,
		    // so the later toggle and download buttons can use them.
		    if(trainDetailData.isSuccess()) {
			tdialogFragment.dismissAllowingStateLoss();

			musicUrl = trainDetailData.data.trainningDetail.audio;
			examUri = trainDetailData.data.trainningDetail.paper;
			answerUri = trainDetailData.data.trainningDetail.answer;

			loadPdfStream(examUri);

			// The audio link is checked first; if it fails, mPlayerController stays null, so play
			// taps are ignored and onDestroy skips stop.
			if (Utils.isUrlAccess(musicUrl)) {
			    initPlayer();
			} else {
			    Utils.showToast("音频链接无效，请稍后重试");
			}
		    } else {
			Utils.showToast(ErrorMap.getErrorMessage(mCtx, trainDetailData.getCode()));
			tdialogFragment.dismissAllowingStateLoss();
		    }

		} catch (Exception e) {
		    tdialogFragment.dismissAllowingStateLoss();
		}
	    }
	}, params);
    }

    private void downloadFile(String uriIn) {
	if (!NetWrapper.isNetworkAvailable()) {
	    Utils.showToast("无法连接到网络，请检查");
	    return;
	}

	final String tempJibenyueliPdfPath = AppContext.getInstance()
		.getTempJibenyueliPdfPath();
	// For example, a URI ending in paper.pdf becomes the temp directory, a separator, then
	// paper.pdf.
	String realPath = tempJibenyueliPdfPath + File.separator + Utils.getFileNameWithEx(uriIn);
	File uriFile = new File(realPath);
	// The file name alone decides whether a download is repeated, so two URIs with the same name
	// share one local file.
	if (uriFile.exists()) {
	    Utils.showToast("该文件已下载，请勿重复下载");
	    return;
	}

	final DialogFragment tdialogFragment = new ProgressDialogFragment(
		R.string.downloading);
	tdialogFragment.setCancelable(true);
	tdialogFragment.show(getSupportFragmentManager(), "");

	OkHttpClientManager.downloadAsyn(uriIn, tempJibenyueliPdfPath,
		new OkHttpClientManager.StringCallback() {
		    @Override
		    public void onFailure(Request request, IOException e) {
			Utils.showToast("下载失败" + e.toString());
			tdialogFragment.dismissAllowingStateLoss();
		    }

		    @Override
		    public void onResponse(String response) {
			Utils.showToast("文件已存储在" + response);

			// Maps the saved file's name without extension to this activity's title.
			SavedDataStore.getInstance().setStringData(
				Utils.getFileNameNoEx(response),
				PlayAndViewForMoNiExamActivity.this.title);

			tdialogFragment.dismissAllowingStateLoss();
		    }
		});
    }

    @Override
    protected void onDestroy() {

	// The controller is null when the details never arrived or the audio check failed.
	if (null != mPlayerController) {
	    mPlayerController.stop();
	}

	super.onDestroy();
    }

    @Override
    public void updateProgress(int duration, int offset) {
	// The duration is shown only when positive, while the offset updates on every call, so elapsed
	// time appears even before the length is known.
	if (duration > 0) {
	    mTvDuration.setText(Utils.secToPlayTime(duration));
	}

	mTvProgress.setText(Utils.secToPlayTime(offset));
    }

    @Override
    public void completeProgress() {
	mIvPlay.setImageDrawable(getResources().getDrawable(
		R.drawable.selector_play));

	// Resets the toggle so the next tap calls play again.
	isPlaying = false;
    }

    /**
     * These callbacks are required by the PDF listener interfaces and take no action.
     */
    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }
}
