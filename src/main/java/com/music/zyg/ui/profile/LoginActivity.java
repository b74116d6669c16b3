/*
 * Login screen: takes a phone number and password, posts the number with an MD5 hash of the
 * password, and on success stores the returned user in AppContext and saves the number and hash
 * locally. The "ISSINGLEPAGE" intent extra decides whether back exits the app and whether a
 * successful login opens MainActivity before finishing; the flag is passed on to RegisterActivity.
 * A single click listener dispatches back, register and login by view id.
 */
package com.music.zyg.ui.profile;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.UserInfoResponseResData;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.MD5;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class LoginActivity extends BaseActivity{
	private LinearLayout mLlBack = null;
	private TextView mTvRegister = null;
	private EditText mEtPhoneNum = null;
	private EditText mEtPassword = null;
	private RelativeLayout mRlLogin = null;
	private boolean isSinglePage = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		isSinglePage = getIntent().getBooleanExtra("ISSINGLEPAGE", false);
		initUI();
	}
	
	private void initUI(){
		mLlBack = (LinearLayout)findViewById(R.id.ll_back);
		mEtPassword = (EditText)findViewById(R.id.et_password);
		mEtPhoneNum = (EditText)findViewById(R.id.et_phonenum);
		mRlLogin = (RelativeLayout)findViewById(R.id.rl_login);
		
		mTvRegister = (TextView)findViewById(R.id.tv_register);
		// setFlags replaces all paint flags with underline alone, which is why anti-aliasing is
		// re-enabled on the next line.
		mTvRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		mTvRegister.getPaint().setAntiAlias(true);//抗锯齿  
		
		mLlBack.setOnClickListener(mListener);
		mTvRegister.setOnClickListener(mListener);	
		mRlLogin.setOnClickListener(mListener);
	}
	
	/**
	 * Single-page mode calls onExitApp instead of finish, since there may be no screen beneath to
	 * return to.
	 */
	private void processBack(){
		if(isSinglePage){
			onExitApp();
		}else{
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		processBack();
	}
	
	private void toRegister(){
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("ISSINGLEPAGE", isSinglePage);
		startActivity(intent);
	}
	
	/**
	 * Validates network, then number, then password, each failure showing a toast and sending
	 * nothing. The dialog is non-cancelable so the screen stays blocked until the response or
	 * failure dismisses it.
	 */
	private void doLogin(final String number, final String pwd){
		if (!NetWrapper.isNetworkAvailable()){
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		if (TextUtils.isEmpty(number)){
			Utils.showToast("请输入手机号码");
			return;			
		}
		if (TextUtils.isEmpty(pwd)){
			Utils.showToast("请输入密码");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.logining);
		dialogFragment.setCancelable(false);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_LOGIN;
		// The hash is computed once and reused both as the request parameter and as the saved
		// credential.
		final String pwdString = MD5.toMD5(pwd);
		Map<String, String> params= new HashMap<String, String>();
		params.put(Constants.PARAM_USERNAME, number);
		params.put(Constants.PARM_PASSWORD, pwdString);
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "doLogin in LoginActivity res is " + response);
				try{
					UserInfoResponseResData res = gson.fromJson(response, UserInfoResponseResData.class);
					if(res.isSuccess()){
						// User info is stored before finishing so the next screen sees a signed-in
						// user.
						AppContext.getInstance().setUserInfo(res.data);
						dialogFragment.dismissAllowingStateLoss();
						Utils.saveNumberAndPwd(number, pwdString);
						if(!isSinglePage){
							finish();
						}else{
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						}
					}else{
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, res.getCode()));
						dialogFragment.dismissAllowingStateLoss();          		
					}
				}catch(Exception ex){
					dialogFragment.dismissAllowingStateLoss();          		
				}
			}
			
			@Override
			public void onFailure(Request request, IOException exception) {
				Utils.showToast("登陆失败，请检查");
				dialogFragment.dismissAllowingStateLoss();          		
			}
		}, params);
	}
		
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.ll_back:
				processBack();
				break;
			case R.id.tv_register:
				toRegister();
				break;
			case R.id.rl_login:
				// Reads both fields at click time; empty values are rejected inside doLogin.
				String number = mEtPhoneNum.getEditableText().toString();
				String pwd = mEtPassword.getEditableText().toString();
				doLogin(number, pwd);
				break;				
			default:
				break;
			}
		}
	};
}
