/*
 * Shows the exam categories in a grid, marks those the logged-in user has bought, and on tap opens
 * the category's exam list or the login screen. onCreateView loads the first page of categories
 * through getCategoryList; when a token exists that request chains into gainPaidList, which sets
 * the paid flag on every category whose priceId appears in the purchase list and refreshes the
 * grid. gainPaidList also reruns when the exam list or login screen returns and when the page
 * becomes visible, so all these paths share and mutate dataList. start and size page the category
 * request.
 */
package com.music.zyg.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.ExamGridAdpter;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.ExamItemModel;
import com.music.zyg.model.ExamPaidItem;
import com.music.zyg.network.ExamInfoResponseResData;
import com.music.zyg.network.ExamPaidResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.ui.exam.ExamListActivity;
import com.music.zyg.ui.profile.LoginActivity;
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
 * 分类
 */
public class ExamFragment extends BaseFragment {
    private GridView mGridView;
    /**
     * Replaced in initView before the adapter is built; the adapter and both network callbacks use
     * that instance, whose order matches grid positions.
     */
    private ArrayList<ExamItemModel> dataList = new ArrayList<ExamItemModel>();
    private ExamGridAdpter mAdapter;
    /**
     * Offset of the next category page; it advances by the number of items received, so a full
     * first page of 20 moves it to 20.
     */
    private int start = 0;
    private int size = 20;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exam, container, false);
        // initView must come first because the network callbacks started by initData use mAdapter
        // and dataList.
        initView(v);
        initData();
        return v;
    }

    private void initView(View view) {
        mGridView = (GridView) view.findViewById(R.id.exam_grid_view);
        dataList = new ArrayList<ExamItemModel>();
        mAdapter = new ExamGridAdpter(getActivity(), dataList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A GridView here has no header, so position indexes dataList directly.
                startExamListActivity(position);
            }
        });
    }

    private void initData() {
        getCategoryList();
    }

    private void getCategoryList() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "");

        String url =  "https://www.app-server.example/" + Constants.SERVER_BASE_PATH + Constants.EXAM_CATEGORY_LIST;
        Map<String,String> params = new HashMap<>();
        params.put(Constants.PARM_START, "" + start);
        params.put(Constants.PARM_SIZE, "" + size);

        Log.d("TestData", "url is " + url);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a network failure only a toast is shown and the dialog closed; the grid stays
                // empty.
                Utils.showToast("登陆失败，请检查");
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    ExamInfoResponseResData responseData = gson.fromJson(response, ExamInfoResponseResData.class);
                    if (responseData.isSuccess()) {
                        List<ExamItemModel> mExamInfoList = responseData.data.modelExamCategoryList;
                        if (mExamInfoList != null && mExamInfoList.size() > 0) {
                            // Categories are appended before the paid check so gainPaidList can
                            // match its purchases against them.
                            dataList.addAll(mExamInfoList);
                            start += mExamInfoList.size();
                            // Without a token purchases cannot be fetched, so the grid is
                            // refreshed here; with one, gainPaidList refreshes it after setting
                            // the paid flags.
                            if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)) {
                                gainPaidList();
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // gainPaidList shows its own progress dialog, so this one can be closed
                        // right away.
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(getActivity(), responseData.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    private void gainPaidList() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "");

        String url = "https://www.app-server.example/" + Constants.SERVER_BASE_PATH + "/mobile/modelexam/getBuyList";
        Log.d("TestData", url);
        Map<String, String> params = new HashMap<>();
        // User info is read unchecked; the other call paths check for a token first, and request
        // 39032 is only reached after a tap that passed that check.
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
                            // Each purchase is compared with every category, so 3 purchases and 20
                            // categories make 60 comparisons; several categories sharing a priceId
                            // are all marked. Flags are only ever set, never cleared.
                            for (int i = 0; i < buyList.size(); i++) {
                                for (int j = 0; j < dataList.size(); j++) {
                                    if (buyList.get(i).priceId == dataList.get(j).getPriceId()) {
                                        dataList.get(j).setIs_paid(true);
                                    }
                                }
                            }
                        }
                        // The grid is refreshed even when nothing matched, which also shows
                        // categories that getCategoryList added without refreshing.
                        mAdapter.notifyDataSetChanged();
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

    private void startExamListActivity(int position) {
        // Only a user with a token reaches the exam list, which reads user info without checking
        // it.
        if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)) {
            Intent intent = new Intent(mCtx, ExamListActivity.class);
            intent.putExtra(Constants.EXTRA_INFO, dataList.get(position).getName());
            intent.putExtra(Constants.EXTRA_SUB_INFO, dataList.get(position));
            // Request code 39032 is the one onActivityResult matches to refetch purchases.
            startActivityForResult(intent, 39032);
        } else {
            startLoginActivity();
        }
    }

    private void startLoginActivity() {
        Intent intent = new Intent(mCtx, LoginActivity.class);
        // Any request code other than 39032, this one included, goes through the token check in
        // onActivityResult.
        startActivityForResult(intent, 39031);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so even a back press from the exam list refetches purchases
        // and picks up a payment made there.
        if (requestCode == 39032) {
            gainPaidList();
        } else {
            // After login, or any other returning request, purchases are fetched only if a token
            // is now present.
            if (AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)) {
                gainPaidList();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called when the page becomes visible, so purchases made elsewhere show up in the paid
        // flags. A pager may call it before the view exists; onCreateView then asks for them.
        if (isVisibleToUser && getView() != null && AppContext.getInstance().getUserInfo() != null && !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().token)) {
            gainPaidList();
        }
    }
}
