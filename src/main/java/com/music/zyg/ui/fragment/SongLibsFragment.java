/*
 * Shows a song library as two pages that share one container: a main page of category tiles and a
 * child page with a pull-to-refresh song list loaded from the server. Choosing a tile or returning
 * from the search screen resets the list state and then calls gainCategorySongs. That method pages
 * through results using the shared fields start, size, mCategoryType and mSearchContent, and
 * appends each page to mListSong. Tapping a song requires a login token. A free song opens the
 * details screen directly; a priced one first goes through a purchase check and an optional buy or
 * recharge dialog. The details screen reports updated download counts back through
 * onActivityResult.
 */
package com.music.zyg.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.SongSearchListAdapter;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.SongInfoModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.network.SongInfoResponseResData;
import com.music.zyg.pulltorefresh.IonRefreshListener;
import com.music.zyg.pulltorefresh.PullToUpdateListView;
import com.music.zyg.ui.profile.ChargeActivity;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.songlib.SearchActivity;
import com.music.zyg.ui.songlib.SongDetailsActivity;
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
 * Only one of the main and child pages is visible at a time, and isInMainPage reads that
 * visibility to decide how search and the back header behave.
 */
public class SongLibsFragment extends BaseFragment {
	private ImageView mIvSearch;
	private LinearLayout mLlSearch;
	private TextView mTvSearchCancel;
	private LinearLayout mLlSearchLayout;

	// 搜索主界面和子界面变化参数
	private LinearLayout mllSearchMain = null;
	/**
	 * The child page holds the category title and the paged song list; switchToMainPage toggles it
	 * against mllSearchMain.
	 */
	private LinearLayout mllSearchChild = null;

	// 搜索主界面参数
	private RelativeLayout mRlGeJu = null;
	private RelativeLayout mRlYinYueJu = null;
	private RelativeLayout mRlYiShu = null;
	private RelativeLayout mRlLiuXing = null;
	private RelativeLayout mRlMinSu = null;
	private RelativeLayout mRlYiBan = null;

	// 搜索子界面参数
	private TextView mTvSongTypeTitle = null;
	/**
	 * Backed by mListSong through mSongListAdapter, so every change to mListSong is followed by
	 * notifyDataSetChanged.
	 */
	private PullToUpdateListView mLvSongList = null;

	// 跳转页面的index
	private int mClickIndex = -1;

	// 数据拉取相关参数
	private int start = 0;
	/**
	 * Page size sent with each request; a new category or search sets it to 20, a pull-up restart
	 * sets it to 10, and start advances by the number of songs actually returned.
	 */
	private int size = 20;

	// 界面显示参数
	private List<SongInfoModel> mListSong = new ArrayList<>();
	private SongSearchListAdapter mSongListAdapter = null;
	private int mCategoryType = 0; // 0表示全部歌曲，1表示歌剧选曲,3表示音乐剧选曲, 5表示艺术歌曲,7表示流行歌曲,9表示民俗歌曲,11表示其他歌曲

	/**
	 * Records which pull gesture started the current request so finishPullUI can close the
	 * matching header or footer; plain loads leave it NONE.
	 */
	private PULLTYPE mPullType = PULLTYPE.NONE;
	// 当前搜索内容，翻页时沿用
	private String mSearchContent = "";

