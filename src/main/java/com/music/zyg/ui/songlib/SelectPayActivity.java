/*
 * Shows a full-width panel at the bottom of the screen for choosing how to pay the price passed in
 * the priceId and price extras. A shared listener tracks the choice in payType, 1 for WeChat and 2
 * for Alipay. Paying with Alipay only shows a toast. Paying with WeChat posts an order to the
 * server and hands the returned WXPayBean to sendWXpayOrderInfo, which sends the WeChat payment
 * request and finishes the activity. Every finish plays the close animation read from the theme in
 * onCreate.
 */
package com.music.zyg.ui.songlib;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.WXPayBean;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.WxPayResData;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class SelectPayActivity extends BaseActivity{

    private LinearLayout mLlZfb =null;
    private LinearLayout mLlWeixin = null;
    private RelativeLayout mRlClose = null;
    private RelativeLayout mRlPay = null;
    private ImageView mSelectedWeiXin;
    private ImageView mSelectedZfb;
    /**
     * Stays -1 when the activity starts without extras.
     */
    private int priceId = -1;
    /**
     * Holds whole units only; see initData.
     */
    private int price = 0;
    private int payType = 1;//提交订单时使用，1微信支付 2支付宝支付
    /**
     * Animation resources read from the theme in onCreate and applied in finish; 0 when the theme
     * defines none.
     */
    protected int activityCloseEnterAnimation;
    protected int activityCloseExitAnimation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pay);

        // Activity打开、关闭效果
        TypedArray activityStyle = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowAnimationStyle });
        // The theme's windowAnimationStyle is read first, then the close enter and exit animations
        // are looked up inside that style; each TypedArray is recycled before the next one is
        // obtained.
        int windowAnimationStyleResId = activityStyle.getResourceId(0, 0);
        activityStyle.recycle();
        activityStyle = getTheme().obtainStyledAttributes(windowAnimationStyleResId,
                new int[] { android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation });
        activityCloseEnterAnimation = activityStyle.getResourceId(0, 0);
        activityCloseExitAnimation = activityStyle.getResourceId(1, 0);
        activityStyle.recycle();

        // Anchors the window to the bottom edge and stretches it to the screen width, which gives
        // the panel its layout.
        getWindow().setGravity(Gravity.BOTTOM);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);

        initData();
        initUI();
    }

    private void initData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // getInt and getFloat return 0 for a missing key. The cast drops the fraction of the
            // float price, so 12.5 becomes 12 before it is sent with the order.
            priceId = bundle.getInt("priceId");
            price = (int) bundle.getFloat("price");
        }
    }

    /**
     * Registers the app id with the WeChat SDK and only logs the result. It then builds a PayReq
     * from the server's order fields on a new thread and sends it. packageValue is the fixed value
     * Sign=WXPay rather than a server field. The activity finishes right after sending, using its
     * close animation.
     */
    public void sendWXpayOrderInfo(final WXPayBean wxPayBean){
        final IWXAPI WXapi = WXAPIFactory.createWXAPI(mCtx, null);
        boolean success = WXapi.registerApp("YOUR_WX_APP_ID");
        Log.d("TestData1", "register app2 " + success);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayReq request = new PayReq();
                request.appId = wxPayBean.getAppid();
                request.partnerId = wxPayBean.getPartnerid();
                request.prepayId= wxPayBean.getPrepayid();
                request.nonceStr= wxPayBean.getNoncestr();
                request.timeStamp=wxPayBean.getTimestamp();
                request.packageValue="Sign=WXPay";
                request.sign= wxPayBean.getSign();
                WXapi.sendReq(request);
                finish();
            }
        };
        new Thread(payRunnable).start();
    }

    /**
     * Posts uId, token, payMethod, priceId and price to create the order; with no network it only
     * shows a toast.
     */
    private void gainPayInfoAndPay(){
        if(!NetWrapper.isNetworkAvailable()){
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreshop.example/" + Constants.SERVER_BASE_PATH + Constants.REST_ADD_ORDER;
        Log.d("TestData",url);
        Map<String,String> param = new HashMap<String,String>();
        param.put(Constants.PARM_UID,AppContext.getInstance().getUserInfo().getuId() + "");
        param.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        param.put("payMethod", payType + "");
        param.put(Constants.PARM_PRICEID, priceId + "");
        param.put("price", price + "");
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
                Log.d("TestData", "response4 is " + response);
                try {
                    WxPayResData data = gson.fromJson(response, WxPayResData.class);
                    if (data.isSuccess()) {
                        WXPayBean wxPayBean = data.data;
                        // A successful reply without data is only logged, so the panel stays open
                        // with no message.
                        if(wxPayBean != null){
                            sendWXpayOrderInfo(wxPayBean);
                        }else {
                            Log.e("lhu","data is empty");
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, data.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // A response that fails to parse only closes the dialog, and no payment is
                    // started.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        },param);
    }

    /**
     * One listener serves all four views and tells them apart by id; payType starts at 1, so
     * pressing pay without choosing a method uses WeChat.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_close:
                    finish();
                    break;
                case R.id.ll_weixin:
                    mSelectedWeiXin.setVisibility(View.VISIBLE);
                    mSelectedZfb.setVisibility(View.INVISIBLE);
                    payType = 1;
                    break;
                case R.id.ll_zfb:
                    mSelectedWeiXin.setVisibility(View.INVISIBLE);
                    mSelectedZfb.setVisibility(View.VISIBLE);
                    payType = 2;
                    break;
                case R.id.rl_pay:
                    // Only payType 1 reaches gainPayInfoAndPay; with 2 the panel stays open after
                    // the toast.
                    if(payType == 2){
                        Utils.showToast("暂不支持支付宝支付");
                    }else {
                        gainPayInfoAndPay();
                    }
                    break;
            }
        }
    };

    private void initUI() {
        mRlClose = (RelativeLayout) findViewById(R.id.rl_close);
        mRlPay = (RelativeLayout)findViewById(R.id.rl_pay);
        mLlWeixin = (LinearLayout) findViewById(R.id.ll_weixin);
        mLlZfb = (LinearLayout) findViewById(R.id.ll_zfb);
        mSelectedWeiXin = (ImageView) findViewById(R.id.iv_weixin_checked);
        mSelectedZfb = (ImageView) findViewById(R.id.iv_zfb_checked);

        mRlClose.setOnClickListener(mListener);
        mLlZfb.setOnClickListener(mListener);
        mLlWeixin.setOnClickListener(mListener);
        mRlPay.setOnClickListener(mListener);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the theme's close animation replaces the default transition
        // on every finish, including the one after a payment request is sent.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
