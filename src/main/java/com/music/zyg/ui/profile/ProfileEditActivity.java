/*
 * Lets the signed-in user edit their profile fields, replace their avatar and log out, all against
 * the user object held by AppContext. initUI binds the views and routes taps to one shared
 * listener; initData then fills the fields and shows the avatar, from a temp-directory copy or
 * from the network. An avatar change runs as a chain: the source dialog, then the camera (after a
 * runtime permission request) or the gallery, then onActivityResult gets a bitmap, saveImageToJpg
 * writes it into the temp directory and uploadPhoto posts it. The upload, modifyUserInfo and
 * doLogout each show a progress dialog and post the stored uid and token, and every callback
 * branch dismisses that dialog. mPhotoName is shared between onActivityResult and the upload
 * callbacks.
 */
package com.music.zyg.ui.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.music.zyg.network.UserInfoResponseResData;
import com.music.zyg.utils.ActivityStackManager;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

public class ProfileEditActivity extends BaseActivity{
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    private TextView mTvEditSave = null;
    private CircleImageView mIvProfileImg = null;
    private LinearLayout mLlProfileImg = null;
    private EditText mEtNickName = null;
    private EditText mEtSchoolName = null;
    private EditText mEtMajorName = null;
    private EditText mEtEmail = null;

    /**
     * The camera and the gallery both use this code, so onActivityResult tells them apart by
     * whether the result carries a Uri or extras.
     */
    private final int SELECT_PHOTO_REQUEST = 1101;
    /**
     * Holds a leading "/" so it can be appended straight to the temp path. Empty means no name has
     * been chosen yet. Once set, it is reused for later picks, so a second avatar overwrites the
     * same temp file until an upload failure clears it.
     */
    private String mPhotoName = "";
    
    /**
     * Dispatches on view id for the avatar row, the save button, the avatar image and the logout
     * text. initUI registers all four.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId){
                case R.id.ll_profile_img:
                    selectPhotoDialog();
                    break;
                case R.id.tv_edit_save:
                    modifyUserInfo();
                    break;
                case R.id.iv_profile_img:
                    Intent intent = new Intent(ProfileEditActivity.this, SingleImageShowActivity.class);
                    // The viewer gets the stored photo URL, or an empty string when no user is
                    // loaded.
                    intent.putExtra("uri", AppContext.getInstance().getUserInfo() != null ?
                            AppContext.getInstance().getUserInfo().getPhoto() : "");
                    startActivity(intent);
                    break;
                case R.id.tv_logout:
                    doLogout();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        // Must run before initData, which writes into the views that initUI looks up. In the
        // reverse order the fields would still be null.
        initUI();
        initData();
    }

    /**
     * Does nothing without a user. An empty stored field leaves the matching EditText as the
     * layout defines it.
     */
    private void initData(){
        if (AppContext.getInstance().getUserInfo() != null){
            String nickname = AppContext.getInstance().getUserInfo().getNickname();
            if (!TextUtils.isEmpty(nickname)){
                mEtNickName.setText(nickname);
            }
            String major = AppContext.getInstance().getUserInfo().getMajor();
            if (!TextUtils.isEmpty(major)){
                mEtMajorName.setText(major);
            }
            String school = AppContext.getInstance().getUserInfo().getSchool();
            if (!TextUtils.isEmpty(school)){
                mEtSchoolName.setText(school);
            }
            String email = AppContext.getInstance().getUserInfo().getEmail();
            if (!TextUtils.isEmpty(email)){
                mEtEmail.setText(email);
            }
            
            //初始化图片数据
            String imgurl = AppContext.getInstance().getUserInfo().getPhoto();
            if (!TextUtils.isEmpty(imgurl)){
                // The local candidate is the temp directory plus the file name that
                // Utils.getFileNameWithEx takes from the URL. The bitmap is read locally only when
                // that name is plain and an actual file exists there.
                String imgname = Utils.getFileNameWithEx(imgurl);
                String imgpath = AppContext.getInstance().getTempPath() + "/" + imgname;
                File file = new File(imgpath);
                if (isPlainFileName(imgname) && file.exists() && !file.isDirectory()){
                    mIvProfileImg.setImageBitmap(ImageUtils.getLoacalBitmap(imgpath));
                }else{
                    // Falls back to loading the URL into the view when no usable local copy is
                    // found.
                    OkHttpClientManager.displayImage(mIvProfileImg, imgurl);
                }
            }
            
            //获取头像的URL，并拉取数据
            String photoUrl = AppContext.getInstance().getUserInfo().getPhoto();
            if (!TextUtils.isEmpty(photoUrl)){
                // This second pass runs after the local check, so for URLs ending in .jpg, .png or
                // .jpeg the network image is requested even when a local copy was shown. The
                // suffix test is case-sensitive, so ".JPG" does not match.
                if (photoUrl.endsWith(".jpg") || photoUrl.endsWith(".png") || photoUrl.endsWith(".jpeg")){
                    OkHttpClientManager.displayImage(mIvProfileImg, AppContext.getInstance().getUserInfo().getPhoto());
                }
            }
        }
    }

