/*
 * Shows the signed-in user's profile page and handles logout. One shared click listener sends taps
 * on the avatar, name, favorites, downloads, VIP center and logout rows either to other screens or
 * to the logout request. User data is read from the AppContext singleton. updateUI copies the
 * nickname, phone number and avatar into the views, and onActivityResult calls it when the edit
 * screen returns. Logout posts the uid and token asynchronously behind a progress dialog the user
 * cannot cancel. On success it opens the login screen and finishes the other activities.
 */
package com.music.zyg.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.UserInfoResponseResData;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.ui.profile.MyDownLoadActivity;
import com.music.zyg.ui.profile.MyFavoriteActivity;
import com.music.zyg.ui.profile.ProfileEditActivity;
import com.music.zyg.ui.profile.SingleImageShowActivity;
import com.music.zyg.ui.profile.VipCenterActivity;
import com.music.zyg.utils.ActivityStackManager;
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

/**
 * 个人中心
 * 
 */
public class ProfilesFragment extends BaseFragment {
	private CircleImageView mCIV;
	private LinearLayout mllMyDownLoad;
	private LinearLayout mllMyFavorite;
	private LinearLayout mllProfileItem;
	private LinearLayout mllVipCenter;
	private RelativeLayout mRlLogout;
	private TextView mTvNickName;
	private TextView mTvUserName;
	/**
	 * Shared by every view wired in initView. The profile row and the nickname both open the edit
	 * screen with request code 0, which onActivityResult matches in order to refresh the page.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.ll_profile_item:
			case R.id.tv_nickname:
				intent = new Intent(mCtx, ProfileEditActivity.class);
				startActivityForResult(intent, 0);
				break;
			case R.id.iv_profile_img:
				intent = new Intent(mCtx, SingleImageShowActivity.class);
				// Passes the stored photo string to the image viewer under the key "uri".
				intent.putExtra("uri", AppContext.getInstance().getUserInfo().getPhoto());
				startActivity(intent);
				break;
			case R.id.ll_myfavirate:
				intent = new Intent(mCtx, MyFavoriteActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_mydownload:
				intent = new Intent(mCtx, MyDownLoadActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_logout:
				doLogout();
				break;
			case R.id.ll_vip_center:
				intent = new Intent(mCtx, VipCenterActivity.class);
				startActivity(intent);
				break;
			}

		}
	};
	private int count=0;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_profiles, container, false);
		initView(view);
		initData();
		return view;
	}

	private void initData() {

	}

	/**
	 * Looks up each view and attaches the single mListener. A view's id must match a case in that
	 * listener's switch for a tap to do anything.
	 */
	private void initView(View view) {
		mCIV = (CircleImageView) view.findViewById(R.id.iv_profile_img);
		mllMyDownLoad = (LinearLayout) view.findViewById(R.id.ll_mydownload);
		mllMyFavorite = (LinearLayout) view.findViewById(R.id.ll_myfavirate);
		mllProfileItem = (LinearLayout) view.findViewById(R.id.ll_profile_item);
		mRlLogout = (RelativeLayout) view.findViewById(R.id.rl_logout);
        mllVipCenter = (LinearLayout) view.findViewById(R.id.ll_vip_center);
		mTvNickName = (TextView) view.findViewById(R.id.tv_nickname);
		mTvUserName = (TextView) view.findViewById(R.id.tv_username);
		mCIV.setOnClickListener(mListener);
		mllProfileItem.setOnClickListener(mListener);
		mllMyFavorite.setOnClickListener(mListener);
		mllMyDownLoad.setOnClickListener(mListener);
		mllVipCenter.setOnClickListener(mListener);
		mTvNickName.setOnClickListener(mListener);
		mRlLogout.setOnClickListener(mListener);
		view.findViewById(R.id.tv_privacy).setOnClickListener(mListener);
		view.findViewById(R.id.tv_police).setOnClickListener(mListener);
		
		
		Log.d("TestData", "tv....");;
		

	}

	/**
	 * Returns with a toast before showing any dialog when there is no network. Otherwise every
	 * callback path closes the dialog with dismissAllowingStateLoss, so it still closes if the
	 * fragment's state has already been saved.
	 */
	private void doLogout() {
		if (!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.logouting);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "");
		String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH + Constants.REST_LOGOUT;
		Map<String, String> params = new HashMap<String, String>();
		// The numeric uid is concatenated with "" to turn it into a request parameter string.
		params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());

		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("登出失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "doLogin in MainActivity token is " + response);
				try {
					// If parsing throws, or a null result makes resp.isSuccess() throw, control
					// falls to the catch, which only closes the dialog and shows no toast.
					UserInfoResponseResData resp = gson.fromJson(response, UserInfoResponseResData.class);
					if (!resp.isSuccess()) {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, resp.getCode()));
						dialogFragment.dismissAllowingStateLoss();
						return;
					}
					dialogFragment.dismissAllowingStateLoss();
					// Overwrites the saved number and password with empty strings before the user
					// is sent to the login screen.
					Utils.saveNumberAndPwd("", "");
				
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.putExtra("ISSINGLEPAGE", true);
					ProfilesFragment.this.startActivity(intent);
					// Runs after the login activity is started, so LoginActivity is the activity
					// kept while all others in the stack are finished.
					ActivityStackManager.getInstance().finishAllActivityExcept(LoginActivity.class);
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}

			}
		}, params);
	}

	/**
	 * Does nothing when no user info is loaded. An empty nickname or username leaves the text
	 * already shown in that view.
	 */
	public void updateUI() {
		Log.d("TestData", "11tv....");;
		if (AppContext.getInstance().getUserInfo() != null) {
			String nickName = AppContext.getInstance().getUserInfo().getNickname();
			String userName = AppContext.getInstance().getUserInfo().getUsername();
			
			Log.d("TestData", "22tv....");;

			if (!TextUtils.isEmpty(nickName)) {
				mTvNickName.setText(nickName);
			}
			if (!TextUtils.isEmpty(userName)) {
				mTvUserName.setText("手机号: "+userName);
			}

			// The avatar comes from the first source that applies. A file in the temp directory
			// named after the URI's file name is decoded locally with no network request.
			// Otherwise a URI containing "http" is loaded over the network. Any other URI leaves
			// the image unchanged.
			String uri = AppContext.getInstance().getUserInfo().getPhoto();
			if (!TextUtils.isEmpty(uri)) {

				String fileName = Utils.getFileNameWithEx(uri);
				final String path = AppContext.getInstance().getTempPath() + "/" + fileName;
				File file = new File(path);
				// The isDirectory check keeps a folder with the same name from being passed to the
				// bitmap decoder.
				if (file.exists() && !file.isDirectory()) {
					mCIV.setImageBitmap(ImageUtils.getLoacalBitmap(path));
				} else if (uri.contains("http")) {

					OkHttpClientManager.displayImage(mCIV, uri);
				} else {
					return;
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		count++;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 0, the edit screen, triggers a refresh. resultCode is not checked, so
		// the refresh also runs when the edit is cancelled.
		if (requestCode == 0) {
			updateUI();
		}
	}
}
