/*
 * Shows the vocal-practice items for one level, chosen by an int extra of 0, 1 or 2, fetched from
 * the server and sorted by name. onCreate reads the extra, then initUI builds the list with a
 * random banner header and calls gainList. The asynchronous callback of gainList fills two
 * parallel lists: mItems holds the names the adapter shows, and mItemsTemp holds the full models.
 * A tap goes through checkIsVip, which reads the VIP info cached in AppContext. It then opens
 * PlayAndViewActivity, offers the membership page, or offers a free trial through addTry, which
 * writes the returned VIP fields back into AppContext.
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
 * 发声类型列表页面，如初级、高级
 */
public class FaShengActivity extends BaseActivity {
    /**
     * 标题
     */
    private TextView tvTitle = null;
    /**
     * 返回
     */
    private LinearLayout llBack = null;
    /**
     * 请求分类
     */
    private String trainType = Constants.TRAIN_TYPE_FASHENG;
    /**
     * 列表控件
     */
    private ListView mLvList;
    /**
     * 列表内容
     */
    private ArrayList<String> mItems = new ArrayList<String>();
    /**
     * Full models kept in the same order as mItems, so an index into one list is valid for the
     * other; processTiaoZhuan reads name and id from here by list index.
     */
    private ArrayList<TrainInfoModel> mItemsTemp = new ArrayList<TrainInfoModel>();

