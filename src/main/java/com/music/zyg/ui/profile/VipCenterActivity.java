/*
 * Shows the signed-in user's membership screen: display name, coin count, membership end date and
 * a status-dependent label on the pay row, all read from the VIP info held on AppContext's user
 * object. onCreate looks up the views and fills them from the cached data. Each onResume then
 * posts the user's uId and token to the server, and a successful reply overwrites the cached flag,
 * coin and dates before updateData redraws. The pay row either requests a free trial through
 * addTry, when getVipStatus reports -1, or opens the join screen. Every request shows a cancelable
 * progress dialog that its callbacks dismiss.
 */
package com.music.zyg.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class VipCenterActivity extends BaseActivity{

    private TextView tvTitle = null;
    private LinearLayout llBack = null;

    /**
     * View references looked up once in initUI and written by updateData, so they must be set
     * before updateData first runs.
     */
    private LinearLayout mLlCoinToCharge = null;
    private LinearLayout mLlChargeHistory = null;
    private TextView mTvCoinCounts = null;
    private TextView mTvVipOverdue = null;
    private TextView mTvVipName = null;
    private RelativeLayout mRlVipPay = null;
    private TextView mTvVipStatus = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView; the platform title bar is dropped in favour of the layout's own title
        // row.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        // initUI must run before updateData, which writes into the views it looks up; updateData
        // here shows the cached values until the request started in onResume replaces them.
        initUI();
        updateData();
    }

    private void initUI() {
        //titlebar
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);

        mLlCoinToCharge = (LinearLayout) findViewById(R.id.ll_tocharge);
        mLlChargeHistory = (LinearLayout) findViewById(R.id.ll_charge_history);
        mTvCoinCounts = (TextView) findViewById(R.id.tv_coin_count);
        mTvVipOverdue = (TextView) findViewById(R.id.tv_vip_overdue);
        mTvVipName = (TextView) findViewById(R.id.tv_vip_name);
        mRlVipPay = (RelativeLayout) findViewById(R.id.rl_vip_pay);
        mTvVipStatus = (TextView) findViewById(R.id.tv_vip_status);

        tvTitle.setText("会员中心");
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLlCoinToCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, ChargeActivity.class);
                startActivity(intent);
            }
        });
        mLlChargeHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, ChargeHistoryActivity.class);
                startActivity(intent);
            }
        });
        // The action is chosen from getVipStatus at click time: -1 (flag below 1 and no end date)
        // sends the trial request, and any other value opens JoinVipActivity.
        mRlVipPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getVipStatus() == -1){
                    addTry();
                }else {
                    Intent intent = new Intent(mCtx, JoinVipActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and again each time the screen returns to the foreground, including
        // after coming back from the charge, history or join screens, so the VIP data is fetched
        // anew each time.
        gainVipInfo();
    }
    /**
     * Asks the server to start a trial for the current user and, on success, copies the returned
     * vipInfo into the cached user data and redraws; with no network it only shows a toast and
     * sends nothing.
     */
    private void addTry(){
        boolean netStatus = NetWrapper.isNetworkAvailable();
        if (!netStatus) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        // Each reachable branch below dismisses this with dismissAllowingStateLoss, which does not
        // throw if the activity's state has already been saved.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.musicsite.example/"
                + Constants.SERVER_BASE_PATH + "/mobile/user/addTry";
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns the id into the String the parameter map needs.
        params.put("uId", ""+AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure only dismisses the dialog: no message is shown and the
                // cached data is left as it was.
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                // Any exception while reading the reply, such as a missing vipInfo object or a
                // non-numeric flag, is caught and only dismisses the dialog; fields stored before
                // the failure stay stored and updateData is not called.
                try {
                    ResponseData resData = gson.fromJson(response, ResponseData.class);
                    if (resData.isSuccess()) {
                        JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject jsonObj = (JsonObject) jsonElement;

                            JsonObject jsonDatacontents = jsonObj.getAsJsonObject("data");
                            if (jsonDatacontents != null) {//data
                                JsonObject vipInfo = jsonDatacontents.getAsJsonObject("vipInfo");
                                // Each field is copied only when present, so a reply that omits
                                // one keeps the cached value; the date fields are also skipped
                                // when they are JSON null, since getAsString throws on a JsonNull.
                                if (vipInfo.has("flag")) {
                                    int flag = vipInfo.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                                if (vipInfo.has("coin")) {
                                    int coin = vipInfo.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                                if (vipInfo.has("startDate") && !vipInfo.get("startDate").isJsonNull()) {
                                    String startDate = vipInfo.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                                }
                                if (vipInfo.has("endDate") && !vipInfo.get("endDate").isJsonNull()) {
                                    String endDate = vipInfo.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                                }
                                // Redraws only after all four fields are stored, so getVipStatus
                                // and the date text see the new flag and end date together.
                                updateData();
                            }
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    }else{
                        // The error code is turned into a message by ErrorMap and shown; the
                        // cached data is not touched.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
    /**
     * Fetches the current VIP info with the same parameters and the same field-by-field copying as
     * addTry, but from the getVipInfo endpoint.
     */
    private void gainVipInfo() {
        boolean netStatus = NetWrapper.isNetworkAvailable();
        if (!netStatus) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.musicsite.example/"
                + Constants.SERVER_BASE_PATH + "/mobile/user/getVipInfo";
        Map<String, String> params = new HashMap<String, String>();
        params.put("uId", ""+AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        Log.d("TestData", "uId is "+AppContext.getInstance().getUserInfo().getuId());
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData", response);
                Gson gson = new Gson();
                ResponseData resData = gson.fromJson(response, ResponseData.class);
                // A failed reply shows the ErrorMap message for its code and leaves the cached
                // data unchanged.
                if (resData.isSuccess()) {
                    JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                    if (jsonElement instanceof JsonObject) {
                        JsonObject jsonObj = (JsonObject) jsonElement;

                        JsonObject jsonDatacontents = jsonObj.getAsJsonObject("data");
                        if (jsonDatacontents != null) {//data
                            JsonObject vipInfo = jsonDatacontents.getAsJsonObject("vipInfo");
                            if (vipInfo.has("flag")) {
                                int flag = vipInfo.get("flag").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                            }
                            if (vipInfo.has("coin")) {
                                int coin = vipInfo.get("coin").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                            }
                            if (vipInfo.has("startDate") && !vipInfo.get("startDate").isJsonNull()) {
                                String startDate = vipInfo.get("startDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                            }
                            if (vipInfo.has("endDate") && !vipInfo.get("endDate").isJsonNull()) {
                                String endDate = vipInfo.get("endDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                            }
                            // Called after the fields are stored so the screen reflects the
                            // fetched flag, coin and end date.
                            updateData();
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                }else{
                    Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
    /**
     * Returns the cached flag, except that a flag below 1 with no stored end date becomes -1, the
     * state that offers the trial. For example, flag 0 with an empty end date gives -1, flag 0
     * with an end date stays 0, and flag 2 is returned as 2 whatever the date.
     */
    private int getVipStatus(){
        int status = AppContext.getInstance().getUserInfo().getVipInfo().getFlag();
        if(status < 1 && TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())){
            status = -1;
        }
        return status;
    }
    /**
     * Writes the cached VIP info and the user's name into the views; it relies on initUI having
     * run and is called again after each successful reply.
     */
    private void updateData(){
        Toast.makeText(this, "updateData",Toast.LENGTH_SHORT);
        int status = getVipStatus();
        // The end date is stored with a time part and shown as the day only: a value in the form
        // yyyy-MM-dd 23:59:59 is parsed by "to" and reformatted by "from" to yyyy-MM-dd. A parse
        // failure is printed and leaves date empty, so the screen then shows the not-purchased
        // text.
        SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat to = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = "";
        String endDate = AppContext.getInstance().getUserInfo().getVipInfo().endDate;
        if(endDate != null && endDate.length() > 0) {
            try {
                date = from.format(to.parse(endDate));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(TextUtils.isEmpty(date)){
            mTvVipOverdue.setText("您尚未购买会员");
        }else{
            mTvVipOverdue.setText(date + "过期");
        }
        // Status 1 or 2 labels the row as renewal, 0 as purchase and -1 as free trial; any other
        // flag leaves the label as it was.
        if(status == 1 || status == 2){
            mTvVipStatus.setText("会员续费");
        }else if(status == 0){
            mTvVipStatus.setText("购买会员");
        }else if(status == -1){
            mTvVipStatus.setText("免费体验");
        }
        // The coin count is shown with a unit suffix appended.
        mTvCoinCounts.setText(AppContext.getInstance().getUserInfo().getVipInfo().coin + "个");
        // Prefers the nickname and falls back to the username when the nickname is null or empty.
        if(AppContext.getInstance().getUserInfo().getNickname() != null && AppContext.getInstance().getUserInfo().getNickname().length() > 0){
            mTvVipName.setText(AppContext.getInstance().getUserInfo().getNickname());
        }else {
            mTvVipName.setText(AppContext.getInstance().getUserInfo().getUsername());
        }
    }

    /**
     * Posts a price-list request with type 2; on success it reads the price list from the reply
     * data and dismisses the dialog, and on an error code it shows the ErrorMap message.
     */
    private void gainPriceList() {
        boolean netStatus = NetWrapper.isNetworkAvailable();
        if (!netStatus) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.musicsite.example/"
                + Constants.SERVER_BASE_PATH + Constants.REST_GETPRICELIST;
        Log.d("TestData",url);
        Map<String, String> params = new HashMap<String, String>();
        // The type is sent as the string "2", built by concatenation because the parameter map
        // holds only strings.
        params.put(Constants.PARM_TYPE, "" + 2);
        Utils.printRequestParameter(url,params);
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
                try {
                    PriceListResponseResData resData = gson.fromJson(response, PriceListResponseResData.class);

                    if (resData.isSuccess()) {
                        List<VipPriceModel> priceLists = resData.data.priceList;

                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // A parse failure, including a reply without a data object, only dismisses the
                    // dialog.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
}
