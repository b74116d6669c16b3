/*
 * Lists blank score-paper files fetched from the server, and opens BlankPaperShowActivity for a
 * tapped row with that row's name and file address. mItems is the shared state: the adapter is
 * given it once in initUI, the response callback appends to it, and the click handler reads it by
 * position. gainList is called from initUI only after the adapter is attached, so the callback's
 * notifyDataSetChanged has a list view to refresh.
 */
package com.music.zyg.ui.training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.BlankPaperItemListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.BlankPaperInfoModel;
import com.music.zyg.network.BlankPaperInfoResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * 空白乐谱页
 */
public class BlankPaperActivity extends BaseActivity{
	private TextView tvTitle = null;
	private LinearLayout llBack = null;
	private  ListView mLvList = null;

	private String title = "";
	/**
	 * Filled by gainList's response and indexed by the tapped row position, so row order must
	 * match the adapter's.
	 */
	private ArrayList<BlankPaperInfoModel> mItems = new ArrayList<>();
	private BlankPaperItemListAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_blankpaper_list);
		
		initUI();
		initData();
	}
	
	private void initUI() {
		//1.主容器
		tvTitle = (TextView) findViewById(R.id.tv_title);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		mLvList = (ListView)findViewById(R.id.lv_list);


		mAdapter = new BlankPaperItemListAdapter(mCtx);
		mAdapter.setData(mItems);
		mLvList.setAdapter(mAdapter);
		// Sends the row's name and file as the "name" and "uri" extras, the two keys
		// BlankPaperShowActivity.initData reads back.
		mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mCtx, BlankPaperShowActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("name", mItems.get(position).name);
				bundle.putString("uri", mItems.get(position).file);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Runs after setAdapter so the response can notify an attached adapter.
		gainList();

		//1.主容器
		tvTitle.setText("空白谱纸下载");
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
	}

	/**
	 * 从后台获取空白乐谱列表
	 */
	private void gainList() {
		//判断网络是否可用
		if(!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETBLANKPAPERLIST;

		Map<String, String> params = new HashMap<String, String>();
		// Assumes a logged-in user, since getUserInfo() is dereferenced directly.
		params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("获取失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}


			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);
				try {
					BlankPaperInfoResponseResData resData = gson.fromJson(response, BlankPaperInfoResponseResData.class);
					if(resData.isSuccess()) {
						List<BlankPaperInfoModel> items = resData.data.opernDownloadList;

						// For a null or empty list nothing is added and the adapter is not
						// notified, so the list stays as it was.
						if(items!=null && items.size()>0) {
							for(int i=0; i<items.size(); i++) {
								mItems.add(items.get(i));
							}
							mAdapter.notifyDataSetChanged();
						}
						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}

			}

		}, params);
	}
}
