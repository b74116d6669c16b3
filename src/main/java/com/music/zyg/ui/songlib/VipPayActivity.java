/*
 * Fetches the VIP price list from the server, shows each price as a selectable cell in a
 * VipPriceView, and mirrors the chosen option's price in a label below it. mItems is the shared
 * state: the price-list callback fills it, refreshData copies it into the view cells, and
 * setSelected reads it by position. initUI has to run before gainPriceList, because the response
 * callback writes into views that initUI looks up. The class also holds a WeChat payment path:
 * gainPayInfoAndPay posts an order, and sendWXpayOrderInfo turns the returned bean into a PayReq.
 */
package com.music.zyg.ui.songlib;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.VipPriceModel;
import com.music.zyg.model.WXPayBean;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.PriceListResponseResData;
import com.music.zyg.network.WxPayResData;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.music.zyg.widget.VipPriceView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class VipPayActivity extends BaseActivity {
	//主容器
	private TextView tvTitle = null;
	private LinearLayout llBack = null;
	private VipPriceView mVpView = null;
	private TextView mTvPrice;
	private RelativeLayout mRlToPay;
	/**
	 * Position of the currently selected price option. It starts at 0 and is rewritten on every
	 * setSelected call.
	 */
	private int mDefaultIndex = 0;

	/**
	 * Price options in server order, so index i here is cell i of mVpView. The price-list response
	 * only appends to it.
	 */
	private List<VipPriceModel> mItems = new ArrayList<>();

	/**
	 * Forwards cell taps to setSelected, so the view highlight, mDefaultIndex and the price label
	 * change together.
	 */
	private VipPriceView.OnTabBarSelectedListener mListener = new VipPriceView.OnTabBarSelectedListener() {
		@Override
		public void onCellSelected(int position) {
			setSelected(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this call stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vip_price);
		
		//初始化用户界面
		initUI();
		
		// 获取后台数据
		gainPriceList();
	}

	/**
	 * Copies each loaded model into the cell with the same index. Then, if at least one item
	 * exists, it enables the pay button and selects the first option. With an empty list the pay
	 * button stays disabled and nothing is selected.
	 */
	private void refreshData() {
		for(int i=0;i<mItems.size();i++) {
			VipPriceModel model = mItems.get(i);
			mVpView.setTabBarCellData(i, model);
		}

		if(mItems.size()>0) {
			mRlToPay.setEnabled(true);
			setSelected(0);
			mTvPrice.setText(mItems.get(0).price+"元");
		}
	}

	/**
	 * 初始化用户界面
	 */
	private void initUI() {
		//1.主容器
		tvTitle = (TextView) findViewById(R.id.tv_title);
		llBack = (LinearLayout) findViewById(R.id.ll_back);
		mVpView = (VipPriceView)findViewById(R.id.vp_view);
		mTvPrice = (TextView)findViewById(R.id.tv_pay_price);
		mRlToPay = (RelativeLayout) findViewById(R.id.rl_pay);
		
		
		//1.主容器
		tvTitle.setText("会员购买");
		llBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRlToPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pay button only shows the charge_close string; no order request starts from
				// this handler.
				Toast.makeText(VipPayActivity.this, R.string.charge_close, Toast.LENGTH_LONG).show();
			}
		});
		mVpView.setOnTabBarSelectedListener(mListener);
		// Stays disabled until refreshData finds at least one price option.
		mRlToPay.setEnabled(false);
	}

	/**
	 * Precondition: position must be less than mItems.size(), or get throws; with 2 items loaded,
	 * position 2 throws IndexOutOfBoundsException.
	 */
	private void setSelected(int position) {
		mVpView.setSelected(position);
		mDefaultIndex = position;
		mTvPrice.setText(mItems.get(position).price + "元");
	}

	/**
	 * Registers Constants.APP_ID with a fresh WeChat API instance, then builds a PayReq from the
	 * server-signed order fields and sends it. packageValue is the fixed "Sign=WXPay" that the
	 * WeChat app-pay request uses.
	 */
	public void sendWXpayOrderInfo(WXPayBean wxPayBean) {
		IWXAPI wxApi = WXAPIFactory.createWXAPI(mCtx, null);

		//将应用的appId注册到微信
		boolean registered = wxApi.registerApp(Constants.APP_ID);
		Log.d("TestData1", "register app2 " + registered);

		final Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				final PayReq weixinReq = new PayReq();
				weixinReq.appId = wxPayBean.getAppid();
				weixinReq.partnerId = wxPayBean.getPartnerid();
				weixinReq.prepayId = wxPayBean.getPrepayid();
				weixinReq.nonceStr = wxPayBean.getNoncestr();
				weixinReq.timeStamp = wxPayBean.getTimestamp();
				weixinReq.packageValue = "Sign=WXPay";
				weixinReq.sign = wxPayBean.getSign();
				wxApi.sendReq(weixinReq);
			}
		};
		 
		// sendReq runs on a new thread instead of the caller's thread; nothing waits for it or
		// reads its result.
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Checks the network, shows a cancellable progress dialog, then posts the user's uid and token
	 * with fixed order fields: payMethod 1, price id 1, price 0.5. A successful response is passed
	 * to sendWXpayOrderInfo. Every outcome dismisses the dialog.
	 */
	private void gainPayInfoAndPay(){
		//判断网络是否可用
		if(!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_ADD_ORDER;
		Log.d("TestData", url);
		Map<String, String> params = new HashMap<>();
		// Assumes a logged-in user: getUserInfo() is dereferenced with no null check.
		params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		params.put("payMethod", "1");
		params.put(Constants.PARM_PRICEID, "1");
		params.put("price", "0.5");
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
				// A parse failure, or any exception thrown while handling the result, only
				// dismisses the dialog, with no message to the user.
				try {
					WxPayResData resData = gson.fromJson(response, WxPayResData.class);
					if(resData.isSuccess()) {
						WXPayBean wxPayBean = resData.data;
						sendWXpayOrderInfo(wxPayBean);

						dialogFragment.dismissAllowingStateLoss();
					} else {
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
	 * 获取后台收费列表
	 */
	private void gainPriceList(){
		//判断网络是否可用
		if(!NetWrapper.isNetworkAvailable()) {
			Utils.showToast("无法连接到网络，请检查");
			return;
		}

		final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
		dialogFragment.setCancelable(true);
		dialogFragment.show(getSupportFragmentManager(), "");
		String url = "https://www.music-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETPRICELIST;
		Log.d("TestData", url);
		Map<String, String> params = new HashMap<String, String>();
		// Requests the list with type "2"; the matching price id is what the order request would
		// carry.
		params.put(Constants.PARM_TYPE, "2");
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
				try {
					PriceListResponseResData resData = gson.fromJson(response, PriceListResponseResData.class);
					if(resData.isSuccess()) {
						List<VipPriceModel> items = resData.data.priceList;

						// A null or empty priceList leaves mItems untouched. refreshData still
						// runs and keeps the pay button disabled.
						if(items!=null && items.size()>0) {
							for(int i=0; i<items.size(); i++) {
								mItems.add(items.get(i));
							}
						}

						// Items are appended, not replaced, so a second successful fetch would
						// duplicate every cell entry.
						refreshData();

						dialogFragment.dismissAllowingStateLoss();
					} else {
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, resData.getCode()));
						dialogFragment.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialogFragment.dismissAllowingStateLoss();
				}
			}
		}, params);
	}
}