	/**
	 * Builds the view hierarchy and wires all listeners before returning; no songs load until a
	 * tile is tapped or a search returns.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_songlibs, container,
				false);
		initView(view);
		initData();
		updateData();
		return view;
	}

	private void initView(View view) {
		mIvSearch = (ImageView) view.findViewById(R.id.iv_search);
		mLlSearch = (LinearLayout) view.findViewById(R.id.ll_search_container);
		mTvSearchCancel = (TextView) view.findViewById(R.id.tv_search_cancal);
		mLlSearchLayout = (LinearLayout) view.findViewById(R.id.ll_search);
		mLlSearchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// From the main page a search covers all songs (category 0); from a child page
				// mCategoryType is kept, so the search stays inside the open category.
				if (isInMainPage()) {
					mCategoryType = 0;
				}
				Intent intent = new Intent(getContext(), SearchActivity.class);
				// Request code 0 is matched in onActivityResult, which reads the query from the
				// "msg" extra.
				startActivityForResult(intent, 0);
			}
		});
		mTvSearchCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// 搜索主界面和子界面交换
		mllSearchMain = (LinearLayout) view.findViewById(R.id.ll_search_main);
		mllSearchChild = (LinearLayout) view.findViewById(R.id.ll_search_child);

		// 主界面元素监听
		mRlGeJu = (RelativeLayout) view.findViewById(R.id.rl_geju);
		mRlLiuXing = (RelativeLayout) view.findViewById(R.id.rl_liuxing);
		mRlMinSu = (RelativeLayout) view.findViewById(R.id.rl_minsu);
		mRlYiBan = (RelativeLayout) view.findViewById(R.id.rl_yiban);
		mRlYinYueJu = (RelativeLayout) view.findViewById(R.id.rl_yinyueju);
		mRlYiShu = (RelativeLayout) view.findViewById(R.id.rl_yishu);

		mRlGeJu.setOnClickListener(mListener);
		mRlLiuXing.setOnClickListener(mListener);
		mRlMinSu.setOnClickListener(mListener);
		mRlYiBan.setOnClickListener(mListener);
		mRlYinYueJu.setOnClickListener(mListener);
		mRlYiShu.setOnClickListener(mListener);

		// 子界面显示内容
		mTvSongTypeTitle = (TextView) view.findViewById(R.id.tv_song_type_title);
		mLvSongList = (PullToUpdateListView) view.findViewById(R.id.lv_song_list);
		mSongListAdapter = new SongSearchListAdapter(mCtx, mListSong);
		mLvSongList.setAdapter(mSongListAdapter);

		mLvSongList.setPullMode(PullToUpdateListView.MODE.UP_AND_DOWN);
		mLvSongList.setPullMessageColor(Color.rgb(128, 128, 128));
		mLvSongList.setLoadingMessage("数据加载中...");
		mLvSongList.setPullRotateImage(getResources().getDrawable(
				R.drawable.ptr_pulltorefresh_arrow));
		mLvSongList.onRefreshDownComplete("");

		// Pull-up discards the list and reloads from offset 0; pull-down keeps the list and
		// requests the next page from the current start, reusing the last search text.
		mLvSongList.setOnRefreshListener(new IonRefreshListener() {

			@Override
			public void onRefreshUp() {
				mListSong.clear();
				mSongListAdapter.notifyDataSetChanged();
				start = 0;
				size = 10;
				mPullType = PULLTYPE.PULLUP;
				gainCategorySongs(mSearchContent);
			}

			@Override
			public void onRefreshDown() {
				mPullType = PULLTYPE.PULLDOWN;
				gainCategorySongs(mSearchContent);
			}
		});

		mLvSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Without a stored token the user is sent to login and the song is not opened; the
				// tap has to be repeated after logging in.
				if (isHaveAccessRight() == false) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				} else {
					processRight(position);
				}
			}
		});
	}

	/**
	 * A coin price of zero or less counts as free and opens the full score; any positive price
	 * goes through the server purchase check.
	 */
	private void processRight(final int index) {
		boolean isFree = (mListSong.get(index).coin <= 0) ? true : false;
		if (isFree) {
			processTiaoZhuan(false, index);
		} else {
			checkIsHavePay(index);
		}
	}

