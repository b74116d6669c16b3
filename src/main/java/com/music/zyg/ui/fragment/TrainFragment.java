/*
 * Training home screen. Six tiles open training screens, and a short news list shows items fetched
 * from the server. Each tile tap first checks for a login token and sends users without one to the
 * login screen instead. onCreateView runs initView to find views, set listeners and apply fonts,
 * then initData binds the adapter to mZiXunItemList and starts the request. The asynchronous
 * response refills that same list and notifies the adapter. The fragment extends the plain support
 * Fragment and uses the application context for the adapter, fonts and login intent.
 */
package com.music.zyg.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.ZiXunItemListAdapter;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.NewsInfoModel;
import com.music.zyg.network.NewsInfoResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.training.BlankPaperActivity;
import com.music.zyg.ui.training.FaShengActivity;
import com.music.zyg.ui.training.JiBenYueLiActivity;
import com.music.zyg.ui.training.MoNiKaoShiListActivity;
import com.music.zyg.ui.training.ShiChangActivity;
import com.music.zyg.ui.training.ZiXunActivity;
import com.music.zyg.ui.training.ZiXunDetailsActivity;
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
 * 培训主页
 * 
 */
public class TrainFragment extends Fragment {
	private ListView mLvZixun = null;

	private TextView mTvMoreZiXun = null;

	private ZiXunItemListAdapter mZiXunAdapter = null;

	/**
	 * The item click handler indexes this list by row position. The response handler clears and
	 * refills it in place, then calls notifyDataSetChanged.
	 */
	private List<NewsInfoModel> mZiXunItemList = new ArrayList<NewsInfoModel>();

	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_train, container, false);

		// Must be set before initView and initData, which pass it to the font helper and the
		// adapter.
		mContext = getActivity().getApplicationContext();
		initView(view);

		initData();

		updateData();

		return view;
	}

	private void initView(View view) {
		view.findViewById(R.id.rl_fasheng).setOnClickListener(mListener);
		view.findViewById(R.id.rl_tingyin).setOnClickListener(mListener);
		view.findViewById(R.id.rl_shichang).setOnClickListener(mListener);
		view.findViewById(R.id.rl_jibenyueli).setOnClickListener(mListener);
		view.findViewById(R.id.rl_moni).setOnClickListener(mListener);
		view.findViewById(R.id.rl_kongbai).setOnClickListener(mListener);
		mTvMoreZiXun = (TextView) view.findViewById(R.id.tv_more_zixun);
		mLvZixun = (ListView) view.findViewById(R.id.lv_zixun_list);

		// Loads the typeface from the fonts/fangzheng.TTF asset for the two section titles.
		Utils.applyFont(mContext, view.findViewById(R.id.tv_zixun), "fonts/fangzheng.TTF");
		Utils.applyFont(mContext, view.findViewById(R.id.tv_title_train), "fonts/fangzheng.TTF");
		mTvMoreZiXun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ZiXunActivity.class);
				startActivity(intent);
			}
		});

		mLvZixun.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ZiXunDetailsActivity.class);
				// Opens the tapped item's contentUrl under the key "uri". position matches the
				// list index because the adapter is fed from this same list.
				intent.putExtra("uri", mZiXunItemList.get(position).contentUrl);
				startActivity(intent);

			}
		});
	}

	private void initData() {
		// Depends on mLvZixun, which initView has already found.
		mZiXunAdapter = new ZiXunItemListAdapter(mContext);
		mZiXunAdapter.setData(mZiXunItemList);
		mLvZixun.setAdapter(mZiXunAdapter);
		gainZiXunList();
	}

	/**
	 * Returns false when there is no user info or its token is empty, and true otherwise.
	 */
	private boolean isHaveAccessRight() {
		if(AppContext.getInstance().getUserInfo()==null || TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getToken())){
			return false;
		}
		return true;
	}

	/**
	 * Checks the network first and returns with a toast, showing no dialog, when it is
	 * unavailable. Unlike logout, the progress dialog here can be cancelled, and every callback
	 * path closes it with dismissAllowingStateLoss.
	 */
	private void gainZiXunList() {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");

		String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETNEWSLIST;
		Map<String, String> params = new HashMap<String, String>();
		// Requests a page starting at offset 0 with size 4, so at most the four newest-served
		// items appear here; the full list is on ZiXunActivity.
		params.put(Constants.PARM_START, "0");
		params.put(Constants.PARM_SIZE, "4");

		Log.d("TestData", "url is " + url);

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
					NewsInfoResponseResData resp = gson.fromJson(response, NewsInfoResponseResData.class);
					if (!resp.isSuccess()) {
						Utils.showToast(ErrorMap.getErrorMessage(getActivity(), resp.getCode()));
						dialogFragment.dismissAllowingStateLoss();
						return;
					}
					// If resp.data is null, the exception goes to the catch, which logs it and
					// closes the dialog.
					List<NewsInfoModel> respList = resp.data.newsList;
					// A null or empty list keeps whatever items were already shown instead of
					// blanking the view.
					if (respList != null && respList.size() > 0) {
						mZiXunItemList.clear();
						for (int i = 0; i < respList.size(); i++) {
							mZiXunItemList.add(respList.get(i));
						}

						mZiXunAdapter.notifyDataSetChanged();
					}
					dialogFragment.dismissAllowingStateLoss();
				} catch (Exception e) {
					Log.d("TestData", "exception is " + e.toString());
					dialogFragment.dismissAllowingStateLoss();
				}

			}
		}, params);
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			// A null user info counts as an empty token, so both cases take the login branch.
			String token = AppContext.getInstance().getUserInfo()==null? "" : AppContext.getInstance().getUserInfo().token;
			// The login check runs before the switch, so any tap on a tile by a user without a
			// token opens LoginActivity and nothing else.
			if (TextUtils.isEmpty(token)) {
				intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                return;
			}
			
			switch (v.getId()) {
			case R.id.rl_fasheng:
				intent = new Intent(getActivity(), FaShengActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_tingyin:
				break;

			case R.id.rl_shichang:
				intent = new Intent(getActivity(), ShiChangActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_jibenyueli:
				intent = new Intent(getActivity(), JiBenYueLiActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_moni:
				intent = new Intent(getActivity(), MoNiKaoShiListActivity.class);
				startActivity(intent);

				break;
			case R.id.rl_kongbai:
				intent = new Intent(getActivity(), BlankPaperActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private void updateData() {

	}
}
