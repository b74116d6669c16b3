/*
 * Shows the coin top-up screen. Four fixed price slots are filled from a price list fetched once
 * in onCreate. The coin balance is first shown from the cached user info and then refreshed from
 * the server on every onResume. gainPriceList appends the fetched models to mItems and calls
 * refreshData, which writes the slot texts and selects the first slot; setSelected then keeps
 * mDefaultIndex, the footer price and the slot highlighting in step. The pay button stays disabled
 * until at least one price arrives, and once enabled it only shows the charge_close toast. Both
 * requests show a cancelable progress dialog and dismiss it on every outcome.
 */
package com.music.zyg.ui.songlib;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * 充值乐谱币页面
 */

public class CoinPayActivity extends BaseActivity{

    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    /**
     * Holds the four slot views from the layout; slot i shows mItems.get(i), so the array order
     * must match charge1 to charge4.
     */
    private View[] mCoinPriceView = new View[4];
    /**
     * Index of the slot last chosen through setSelected; it starts at 0 and this class writes it
     * but never reads it.
     */
    private int mDefaultIndex = 0;
    private TextView mTvPrice;
    private RelativeLayout mRlToPay;
    private TextView mCoinBalance = null;
    /**
     * Filled only by gainPriceList, which appends without clearing; refreshData and setSelected
     * both read it by slot position.
     */
    private List<VipPriceModel> mItems = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because a window feature can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_price);
        // Views must be looked up before gainPriceList runs, since its callback writes into them
        // through refreshData.
        initUI();
        gainPriceList();
    }

    /**
     * Copies each loaded price into the slot with the same index, as the plain number in
     * tv_coin_prices and as the coin amount plus the 乐谱币 suffix in tv_coin_profit. For example, a
     * model with price 6 and coin 60 shows "6" and "60乐谱币", and because at least one model exists
     * the method also enables paying and selects slot 0, so the footer reads "6元". With an empty
     * list the slots keep their layout text and paying stays disabled.
     */
    private void refreshData() {
        for (int i=0;i<mItems.size();i++){
            VipPriceModel priceModel = mItems.get(i);
            TextView tvCoinPrice = (TextView) mCoinPriceView[i].findViewById(R.id.tv_coin_prices);
            tvCoinPrice.setText(mItems.get(i).price + "");
            TextView tvCoinProfit = (TextView)mCoinPriceView[i].findViewById(R.id.tv_coin_profit);
            tvCoinProfit.setText(mItems.get(i).coin + "乐谱币");
        }
        if(mItems.size() > 0){
            mRlToPay.setEnabled(true);
            setSelected(0);
            mTvPrice.setText(mItems.get(0).price + "元");
        }
    }

    private void initUI(){
        tvTitle = (TextView)findViewById(R.id.tv_title);
        llBack = (LinearLayout)findViewById(R.id.ll_back);
        mTvPrice = (TextView)findViewById(R.id.tv_pay_price);
        mRlToPay = (RelativeLayout)findViewById(R.id.rl_pay);
        mCoinBalance = (TextView)findViewById(R.id.tv_coin_balance);
        mCoinPriceView[0] = findViewById(R.id.charge1);
        mCoinPriceView[1] = findViewById(R.id.charge2);
        mCoinPriceView[2] = findViewById(R.id.charge3);
        mCoinPriceView[3] = findViewById(R.id.charge4);

        for(int i = 0; i < mCoinPriceView.length; i++){
            // index is a final copy of i, so each anonymous listener keeps its own slot number
            // instead of the loop variable.
            final int index = i;
            mCoinPriceView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(index);
                }
            });
        }

        tvTitle.setText("充值");
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRlToPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(CoinPayActivity.this,R.string.charge_close,Toast.LENGTH_LONG).show();
            }
        });
        // Disabled until refreshData finds at least one price.
        mRlToPay.setEnabled(false);
        // Shows the balance already held in memory so the field is not blank while gainVipInfo
        // fetches a fresh one.
        mCoinBalance.setText(AppContext.getInstance().getUserInfo().getVipInfo().coin + "");
    }

    /**
     * Tapping a slot beyond the loaded list changes nothing, so empty slots cannot be selected
     * before prices arrive. The loop visits all four slots: the chosen one gets the selected
     * background, the coin_s icon and a light purple text, and every other slot is reset to the
     * plain background, the coin icon and dark gray, so only one slot looks selected at a time.
     */
    private void setSelected(int index){
        // 价格尚未加载到该位置时忽略点击
        if (index >= mItems.size()) {
            return;
        }
        mDefaultIndex = index;
        mTvPrice.setText(mItems.get(index).price + "元");
        for (int i=0;i<4;i++){
            if(i == index){
                mCoinPriceView[i].setBackgroundResource(R.drawable.bg_vip_price_selected);
                ImageView ivCoinProfit = (ImageView)mCoinPriceView[i].findViewById(R.id.iv_coin_profit);
                ivCoinProfit.setImageResource(R.drawable.coin_s);
                TextView tvCoinProfit = (TextView)mCoinPriceView[i].findViewById(R.id.tv_coin_profit);
                tvCoinProfit.setTextColor(Color.rgb(0xbd, 0xac, 0xfb));
            }else {
                mCoinPriceView[i].setBackgroundResource(R.drawable.bg_vip_price);
                ImageView ivCoinProfit = (ImageView)mCoinPriceView[i].findViewById(R.id.iv_coin_profit);
                ivCoinProfit.setImageResource(R.drawable.coin);
                TextView tvCoinProfit = (TextView)mCoinPriceView[i].findViewById(R.id.tv_coin_profit);
                tvCoinProfit.setTextColor(Color.rgb(50, 50, 50));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start as well as on every return to the screen, so the balance is
        // refetched after another screen may have changed it.
        gainVipInfo();
    }

    /**
     * Fetches the user's VIP record with uId and token, copies the fields present into the shared
     * user info held by AppContext, then rewrites the balance text. Without network it only toasts
     * and returns, leaving the cached balance on screen.
     */
    private void gainVipInfo(){
        if(!NetWrapper.isNetworkAvailable()){
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreshop.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/getVipInfo";
        Map<String,String> param = new HashMap<>();
        param.put("uId", AppContext.getInstance().getUserInfo().getuId()+"");
        param.put("token", AppContext.getInstance().getUserInfo().getToken());
        Log.d("TestData","uId is " + AppContext.getInstance().getUserInfo().getuId());
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failed request only closes the dialog; the cached balance stays shown and no
                // message appears.
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData", "444" + response);
                Gson gson = new Gson();
                // The body is parsed once as ResponseData for the success flag and error code,
                // then again as a raw tree to reach data.vipInfo, whose fields are read one by
                // one.
                ResponseData tozaiData = gson.fromJson(response, ResponseData.class);
                if (tozaiData.isSuccess()) {
                    JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                    if (jsonElement instanceof JsonObject) {
                        JsonObject jData = ((JsonObject) jsonElement).getAsJsonObject("data");
                        if (jData != null) {
                            JsonObject vipInfo = jData.getAsJsonObject("vipInfo");
                            // Each field is copied only when present, so a partial vipInfo leaves
                            // the other cached values unchanged; the dates are also skipped when
                            // sent as JSON null, since getAsString throws on a null element.
                            if(vipInfo.has("flag")) {
                                int flag = vipInfo.get("flag").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                            }
                            if(vipInfo.has("coin")) {
                                int coin = vipInfo.get("coin").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                            }
                            if(vipInfo.has("startDate") && !vipInfo.get("startDate").isJsonNull()){
                                String startDate = vipInfo.get("startDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                            }
                            if(vipInfo.has("endDate") && !vipInfo.get("endDate").isJsonNull()){
                                String endDate = vipInfo.get("endDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                            }
                            mCoinBalance.setText(AppContext.getInstance().getUserInfo().getVipInfo().coin + "");
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                }else {
                    // ErrorMap turns the server's code into the message shown.
                    Utils.showToast(ErrorMap.getErrorMessage(getBaseContext(), tozaiData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        },param);
    }

    /**
     * Requests the price list with type "1" plus the user's uId and token, then appends the
     * returned models to mItems and redraws the slots.
     */
    private void gainPriceList(){
        if(!NetWrapper.isNetworkAvailable()){
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreshop.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETPRICELIST;
        Log.d("TestData",url);
        Map<String,String> param = new HashMap<>();
        param.put(Constants.PARM_UID,AppContext.getInstance().getUserInfo().getuId() + "");
        param.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        param.put(Constants.PARM_TYPE, "1");
        Utils.printRequestParameter(url, param);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData","gainList exception is " + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    PriceListResponseResData data = gson.fromJson(response, PriceListResponseResData.class);
                    if (data.isSuccess()) {
                        List<VipPriceModel> items = data.data.priceList;
                        // A null or empty priceList adds nothing, and refreshData then leaves
                        // paying disabled.
                        if (items != null && items.size() > 0){
                            for(int i= 0;i<items.size();i++){
                                mItems.add(items.get(i));
                            }
                        }
                        refreshData();
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, data.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // Any exception while parsing or reading the response, such as a body that is
                    // not the expected JSON, only closes the dialog and leaves the slots as they
                    // were.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        },param);
    }
}
