/*
 * Shows the model exams of one exam category as a list and sends a tap either to the exam detail
 * screen or, while the category is unpaid, to the payment screen. initData reads the title and the
 * category's ExamItemModel from the launching intent. initUI builds the list with a banner header
 * and calls gainList, which posts the category id and fills two index-aligned lists: display names
 * for the adapter and full items for taps. Opening the payment screen sets isPaid, after which
 * every onResume runs gainPaidList; it marks the category paid and sets RESULT_OK when the user's
 * purchases contain its priceId.
 */
package com.music.zyg.ui.exam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.SingleItemListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.ExamItemModel;
import com.music.zyg.model.ExamPaidItem;
import com.music.zyg.model.ModelExamItem;
import com.music.zyg.network.ExamPaidResponseResData;
import com.music.zyg.network.ModelExamListResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.ui.songlib.SelectPayActivity;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class ExamListActivity extends BaseActivity {

    private String mTitle;
    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    /**
     * Never changed in this class; it is only forwarded to ExamDetailActivity as the "trainType"
     * extra.
     */
    private String trainType = Constants.TRAIN_TYPE_EXAM;
    /**
     * Names shown by the adapter. They are appended in the same loop as mItemsTemp, so index i in
     * both lists refers to the same exam.
     */
    private ArrayList<String> mItems  = new ArrayList<>();
    private ArrayList<ModelExamItem> mItemsTemp = new ArrayList<>();
    private SingleItemListAdapter mAdapter = null;
    private ListView mLvList = null;

    /**
     * Copied from the model's id in initData and sent as the category parameter of the list
     * request.
     */
    private int mCategoryId;
    private ExamItemModel mExamItemModel;
    /**
     * Set when the payment screen is opened and never cleared, so from then on every resume
     * re-queries purchases.
     */
    private boolean isPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉onCreate之前setContentView的默认标题栏
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shichanglx);
        // initData must run first because the click handler and gainList read mExamItemModel and
        // mCategoryId.
        initData();
        initUI();
    }

    private void initData() {
        mTitle = getIntent().getStringExtra(Constants.EXTRA_INFO);
        mExamItemModel = (ExamItemModel) getIntent().getSerializableExtra(Constants.EXTRA_SUB_INFO);
        // Fails with a null pointer if the intent has no ExamItemModel under EXTRA_SUB_INFO;
        // ExamFragment puts one there when it starts this screen.
        mCategoryId = mExamItemModel.getId();
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack= (LinearLayout) findViewById(R.id.ll_back);
        mLvList = (ListView) findViewById(R.id.lv_list);

        // The header takes list position 0, which is why the click handler shifts every position
        // down by one.
        addListViewHeader();
        mAdapter = new SingleItemListAdapter(mCtx);
        mAdapter.setData(mItems);
        mLvList.setAdapter(mAdapter);
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping the first exam gives position 1, which becomes index 0; tapping
                // the banner gives 0, which becomes -1 and is ignored.
                position--;//减去列表头
                if(position >= 0) {
                    // The paid flag is read at tap time, so once gainPaidList sets it, the same
                    // row opens the detail screen instead of payment.
                    if(mExamItemModel.isIs_paid()) {
                        processTiaoZhuan(position);
                    } else {
                        startPayActivity();
                    }
                }
            }
        });

        tvTitle.setText(mTitle);

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.ll_back:
                        finish();
                        break;
                    default :
                        break;
                }
            }
        });
        gainList();
    }

    private void addListViewHeader() {
        View headerView = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
        ImageView ivBanner = (ImageView) headerView.findViewById(R.id.iv_banner);
        // The clock is non-negative, so num is 0, 1 or 2 and always indexes resIds; for example a
        // time of 1000 ms gives 1000 % 3 = 1, the second banner.
        int num = (int) (System.currentTimeMillis() % 3);
        int[] resIds = new int[] {R.drawable.ic_listview_header_1, R.drawable.ic_listview_header_2, R.drawable.ic_listview_header_3};
        ivBanner.setImageResource(resIds[num]);
        mLvList.addHeaderView(headerView);
    }

    private void gainList() {
        // With no network nothing is requested and the list stays empty.
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        // The progress dialog is dismissed in every callback branch, including failure and parse
        // errors.
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.app-server.example/" + Constants.SERVER_BASE_PATH + Constants.EXAM_MODEL_LIST;
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<>();
        // User info is read without a null check; ExamFragment opens this screen only when user
        // info and a token exist.
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_CATEGORY, "" + mCategoryId);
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
                    ModelExamListResponseResData responseData = gson.fromJson(response, ModelExamListResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<ModelExamItem> modelExamList = responseData.data.modelExamList;
                        if (modelExamList != null && modelExamList.size() > 0) {
                            // Both lists are appended in the same order, keeping mItems and
                            // mItemsTemp aligned for processTiaoZhuan.
                            for (int i = 0; i < modelExamList.size(); i++) {
                                mItems.add(modelExamList.get(i).name);
                                mItemsTemp.add(modelExamList.get(i));
                            }
                            // The adapter is refreshed only when at least one exam arrived; an
                            // empty or missing list leaves the screen unchanged.
                            mAdapter.notifyDataSetChanged();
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

    private void processTiaoZhuan(int pos) {
        Intent intent = new Intent(mCtx, ExamDetailActivity.class);
        intent.putExtra("trainType", trainType);
        // pos is already header-adjusted by the click handler, so it indexes mItemsTemp directly.
        intent.putExtra("name", mItemsTemp.get(pos).name);
        intent.putExtra("id", mItemsTemp.get(pos).id);
        // Every exam opened from this list gets all three display flags set to true.
        intent.putExtra("showDownload", true);
        intent.putExtra("showAnswer", true);
        intent.putExtra("showBzy", true);
        startActivity(intent);
    }

    private void startPayActivity() {
        Intent intent = new Intent(mCtx, SelectPayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("priceId", mExamItemModel.getPriceId());// 支付的Id
        // Float.parseFloat throws if the model's price string is null or not a number; "12.5"
        // becomes 12.5f.
        bundle.putFloat("price", Float.parseFloat(mExamItemModel.getPrice()));// 购买价格
        intent.putExtras(bundle);
        startActivity(intent);
        // Set after the payment screen is started, so coming back here triggers the purchase check
        // in onResume.
        isPaid = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume after the first payment attempt, not only the first one, because
        // isPaid stays true.
        if (isPaid)
            gainPaidList();
    }

    private void gainPaidList() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");

        String url = "https://www.app-server.example/" + Constants.SERVER_BASE_PATH + "/mobile/modelexam/getBuyList";
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<>();
        // Only user id and token are sent; the server returns the user's purchases, which are
        // filtered by priceId below.
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData", "gainPaidList exception is " + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    ExamPaidResponseResData responseData = gson.fromJson(response, ExamPaidResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<ExamPaidItem> buyList = responseData.data.buyList;
                        if (buyList != null && buyList.size() > 0) {
                            for (int i = 0; i < buyList.size(); i++) {
                                // Matching is by priceId, not category id, so the category counts
                                // as paid when any purchase shares its price id.
                                if (buyList.get(i).priceId == mExamItemModel.getPriceId()) {
                                    mExamItemModel.setIs_paid(true);
                                    // ExamFragment refetches purchases when this screen returns
                                    // under its request code whatever the result, so this mainly
                                    // signals the match.
                                    setResult(RESULT_OK);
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
}
