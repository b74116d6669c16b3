/*
 * Shows a news list fetched from the server under a fixed news banner, and opens each entry either
 * as a PDF or as text. onCreate builds the list and adapter, then posts one asynchronous request.
 * Its response appends to mItems, the list the adapter shares, and refreshes the adapter.
 * clickItem chooses the destination from the entry's content URL. start counts the items received
 * so far.
 */
package com.music.zyg.ui.training;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.R;
import com.music.zyg.adapter.ZiXunItemListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.NewsInfoModel;
import com.music.zyg.network.NewsInfoResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

/**
 * 功能:资讯列表页面
 */
public class ZiXunActivity extends BaseActivity {

	private TextView tvTitle = null;
	private LinearLayout llBack = null;

	// 分页参数
	private int start = 0;
	private int size = 20;

	/**
	 * Shared with the adapter via setData and appended to in place by the response callback, so
	 * the adapter always sees the current rows.
	 */
	private ArrayList<NewsInfoModel> mItems = new ArrayList<NewsInfoModel>();
	private ZiXunItemListAdapter mAdapter = null;

	//listView
	private ListView mLvList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zixun_list);

		initUI();
		// 从服务器获取资讯列表
		gainZiXunList();
	}

	private void initUI() {

		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		llBack = (LinearLayout) this.findViewById(R.id.ll_back);
		mLvList = (ListView) this.findViewById(R.id.lv_list);

		mAdapter = new ZiXunItemListAdapter(mCtx);
		mAdapter.setData(mItems);
		// The header goes in before setAdapter and shifts row positions by one; the click handler
		// undoes that shift.
		addListViewHeader();
		mLvList.setAdapter(mAdapter);

		mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 第0项为headerView，clickItem会忽略负数下标
				clickItem(position - 1);
			}

		});

		tvTitle.setText("音韵堂咨询平台");

		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * 增加ListView的headerView
	 */
	private void addListViewHeader() {
		//Header
		View headerView = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
		ImageView ivBanner = (ImageView) headerView.findViewById(R.id.iv_banner);
		ivBanner.setImageResource(R.drawable.ic_listview_header_news);
		mLvList.addHeaderView(headerView);
	}

	/**
	 * 点击
	 */
	private void clickItem(int position) {
		// A tap on the header arrives as -1 and is ignored here, as is any index beyond the loaded
		// items.
		if (mItems == null || position < 0 || position >= mItems.size()) {
			return;
		}
		// The match is case-insensitive and can be anywhere in the URL, so "Doc.PDF" and
		// "a.pdf?x=1" both open the PDF viewer; everything else shows the content text in
		// WebActivity.
		if (mItems.get(position).contentUrl.toLowerCase().contains(".pdf")) {//找到.pdf
			Intent intent = new Intent(mCtx, ZiXunDetailsActivity.class);
			intent.putExtra("uri", mItems.get(position).contentUrl);//获取pdf链接
			startActivity(intent);
		} else {
			Intent intent = new Intent(mCtx, WebActivity.class);
			intent.putExtra(Constants.EXTRA_INFO, mItems.get(position).content);//获取详细文字
			startActivity(intent);
		}
	}

	/**
	 * 获得资讯列表
	 */
	private void gainZiXunList() {
		// 网络不可用，直接返回
		if (!NetWrapper.isNetworkAvailable()) {
			// Without a network no request or dialog is made and the list stays empty.
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(
				R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(this.getSupportFragmentManager(), "");

		String url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH
				+ Constants.REST_GETNEWSLIST;

		// The request is posted with no parameters.
		HashMap<String, String> params = new HashMap<String, String>();

		Log.d("TestData", String.format("%d,%d", start, size));
		Log.d("TestData", "url is " + url);

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// Unlike a failure in the training list, a failed request here tells the user with
				// a toast before closing the dialog.
				Utils.showToast("获取失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);

				try {
					NewsInfoResponseResData res = gson.fromJson(response, NewsInfoResponseResData.class);
					if (res.isSuccess()) {
						final List<NewsInfoModel> list = res.data.newsList;
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								mItems.add(list.get(i));
							}
							// start grows by the received count: it stays 0 on an empty reply and
							// moves from 0 to 20 after 20 items.
							start = start + list.size();
							mAdapter.notifyDataSetChanged();
						}
						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, res.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					// Malformed JSON or a missing data field only dismisses the dialog.
					dialogFragment.dismissAllowingStateLoss();
				}

			}
		}, params);
	}

}
