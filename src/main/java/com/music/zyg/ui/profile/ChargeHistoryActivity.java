/*
 * Lists the user's consumption records in a pull-to-refresh list whose adapter shows mItems.
 * Records are paged: start is the offset of the next request and size is the page length. Each
 * successful response appends its items to mItems and advances start by their count. An up-pull
 * clears the list and reloads from offset 0, while a down-pull fetches the next page. mPullType
 * remembers which pull is in progress, so finishPullUI can end the matching animation once the
 * request settles.
 */
package com.music.zyg.ui.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.ConsumeItemListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.ConsumeInfo;
import com.music.zyg.network.ConsumeInfoResponseResData;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.pulltorefresh.IonRefreshListener;
import com.music.zyg.pulltorefresh.PullToUpdateListView;
import com.music.zyg.utils.ErrorMap;
import com.music.zyg.utils.NetWrapper;
import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

public class ChargeHistoryActivity extends BaseActivity {

    private TextView tvTitle = null;
    private LinearLayout llBack = null;
    private PullToUpdateListView mLvList;
    private String title = "";

    /**
     * start grows by each page's item count. size stays 20 and is only ever reset to that same
     * value.
     */
    private int start = 0;
    private int size = 20;
    /**
     * Passed to the adapter through setData. After that the list is only mutated in place, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<ConsumeInfo> mItems = new ArrayList<ConsumeInfo>();
    private ConsumeItemListAdapter mAdapter = null;

    private int mDefaultIndex = 0;

    private enum PULLTYPE {
        PULLDOWN, PULLUP, NONE
    }

    /**
     * NONE when no pull gesture is pending, which includes the initial load. finishPullUI always
     * returns it to NONE.
     */
    private PULLTYPE mPullType = PULLTYPE.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before any content is set, so it precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chargehistory);
        initUI();
        initData();
    }

    private void initUI() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        mLvList = (PullToUpdateListView) findViewById(R.id.lv_list);
        mAdapter = new ConsumeItemListAdapter(mCtx);

        mAdapter.setData(mItems);

        mLvList.setAdapter(mAdapter);
        mLvList.setPullMode(PullToUpdateListView.MODE.UP_AND_DOWN);
        mLvList.setPullMessageColor(Color.rgb(128, 128, 128));
        mLvList.setLoadingMessage("数据加载中...");
        mLvList.setPullRotateImage(getResources().getDrawable(R.drawable.ptr_pulltorefresh_arrow));
        mLvList.onRefreshDownComplete("");
        mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
            }
        });

        mLvList.setOnRefreshListener(new IonRefreshListener() {
            @Override
            public void onRefreshUp() {
                // Clearing the list and resetting start to 0 makes this a full reload, and the
                // empty list is shown while the request runs.
                mItems.clear();
                mAdapter.notifyDataSetChanged();
                start = 0;
                size = 20;
                mPullType = PULLTYPE.PULLUP;
                gainList();
            }

            @Override
            public void onRefreshDown() {
                // Keeps start, so the request fetches the page after the rows already loaded. For
                // example, with 40 rows loaded it asks for start 40 and size 20.
                mPullType = PULLTYPE.PULLDOWN;
                gainList();
            }
        });
        tvTitle.setText("消费记录");
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargeHistoryActivity.this.finish();
            }
        });

        // The first page loads with mPullType NONE, so finishPullUI only resets the state.
        gainList();
    }

    private void gainList() {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            // Ends any pull animation even though no request is made.
            finishPullUI();
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.music-sheets.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETCONSUMELIST;
        Log.d("TestData", url + " >>category is " + mDefaultIndex);
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_START, "" + start);
        params.put(Constants.PARM_SIZE, "" + size);

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialogFragment.dismissAllowingStateLoss();
                Log.d("TestData", "gainList exception is " + e.toString());
                finishPullUI();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try{
                ConsumeInfoResponseResData responseData = gson.fromJson(response, ConsumeInfoResponseResData.class);
                if (responseData.isSuccess()) {
                    List<ConsumeInfo> list = responseData.data.consumeList;
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            mItems.add(list.get(i));
                        }
                        // Advancing by the received count rather than by size keeps the offset
                        // right on short pages: a first page of 20 followed by one of 7 leaves
                        // start at 27. An empty page leaves start unchanged.
                        start = start+list.size();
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
                // Runs after the try/catch, so the pull state ends after a success, a server error
                // or a parse failure alike.
                finishPullUI();
            }
        }, params);
    }

    private void finishPullUI() {
        // Calls the completion method that matches the pull which started the request, then clears
        // mPullType so a later non-pull load does not end an animation.
        if(mPullType == PULLTYPE.PULLDOWN) {
            mLvList.onRefreshDownComplete("");
        } else if(mPullType == PULLTYPE.PULLUP) {
            mLvList.onRefreshUpComplete();
        }
        mPullType = PULLTYPE.NONE;
    }

    private void initData() {
    }
}
