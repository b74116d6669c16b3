/*
 * Shows the signed-in user's membership page: avatar, display name, account id, coin balance and
 * VIP state, with buttons that open the join-VIP and top-up screens. Each time the screen resumes,
 * it posts the user's id and token to the server. It copies the returned vipInfo fields into the
 * shared user object held by AppContext, then redraws every view from that object. initView must
 * have run before a response arrives, because updateData writes into the view fields it fills.
 */
package com.music.zyg.ui.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class MemberCenterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_center);
		initView();
	}

	/**
	 * Fetching here rather than in onCreate reloads the VIP state and balance whenever the user
	 * comes back, for example after JoinVipActivity or ChargeActivity closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		gainVipInfo();
	}

	private TextView mNameView;
	private TextView mZygIdView;
	private TextView mBalanceView;
	private TextView mVipView;
	private TextView mNotVipView;
	private ImageView mJoinVipView;
	private CircleImageView mAvatarView;

	private void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.member_center);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.llyt_charge).setOnClickListener(this);
		findViewById(R.id.iv_join_vip).setOnClickListener(this);

		mAvatarView = (CircleImageView) findViewById(R.id.iv_avatar);
		mNameView = (TextView) findViewById(R.id.tv_nickname);
		mZygIdView = (TextView) findViewById(R.id.tv_zyg_id);
		mZygIdView.setText(R.string.zyg_id);
		mBalanceView = (TextView) findViewById(R.id.tv_charge_money);
		mVipView = (TextView) findViewById(R.id.tv_vip);
		mNotVipView = (TextView) findViewById(R.id.tv_not_vip);
		mJoinVipView = (ImageView) findViewById(R.id.iv_join_vip);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_join_vip: {
			// The result of this request is not read in onActivityResult; the data is reloaded by
			// onResume when this screen returns to the front.
			startActivityForResult(new Intent(this, JoinVipActivity.class), 18);
		}
			break;
		case R.id.llyt_charge: {
			startActivityForResult(new Intent(this, ChargeActivity.class), 19);
			break;
		}
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a network it only shows a toast and leaves the views unchanged. Otherwise the
	 * progress dialog stays up until either callback dismisses it.
	 */
	private void gainVipInfo() {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/getVipInfo";
		Map<String, String> params = new HashMap<String, String>();
		params.put("uId", AppContext.getInstance().getUserInfo().getuId() + "");
		params.put("token", AppContext.getInstance().getUserInfo().getToken());
		Log.d("TestData", "uId is " + AppContext.getInstance().getUserInfo().getuId());

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// dismissAllowingStateLoss is used because the callback can arrive after the
				// activity has saved its state, where a plain dismiss would throw.
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Log.d("TestData", response);
				Gson gson = new Gson();
				// The body is parsed twice: once into ResponseData for the success flag and error
				// code, then as a generic tree to reach data.vipInfo.
				ResponseData res = gson.fromJson(response, ResponseData.class);
				if (res.isSuccess()) {
					JsonElement json = gson.fromJson(response, JsonElement.class);
					if (json instanceof JsonObject) {
						JsonObject jsonObject = ((JsonObject) json).getAsJsonObject("data");
						if (jsonObject != null) {
							JsonObject object = jsonObject.getAsJsonObject("vipInfo");
							// A field is copied only when present, so one missing from the reply
							// keeps its earlier value. The two dates are also skipped when they
							// are JSON null.
							if (object.has("flag")) {
								int flag = object.get("flag").getAsInt();
								AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
							}
							if (object.has("coin")) {
								int coin = object.get("coin").getAsInt();
								AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
							}
							if (object.has("startDate") && !object.get("startDate").isJsonNull()) {
								String startDate = object.get("startDate").getAsString();
								AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
							}
							if (object.has("endDate") && !object.get("endDate").isJsonNull()) {
								String endDate = object.get("endDate").getAsString();
								AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
							}
							updateData();
						}
					}
				} else {
					Utils.showToast(ErrorMap.getErrorMessage(mCtx, res.getCode()));
				}
				dialogFragment.dismissAllowingStateLoss();
			}

		}, params);
	}

	/**
	 * Returns -1 only when the flag is below 1 and there is no end date; otherwise it returns the
	 * flag itself. For example, flag 0 with an end date gives 0, flag 0 without one gives -1, and
	 * flag 2 gives 2.
	 */
	private int getVipStatus() {
		if (AppContext.getInstance().getUserInfo().getVipInfo().getFlag() < 1
				&& TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())) {
			return -1;
		} else {
			return AppContext.getInstance().getUserInfo().getVipInfo().getFlag();
		}
	}

	private void updateData() {
		int vipStatus = getVipStatus();
		// The avatar is decoded from the temp directory when a file with the photo's file name
		// exists. Otherwise it is loaded from the network, but only if the value contains http. An
		// empty photo leaves the avatar untouched.
		String photo = AppContext.getInstance().getUserInfo().getPhoto();
		if (!TextUtils.isEmpty(photo)) {
			String fileName = Utils.getFileNameWithEx(photo);
			String localPath = AppContext.getInstance().getTempPath() + "/" + fileName;
			File file = new File(localPath);
			if (!file.exists() || file.isDirectory()) {
				// request server
				if (photo.contains("http")) {
					OkHttpClientManager.displayImage(mAvatarView, photo);
				}
			} else {
				// read from the sdcard
				Bitmap b = ImageUtils.getLoacalBitmap(localPath);
				mAvatarView.setImageBitmap(b);
			}
		}

		// Status -1, or any value other than 0, 1 and 2, leaves these three views as the layout or
		// an earlier call set them.
		if (vipStatus == 1 || vipStatus == 2) {
			mVipView.setVisibility(View.VISIBLE);
			mNotVipView.setVisibility(View.GONE);
			mJoinVipView.setVisibility(View.GONE);
		} else if (vipStatus == 0) {
			mVipView.setVisibility(View.GONE);
			mNotVipView.setVisibility(View.VISIBLE);
			mJoinVipView.setVisibility(View.VISIBLE);
		}
		String balanceStr = getString(R.string.charge_money) + AppContext.getInstance().getUserInfo().getVipInfo().coin;
		mBalanceView.setText(balanceStr);
		if (AppContext.getInstance().getUserInfo().getNickname() != null
				&& AppContext.getInstance().getUserInfo().getNickname().length() > 0) {
			mNameView.setText(AppContext.getInstance().getUserInfo().getNickname());
		} else {
			mNameView.setText(AppContext.getInstance().getUserInfo().getUsername());
		}
		mZygIdView.setText(getString(R.string.zyg_id) + AppContext.getInstance().getUserInfo().getUsername());
	}
}
