/*
 * Shows the signed-in user's profile header and a VIP price, checks a typed coupon code against
 * the server to show a reduced amount, and on tap requests a payment order and hands it to the
 * WeChat SDK. onCreate binds views, fills profile data, then fetches the price list, whose first
 * entry sets mPayPrice and mPriceId; the coupon check and the order request both read these.
 * mCouponCode is set only by a successful coupon check and is cleared when the field empties or
 * the check fails. Each request that shows a progress dialog dismisses it on every response,
 * parse-error and failure path.
 */
package com.music.zyg.ui.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.VipPriceModel;
import com.music.zyg.model.WXPayBean;
import com.music.zyg.network.CouponResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.PriceListResponseResData;
import com.music.zyg.network.WxPayResData;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.ImageUtils;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.CircleImageView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class JoinVipActivity extends BaseActivity {

	/**
	 * View references, all bound in initView; initData and every network callback write into them,
	 * so they must be bound before either runs.
	 */
	CircleImageView mAvatarView =null;	
	TextView mNickNameView =null;
	TextView mZygIdView =null;
	TextView mTimeView =null;
	TextView mMoneyView =null;
	TextView mRealPayView =null;
	TextView mCoinView = null;
	EditText mInviteCodeView = null;
	TextView mInviteCodeResultView = null;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_vip);
		initView();
		initData();
		gainPriceList();
	}
	
	
	private void initView(){
		((TextView)findViewById(R.id.tv_title)).setText(R.string.join_vip);
		findViewById(R.id.ll_back).setOnClickListener(this);
		// The join button starts the order-then-pay flow with whatever price, price id and coupon
		// are current at tap time.
		findViewById(R.id.tv_join_vip).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gainPayInfoAndPay();
			}
		});
		
		mAvatarView = (CircleImageView)findViewById(R.id.iv_avatar);
		mNickNameView = (TextView)findViewById(R.id.tv_nickname);
		mZygIdView = (TextView)findViewById(R.id.tv_zyg_id);
		mTimeView = (TextView)findViewById(R.id.tv_vip_time);
		mMoneyView = (TextView)findViewById(R.id.tv_charge_money);
		mRealPayView = (TextView)findViewById(R.id.tv_charge_money_real);
		mCoinView = (TextView)findViewById(R.id.tv_coin_gift_view);
		mInviteCodeResultView = (TextView)findViewById(R.id.tv_invite_result);
		mInviteCodeView = (EditText)findViewById(R.id.tv_invite_code);
		mInviteCodeView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = mInviteCodeView.getText().toString();
				if(str.length() > 0){
					checkInviteCode(str);
				}else{
					mRealPayView.setText(mPayPrice + "元");
					mInviteCodeResultView.setText(R.string.invite_code_notwork);
					mCouponCode = null;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Does nothing when offline, with no toast. Sends uid, token and the code; it dereferences
	 * getUserInfo() directly, so a signed-in user is a precondition.
	 */
	private void checkInviteCode(String code){
		if (!NetWrapper.isNetworkAvailable()){
			return;
		}
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.CHECK_INVITE_CODE;
		Log.d("TestData", url);
		Map<String, String> params= new HashMap<String, String>();
		params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		params.put("couponCode", code);
		Utils.printRequestParameter(url, params);		
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);
				try{
					CouponResData res = gson.fromJson(response, CouponResData.class);
					if(res.isSuccess()){
						Log.d("lhu", "right!!!");
						mInviteCodeResultView.setText(R.string.invite_code_work);						
						// Only the display is discounted: with mPayPrice 30 and giftPrice 5 it
						// shows "25元", while mPayPrice stays 30 and the order later sends that
						// full value alongside mCouponCode.
						mRealPayView.setText((mPayPrice - (res.data.coupon.giftPrice)) + "元");
						mCouponCode = res.data.coupon.couponCode;
					}else{
						Log.d("lhu", "wrong!!!");
						mRealPayView.setText(mPayPrice + "元");
						mInviteCodeResultView.setText(R.string.invite_code_notwork);
						mCouponCode = null;
					}
				}catch(Exception ex){

				}
			}
			
			@Override
			public void onFailure(Request request, IOException exception) {
				Log.d("TestData", "checkInviteCode exception is " + exception.toString());
			}
		}, params);
	}
	
	/**
	 * Without a user every view keeps its layout default. The nickname falls back to the username
	 * when empty.
	 */
	private void initData(){
		if (AppContext.getInstance().getUserInfo() == null) return;
		String nickName = AppContext.getInstance().getUserInfo().getNickname();
		if (!TextUtils.isEmpty(nickName)){
			mNickNameView.setText(nickName);
		}else{
			mNickNameView.setText(AppContext.getInstance().getUserInfo().getUsername());
		}
		String photoName = AppContext.getInstance().getUserInfo().getPhoto();
		// Looks for a cached copy under the app temp path using the photo's file name; if it is
		// missing or is a directory, the image is fetched through displayImage instead.
		if (!TextUtils.isEmpty(photoName)) {
			 String fileName = Utils.getFileNameWithEx(photoName);
			 String tmpFile = AppContext.getInstance().getTempPath() + "/" +fileName;
			 File file = new File(tmpFile);
			 if (file.exists() && !file.isDirectory()){
				 Bitmap bmp = ImageUtils.getLoacalBitmap(tmpFile);
				 mAvatarView.setImageBitmap(bmp);			 
			 } else {
				 OkHttpClientManager.displayImage(mAvatarView, photoName);
			 }
			 
		}
		// Independently of the cache check above, any photo value ending in .jpg, .png or .jpeg is
		// also passed to displayImage.
		String photoUrl = AppContext.getInstance().getUserInfo().getPhoto();
		if (!TextUtils.isEmpty(photoUrl)
				&& (photoUrl.endsWith(".jpg") || photoUrl.endsWith(".png") || photoUrl.endsWith(".jpeg"))){
			 OkHttpClientManager.displayImage(mAvatarView, AppContext.getInstance().getUserInfo().getPhoto());
		}
	
		mZygIdView.setText(getString(R.string.zyg_id) + AppContext.getInstance().getUserInfo().getUsername());
	}
	
	/**
	 * Registers the app id with the WeChat API (the result is only logged), then builds a PayReq
	 * from the server's order fields and sends it from a new background thread; packageValue is
	 * the fixed literal rather than a server field.
	 */
	public void sendWXpayOrderInfo(final WXPayBean wxpayBean){			
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(mCtx, null);
		boolean isreg = msgApi.registerApp("YOUR_WX_APP_ID");
		Log.d("TestData1", "register app2 "+isreg);
		Runnable payRunnable = new Runnable() {  
			
			
	        @Override  
	        public void run() {  
					PayReq request = new PayReq();				
					request.appId = wxpayBean.getAppid();
					request.partnerId = wxpayBean.getPartnerid();
					request.prepayId = wxpayBean.getPrepayid();
					request.nonceStr = wxpayBean.getNoncestr();
					request.timeStamp = wxpayBean.getTimestamp();
					request.packageValue = "Sign=WXPay";
					request.sign = wxpayBean.getSign();					
					msgApi.sendReq(request);   
	        }  
	    };  
    
        Thread payThread = new Thread(payRunnable);  
        payThread.start();  
	}
	
	/**
	 * Stays 0 until the price list response arrives, so an order placed before then sends price
	 * "0".
	 */
	private int mPayPrice = 0;
	/**
	 * Default price id sent if the price list never loads or comes back empty.
	 */
	private int mPriceId = 7;
	/**
	 * Non-null only after a successful coupon check; empty or null means no couponCode parameter
	 * is sent.
	 */
	private String mCouponCode = null;
	/**
	 * Posts uid, token, payMethod "1", the price id and price, plus the coupon when present; the
	 * dialog is cancelable, so the user can dismiss it while the request continues.
	 */
	private void gainPayInfoAndPay(){
		if (!NetWrapper.isNetworkAvailable()){
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_ADD_ORDER;
		Log.d("TestData", url);
		Map<String, String> params= new HashMap<String, String>();
		params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		params.put("payMethod", "1");
		params.put(Constants.PARM_PRICEID, String.valueOf(mPriceId));
		params.put("price",String.valueOf(mPayPrice));
		if(!TextUtils.isEmpty(mCouponCode))
			params.put("couponCode",mCouponCode);
		Utils.printRequestParameter(url, params);		
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);
				try{
					WxPayResData res = gson.fromJson(response, WxPayResData.class);
					if(res.isSuccess()){
						WXPayBean data = res.data;
						// A success response with no data only logs; no payment is started, but
						// the dialog is still dismissed.
						if(data != null){
							sendWXpayOrderInfo(data);
						}else{
							Log.e("lhu", "data is empty");
						}
						dialogFragment.dismissAllowingStateLoss();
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
				dialogFragment.dismissAllowingStateLoss();
				Log.d("TestData", "gainList exception is " + exception.toString());
			}
		}, params);		
	}
	
	/**
	 * Requests the list with type "2" and uses only its first entry, which fills the period, list
	 * price and payable price views and sets mPayPrice and mPriceId.
	 */
	private void gainPriceList(){
		if (!NetWrapper.isNetworkAvailable()){
			Utils.showToast("无法连接到网络，请检查");
			return;
		}
		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETPRICELIST;
		Log.d("TestData", url);
		Map<String, String> params= new HashMap<String, String>();
		params.put(Constants.PARM_TYPE, "2");
		Utils.printRequestParameter(url, params);		
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Log.d("TestData", "response is " + response);
				try{
					PriceListResponseResData res = gson.fromJson(response, PriceListResponseResData.class);
					if(res.isSuccess()){
						List<VipPriceModel> list = res.data.priceList;
						// An empty or missing list shows the server's state text if any, else a
						// fixed message, and leaves mPayPrice at 0 and mPriceId at its default.
						if (list != null && list.size() > 0){
							mTimeView.setText(list.get(0).name);
							mMoneyView.setText(list.get(0).price + "元");
							mRealPayView.setText(list.get(0).price + "元");
							mPayPrice = list.get(0).price;
							mPriceId = list.get(0).id;
						}else{
							if (!TextUtils.isEmpty(res.getState())){
								showToast(res.getState());
							}else{
								showToast("获取充值会员信息失败！");
							}
						}
						dialogFragment.dismissAllowingStateLoss();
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
				dialogFragment.dismissAllowingStateLoss();
				Log.d("TestData", "gainList exception is " + exception.toString());
			}
		}, params);		
	}	
}