	/**
	 * Asks the server whether this user already bought the song. buyFlag 1 opens the full score.
	 * Otherwise a dialog compares the cached coin balance with the price: with balance 30 and
	 * price 12, 30 - 12 = 18 >= 0, so "buy" is offered; with balance 5, the result is negative and
	 * "recharge" is offered instead. Cancel opens the details screen limited to one page.
	 */
	private void checkIsHavePay(final int index) {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(
				R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");

		String url = "https://www.songserver.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/checkSongBuy";
		Map<String, String> params = new HashMap<>();
		// uId and token come from the shared user info, which isHaveAccessRight has already
		// confirmed is present with a token.
		params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
		params.put("token", AppContext.getInstance().getUserInfo().getToken());
		params.put("sId", "" + mListSong.get(index).id);

		Log.d("TestData", "url is " + url);

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("获取失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Log.d("TestData", "response is " + response);
				try {
					Gson gson = new Gson();
					ResponseData resData = gson.fromJson(response,
							ResponseData.class);
					// Parsed twice: once as ResponseData for the success flag and error code, once
					// as a raw tree to read the data.buyFlag field.
					if (resData.isSuccess()) {
						JsonElement element = gson.fromJson(response,
								JsonElement.class);
						if (element instanceof JsonObject) {
							JsonObject obj = ((JsonObject) element)
									.getAsJsonObject("data");
							// If data or buyFlag is missing, nothing opens and only the progress
							// dialog is closed.
							if (obj != null && obj.has("buyFlag")) {
								if (obj.get("buyFlag").getAsInt() == 1) {
									processTiaoZhuan(false, index);
								} else {
									// The balance is the locally cached value set at login or by
									// addConsume, not a fresh server figure.
									final int mCoin = AppContext.getInstance()
											.getUserInfo().getVipInfo().getCoin();
									final int needCost = mListSong.get(index).coin;
									boolean enough = (mCoin - needCost >= 0) ? true
											: false;

									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setTitle("提醒");
									if (enough) {
										String message = String
												.format("价格%d个乐谱币，乐谱币余额剩%d个，购买获得完整乐谱，取消仅显示第一页",
														needCost, mCoin);

										builder.setMessage(message);

										builder.setPositiveButton(
												"购买",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Charges needCost for this song; the details screen
														// opens only after the server confirms the charge.
														addConsume(
																mListSong
																		.get(
																				index).id,
																needCost,
																index);
													}
												});
									} else {
										String message = String
												.format("价格%d个乐谱币，乐谱币余额%d个，充值再购买获得完整乐谱，取消仅显示第一页",
														needCost, mCoin);
										builder.setMessage(message);

										builder.setPositiveButton(
												"充值",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																mCtx,
																ChargeActivity.class);
														// Recharging leaves this screen without opening the
														// song; the user has to tap the song again
														// afterwards.
														startActivity(intent);
													}
												});
									}

									builder.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Passing true opens the details screen in
													// single-page mode.
													processTiaoZhuan(true, index);
												}
											});
									builder.show();
								}
							}
						}
						// Every branch, including the catch, dismisses the progress dialog so it
						// never stays on screen after a response.
						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx,
								resData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}

			}
		}, params);
	}

	/**
	 * Posts a purchase of one song at the given price (consumeType 1, priceId 0). On success it
	 * copies the server's returned vipInfo fields into the shared user info so later price checks
	 * use the new balance, then opens the full score at index.
	 */
	private void addConsume(int sId, final int coin, final int index) {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(
				R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");

		String url = "https://www.songserver.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/addConsume";
		Map<String, String> params = new HashMap<>();
		params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
		params.put("token", AppContext.getInstance().getUserInfo().getToken());
		params.put("sId", "" + sId);
		params.put("coin", "" + coin);
		params.put("consumeType", "1");
		params.put("priceId", "0");

		Log.d("TestData", String.format("%d,%d", start, size));
		Log.d("TestData", "url is " + url);

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("获取失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Log.d("TestData", "response is " + response);
				try {
					Gson gson = new Gson();
					ResponseData resData = gson.fromJson(response,
							ResponseData.class);
					if (resData.isSuccess()) {
						JsonElement element = gson.fromJson(response,
								JsonElement.class);
						if (element instanceof JsonObject) {
							JsonObject obj = ((JsonObject) element)
									.getAsJsonObject("data");
							if (obj != null) {
								JsonObject vipObject = obj
										.getAsJsonObject("vipInfo");
								// Each field is copied only if present, so a partial vipInfo
								// leaves the other cached values unchanged.
								if (vipObject.has("flag")) {
									int flag = vipObject.get("flag")
											.getAsInt();
									AppContext.getInstance().getUserInfo()
											.getVipInfo().setFlag(flag);
								}
								// 存储vipInfo的coin信息
								if (vipObject.has("coin")) {
									int coin = vipObject.get("coin")
											.getAsInt();
									AppContext.getInstance().getUserInfo()
											.getVipInfo().setCoin(coin);
								}
								// 存储Vip的开始时间和结束时间
								if (vipObject.has("startDate")) {
									// JSON null dates are skipped rather than written, keeping any
									// earlier cached date.
									if (!vipObject.get("startDate").isJsonNull()) {
										String startDate = vipObject.get(
												"startDate").getAsString();
										AppContext.getInstance().getUserInfo()
												.getVipInfo()
												.setStartDate(startDate);
									}
								}
								if (vipObject.has("endDate")) {
									if (!vipObject.get("endDate").isJsonNull()) {
										String endDate = vipObject.get(
												"endDate").getAsString();
										AppContext.getInstance().getUserInfo()
												.getVipInfo()
												.setEndDate(endDate);
									}
								}
								// This log reads coin without a presence check; if coin is absent
								// the exception goes to the catch, only the dialog closes, and the
								// details screen is not opened.
								Log.d("TestData",
										vipObject.get("endDate")
												+ "   "
												+ vipObject.get("coin").getAsInt());
							}
						}
						// Reached only on a successful response, and only after the cache update
						// has finished without an exception.
						processTiaoZhuan(false, index);
						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx,
								resData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}

			}
		}, params);
	}

	/**
	 * Remembers the tapped row in mClickIndex so the 2020 result can update that row's download
	 * count; the song id is sent as a string extra.
	 */
	private void processTiaoZhuan(boolean bSingle, int index) {
		Intent intent = new Intent(getContext(), SongDetailsActivity.class);
		Bundle bundle = new Bundle();
		mClickIndex = index;
		String name = mListSong.get(index).name;
		String url = mListSong.get(index).opern;
		String musicUrl = mListSong.get(index).audio;
		String songId = "" + mListSong.get(index).id;
		bundle.putString("name", name);
		bundle.putString("url", url);
		bundle.putString("sId", songId);
		bundle.putString("musicUrl", musicUrl);
		bundle.putBoolean("isOnlySeeSingle", bSingle);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2020);
	}
	/**
	 * Logged in means user info exists and its token is non-empty; a null user or an empty token
	 * both return false.
	 */
	private boolean isHaveAccessRight() {
		if (AppContext.getInstance().getUserInfo() != null) {
			if (!TextUtils.isEmpty(AppContext.getInstance().getUserInfo()
					.getToken())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Shared by all six category tiles. The flag string is used only to confirm that a known tile
	 * was tapped; an unknown id leaves flag empty and does nothing.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			String flag = "";
			switch (id) {
			case R.id.rl_geju:
				flag = Constants.SONG_TYPE_GEJU;
				mCategoryType = Constants.CATEGORY_TYPE_GEJU;
				mTvSongTypeTitle.setText("歌剧选曲");
				break;
			case R.id.rl_yinyueju:
				flag = Constants.SONG_TYPE_YINYUEJU;
				mCategoryType = Constants.CATEGORY_TYPE_YINYUEJU;
				mTvSongTypeTitle.setText("音乐剧选曲");
				break;
			case R.id.rl_yishu:
				flag = Constants.SONG_TYPE_YISHU;
				mCategoryType = Constants.CATEGORY_TYPE_YISHU;
				mTvSongTypeTitle.setText("艺术歌曲");
				break;
			case R.id.rl_liuxing:
				flag = Constants.SONG_TYPE_LIUXING;
				mCategoryType = Constants.CATEGORY_TYPE_TONGSU;
				mTvSongTypeTitle.setText("流行歌曲");
				break;
			case R.id.rl_minsu:
				flag = Constants.SONG_TYPE_MINSU;
				mCategoryType = Constants.CATEGORY_TYPE_MINZU;
				mTvSongTypeTitle.setText("民族歌曲");
				break;
			case R.id.rl_yiban:
				flag = Constants.SONG_TYPE_YIBAN;
				mCategoryType = Constants.CATEGORY_TYPE_YIBAN;
				mTvSongTypeTitle.setText("其他歌曲");
				break;
			default:
				break;
			}
			if (!TextUtils.isEmpty(flag)) {
				// The header click returns to the main page and resets the category to 0, then
				// removes itself so it only works while a child page is open.
				mLlSearch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switchToMainPage(true);
						mCategoryType = 0;
						mLlSearch.setOnClickListener(null);
					}
				});

				// 开始查找
				updateSearchChildPagebyType(mCategoryType, "");
			}
		}
	};

	/**
	 * True while the tile grid is showing; the search click handler relies on this to decide
	 * whether to clear the category.
	 */
	public boolean isInMainPage() {
		return (mllSearchMain.getVisibility() == View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the hidden page's layout space; the header icon changes to a back arrow on
	 * the child page and to a search icon on the main page.
	 */
	public void switchToMainPage(boolean bMainPage) {
		if (bMainPage) {
			mllSearchMain.setVisibility(View.VISIBLE);
			mllSearchChild.setVisibility(View.INVISIBLE);
			mIvSearch.setImageResource(R.drawable.search);
		} else {
			mllSearchMain.setVisibility(View.INVISIBLE);
			mllSearchChild.setVisibility(View.VISIBLE);
			mIvSearch.setImageResource(R.drawable.back_b);
		}
	}

	/**
	 * Starts a fresh listing: it clears the list, resets paging to offset 0 with size 20, and
	 * stores the query so later pull-downs reuse it. Category 0 hides the title because the list
	 * then holds search results across all categories.
	 */
	private void updateSearchChildPagebyType(int categoryType, String param) {
		switchToMainPage(false);
		mListSong.clear();
		mSongListAdapter.notifyDataSetChanged();
		start = 0;
		size = 20;
		mSearchContent = param;
		if (categoryType == 0) {
			mTvSongTypeTitle.setVisibility(View.GONE);
		} else {
			mTvSongTypeTitle.setVisibility(View.VISIBLE);
		}
		gainCategorySongs(param);
	}

	/**
	 * Requests one page at offset start. On success the returned songs are appended and start
	 * advances by their count: start 20 with 20 returned becomes 40. An empty page leaves both the
	 * list and start unchanged. finishPullUI runs on every path, including no network, failure and
	 * parse errors, so a pull gesture never stays stuck.
	 */
	private void gainCategorySongs(String param) {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			finishPullUI();
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(
				R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");

		String url = "https://www.songserver.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETMUSICLIST;
		Map<String, String> params = new HashMap<>();
		params.put(Constants.PARM_CATEGORY, mCategoryType + "");
		// The search key is sent only for a non-empty query, so category listings carry no search
		// parameter.
		if (!TextUtils.isEmpty(param)) {
			params.put(Constants.PARM_SEARCH_CONTENT, param);
		}
		params.put(Constants.PARM_START, start + "");
		params.put(Constants.PARM_SIZE, size + "");

		Log.d("TestData", String.format("%d,%d,%d,%s", mCategoryType, start,
				size, param));
		Log.d("TestData", "url is " + url);

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("登陆失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
				// 刷新PULLUI
				finishPullUI();
			}

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);
				try {
					SongInfoResponseResData resData = gson.fromJson(response,
							SongInfoResponseResData.class);
					if (resData.isSuccess()) {
						List<SongInfoModel> list = resData.data.songList;
						if (list != null && list.size() > 0) {
							for (int i = 0; i < list.size(); i++) {
								mListSong.add(list.get(i));
							}
							start += list.size();
							// The adapter is told whether the list covers all categories (0) or a
							// single one, so it can vary how rows are shown.
							if (mCategoryType > 0) {
								mSongListAdapter.setSongType(false);
							} else {
								mSongListAdapter.setSongType(true);
							}
							mSongListAdapter.notifyDataSetChanged();
						}

						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(
								getActivity(), resData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}
				// 刷新PULLUI
				finishPullUI();
			}
		}, params);
	}

	/**
	 * Closes only the indicator for the gesture that started the request; a plain load (NONE)
	 * changes nothing. Resetting to NONE means a later plain load does not close a stale
	 * indicator.
	 */
	private void finishPullUI() {
		if (mPullType == PULLTYPE.PULLDOWN) {
			mLvSongList.onRefreshDownComplete("");
		} else if (mPullType == PULLTYPE.PULLUP) {
			mLvSongList.onRefreshUpComplete();
		}
		mPullType = PULLTYPE.NONE;
	}

	private void testAddSomeData() {
		mListSong.clear();
		for (int i = 0; i < 10; i++) {
			SongInfoModel song = new SongInfoModel();
			song.author = "朱昌耀" + i;
			song.downloadTimes = i;
			song.name = "葬花吟";
			mListSong.add(song);
		}
		mSongListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A search result reuses the current mCategoryType, so a search started from a child page
		// stays within that category; the back handler restores the search icon and clears the
		// category.
		if (requestCode == 0) {// 来自于搜索返回
			if (resultCode == Activity.RESULT_OK) {
				String param = data.getExtras().getString("msg");
				mIvSearch.setImageResource(R.drawable.back_b);
				mLlSearch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mIvSearch.setImageResource(R.drawable.search);
						switchToMainPage(true);
						mCategoryType = 0;
						mLlSearch.setOnClickListener(null);
					}
				});

				// 开始查找
				updateSearchChildPagebyType(mCategoryType, param);
			}
		} else if (requestCode == 2020) {// 来自于详情页面的下载次数修改
			// The count is applied only if it is positive and mClickIndex still points inside the
			// list, since a refresh may have shrunk or replaced the list while the details screen
			// was open.
			if (resultCode == Activity.RESULT_OK) {
				int times = data.getExtras().getInt("downloadtimes");
				Log.d("TestData", "times is " + times);
				if (times > 0 && mClickIndex >= 0
						&& mClickIndex < mListSong.size()) {
					mListSong.get(mClickIndex).downloadTimes = times;
					mSongListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void initData() {

	}

	private void updateData() {

	}

	/**
	 * NONE is the idle state between requests; PULLDOWN and PULLUP are set by the refresh listener
	 * just before gainCategorySongs.
	 */
	private enum PULLTYPE {
		PULLDOWN, PULLUP, NONE;
	}
}
