/*
 * Receives WeChat payment results and follows up on them. The WeChat API object passes each
 * incoming intent back to this activity's onReq or onResp. For a payment response, a dialog shows
 * the outcome, and its button triggers gainVipInfo. That method posts the user's id and token to
 * the server and copies the returned VIP fields into the shared user info held by AppContext. The
 * activity closes itself once that update has been applied.
 */
package com.music.zyg.wxapi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;

public class WXPayEntryActivity extends FragmentActivity implements IWXAPIEventHandler {

	private IWXAPI api;

    private TextView mTvView = null;
    private TextView tvTitle = null;
    private LinearLayout llBack = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent reads the launching intent and calls onReq or onResp on this handler, so
        // the API object must exist before any intent arrives.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
        mTvView = (TextView) findViewById(R.id.tv_pay_result);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored as the current one before it is handled, so later getIntent
        // calls see the latest result.
        setIntent(intent);
        api.handleIntent(intent, this);

    }

	@Override
	public void onReq(BaseReq req) {
        Log.d("TestData1","resp is " +req.openId );
	}

	@Override
	public void onResp(BaseResp resp) {
        Log.d("TestData1","resp is " +resp.errCode+"  "+resp.getType());
        // Responses of any other command type are ignored and show no dialog.
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果");
            // The button refreshes VIP info whatever the outcome was, including failure or cancel.
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gainVipInfo();
                }
            });
            // Error codes other than these three show no dialog, so gainVipInfo is not reached and
            // the activity stays open.
            switch (resp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    builder.setMessage("微信支付成功");
                    builder.show();
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    builder.setMessage("支付失败");
                    builder.show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    builder.setMessage("用户取消支付");
                    builder.show();
                    break;
            }
        }
	}

    private void gainVipInfo() {

        // Without a network the method stops here, before any progress dialog is shown, so nothing
        // is left to dismiss.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        // Each callback path below dismisses this dialog; it is cancelable so the user can also
        // close it while the request is pending.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(this.getSupportFragmentManager(), "");

        String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH+"/mobile/user/getVipInfo";
        Map<String, String> params = new HashMap<String,String>();
        // The user id and token come from the shared user info that the response later updates.
        params.put("uId",AppContext.getInstance().getUserInfo().getuId()+"");
        params.put("token",AppContext.getInstance().getUserInfo().getToken());
        Log.d("TestData","uId is "+AppContext.getInstance().getUserInfo().getuId());

         OkHttpClientManager.postAsyn(url,new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure only closes the progress dialog and shows no message.
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData","444"+response);
                Gson gson = new Gson();
                // The body is parsed twice: once into ResponseData for the success flag and error
                // code, once as a raw tree to reach data.vipInfo.
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                if (responseData.isSuccess()) {
                    JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                    if (jsonElement instanceof JsonObject) {
                        JsonObject jsonData = ((JsonObject) jsonElement).getAsJsonObject("data");
                        if (jsonData != null) {
                            JsonObject jsonObject = jsonData.getAsJsonObject("vipInfo");

                            // Each VIP field is copied only when the key is present, so missing
                            // keys keep their earlier values.
                            if (jsonObject.has("flag")) {
                                int flag = jsonObject.get("flag").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                            }
                            if (jsonObject.has("coin")) {
                                int coin = jsonObject.get("coin").getAsInt();
                                AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                            }
                            // The dates are also skipped when they are JSON null, because
                            // getAsString cannot read a null element.
                            if (jsonObject.has("startDate") && !jsonObject.get("startDate").isJsonNull()){
                                String startDate = jsonObject.get("startDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                            }
                            if (jsonObject.has("endDate") && !jsonObject.get("endDate").isJsonNull()){
                                String endDate = jsonObject.get("endDate").getAsString();
                                AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                            }

                            // The activity finishes only when a data object was present; the
                            // progress dialog is still dismissed just after.
                            WXPayEntryActivity.this.finish();
                        }
                    }
                    dialogFragment.dismissAllowingStateLoss();
                } else {
                    // The server's error code is turned into a message with ErrorMap and shown as
                    // a toast; the activity stays open.
                    Utils.showToast(ErrorMap.getErrorMessage(WXPayEntryActivity.this.getBaseContext(), responseData.getCode()));
                    dialogFragment.dismissAllowingStateLoss();
                }

            }
        },params);

    }



}
