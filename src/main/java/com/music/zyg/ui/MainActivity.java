/*
 * Hosts the four-tab home screen, keeping a tab bar and a view pager in step through select; the
 * inner adapter creates each page's fragment on first need and caches it in activity fields.
 * onCreate asks for the phone-state permission, builds the UI, then tries a silent login from
 * stored credentials. The permission result handler chains on to the storage request. select only
 * lets the profile tab open when a user token is present and otherwise opens the login screen.
 * Once the view is posted, an agreement dialog is shown until its accept button stores a flag.
 */
package com.music.zyg.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.UserInfoResponseResData;
import com.music.zyg.ui.fragment.ExamFragment;
import com.music.zyg.ui.fragment.ProfileFragment;
import com.music.zyg.ui.fragment.SongLibFragment;
import com.music.zyg.ui.fragment.TrainingFragment;
import com.music.zyg.ui.profile.LoginActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CustomViewPager;
import com.music.zyg.widget.TabBarView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class MainActivity extends BaseActivity{
	
	
	private CustomViewPager  viewPager;
	private TabBarView tabBarView;

	/**
	 * Request codes that tell the two permission prompts apart in onRequestPermissionsResult.
	 */
	private static final int SETTING_REQUEST = 37;
	private static final int STORAGE_REQUEST = 36;
	private static final String[] STORAGE_PERMS = new String[]{
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final String[] SETTING_PERMS = new String[]{Manifest.permission.READ_PHONE_STATE};



	/**
	 * getItem builds a page's fragment on first request and stores it in the matching field.
	 * instantiateItem also fills that field, because FragmentPagerAdapter reuses a fragment the
	 * FragmentManager already holds (for example after the activity is recreated) without calling
	 * getItem, which would leave the field null.
	 */
	public class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}



		@Override
		public Fragment getItem(int pos) {
			switch (pos) {

				case TRAINING_INDEX:
					if (mTrainFragment == null) {
						mTrainFragment = new TrainingFragment();
					}
					return mTrainFragment;
				case SONGLIB_INDEX:
					if (mSongLibFragment == null) {
						mSongLibFragment = new SongLibFragment();
					}
					return mSongLibFragment;
				case PROFESSIONAL_INDEX:
					if (mExamFragment == null) {
						mExamFragment = new ExamFragment();
					}
					return mExamFragment;
				case PROFILE_INDEX:
					if (mProfileFragment == null) {
						mProfileFragment = new ProfileFragment();
					}
					return mProfileFragment;

			}
			// Reached only for positions outside 0..3, which the pager never asks for since
			// getCount returns 4.
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);

			if (fragment != null) {
				switch (position){

					case TRAINING_INDEX:
						if(mTrainFragment==null)
							mTrainFragment=(TrainingFragment) fragment;
						break;
					case SONGLIB_INDEX:
						if(mSongLibFragment==null)
							mSongLibFragment=(SongLibFragment) fragment;
						break;
					case PROFESSIONAL_INDEX:
						if(mExamFragment==null)
							mExamFragment=(ExamFragment) fragment;
						break;
					case PROFILE_INDEX:
						if(mProfileFragment==null)
							mProfileFragment=(ProfileFragment) fragment;
						break;

				}
			}
			return fragment;
		}

		public static final int TAB_COUNT = 4;

		@Override
		public int getCount() {
			return TAB_COUNT;
		}
	}

	/**
	 * Page positions derived from TAB_COUNT: training 0, song library 1, exam 2, profile 3; the
	 * pager and tab bar share these numbers.
	 */
	private final int PROFILE_INDEX = FragmentAdapter.TAB_COUNT - 1;
	private final int PROFESSIONAL_INDEX = FragmentAdapter.TAB_COUNT - 2;
	private final int SONGLIB_INDEX = FragmentAdapter.TAB_COUNT - 3;
	private final int TRAINING_INDEX = FragmentAdapter.TAB_COUNT - 4;
	private SongLibFragment mSongLibFragment = null;
	private ProfileFragment mProfileFragment = null;
	private TrainingFragment mTrainFragment = null;
	private ExamFragment mExamFragment = null;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_content);
		// Only the phone-state permission is requested here; the storage request follows from its
		// result callback.
		requestSetting();
		initUI();
		doLogin();
	}

	private void initUI()
	{
		viewPager = (CustomViewPager)findViewById(R.id.main_viewpager);
		tabBarView = (TabBarView)findViewById(R.id.home_tabBarView);
		tabBarView.setTabBarCellData(TRAINING_INDEX, R.drawable.tab_training_n, R.drawable.tab_training_p, getString(R.string.tab_training));
		tabBarView.setTabBarCellData(SONGLIB_INDEX, R.drawable.tab_songlib_n, R.drawable.tab_songlib_p, getString(R.string.tab_songlib));
		tabBarView.setTabBarCellData(PROFESSIONAL_INDEX, R.drawable.tab_professional_n, R.drawable.tab_professional_p, getString(R.string.tab_professional));
		tabBarView.setTabBarCellData(PROFILE_INDEX, R.drawable.tab_profile_n, R.drawable.tab_profile_p, getString(R.string.tab_profile));
		tabBarView.setSelected(TRAINING_INDEX);
		
		tabBarView.setOnTabBarSelectedListener(new TabBarView.OnTabBarSelectedListener()
		{

			@Override
			public void onCellSelected(int index)
			{
				select(index);
			}
			
		});
		
		final FragmentAdapter mAdapter = new FragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		// A limit of 4 - 1 = 3 keeps every other page alive, so switching tabs does not tear down
		// a page's fragment view.
		viewPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
		select(TRAINING_INDEX);
		// Posting defers the dialog until the view hierarchy is attached and the current message
		// finishes.
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				showPrivacy();
			}
		});

	}
	
	/**
	 * Returns early when a user is already loaded, when no phone or password is stored, or when
	 * the network is down (with a toast). The progress dialog cannot be cancelled, so every
	 * callback path must dismiss it. dismissAllowingStateLoss is used because the response may
	 * arrive after the activity has saved its state.
	 */
	private void doLogin()
	{
		if(null != AppContext.getInstance().getUserInfo())
		{
			return;
		}
		String phone = Utils.getPhoneNumber();
		String psw = Utils.getPassword();
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(psw))
		{
			return;
		}
		if(!NetWrapper.isNetworkAvailable())
		{
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.logining);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getSupportFragmentManager(), "");
		String path = Constants.SERVER_PREFIX+Constants.SERVER_BASE_PATH+Constants.REST_LOGIN;
		Map<String, String> params = new HashMap<>();
		params.put(Constants.PARAM_USERNAME, phone);
		params.put(Constants.PARM_PASSWORD, psw);
		OkHttpClientManager.StringCallback mCallback = new OkHttpClientManager.StringCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("登陆失败，请检查");
				dialogFragment.dismissAllowingStateLoss();
			}

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "doLogin in LoginActivity response received");
				try {
					UserInfoResponseResData userData = gson.fromJson(response, UserInfoResponseResData.class);
					// On success the user data is stored globally, the profile page is refreshed
					// if it already exists, and the pager returns to the training tab.
					if(userData.isSuccess())
					{
						AppContext.getInstance().setUserInfo(userData.data);
						dialogFragment.dismissAllowingStateLoss();
						if(null != mProfileFragment)
						{
							mProfileFragment.updateUI();
						}
						select(TRAINING_INDEX);
					}else
					{
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, userData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				}catch (Exception e)
				{
					dialogFragment.dismissAllowingStateLoss();
				}
			}
		};
		OkHttpClientManager.postAsyn(path, mCallback, params);
	}

	@Override
	public void onBackPressed() {
		onExitApp();
	}

	/**
	 * For the profile tab, a null user or an empty token yields "", so for example select(3)
	 * before login opens LoginActivity and leaves the current tab and pager unchanged. Any other
	 * index switches the pager and tab bar together. The profile refresh runs only once that
	 * fragment exists.
	 */
	public void select(int index)
	{
		if(index == PROFILE_INDEX)
		{

			String uToken = (AppContext.getInstance().getUserInfo() != null)? AppContext.getInstance().getUserInfo().token : "";
			if (TextUtils.isEmpty(uToken)) {
				Intent intent = new Intent(mCtx, LoginActivity.class);
				startActivity(intent);
				return;
			}
		}
		this.viewPager.setCurrentItem(index);
		this.tabBarView.setSelected(index);

		if(null != mProfileFragment && index == PROFILE_INDEX)
		{
			mProfileFragment.updateUI();
		}
	}

	private void requestSetting() {
		if (!Utils.checkPermission(mCtx, Manifest.permission.READ_PHONE_STATE)) {
			ActivityCompat.requestPermissions(this, SETTING_PERMS, SETTING_REQUEST);
		}
		
	}

	private void requestStorage() {
		if (!Utils.checkPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE)
				|| !Utils.checkPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, STORAGE_PERMS, STORAGE_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// An empty result array, which is what a cancelled prompt gives, counts as denied.
			// Either way the storage request follows.
			case SETTING_REQUEST: {
				boolean granted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
					showToast(R.string.setting_permission);
				}
				requestStorage();
				break;
			}
			case STORAGE_REQUEST:{
				// Both storage permissions must be reported and granted; fewer than two results is
				// treated as a denial.
				if(grantResults.length < 2){
					showToast(R.string.storage_permission);
					break;
				}
				boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED;
				if (!granted) {
					showToast(R.string.storage_permission);
				}
				break;
			}
		}

	}

	/**
	 * A stored value of 0 or less shows the dialog. Accepting writes 1, so later calls skip it.
	 * The negative button only closes the dialog, so it appears again the next time this runs.
	 */
	private void showPrivacy(){
		int privacy=  SavedDataStore.getInstance().getIntData("first_show_privacy");
		if(privacy<=0){
			AlertDialog.Builder dialog=new AlertDialog.Builder(this);
			dialog.setTitle("服务协议和隐私政策");
			dialog.setMessage("请你务必谨慎阅读、充分理解\"服务协议\"和\"隐私政策\"的各种条款。你可以在\"设置\"中管理你的授权。");
			dialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SavedDataStore.getInstance().setIntData("first_show_privacy",1);
				}
			});
			dialog.setNegativeButton("暂不使用",null);
			dialog.show();

		}
	}
}
