/*
 * Shows a list of training items for one category and sub-category, fetched from the server, under
 * a header banner picked from three images by the clock. onCreate builds the views, then reads the
 * intent extras and posts the request. The asynchronous response appends items to mItems, the same
 * list the adapter was given, and refreshes it. Tapping a row opens PlayAndViewActivity with that
 * item's name and id, plus the training type and display flags. A progress dialog covers the
 * request and is dismissed on each outcome of the callback.
 */
package com.music.zyg.ui.training;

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
import com.music.zyg.adapter.TrainListItemAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.TrainInfoModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.TrainListResponseResData;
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
 * 功能:训练列表
 */
public class TrainListActivity extends BaseActivity {

    private TextView tvTitle = null;
    private LinearLayout llBack = null;

    private String title = "";
    /**
     * Shared with mAdapter through setData in initUI, so gainList's callback must append to this
     * list in place rather than replace it, or the adapter would keep showing the old list.
     */
    private ArrayList<TrainInfoModel> mItems = new ArrayList<TrainInfoModel>();
    private TrainListItemAdapter mAdapter = null;

    /**
     * 训练分类
     */
    private int category = 0;

    /**
     * 子分类(种类)
     */
    private String subCategory = "";

    /**
     * 训练类型(听音训练或模考训练）
     */
    private String trainType = "";

    //ListView
    private ListView mLvList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainlist);
        // initUI has to come first: initData writes to tvTitle, and gainList's callback appends to
        // the adapter that initUI creates.
        initUI();
        initData();
    }

    private void initData() {
        // Expects the extras name, category, subCategory and trainType. gainList calls
        // trainType.equals, so trainType must be present.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("name");
        category = bundle.getInt("category");
        subCategory = bundle.getString("subCategory");
        trainType = bundle.getString("trainType");

        tvTitle.setText(title);
        gainList(category, subCategory);
    }

    private void initUI() {
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        llBack = (LinearLayout) this.findViewById(R.id.ll_back);
        mLvList = (ListView) this.findViewById(R.id.lv_list);

        // The header is added before setAdapter, and it becomes list position 0, which shifts
        // every data row down by one.
        addListViewHeader();
        mAdapter = new TrainListItemAdapter(mCtx);
        mAdapter.setData(mItems);
        mLvList.setAdapter(mAdapter);

        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 第0项为headerView
                if (position > 0) {
                    // The header takes position 0, so tapping position 3 opens mItems.get(2).
                    final int mItemIndex = position - 1;
                    Intent intent = new Intent(mCtx, PlayAndViewActivity.class);
                    intent.putExtra("name", mItems.get(mItemIndex).name);
                    intent.putExtra("id", mItems.get(mItemIndex).id);
                    intent.putExtra("trainType", trainType);

                    /**
                     * 分类为1时不显示下载按钮
                     */
                    if (category == 1) {
                        intent.putExtra("showDownload", false);
                    } else {
                        intent.putExtra("showDownload", true);
                    }
                    intent.putExtra("showAnswer", true);
                    intent.putExtra("showBzy", true);

                    startActivity(intent);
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

    /**
     * 增加ListView的headerView
     */
    private void addListViewHeader() {
        //HeaderView(随机加载一张背景图片)
        View headerView = LayoutInflater.from(mCtx).inflate(R.layout.view_listview_header, null);
        ImageView ivBanner = (ImageView) headerView.findViewById(R.id.iv_banner);
        int[] bannerImageids = new int[]{
                R.drawable.ic_listview_header_1,
                R.drawable.ic_listview_header_2,
                R.drawable.ic_listview_header_3};

        // currentTimeMillis is non-negative, so the remainder is always 0, 1 or 2 and each case
        // below is reached. For example, 1001 ms gives 1001 % 3 = 2, which picks the third banner.
        int mTime = (int) (System.currentTimeMillis() % 3);
        switch (mTime) {
            case 0:
                ivBanner.setImageResource(bannerImageids[0]);
                break;
            case 1:
                ivBanner.setImageResource(bannerImageids[1]);
                break;
            case 2:
                ivBanner.setImageResource(bannerImageids[2]);
                break;
        }

        mLvList.addHeaderView(headerView);
    }

    /**
     * 根据传过来的参数获得列表
     */
    private void gainList(int category, String subCategory) {
        // 网络不可用，直接返回
        if (!NetWrapper.isNetworkAvailable()) {
            // Without a network no dialog is shown and the list stays empty.
            Utils.showToast("无法连接到网络，请检查");
            return;
        }

        final DialogFragment dialogFragment = new ProgressDialogFragment(
                R.string.processing);
        // Cancelling the dialog only closes the spinner; nothing here cancels the request, so its
        // callback still runs.
        dialogFragment.setCancelable(true);
        dialogFragment.show(this.getSupportFragmentManager(), "");

        String url = "";
        // trainType picks the endpoint, listening lists or mock exam lists; for any other value
        // url stays empty.
        if (trainType.equals(Constants.TRAIN_TYPE_TINGYIN)) {
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH
                    + Constants.REST_GETLISTENLIST;
        } else if (trainType.equals(Constants.TRAIN_TYPE_MONI)) {
            url = "https://www.music-training.example/" + Constants.SERVER_BASE_PATH
                    + Constants.REST_GETMODELEXAMLIST;
        }

        Log.d("TestData", url + "  category:" + category + " subcategory:"
                + subCategory);

        Map<String, String> params = new HashMap<String, String>();
        // The user id and token come from the logged-in user held by AppContext.
        params.put(Constants.PARM_UID, AppContext.getInstance().getUserInfo().getuId() + "");
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_CATEGORY, category + "");
        // String concatenation sends a null subCategory as the text "null".
        params.put(Constants.PARM_SUBCATEGORY, subCategory + "");

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure only closes the dialog and logs the exception, so the user
                // sees an empty list with no toast.
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData", "gainList exception is " + e.toString());
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    // Malformed JSON or a missing data field lands in the catch below, which
                    // dismisses the dialog without any message.
                    TrainListResponseResData res = gson.fromJson(response,
                            TrainListResponseResData.class);
                    if (res.isSuccess()) {
                        final List<TrainInfoModel> list = res.data.trainningList;
                        // A null or empty list leaves the current rows untouched; new items are
                        // appended after earlier ones.
                        if (list != null && list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                mItems.add(list.get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        // ErrorMap turns the server's error code into a readable message.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx, res.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    dialogFragment.dismissAllowingStateLoss();
                }

            }
        }, params);
    }

}