    /**
     * Returns false for null, for names containing either kind of slash, and for "." or "..", so
     * the built path cannot leave the temp directory. An empty name passes; in initData the
     * isDirectory check then stops the temp directory itself from being read as an image.
     */
    private boolean isPlainFileName(String name){
        return name != null && !name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name);
    }

    private void initUI(){
        tvTitle = (TextView)findViewById(R.id.tv_title);
        llBack = (LinearLayout)findViewById(R.id.ll_back);
        mTvEditSave = (TextView)findViewById(R.id.tv_edit_save);
        // The save button is made visible here; its taps go to modifyUserInfo.
        mTvEditSave.setVisibility(View.VISIBLE);
        mEtSchoolName = (EditText)findViewById(R.id.et_school);
        mEtMajorName = (EditText)findViewById(R.id.et_major_name);
        mEtNickName = (EditText)findViewById(R.id.et_nickname);
        mEtEmail = (EditText)findViewById(R.id.et_email);
        mIvProfileImg = (CircleImageView)findViewById(R.id.iv_profile_img);
        mLlProfileImg = (LinearLayout)findViewById(R.id.ll_profile_img);
        mIvProfileImg.setOnClickListener(mListener);
        mLlProfileImg.setOnClickListener(mListener);
        mTvEditSave.setOnClickListener(mListener);

        tvTitle.setText(R.string.account_setting);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_logout).setOnClickListener(mListener);
    }
    private void selectPhotoDialog() {

        // The order of items fixes the choice index: 0 is the gallery and 1 is the camera. The
        // branch below tests for 1, so any other index opens the gallery.
        CharSequence[] strings = { "手机相册", "相机拍摄"};

        new AlertDialog.Builder(ProfileEditActivity.this).setTitle("选择图片")
                .setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {

                        if (choice == 1) {
                            if (Utils.checkPermission(mCtx, Manifest.permission.CAMERA)) {
                                startCameraActivity();
                            }else{
                                // Request code 152 must match the case in
                                // onRequestPermissionsResult, which opens the camera once the
                                // permission is granted.
                                ActivityCompat.requestPermissions(ProfileEditActivity.this, new String[]{Manifest.permission.CAMERA},  152);
                            }
                        } else {
                            // The storage permission is only checked here, not requested. Without
                            // it the user sees a toast and no picker opens.
                            if (Utils.checkPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                startPickImgActivity();
                            }else{
                                showToast(R.string.storage_permission);
                            }
                        }
                    }
                }).create().show();

    }

    /**
     * No EXTRA_OUTPUT is supplied, so the camera returns only a small thumbnail under the "data"
     * extra, which onActivityResult reads.
     */
    private void startCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, SELECT_PHOTO_REQUEST);
    }

    /**
     * ACTION_GET_CONTENT returns the chosen image as a content Uri in the result's data.
     */
    private void startPickImgActivity() {
        // 从相册选取
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = false;
        switch (requestCode) {
            case 152:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as denied.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted){
                    startCameraActivity();
                }else{
                    showToast(R.string.camera_permission);
                    return;
                }
                break;

            // Other request codes are passed to super and otherwise ignored.
            default:

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A cancelled pick usually returns null data, and then nothing
        // happens.
        if (requestCode == SELECT_PHOTO_REQUEST && data != null) {
            Uri uriData = data.getData();
            Bitmap croppedImage = null;
            if (uriData != null) {
                // A gallery Uri is first resolved to a file path and then decoded with 640 by 640
                // passed as the bounds, to limit the size of the bitmap.
                croppedImage = ImageUtils.decodeBitmap(Utils.getRealPathFromUri(mCtx, uriData), 640.0F, 640.0F);
            }else {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // This is the camera case: no Uri, only the thumbnail bitmap in the extras.
                    croppedImage = extras.getParcelable("data");
                }
            }
            if (croppedImage != null) {
                mIvProfileImg.setImageBitmap(croppedImage);
                // A new name such as "/<random uuid>.jpg" is created only when none is held. A
                // name kept from an earlier pick is reused.
                if (mPhotoName == "" || mPhotoName == null){
                    if (AppContext.getInstance().getUserInfo() != null) {
                        AppContext.getInstance().getUserInfo().getuId();
                    }
                    mPhotoName = "/" + UUID.randomUUID().toString() + ".jpg";
                }
                // For example, with temp path T the file becomes T/<uuid>.jpg. The upload success
                // handler later rebuilds this same path.
                String tempImgPath = AppContext.getInstance().getTempPath() + mPhotoName;
                // The upload runs only when the JPEG write reported success.
                if (saveImageToJpg(croppedImage, tempImgPath)) {
                    uploadPhoto(tempImgPath);
                }
            }

        }
    }

    private void uploadPhoto(String tempImgPath){
        File file = new File(tempImgPath);
        // Guards against a save that returned true but left no file.
        if (!file.exists()){
            Utils.showToast("文件不存在");
            return;
        }
        // The dialog is cancelable, and every result path below dismisses it with
        // dismissAllowingStateLoss, so it can close even after the activity has saved its state.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String strUrl = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_UPLOADPHOTO;
        Map<String, String> params = new HashMap<>();
        // A signed-in user is assumed; null user info throws here before any request is made.
        params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        try{
            // The file is sent under the field name Constants.PARM_SRCFILE together with uid and
            // token. The IOException that postAsyn declares is caught below and handled like a
            // failed upload.
            OkHttpClientManager.postAsyn(strUrl, new OkHttpClientManager.StringCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    dialogFragment.dismissAllowingStateLoss();
                    mPhotoName = "";
                }

                @Override
                public void onResponse(String response) {
                    Gson gson = new Gson();
                    try {
                        ResponseData responseData = gson.fromJson(response, ResponseData.class);
                        // ResponseData is used only for the success flag and the error code. The
                        // same text is then parsed again as a JSON tree to read data.photo.
                        if (responseData.isSuccess()){
                            String photoUrl = "";
                            JsonElement json = gson.fromJson(response, JsonElement.class);
                            if (json instanceof JsonObject) {
                                JsonObject jo = json.getAsJsonObject();
                                JsonObject joData = jo.getAsJsonObject("data");
                                if(joData != null) {
                                    String photo = "";
                                    if (joData.has("photo") ) {
                                        photo = joData.get("photo").getAsString();
                                        // Updating the cached user means initData and the image
                                        // viewer pick up the new URL later.
                                        AppContext.getInstance().getUserInfo().setPhoto(photo);
                                        photoUrl = photo;
                                    }
                                }
                            }
                            
                            dialogFragment.dismissAllowingStateLoss();
                            
                            //加载解析字符串返回的URL
                            String path = AppContext.getInstance().getTempPath() + mPhotoName;
                            File file = new File(path);
                            if (file.exists()){
                                Bitmap bm = ImageUtils.getLoacalBitmap(path);
                                mIvProfileImg.setImageBitmap(bm);
                            }else{
                                OkHttpClientManager.displayImage(mIvProfileImg, photoUrl);
                            }
                        }else{
                            // On a server-side failure mPhotoName is kept, so the next pick reuses
                            // the same file name.
                            Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                            dialogFragment.dismissAllowingStateLoss();
                        }
                    }catch (Exception e){
                        dialogFragment.dismissAllowingStateLoss();
                        mPhotoName = "";
                    }
                }
            }, file,Constants.PARM_SRCFILE, params);
        }catch (IOException e){
            mPhotoName = "";
            dialogFragment.dismissAllowingStateLoss();
            e.printStackTrace();
        }

    }
    private void modifyUserInfo(){
        // Fails fast without a network, before any dialog is shown.
        if(!NetWrapper.isNetworkAvailable()){
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String strUrl = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_MODIFYUSERINFO;
        
        Map<String, String> params = new HashMap<>();
        
        params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        Log.d("TestData", "modify userinfo");
        // All four fields are sent exactly as typed, including empty strings, so clearing a field
        // sends an empty value.
        params.put(Constants.PARM_NICKNAME, mEtNickName.getEditableText().toString());
        params.put("school", mEtSchoolName.getEditableText().toString());
        params.put("major", mEtMajorName.getEditableText().toString());
        params.put(Constants.PARM_EMAIL, mEtEmail.getText().toString());
        OkHttpClientManager.postAsyn(strUrl, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("个人信息修改失败");
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "modify response is " + response);
                try {
                    UserInfoResponseResData userInfoResData = gson.fromJson(response, UserInfoResponseResData.class);
                    if (userInfoResData.isSuccess()){
                        // The server's returned user replaces the cached one. RESULT_OK lets the
                        // calling screen know it should refresh before this activity finishes.
                        AppContext.getInstance().setUserInfo(userInfoResData.data);
                        dialogFragment.dismissAllowingStateLoss();
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, userInfoResData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }catch (Exception e){
                    // A parse failure only closes the dialog. The screen stays open with the
                    // user's edits intact.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private String temp = "";
    
    /**
     * Returns true only when opening, compressing and flushing all completed without an exception.
     * Any exception shows a toast with its text and returns false, which stops the upload. The
     * try-with-resources block closes the stream on both paths.
     */
    private boolean saveImageToJpg(Bitmap bitmap, String imagePath){
        File file = new File(imagePath);
        if (!file.exists()){
            // A failure to create the file is only logged. FileOutputStream below then either
            // creates the file itself or throws into the catch that returns false.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (OutputStream outputStream = new FileOutputStream(file)) {
            // Quality is 85 on a 0–100 scale, whatever the format of the source image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TestError", "content is " + e.toString());
            temp = e.toString();
            Utils.showToast("error is " + e.toString());
        }
        return false;
    }

    
    /**
     * Logs out on the server first, and clears the local state only after it confirms success.
     */
    private void doLogout(){
        if(!NetWrapper.isNetworkAvailable()){
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.logouting);
        // Unlike the other dialogs this one cannot be cancelled, so the user cannot act while the
        // logout is in progress.
        dialogFragment.setCancelable(false);
        dialogFragment.show(getSupportFragmentManager(), "");

        String strUrl = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_LOGOUT;
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        OkHttpClientManager.postAsyn(strUrl, new OkHttpClientManager.StringCallback() {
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
                    // The logout response is parsed as user info only to read the success flag and
                    // the error code.
                    UserInfoResponseResData userInfoResData = gson.fromJson(response, UserInfoResponseResData.class);
                    if (userInfoResData.isSuccess()) {
                        dialogFragment.dismissAllowingStateLoss();
                        // Empty saved credentials mean the stored number and password are not
                        // reused on the next launch.
                        Utils.saveNumberAndPwd("", "");
                        Intent intent = new Intent(mCtx, LoginActivity.class);
                        intent.putExtra("ISSINGLEPAGE", true);
                        startActivity(intent);
                        // LoginActivity is started before the others are finished, so after this
                        // call the login screen is the only one left in the managed stack.
                        ActivityStackManager.getInstance().finishAllActivityExcept(LoginActivity.class);
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, userInfoResData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

}
