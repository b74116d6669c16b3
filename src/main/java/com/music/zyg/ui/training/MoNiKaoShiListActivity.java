/*
 * Shows a list of model exam papers fetched from the server, with a randomly chosen banner above
 * it, and lets the user open a paper only according to their membership flag. onCreate wires the
 * views and adapter first, then sends one list request that fills the shared mItems list and
 * refreshes the adapter. Tapping a row reads the membership flag from the app-wide user info.
 * Members open the exam viewer directly, users with no membership and no end date are offered a
 * trial request, and flag 0 users are offered the membership page. A successful trial request
 * writes the returned membership fields back into that shared user info.
 */
package com.music.zyg.ui.training;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.TrainListItemAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.TrainInfoModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.network.TrainListResponseResData;
import com.music.zyg.ui.profile.JoinVipActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class MoNiKaoShiListActivity extends BaseActivity {
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    private ListView mLvList;

    private String title = "";
    private String trainType = Constants.TRAIN_TYPE_MONI;
    /**
     * The same list instance is handed to the adapter in initUI, so gainList only appends to it
     * and calls notifyDataSetChanged; assigning a new list here would detach it from the adapter.
     */
    private ArrayList<TrainInfoModel> mItems = new ArrayList<>();
    private TrainListItemAdapter mAdapter = null;
    private int mDefaultIndex = 0;
    private int category = 0;
    private String subCategory = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jichulilunlist);
        // initUI must run before initData, because initData writes to tvTitle and the list
        // callback later uses mAdapter, and both are null until initUI assigns them.
        initUI();

        initData();
    }

    private void initData() {
        tvTitle.setText("基本乐理-各院校模拟考试练习");
        gainList(category, subCategory);
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mLvList = (ListView) findViewById(R.id.lv_list);
        // The header is added before setAdapter, which older platform versions require; it also
        // takes list position 0, shifting every item row down by one.
        addListViewHeader();

        mAdapter = new TrainListItemAdapter(mCtx);
        mAdapter.setData(mItems);
        mLvList.setAdapter(mAdapter);
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (position > 0) {
                    // Subtracting one maps a list position to an mItems index, e.g. tapping
                    // position 3 selects mItems.get(2).
                    checkIsVip(position - 1);
                }
            }
        });

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void addListViewHeader() {
        View listviewHeader = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
        ImageView ivBanner = (ImageView) listviewHeader.findViewById(R.id.iv_banner);
        // The remainder is 0, 1 or 2 and indexes the three banner drawables; e.g. a time of 1000
        // ms gives 1000 % 3 = 1, the second banner.
        int serialNum = (int) (System.currentTimeMillis() % 3);
        int[] viewHeaderImgs = new int[]{R.drawable.ic_listview_header_1, R.drawable.ic_listview_header_2, R.drawable.ic_listview_header_3};
        ivBanner.setImageResource(viewHeaderImgs[serialNum]);
        mLvList.addHeaderView(listviewHeader);
    }

    private void checkIsVip(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle("提醒");

        // A flag below 1 with an empty end date is folded into -1, meaning no membership has ever
        // been held; e.g. flag 0 and end date "" becomes -1 and gets the trial offer. Flag 0 with
        // an end date set stays 0 and gets the payment prompt.
        int flag = AppContext.getInstance().getUserInfo().getVipInfo().getFlag();
        if (flag < 1 && TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())) {
            flag = -1;
        }

        // Any other value below 1 that has an end date matches no branch, so the dialog shows only
        // the title and the negative button.
        if (flag >= 1) {
            processTiaoZhuan(false, index);
            // Members skip the dialog entirely, so the builder is never shown.
            return;
        } else if (flag == -1) {
            builder.setMessage("该内容为付费内容，您有两天的免费体验时间,是否体验?");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the trial is requested; the tapped exam is not opened here, so the user
                    // taps again once the new flag is stored.
                    addTry();
                }
            });
        } else if (flag == 0) {
            builder.setMessage("该内容为付费内容，请先充值会员，是否充值?");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing true routes to the membership page rather than to the exam.
                    processTiaoZhuan(true, index);
                }
            });
        }
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * When true, opens JoinVipActivity with no extras; when false, opens the exam viewer for
     * mItems[index] with display switches, so index must be a valid mItems position.
     */
    private void processTiaoZhuan(boolean isVip, final int index) {
        Intent intent;
        if (isVip) {
            intent = new Intent(mCtx, JoinVipActivity.class);
        } else {
            intent = new Intent(mCtx, PlayAndViewForMoNiExamActivity.class);
            // The viewer receives the paper's name and id, plus trainType, which this screen
            // always leaves at the model-exam constant.
            intent.putExtra("name", mItems.get(index).name);
            intent.putExtra("id", mItems.get(index).id);
            intent.putExtra("showAnswer", true);
            intent.putExtra("showDownload", true);
            intent.putExtra("showBzy", false);
            intent.putExtra("showPlay", true);
            intent.putExtra("trainType", trainType);
        }
        startActivity(intent);

    }

    private void addTry() {
        // Network availability is checked before the progress dialog is shown, so no dialog is
        // left open when the device is offline.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        // Making the dialog cancelable lets the user close it if no response ever arrives.
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.musicserver.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/addTry";
        Map<String, String> params = new HashMap<>();
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());

        // Every outcome dismisses the progress dialog: failure, success, error code and parse
        // exception. dismissAllowingStateLoss is used because the callback may arrive after the
        // activity has saved its state.
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                try {
                    // The body is parsed twice, first into ResponseData for the success flag and
                    // code, then as a generic JSON tree to reach data.vipInfo.
                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                    if (responseData.isSuccess()) {
                        JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject res = (JsonObject) jsonElement;
                            JsonObject data = res.getAsJsonObject("data");
                            if (data != null) {
                                JsonObject vipInfo = data.getAsJsonObject("vipInfo");
                                // Each field is copied only if present, so absent fields keep
                                // their previous values in the shared user info that checkIsVip
                                // reads on the next tap.
                                if (vipInfo.has("flag")) {
                                    int flag = vipInfo.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                                if (vipInfo.has("coin")) {
                                    int coin = vipInfo.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                                if (vipInfo.has("startDate") && vipInfo.get("startDate") != null) {
                                    String startDateStr = vipInfo.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDateStr);
                                }
                                if (vipInfo.has("endDate") && vipInfo.get("endDate") != null) {
                                    String endDateStr = vipInfo.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDateStr);
                                }
                                Utils.showToast("当前为试用会员");
                            }
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        // A failure code is turned into a user-facing message through ErrorMap.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // Any parse or field-access error ends here, with only the dialog closed and
                    // nothing shown to the user.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private void gainList(int category, String subCategory) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        // The endpoint is assembled entirely from constants; the request carries only the user's
        // uid and token.
        String url = Constants.SERVER_PREFIX + Constants.SERVER_BASE_PATH + Constants.REST_GETMODELEXAMLIST;
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());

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
                    TrainListResponseResData responseResData = gson.fromJson(response, TrainListResponseResData.class);
                    if (responseResData.isSuccess()) {
                        List<TrainInfoModel> trainInfoModels = responseResData.data.trainningList;
                        // A null or empty list leaves mItems untouched and skips the refresh.
                        if (trainInfoModels != null && trainInfoModels.size() > 0) {
                            for (int i = 0; i < trainInfoModels.size(); i++) {
                                // Items are appended, not replaced, so anything already in mItems
                                // stays ahead of the new entries.
                                mItems.add(trainInfoModels.get(i));
                            }
                            // The refresh is needed because the adapter holds the same list and
                            // learns of the additions only through this call.
                            mAdapter.notifyDataSetChanged();
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseResData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception ex) {
                    // A malformed body or missing data object lands here; the list stays as it was
                    // and only the dialog is closed.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }
}
