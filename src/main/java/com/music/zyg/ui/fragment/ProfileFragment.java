/*
 * Shows the profile page: the user's name, id and avatar when user info exists, a login prompt
 * otherwise, and entries that open other screens. initView registers the fragment itself as click
 * listener on every entry, so onClick routes all of them by view id. updateUI switches between the
 * logged-in and not-logged-in layouts; it runs when the view is built and again when the account
 * settings screen, started with request code 1, returns RESULT_OK. The avatar comes from a cached
 * file under the app's temp path when present, otherwise it is loaded from its URL.
 */
package com.music.zyg.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.ui.profile.ContactUsActivity;
import com.music.zyg.ui.profile.MemberCenterActivity;
import com.music.zyg.ui.profile.MyDownLoadActivity;
import com.music.zyg.ui.profile.ProfileEditActivity;
import com.music.zyg.ui.profile.WebViewActivity;
import com.music.zyg.ui.training.BlankPaperActivity;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CircleImageView;

import java.io.File;

/**
 * 我的
 */
public class ProfileFragment extends BaseFragment {
    private CircleImageView mAvatarView;
    private TextView mNameView;
    private TextView mTimeView;
    private TextView mZygIdView;
    private TextView mUnloginView;

    private View mLoginLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        initView(v);
        initData();
        return v;
    }

    private void initView(View view) {
        mNameView = (TextView) view.findViewById(R.id.tv_name);
        mAvatarView = (CircleImageView) view.findViewById(R.id.iv_avatar);
        mTimeView = (TextView) view.findViewById(R.id.tv_study_time);
        mLoginLayout = (View)view.findViewById(R.id.llyt_login);
        // Study time is always shown as zero hours; nothing in this class updates it.
        mTimeView.setText(getString(R.string.study_time) + "0小时");
        mZygIdView = (TextView) view.findViewById(R.id.tv_zyg_id);
        mUnloginView = (TextView) view.findViewById(R.id.tv_not_login);

        String unloginStr = getString(R.string.not_login);
        SpannableString uSt = new SpannableString(unloginStr);
        // The underline spans the whole prompt, from index 0 to its full length.
        uSt.setSpan(new UnderlineSpan(), 0, unloginStr.length(), 0);
        mUnloginView.setText(uSt);

        view.findViewById(R.id.llyt_account_setting).setOnClickListener(this);
        view.findViewById(R.id.llyt_member_center).setOnClickListener(this);
        view.findViewById(R.id.llyt_my_download).setOnClickListener(this);
        view.findViewById(R.id.llyt_exercise_paper).setOnClickListener(this);
        view.findViewById(R.id.llyt_contact_us).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_privacy)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.tv_police)).setOnClickListener(this);
        // updateUI writes to the views found above, so it must run after them.
        updateUI();
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llyt_account_setting:
                startAccountSettingActivity();
                break;
            case R.id.llyt_member_center:
                startMemberCenterActivity();
                break;
            case R.id.llyt_my_download:
                // The download screen opens only when Utils.checkPermission reports the
                // write-storage permission; otherwise a toast is shown and no permission is
                // requested.
                if(Utils.checkPermission(mCtx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    startDownloadActivity();
                else
                    showToast(R.string.storage_permission);
                break;
            case R.id.llyt_exercise_paper:
                startBlankPaperActivity();
                break;
            case R.id.llyt_contact_us:
                startContactUsActivity();
                break;
            case R.id.tv_privacy:
                // Both policy pages share startWebActivity and differ only in address and title.
                startWebActivity("http://app-server.example/site/privacy", "隐私政策");
                break;
            case R.id.tv_police:
                startWebActivity("http://app-server.example/site/service", "服务协议");
                break;
        }
    }

    public void updateUI() {
        if(AppContext.getInstance().getUserInfo() != null) {
            String nickName = AppContext.getInstance().getUserInfo().getNickname();
            String loginName = AppContext.getInstance().getUserInfo().getUsername();
            // The nickname wins over the login name; if both are empty the name view keeps
            // whatever text it had.
            if(!TextUtils.isEmpty(nickName))
                mNameView.setText(nickName);
            else if(!TextUtils.isEmpty(loginName))
                mNameView.setText(loginName);
            // The id line always shows the username, even when the nickname is used as the display
            // name.
            mZygIdView.setText(getString(R.string.zyg_id) + AppContext.getInstance().getUserInfo().getUsername());

            //刷新头像
            String headUrl = AppContext.getInstance().getUserInfo().getPhoto();
            if (!TextUtils.isEmpty(headUrl)) {
                // The cache file name is derived from the photo URL by Utils.getFileNameWithEx and
                // placed directly under the app's temp path.
                String name = Utils.getFileNameWithEx(headUrl);
                String filePath = AppContext.getInstance().getTempPath() + "/" + name;
                File f = new File(filePath);
                // A local copy takes precedence and avoids a network load; a directory with that
                // name is not used as a cache.
                if (f.exists() && !f.isDirectory()) {
                    Bitmap bitmap = ImageUtils.getLoacalBitmap(filePath);
                    mAvatarView.setImageBitmap(bitmap);
                } else {
                    // A photo value without "http" and without a cached file leaves the avatar as
                    // it was.
                    if (headUrl.contains("http")) {
                        OkHttpClientManager.displayImage(mAvatarView, headUrl);
                    }
                }
            }
            mLoginLayout.setVisibility(View.VISIBLE);
            mUnloginView.setVisibility(View.GONE);
        } else {
            mLoginLayout.setVisibility(View.GONE);
            mUnloginView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the account settings screen uses request code 1, and only a RESULT_OK return
        // repaints the profile.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            updateUI();
        }
    }

    /*页面跳转*/
    private void startDownloadActivity() {
        Intent intent = new Intent(mCtx, MyDownLoadActivity.class);
        startActivity(intent);
    }

    private void startMemberCenterActivity() {
        Intent intent = new Intent(mCtx, MemberCenterActivity.class);
        startActivity(intent);
    }

    private void startAccountSettingActivity() {
        Intent intent = new Intent(mCtx, ProfileEditActivity.class);
        startActivityForResult(intent, 1);
    }

    private void startBlankPaperActivity() {
        Intent intent = new Intent(mCtx, BlankPaperActivity.class);
        startActivity(intent);
    }

    private void startContactUsActivity() {
        Intent intent = new Intent(mCtx, ContactUsActivity.class);
        startActivity(intent);
    }

    private void startWebActivity(String url, String title) {
        Intent intent = new Intent(mCtx, WebViewActivity.class);
        // The title goes under EXTRA_SUB_INFO and the address under EXTRA_INFO; WebViewActivity
        // must read them under these keys.
        intent.putExtra(Constants.EXTRA_SUB_INFO, title);
        intent.putExtra(Constants.EXTRA_INFO, url);
        startActivity(intent);
    }
}