    /**
     * 列表适配器
     */
    private SingleItemListAdapter mAdapter = null;
    /**
     * 上一次页面传递过来的int值 0：初级，1:中级，2：高级
     */
    private int mDefaultIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above has to run before setContentView, so the window feature
        // request comes first in onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fashenglx);
        // initData must run before initUI, because both the title and the category sent by
        // gainList depend on mDefaultIndex.
        initData();
        initUI();
    }

    private void initData() {
        // 获取从前个页面传输的值
        Intent intent = getIntent();
        // A missing extra falls back to 0, so the page then behaves as the first level.
        mDefaultIndex = intent.getIntExtra(Constants.EXTRA_INFO, 0);
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mLvList = (ListView) findViewById(R.id.lv_list);

        // 添加列表顶部图片
        addListViewHeader();

        //初始化列表控件
        mAdapter = new SingleItemListAdapter(mCtx);
        // mItems is still empty at this point; gainList appends to it later and then calls
        // notifyDataSetChanged.
        mAdapter.setData(mItems);
        mLvList.setAdapter(mAdapter);

        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the banner header added by addListViewHeader, so it is ignored and
                // the other positions are shifted down by one to index mItemsTemp; e.g. tapping
                // the first item row gives position 1 and index 0.
                if (position > 0) {
                    checkIsVip(position - 1);
                }
            }
        });

        // 设置标题，如初级
        if (mDefaultIndex == 0) {
            // Any index other than 0, 1 or 2 sets no title here, leaving whatever the layout
            // provides.
            tvTitle.setText("发声练习-" + "初级");
        } else if (mDefaultIndex == 1) {
            tvTitle.setText("发声练习-" + "中级");
        } else if (mDefaultIndex == 2) {
            tvTitle.setText("发声练习-" + "高级");
        }
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 获取训练列表
        gainList();
    }

    /**
     * 添加顶部图片
     */
    private void addListViewHeader() {
        // 设置随机顶部图片
        View headerView = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
        ImageView ivBanner = (ImageView) headerView.findViewById(R.id.iv_banner);
        int[] drawableIds = new int[]{
                R.drawable.ic_listview_header_1,
                R.drawable.ic_listview_header_2,
                R.drawable.ic_listview_header_3
        };
        // The current time in milliseconds modulo 3 picks one of the three banners; e.g. a time
        // ending in ...000 ms that equals 1000 gives 1000 % 3 = 1, the second image, and the
        // result stays in 0..2 because the time is positive.
        int position = (int) (System.currentTimeMillis() % 3);
        ivBanner.setImageResource(drawableIds[position]);
        // The header is added before initUI calls setAdapter, and it becomes list position 0,
        // which the item click handler relies on.
        mLvList.addHeaderView(headerView);
    }

    /**
     * 获取发声训练列表
     */
    private void gainList() {
        // Without a network the method returns after a toast, so no dialog is shown and the list
        // stays empty.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        // Every outcome of the request below (failure, success, error code, exception) dismisses
        // this dialog with dismissAllowingStateLoss, which does not throw if the activity state
        // was already saved when the callback runs.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String reUrl = "https://www.training-server.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETFASHENGLIST;
        Log.d("TestData", reUrl);
        Map<String, String> parms = new HashMap<String, String>();
        parms.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        parms.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        // Server categories are 1-based, so index 0 (first level) is sent as category 1 and index
        // 2 as 3.
        parms.put(Constants.PARM_CATEGORY, "" + (mDefaultIndex + 1));
        Utils.printRequestParameter(reUrl, parms);
        OkHttpClientManager.postAsyn(reUrl, new OkHttpClientManager.StringCallback() {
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
                    // Any exception while parsing or handling the response, for example malformed
                    // JSON, lands in the catch at the end, which only dismisses the dialog and
                    // leaves the list as it was.
                    TrainListResponseResData responseData = gson.fromJson(response,
                            TrainListResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<TrainInfoModel> tempList = responseData.data.trainningList;
                        // 按名称长度由短到长排序，长度相同时按名称排序
                        Collections.sort(tempList, new Comparator<TrainInfoModel>() {
                            @Override
                            public int compare(TrainInfoModel lhs, TrainInfoModel rhs) {
                                String name1 = lhs.name;
                                String name2 = rhs.name;
                                if (name1.length() > name2.length()) {
                                    return 1;
                                } else if (name1.length() < name2.length()) {
                                    return -1;
                                } else {
                                    return name1.compareTo(name2);
                                }
                            }
                        });
                        // 刷新列表
                        if (tempList != null && tempList.size() > 0) {
                            // Items are appended rather than replacing earlier content, so names
                            // and models are added to both lists in the same step, keeping their
                            // indexes aligned.
                            for (int i = 0; i < tempList.size(); i++) {
                                mItems.add(tempList.get(i).name);
                                mItemsTemp.add(tempList.get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        // On a failure code the message comes from ErrorMap and the list is left
                        // unchanged.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, parms);
    }

    /**
     * 检查VIP情况，跳转到练习页
     */
    private void checkIsVip(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle("提醒");
        // The flag comes from the VIP info cached in AppContext; a value of 1 or more opens the
        // item directly without a dialog.
        int flag = AppContext.getInstance().getUserInfo().getVipInfo().getFlag();
        // 非会员且从未体验过时，可申请免费体验
        if (flag < 1 && TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getVipInfo().getEndDate())) {
            flag = -1;
        }
        if (flag >= 1) {
            processTiaoZhuan(false, position);
        } else {
            if (flag == -1) {
                builder.setMessage("该内容为付费内容，您有两天的免费体验时间,是否体验?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // addTry only updates the cached VIP info and opens nothing, so the user
                        // taps the row again; with a flag of 1 or more stored, the next tap opens
                        // the item.
                        addTry();
                    }
                });
            } else if (flag == 0) {
                builder.setMessage("该内容为付费内容，请先充值会员，是否充值?");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true routes to JoinVipActivity, where position is not used.
                        processTiaoZhuan(true, position);
                    }
                });
            }
            // A null listener means the negative button just closes the dialog.
            builder.setNegativeButton("否", null);
            builder.show();
        }
    }

    /**
     * 申请免费体验
     */
    private void addTry() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        // Unlike gainList, this request sends only uid and token, with literal keys instead of the
        // Constants names.
        String reUrl = "https://www.training-server.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/addTry";
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        parms.put("token", AppContext.getInstance().getUserInfo().getToken());
        OkHttpClientManager.postAsyn(reUrl, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                try {
                    // ResponseData is used only for the success check and the error code; the same
                    // text is parsed again as a JsonElement below to reach the nested vipInfo
                    // fields.
                    ResponseData responseData = gson.fromJson(response, ResponseData.class);
                    if (responseData.isSuccess()) {
                        //保存用户信息
                        JsonElement mJsonElement = gson.fromJson(response, JsonElement.class);
                        if (mJsonElement instanceof JsonObject) {
                            JsonObject mJsonObject = (JsonObject) mJsonElement;
                            // Gson returns null here when the response has no data member, which
                            // the next check skips over.
                            JsonObject dataJson = mJsonObject.getAsJsonObject("data");
                            if (dataJson != null) {
                                JsonObject vipJson = dataJson.getAsJsonObject("vipInfo");
                                // Each field is copied only when it is present, and startDate and
                                // endDate also skip JSON null, so an existing cached value is kept
                                // rather than cleared.
                                if (vipJson.has("flag")) {
                                    int flag = vipJson.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                                if (vipJson.has("coin")) {
                                    int coin = vipJson.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                                if (vipJson.has("startDate") && !vipJson.get("startDate").isJsonNull()) {
                                    String startDate = vipJson.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                                }
                                // Once a non-empty endDate is stored, checkIsVip no longer turns a
                                // flag below 1 into -1, so the trial is not offered again.
                                if (vipJson.has("endDate") && !vipJson.get("endDate").isJsonNull()) {
                                    String endDate = vipJson.get("endDate").getAsString();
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
        }, parms);
    }

    /**
     * flag true opens JoinVipActivity with no extras; false opens PlayAndViewActivity for the item
     * at position in mItemsTemp, which must be a valid index, passing trainType, name, id and
     * display switches (no download, no answer, showBzy on).
     */
    private void processTiaoZhuan(boolean flag, int position) {
        Intent intent = null;
        if (flag) {
            intent = new Intent(mCtx, JoinVipActivity.class);
        } else {
            intent = new Intent(mCtx, PlayAndViewActivity.class);
            intent.putExtra("trainType", trainType);
            intent.putExtra("name", mItemsTemp.get(position).name);
            intent.putExtra("id", mItemsTemp.get(position).id);
            intent.putExtra("showDownload", false);
            intent.putExtra("showAnswer", false);
            intent.putExtra("showBzy", true);
        }
        startActivity(intent);
    }
}
