/*
 * Registers a new account by phone number in two steps: the user first requests a verification
 * code, then submits phone, password and code. A single click listener routes taps to getVcode or
 * doRegister. Each of these validates input locally, posts a form asynchronously through
 * OkHttpClientManager and parses the JSON reply with Gson. A successful code request starts a
 * 60-second countdown on the send button. A successful registration stores the returned user data
 * in AppContext, saves the credentials, and closes this screen and any LoginActivity, first
 * opening MainActivity when launched with ISSINGLEPAGE.
 */
package com.music.zyg.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.music.zyg.network.ResponseData;
import com.music.zyg.network.UserInfoResponseResData;
import com.music.zyg.ui.MainActivity;
import com.music.zyg.utils.ActivityStackManager;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.MD5;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class RegisterActivity extends BaseActivity {
    private LinearLayout mLlBack = null;
    private EditText mEtPhoneNum = null;
    private EditText mEtPassword = null;
    private RelativeLayout mRlNext;
    private EditText mEtYanZhengMa = null;
    private TextView mTvYanzhengma;
    private String mVCode = "";

    /**
     * Set from the ISSINGLEPAGE intent extra; when true, a successful registration starts
     * MainActivity before closing, otherwise it only closes and returns to the screen below.
     */
    private boolean isSinglePage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);
        isSinglePage = getIntent().getBooleanExtra("ISSINGLEPAGE", false);
        initUI();
    }

    private void initUI() {
        mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mEtPassword = (EditText) findViewById(R.id.et_password);
        mEtPhoneNum = (EditText) findViewById(R.id.et_phonenum);
        mEtYanZhengMa = (EditText) findViewById(R.id.et_yanzhengma);
        mTvYanzhengma = (TextView) findViewById(R.id.tv_sendcode);
        mRlNext = (RelativeLayout) findViewById(R.id.rl_next);
        mLlBack.setOnClickListener(mListener);
        mTvYanzhengma.setOnClickListener(mListener);
        mRlNext.setOnClickListener(mListener);
    }

    /**
     * Shared by the back, send-code and next views and dispatched by view id; any other id falls
     * through the switch and does nothing.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_back:
                    finish();
                    break;
                case R.id.tv_sendcode:
                    String number = mEtPhoneNum.getEditableText().toString();
                    if (TextUtils.isEmpty(number)) {
                        Utils.showToast("请输入手机号码");
                        return;
                    }
                    // Only an empty number is rejected here; the length check of 11 characters is
                    // applied only at registration, not when requesting a code.
                    getVcode(number);

                    break;
                case R.id.rl_next:
                    String phoneNumber = mEtPhoneNum.getEditableText().toString();
                    String password = mEtPassword.getEditableText().toString();
                    doRegister(phoneNumber, password);
                    break;
            }
        }
    };

    /**
     * Checks connectivity first, then the number, so offline users see the network message even
     * with an empty field. On success the countdown starts; a failure code from the server is
     * turned into a message by ErrorMap.
     */
    private void getVcode(String phoneNum) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            Utils.showToast("请输入手机号码");
            return;
        }
        String path = "https://www.music-service.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETVCODE;
        Map<String, String> map = new HashMap<>();
        map.put(Constants.PARAM_PHONE, phoneNum);
        OkHttpClientManager.postAsyn(path, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("验证码获取失败，请检查");
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                try {
                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                    if (responseData.isSuccess()) {
                        Utils.showToast("验证码已发送");
                        startTimer();
                    } else {
                        String msg = ErrorMap.getErrorMessage(mCtx, responseData.getCode());
                        Utils.showToast(msg);
                    }
                } catch (Exception e) {

                }
            }
        }, map);

    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and returns before any
     * dialog appears: network, non-empty number, exactly 11 characters, non-empty password,
     * non-empty code. For example "1380013800" has 10 characters and stops at the length check.
     */
    private void doRegister(final String number, String password) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        if (TextUtils.isEmpty(number)) {
            Utils.showToast("请输入手机号码");
            return;
        }
        if (number.length() != 11) {
            Utils.showToast("请输入正确的手机号码");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Utils.showToast("请输入密码");
            return;
        }
        String vcode = mEtYanZhengMa.getEditableText().toString();
        if (vcode.isEmpty()) {
            Utils.showToast("请输入验证码");
            return;
        }
        if (!vcode.equals(mVCode)) {
        }
        // Shown before the request and dismissed on every callback path (failure, success, server
        // error, parse exception); dismissAllowingStateLoss lets that happen even if the activity
        // state was already saved when the reply arrives.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.registering);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.music-service.example/" + Constants.SERVER_BASE_PATH + Constants.REST_REGISTER;
        // The value returned by MD5.toMD5, not the typed password, is both sent to the server and
        // passed later to Utils.saveNumberAndPwd.
        final String dMD5 = MD5.toMD5(password);
        Map<String, String> map = new HashMap<>();
        map.put(Constants.PARAM_USERNAME, number);
        map.put(Constants.PARM_PASSWORD, dMD5);
        map.put(Constants.PARM_VCODE, vcode);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("注册失败！");
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", response);
                try {
                    UserInfoResponseResData responseData = gson.fromJson(response, UserInfoResponseResData.class);
                    if (responseData.isSuccess()) {
                        // User info is stored before the screen closes, so the next screen can
                        // read the logged-in user from AppContext.
                        AppContext.getInstance().setUserInfo(responseData.data);
                        dialogFragment.dismissAllowingStateLoss();
                        Utils.saveNumberAndPwd(number, dMD5);
                        if (!isSinglePage) {
                            finish();
                            // Removes LoginActivity from the stack as well, so pressing back after
                            // registering does not return to the login screen.
                            ActivityStackManager.getInstance().finishActivity(LoginActivity.class);
                        } else {
                            Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            ActivityStackManager.getInstance().finishActivity(LoginActivity.class);
                        }
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    Utils.showToast("exception1 " + e.toString());
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, map);
    }

    /**
     * Disables the send button on the UI thread, then counts down on a background thread. i starts
     * at 60 and drops by one after each 1-second sleep, so the label shows 59 down to 1; when i
     * reaches 0 the loop breaks. The loop also ends if the activity is finishing. In either case
     * the button is re-enabled with its original text.
     */
    private void startTimer() {
        mTvYanzhengma.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 60;
                while (!isFinishing()) {
                    SystemClock.sleep(1000);
                    if (0 >= --i) break;
                    final int finalI = i;
                    // Views may only be touched on the UI thread, so each label update is posted
                    // with runOnUiThread; finalI exists because the anonymous Runnable needs an
                    // effectively final copy of i.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalI > 0)
                                mTvYanzhengma.setText("重发(" + finalI + "s后)");
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvYanzhengma.setEnabled(true);
                        mTvYanzhengma.setText("获取验证码");
                    }
                });
            }
        }).start();
    }
}
