/*
 * Shows the signed-in user's profile header, coin balance and a recharge offer, and opens the
 * payment screen. onCreate binds the views and fills the name, id and avatar from the user info
 * held by AppContext. It then requests the price list. onResume requests VIP info each time the
 * screen comes back, writes the returned fields into that shared user info, and then shows the
 * coin balance. Both requests post uId and token asynchronously. Each one opens a cancelable
 * progress dialog and dismisses it from its callbacks.
 */
package com.music.zyg.ui.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.VipPriceModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.PriceListResponseResData;
import com.music.zyg.network.ResponseData;
import com.music.zyg.ui.songlib.SelectPayActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class ChargeActivity extends BaseActivity {

    /**
     * Filled by initView. mLeftMoneyView is rewritten by gainVipInfo on every resume, and the
     * three charge views are set by gainPriceList from the first price entry.
     */
    TextView mNickNameView,mLeftMoneyView, mZygIdView, mMoneyView, mCoinView,
        mRealPayView;
    CircleImageView mAvatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, since initData writes into the views it looks up. The
        // price list is fetched once per creation, while VIP info is refetched in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        initView();
        initData();
        gainPriceList();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.charge);
        mNickNameView = (TextView) findViewById(R.id.tv_nickname);
        mLeftMoneyView = (TextView) findViewById(R.id.tv_left_money);
        mZygIdView = (TextView) findViewById(R.id.tv_zyg_id);
        mAvatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        mMoneyView = (TextView) findViewById(R.id.tv_charge_money);
        mCoinView = (TextView) findViewById(R.id.tv_charge_coin);
        mRealPayView = (TextView) findViewById(R.id.tv_charge_money_real);

        // The activity itself serves as the back row's click listener, so its handling comes from
        // the inherited onClick.
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.tv_charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are the constants priceId 1 and price 6 as a float. They are not
                // taken from the price list that gainPriceList displays.
                Intent intent = new Intent(mCtx, SelectPayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("priceId",1);
                bundle.putFloat("price",6);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        // Everything here is skipped when no user info is held, which leaves the layout's default
        // texts in place.
        if(AppContext.getInstance().getUserInfo()!=null){
            String nick = AppContext.getInstance().getUserInfo().getNickname();
            // Falls back to the username when the nickname is null or empty.
            if(!TextUtils.isEmpty(nick)) {
                mNickNameView.setText(nick);
            } else {
                mNickNameView.setText(AppContext.getInstance().getUserInfo().getUsername());
            }
            String photo = AppContext.getInstance().getUserInfo().getPhoto();
            if(!TextUtils.isEmpty(photo)) {
                // Looks for a cached copy in the temp directory under the name
                // Utils.getFileNameWithEx returns for the photo. An existing regular file is
                // decoded locally; otherwise the image is loaded from the photo URL.
                String fileName = Utils.getFileNameWithEx(photo);
                String path = AppContext.getInstance().getTempPath() + "/" + fileName;
                File file = new File(path);
                if(file.exists() && !file.isDirectory()) {
                    Bitmap bitmap = ImageUtils.getLoacalBitmap(path);
                    mAvatarView.setImageBitmap(bitmap);
                } else {
                    OkHttpClientManager.displayImage(mAvatarView, photo);
                }
            }
            // A second pass over the same photo value loads it from the URL again when it ends in
            // .jpg, .png or .jpeg. So for those suffixes the network image is requested even after
            // a cached file was shown.
            String photoUrl = AppContext.getInstance().getUserInfo().getPhoto();
            if(!TextUtils.isEmpty(photoUrl) && (photoUrl.endsWith(".jpg")||photoUrl.endsWith(".png")||photoUrl.endsWith(".jpeg"))) {
                OkHttpClientManager.displayImage(mAvatarView, AppContext.getInstance().getUserInfo().getPhoto());
            }
            // The id line is the zyg_id string followed directly by the username, with no
            // separator added here.
            mZygIdView.setText(getString(R.string.zyg_id)+AppContext.getInstance().getUserInfo().getUsername());
        }
    }

    @Override
    protected void onResume() {
        // Refetching here keeps the balance current whenever the screen returns to the foreground,
        // for example after SelectPayActivity closes.
        super.onResume();
        gainVipInfo();
    }

    private void gainVipInfo() {
        // Without a network only a toast is shown and no dialog is opened, so there is nothing to
        // dismiss.
        if(!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.music-sheets.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/getVipInfo";
        Map<String, String> params = new HashMap<>();
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        Log.d("TestData", "uId is "+AppContext.getInstance().getUserInfo().getuId());
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a transport failure the dialog closes with no message and the balance keeps
                // its previous text. dismissAllowingStateLoss avoids an exception if the activity
                // state has already been saved.
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData", "444"+response);
                Gson gson = new Gson();
                // The body is parsed twice: first into ResponseData to check success and the error
                // code, then as a raw JSON tree to reach data.vipInfo.
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                if (responseData.isSuccess()) {
                    JsonElement je = gson.fromJson(response, JsonElement.class);
                    if(je instanceof JsonObject) {
                        JsonObject jo = ((JsonObject)je).getAsJsonObject("data");
                        if(jo != null) {
                            JsonObject jb = jo.getAsJsonObject("vipInfo");
                            // Each field is copied into the shared VipInfo only when present.
                            // Absent fields, and a startDate or endDate given as JSON null, leave
                            // the stored values untouched.
                            if(jb.has("flag")) {
                                int flag = jb.get("flag").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                            }
                            if(jb.has("coin")) {
                                int coin = jb.get("coin").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                            }
                            if(jb.has("startDate")) {
                                if(!jb.get("startDate").isJsonNull()) {
                                    String sd = jb.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(sd);
                                }
                            }
                            if(jb.has("endDate")) {
                                if(!jb.get("endDate").isJsonNull()) {
                                    String ed = jb.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(ed);
                                }
                            }
                            // The balance is read back from the stored VipInfo rather than from
                            // the response, so when coin is absent the last known value is shown.
                            mLeftMoneyView.setText(AppContext.getInstance().getUserInfo().getVipInfo().coin+"");
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                } else {
                    // On a server-reported failure, the code is mapped to a message through
                    // ErrorMap and shown as a toast before the dialog closes.
                    Utils.showToast(ErrorMap.getErrorMessage(getBaseContext(), responseData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private void gainPriceList() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        // Requests the price list with type 1 alongside uId and token. Utils.printRequestParameter
        // receives the same url and params just before sending.
        String url = "https://www.music-sheets.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETPRICELIST;
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_TYPE, "1");
        Utils.printRequestParameter(url, params);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData", "gainList exception is " + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                // Any exception while parsing or reading the result, such as a malformed body or a
                // missing data object, is caught after the dialog closes, and the charge views are
                // left unchanged.
                try {
                    PriceListResponseResData responseData = gson.fromJson(response, PriceListResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<VipPriceModel> list = responseData.data.priceList;
                        // Only the first entry is used, and the listed and real-pay views get the
                        // same price. For a first entry with coin 60, the coin view reads 充值60乐谱币.
                        if (list != null && list.size() > 0) {
                            mCoinView.setText("充值"+list.get(0).coin+"乐谱币");
                            mMoneyView.setText(list.get(0).price+"元");
                            mRealPayView.setText(list.get(0).price+"元");
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }catch(Exception e){
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
}
