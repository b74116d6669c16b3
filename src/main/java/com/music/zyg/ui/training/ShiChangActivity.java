/*
 * Shows a list of training items for the level passed in the launching intent, with a banner
 * header above them. In onCreate the level is read first, then the list, title and back button are
 * set up and gainList posts the user id, token and category to the server. Names are sorted and
 * appended to mItems for display and to mItemsTemp for the item data. A tap runs checkIsVip on the
 * membership state held in AppContext: members open the item directly, others are offered a trial
 * through addTry or sent to JoinVipActivity.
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
import com.music.zyg.adapter.SingleItemListAdapter;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * List screen for one training level, with gating on the shared membership state.
 */
public class ShiChangActivity extends BaseActivity {

    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    private ListView mLvList = null;

    /**
     * Sent unchanged as the "trainType" extra to PlayAndViewActivity.
     */
    private String trainType = Constants.TRAIN_TYPE_SHICHANG;
    /**
     * Names shown by the adapter, kept in step with mItemsTemp so index i in one matches index i
     * in the other.
     */
    private ArrayList<String> mItems = new ArrayList<>();
    private ArrayList<TrainInfoModel> mItemsTemp = new ArrayList<>();
    private SingleItemListAdapter mAdapter = null;

    /**
     * Level index from the intent, 0 when absent; it picks the title and, plus one, the category
     * sent to the server.
     */
    private int mDefaultIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or Android refuses the window feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shichanglx);
        // Has to run before initUI, which reads mDefaultIndex for both the title and the request.
        initData();
        initUI();
    }

    private void initData() {
        mDefaultIndex = getIntent().getIntExtra(Constants.EXTRA_INFO, 0);
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mLvList = (ListView) findViewById(R.id.lv_list);

        // The header is added before setAdapter, as older ListView versions require, and it takes
        // position 0 in click callbacks.
        addListViewHeader();

        mAdapter = new SingleItemListAdapter(mCtx);
        mAdapter.setData(mItems);
        mLvList.setAdapter(mAdapter);
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the banner header
                if (position > 0) {
                    // Converts the list position to a data index: a tap on the first row below the
                    // banner gives position 1 and index 0 into mItemsTemp.
                    checkIsVip(position - 1);
                }
            }
        });

        // Only indices 0 to 2 set a title; any other value leaves the title the layout gives.
        if (mDefaultIndex == 0) {
            tvTitle.setText("视唱练习初级");
        } else if (mDefaultIndex == 1) {
            tvTitle.setText("视唱练习中级");
        } else if (mDefaultIndex == 2) {
            tvTitle.setText("视唱练习高级");
        }

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gainList();
    }

    private void addListViewHeader() {
        View headerView = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
        ImageView ivBanner = (ImageView) headerView.findViewById(R.id.iv_banner);
        // currentTimeMillis is positive, so the remainder is 0, 1 or 2 and always indexes resIds;
        // the banner changes with the time the screen is built.
        int t = (int) (System.currentTimeMillis() % 3);
        int[] resIds = new int[]{R.drawable.ic_listview_header_1, R.drawable.ic_listview_header_2, R.drawable.ic_listview_header_3};
        ivBanner.setImageResource(resIds[t]);
        mLvList.addHeaderView(headerView);
    }

    private void gainList() {
        // With no network the list stays empty and nothing retries later.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        // Every outcome of the request, including failure and parse errors, dismisses this dialog.
        DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.training-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETSINGLIST;
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<String, String>();

        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        // Category is one-based on the server: level index 0 is sent as "1", index 2 as "3".
        params.put(Constants.PARM_CATEGORY, "" + (mDefaultIndex + 1));

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The state-loss variant is used because the callback can arrive after the
                // activity has saved its state.
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData", "gainList exception is " + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                TrainListResponseResData responseData;
                Log.d("TestData", "response is " + response);

                try {
                    // A malformed body, missing data or a null list throws inside this try and
                    // only closes the dialog, leaving the list empty.
                    responseData = gson.fromJson(response, TrainListResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<TrainInfoModel> list = responseData.data.trainningList;
                        // shorter names first, then alphabetical
                        Collections.sort(list, new Comparator<TrainInfoModel>() {
                            @Override
                            public int compare(TrainInfoModel o1, TrainInfoModel o2) {
                                String s1 = o1.name;
                                String s2 = o2.name;
                                if (s1.length() > s2.length()) {
                                    return 1;
                                }else if (s1.length() < s2.length()) {
                                    return -1;
                                }else {
                                    return s1.compareTo(s2);
                                }
                            }
                        });
                        // Items are appended, not replaced; gainList runs once per onCreate, so no
                        // duplicates build up.
                        if(list != null && list.size() > 0) {
                            for(int i = 0; i < list.size(); i++) {
                                mItems.add(list.get(i).name);
                                mItemsTemp.add(list.get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        // The server's error code is turned into a user-facing message by
                        // ErrorMap.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private void checkIsVip(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle("提醒");

        // The flag comes from the user info shared through AppContext, which addTry also updates.
        int flag = AppContext.getInstance().getUserInfo().getVipInfo().getFlag();

        // never had a membership or trial
        if (flag < 1 && TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())) {
            flag = -1;
        }

        if (flag >= 1) {
            // Members skip the dialog and open the item at once.
            processTiaoZhuan(false, index);
            return;
        } else if (flag == -1) {
            builder.setMessage("该内容为付费内容，您有两天的免费体验时间,是否体验?");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starting a trial only refreshes the membership fields; the item is not
                    // opened, so the user taps again and checkIsVip reads the new flag.
                    addTry();
                }
            });
        } else if (flag == 0) {
            builder.setMessage("该内容为付费内容，请先充值会员，是否充值?");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    processTiaoZhuan(true, index);
                }
            });
        }

        // The negative button only closes the dialog.
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    private void addTry() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        // Same host and base path as gainList, with the trial endpoint appended.
        StringBuilder builder = new StringBuilder("https://").append("www.training-server.example").append("/").append(Constants.SERVER_BASE_PATH).append("/mobile/user/addTry");
        String url = builder.toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                ResponseData responseData;

                try {
                    responseData = gson.fromJson(response, ResponseData.class);
                    if (responseData.isSuccess()) {
                        // The body is parsed a second time as a JSON tree to reach data.vipInfo
                        // field by field.
                        JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject jsonObject = (JsonObject)((JsonObject) jsonElement).get("data");
                            if (jsonObject != null) {
                                JsonObject jsonObjectVipInfo = jsonObject.getAsJsonObject("vipInfo");
                                // Each field is copied only when present, and the dates also only
                                // when not JSON null, so absent values keep what the user info
                                // already held.
                                if (jsonObjectVipInfo.has("flag")) {
                                    int flag = jsonObjectVipInfo.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                                if (jsonObjectVipInfo.has("coin")) {
                                    int coin = jsonObjectVipInfo.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                                if (jsonObjectVipInfo.has("startDate") && !jsonObjectVipInfo.get("startDate").isJsonNull()) {
                                    String startDate = jsonObjectVipInfo.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                                }
                                if (jsonObjectVipInfo.has("endDate") && !jsonObjectVipInfo.get("endDate").isJsonNull()) {
                                    String endDate = jsonObjectVipInfo.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                                }
                            }
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    /**
     * joinVip true opens JoinVipActivity with no extras; otherwise index must be valid in
     * mItemsTemp, and its name and id are passed to the player with download and answer hidden.
     */
    private void processTiaoZhuan(boolean joinVip, int index) {
        Intent intent = null;
        if (joinVip) {
            intent = new Intent(mCtx, JoinVipActivity.class);
        } else {
            intent = new Intent(mCtx, PlayAndViewActivity.class);
            intent.putExtra("trainType", trainType);
            intent.putExtra("name", mItemsTemp.get(index).name);
            intent.putExtra("id", mItemsTemp.get(index).id);
            intent.putExtra("showDownload", false);
            intent.putExtra("showAnswer", false);
            intent.putExtra("showBzy", true);
        }
        startActivity(intent);
    }
}
