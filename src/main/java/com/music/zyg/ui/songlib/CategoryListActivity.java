/*
 * Shows a paged list of songs for one category, optionally filtered by a search keyword, and sends
 * a tapped song to its details screen after login and purchase checks. onCreate and onNewIntent
 * read the category and keyword from the intent, and initView wires the views before loading the
 * first page through updateSearchChildPagebyType and gainCategorySongs. gainCategorySongs appends
 * each page to mListSong and advances start; pull gestures set mPullType first so finishPullUI can
 * close the matching indicator. A tap goes through isHaveAccessRight and processRight, then either
 * straight to processTiaoZhuan or through checkIsHavePay, a purchase dialog and addConsume. The
 * details screen returns a download count that onActivityResult writes into the row at
 * mClickIndex.
 */
package com.music.zyg.ui.songlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.adapter.SongSearchListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.SongInfoModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.network.SongInfoResponseResData;
import com.music.zyg.pulltorefresh.IonRefreshListener;
import com.music.zyg.pulltorefresh.PullToUpdateListView;
import com.music.zyg.ui.profile.ChargeActivity;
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

public class CategoryListActivity extends BaseActivity {
    /**
     * Search filter read from the "msg" extra; when null or empty, gainCategorySongs sends no
     * search parameter and the whole category is listed.
     */
    private String  mKeyword = null;
    /**
     * Records which pull gesture started the current fetch, so finishPullUI knows which indicator
     * to close; NONE for fetches started without a gesture.
     */
    private enum PULLTYPE{
        PULLDOWN,PULLUP,NONE
    }

    /**
     * Row last opened in the details screen, kept so onActivityResult can update that row; stays
     * -1 until a row is opened.
     */
    private int mClickIndex = -1;
    /**
     * Offset of the next page to request, advanced by the number of songs each response returns;
     * after two full pages of 20 it is 40.
     */
    private int start = 0;
    /**
     * Page length sent with every request; each reset path sets it back to 20.
     */
    private int size = 20;

    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged so the list view stays in step.
     */
    private List<SongInfoModel> mListSong = new ArrayList<>();
    private SongSearchListAdapter mSongListAdapter = null;
    /**
     * Category sent with every list request; values of zero or less also switch the adapter to
     * setSongType(true).
     */
    private int mCategoryType = 0;
    private PullToUpdateListView mLvSongList = null;
    private PULLTYPE mPullType = PULLTYPE.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        initData();
        initView();
    }

    private void initData() {
        // Falls back to category 1 when the intent carries no EXTRA_INFO.
        mCategoryType = getIntent().getIntExtra(Constants.EXTRA_INFO, 1);
        mKeyword = getIntent().getStringExtra("msg");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so initData reads the new category and keyword; without it
        // the reload would reuse the extras the activity was first started with.
        setIntent(intent);
        initData();
        // Rebuilds the adapter and reloads from offset 0, so the previous results are dropped.
        initView();
    }

    private void initView() {
        EditText et = (EditText)findViewById(R.id.et_search);
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx, SearchActivity.class);
                intent.putExtra(Constants.EXTRA_INFO, mCategoryType);
                // Request code 0 has no branch in onActivityResult, so nothing comes back from the
                // search screen here.
                startActivityForResult(intent,0);
            }
        });

        if (!TextUtils.isEmpty(mKeyword)){
            et.setText(mKeyword);
        }
        // With focus disabled, a tap runs the click listener and opens SearchActivity instead of
        // raising the keyboard.
        et.setFocusable(false);
        et.setFocusableInTouchMode(false);
        View tv = findViewById(R.id.tv_search_cancal);
        tv.setVisibility(View.GONE);

        View backBtn = findViewById(R.id.ll_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLvSongList = (PullToUpdateListView) findViewById(R.id.lv_song_list);
        // The adapter shares mListSong itself, so later adds and clears show up after
        // notifyDataSetChanged.
        mSongListAdapter = new SongSearchListAdapter(mCtx,mListSong);
        mLvSongList.setAdapter(mSongListAdapter);
        mLvSongList.setPullMode(PullToUpdateListView.MODE.UP_AND_DOWN);
        mLvSongList.setPullMessageColor(Color.rgb(128, 128, 128));
        mLvSongList.setLoadingMessage("数据加载中...");
        mLvSongList.setPullRotateImage(getResources().getDrawable(R.drawable.ptr_pulltorefresh_arrow));
        mLvSongList.onRefreshDownComplete("");
        mLvSongList.setOnRefreshListener(new IonRefreshListener() {
            @Override
            public void onRefreshUp() {
                // A pull up discards the loaded songs and refetches from offset 0; mPullType is
                // set before the fetch so finishPullUI closes the up indicator.
                mListSong.clear();
                mSongListAdapter.notifyDataSetChanged();
                start = 0;
                size = 20;
                mPullType = PULLTYPE.PULLUP;
                gainCategorySongs(mKeyword);
            }

            @Override
            public void onRefreshDown() {
                // A pull down keeps the current rows and requests the page starting at start,
                // appending it to the end.
                mPullType = PULLTYPE.PULLDOWN;
                gainCategorySongs(mKeyword);
            }
        });

        mLvSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >=0){
                    // Users without a token are sent to LoginActivity; the tapped song is not
                    // opened after they return.
                    if (!isHaveAccessRight()){
                        Intent intent = new Intent(mCtx, LoginActivity.class);
                        startActivity(intent);
                        return;
                    }
                    processRight(position);
                }
            }
        });

        // Sets the same finish behaviour on the back button again, replacing the listener set
        // above.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateSearchChildPagebyType(mKeyword);
    }

    /**
     * Clears the rows and resets paging to offset 0 and size 20 before fetching, so the first page
     * never mixes with earlier results.
     */
    private void updateSearchChildPagebyType(String keyword) {
            mListSong.clear();
            mSongListAdapter.notifyDataSetChanged();
            start = 0;
            size = 20;
            gainCategorySongs(keyword);
    }

    private void processRight(int position) {
        // A price of zero or less counts as free and opens the full score with no server check.
        boolean isFree = mListSong.get(position).coin<=0;
        if (isFree){
            processTiaoZhuan(false,position);
        }else{
            checkIsHavePay(position);
        }
    }

    /**
     * Asks the server whether the signed-in user has bought the song at index, then opens it,
     * offers to buy, or offers to recharge; the progress dialog is dismissed on every outcome.
     */
    private void checkIsHavePay(final int index) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreserver.example/" + Constants.SERVER_BASE_PATH + "/mobile/user/checkSongBuy";
        Map<String, String> params = new HashMap<>();
        // The uId and token come from the cached user info, which isHaveAccessRight has already
        // checked before processRight runs.
        params.put("uId", "" + AppContext.getInstance().getUserInfo().getuId());
        params.put("token", AppContext.getInstance().getUserInfo().getToken());
        params.put("sId", "" + mListSong.get(index).id);
        Log.d("TestData", "url is " + url);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("获取失败，请检查");
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData", "response is " + response);

                try {
                    Gson gson = new Gson();
                    ResponseData data = gson.fromJson(response, ResponseData.class);
                    if (data.isSuccess()) {
                        // The body is parsed twice: once as ResponseData for the success flag and
                        // error code, and again as a raw JSON tree to read data.buyFlag.
                        JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject object = (JsonObject)jsonElement;
                            JsonObject dataJsonObject = object.getAsJsonObject("data");
                            if (dataJsonObject != null) {

                                // When data or buyFlag is absent, no dialog or details screen
                                // opens, but the progress dialog is still dismissed below.
                                if (dataJsonObject.has("buyFlag")){
                                    // buyFlag 1 means already bought, so the full score opens at
                                    // once.
                                    if( dataJsonObject.get("buyFlag").getAsInt() == 1){
                                        //已购买
                                        processTiaoZhuan(false,index);
                                    }else{
                                        //未购买
                                        int coin =AppContext.getInstance().getUserInfo().getVipInfo().getCoin();
                                        final  int needCost = mListSong.get(index).coin;
                                        // The balance check uses the cached coin count: a balance
                                        // of 5 with a price of 3 leaves 2, so the buy dialog is
                                        // shown; a balance of 2 against a price of 3 gives -1, so
                                        // the recharge dialog is shown.
                                        boolean isCanCover = coin-needCost>=0;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                                        builder.setTitle("提醒");
                                        if (isCanCover){
                                            builder.setMessage(String.format("价格%d个乐谱币，乐谱币余额剩%d个，购买获得完整乐谱，取消仅显示第一页",
                                                    needCost,coin));
                                            builder.setPositiveButton( "购买", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Buying goes through addConsume, which opens the
                                                    // full score only once the server accepts the
                                                    // purchase.
                                                    addConsume(mListSong.get(index).id,needCost,index);
                                                }
                                            });
                                        }else{
                                            builder.setMessage(String.format("价格%d个乐谱币，乐谱币余额%d个，充值再购买获得完整乐谱，取消仅显示第一页",
                                                    needCost,coin));
                                            builder.setPositiveButton("充值", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(mCtx, ChargeActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                        // Cancel opens the details screen with isOnlySeeSingle
                                        // true, which the dialog text describes as showing only
                                        // the first page.
                                        builder.setNegativeButton( "取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                processTiaoZhuan(true,index);
                                            }
                                        });
                                        builder.show() ;
                                    }
                                }
                            }
                        }
                        // Reached after the purchase dialog is shown, so the progress dialog
                        // closes behind it.
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        // On an unsuccessful response, the server code is mapped to a readable
                        // message by ErrorMap.
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx,data.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }catch (Exception e){
                    // Any parse or lookup exception only dismisses the progress dialog, with no
                    // message to the user.
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    /**
     * Posts a purchase with consume type 1 and price id 0 for the song's coin price, then copies
     * the returned vipInfo into the cached user so later balance checks use the server's figures,
     * and finally opens the full score.
     */
    private void addConsume(int songId, int coin,final int index) {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreserver.example/" + Constants.SERVER_BASE_PATH + Constants.REST_ADDCONSUME;
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId());
        params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
        params.put(Constants.PARM_SID, "" + songId);
        params.put(Constants.PARM_COIN, "" + coin);
        params.put(Constants.PARM_CONSUMETYPE, "1");
        params.put(Constants.PARM_PRICEID,"0");
        // Logs the list paging state, which this purchase request does not send.
        Log.d("TestData", String.format("%d,%d",start,size));
        Log.d("TestData", "url is " + url);
        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Utils.showToast("获取失败，请检查");
                dialogFragment.dismissAllowingStateLoss();
            }

            @Override
            public void onResponse(String response) {
                Log.d("TestData", "response is " + response);

                try {
                    Gson gson = new Gson();
                    ResponseData data = gson.fromJson(response, ResponseData.class);
                    if (data.isSuccess()) {
                        JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                        if (jsonElement instanceof JsonObject) {
                            JsonObject object = (JsonObject)jsonElement;
                            JsonObject dataJsonObject = object.getAsJsonObject("data");
                            if (dataJsonObject != null) {
                                // If vipInfo is absent, the has() call below throws and lands in
                                // the catch, so the score is not opened.
                                JsonObject vipInfoJsonObject = dataJsonObject.getAsJsonObject("vipInfo");
                                // Each vipInfo field is copied only when present, leaving the
                                // cached value untouched otherwise.
                                if (vipInfoJsonObject.has("flag")){
                                    int flag = vipInfoJsonObject.get("flag").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setFlag(flag);
                                }
                                if (vipInfoJsonObject.has("coin")){
                                    int coin = vipInfoJsonObject.get("coin").getAsInt();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setCoin(coin);
                                }
                                // startDate and endDate may arrive as JSON null; the isJsonNull
                                // check keeps getAsString from throwing on them.
                                if (vipInfoJsonObject.has("startDate") && !vipInfoJsonObject.get("startDate").isJsonNull()){
                                    String startDate = vipInfoJsonObject.get("startDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setStartDate(startDate);
                                }
                                if (vipInfoJsonObject.has("endDate")&& !vipInfoJsonObject.get("endDate").isJsonNull()){
                                    String endDate = vipInfoJsonObject.get("endDate").getAsString();
                                    AppContext.getInstance().getUserInfo().getVipInfo().setEndDate(endDate);
                                }
                                // Reading coin here throws when it is missing, which also skips
                                // the navigation below.
                                Log.d("TestData",""+vipInfoJsonObject.get("endDate")+"   "+vipInfoJsonObject.get("coin").getAsInt());
                            }
                        }
                        dialogFragment.dismissAllowingStateLoss();
                        // Runs only on a successful response with no exception, after the cached
                        // balance has been updated.
                        processTiaoZhuan(false,index);
                    } else {
                        Utils.showToast(ErrorMap.getErrorMessage(mCtx,data.getCode()));
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    dialogFragment.dismissAllowingStateLoss();
                }
            }
        }, params);
    }

    /**
     * Packs the song's name, score URL, audio URL, id as a string and the first-page flag into
     * extras for SongDetailsActivity; request code 2020 is the one onActivityResult handles.
     */
    private void processTiaoZhuan(boolean isOnlySeeSingle,int clickIndex) {
        Intent intent = new Intent(mCtx,SongDetailsActivity.class);
        Bundle bundle = new Bundle();
        // Saved before the launch so the result can be matched to this row when the details screen
        // returns.
        mClickIndex = clickIndex;
        String name = mListSong.get(clickIndex).name;
        String url = mListSong.get(clickIndex).opern;
        String musicUrl = mListSong.get(clickIndex).audio;
        String sId = "" + mListSong.get(clickIndex).id;
        bundle.putString("name", name);
        bundle.putString("url", url);
        bundle.putString("sId", sId);
        bundle.putString("musicUrl",musicUrl);
        bundle.putBoolean("isOnlySeeSingle",isOnlySeeSingle);
        intent.putExtras(bundle);
        startActivityForResult(intent,2020);
    }

    /**
     * A user counts as signed in only when user info exists and its token is non-empty.
     */
    private boolean isHaveAccessRight() {
        return ((AppContext.getInstance().getUserInfo()!=null) &&
                !TextUtils.isEmpty(AppContext.getInstance().getUserInfo().getToken()))?true:false;
    }

    /**
     * Posts the category, optional keyword, start and size, and appends the returned songs; start
     * grows by the count received, so start 20 plus a 15-song response leaves 35 rows and start
     * 35.
     */
    private void gainCategorySongs(String keyword)  {
        if (!NetWrapper.isNetworkAvailable()) {
            Utils.showToast("无法连接到网络，请检查");
            // Closes any open pull indicator even when no request is sent.
            finishPullUI();
            return;
        }
        final DialogFragment dialogFragment = new ProgressDialogFragment(R.string.processing);
        dialogFragment.setCancelable(true);
        dialogFragment.show(getSupportFragmentManager(), "");
        String url = "https://www.scoreserver.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETMUSICLIST;
        Map<String, String> params = new HashMap<>();
        params.put(Constants.PARM_CATEGORY,""+mCategoryType);
        if (!TextUtils.isEmpty(keyword))params.put(Constants.PARM_SEARCH_CONTENT,keyword);
        params.put(Constants.PARM_START, "" + start);
        params.put(Constants.PARM_SIZE, "" + size);
        Log.d("TestData", String.format("%d,%d,%d,%s",mCategoryType,start,size,keyword));
        Log.d("TestData", "url is " + url);

        OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Both the toast and finishPullUI run on transport failure, so the pull indicator
                // never stays open.
                Utils.showToast("登陆失败，请检查");
                dialogFragment.dismissAllowingStateLoss();
                finishPullUI();
            }

            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Log.d("TestData", "response is " + response);
                try {
                    SongInfoResponseResData data = gson.fromJson(response, SongInfoResponseResData.class);
                    if (data.isSuccess()) {
                        List<SongInfoModel> list =data.data.songList;
                        // An empty or missing song list leaves start and the rows as they were, so
                        // the next pull down asks for the same offset.
                        if (list!=null && list.size()>0){
                            for (int i=0;i<list.size();i++){
                                mListSong.add(list.get(i));
                            }
                            start +=list.size();
                            // Category zero or less switches the adapter to the setSongType(true)
                            // mode, any other category to false.
                            if (mCategoryType<= 0){
                                mSongListAdapter.setSongType(true);
                            }else{
                                mSongListAdapter.setSongType(false);
                            }
                            mSongListAdapter.notifyDataSetChanged();
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    } else {
                        String message = ErrorMap.getErrorMessage(mCtx, data.getCode());
                        Utils.showToast(message);
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    dialogFragment.dismissAllowingStateLoss();
                }
                // Runs after the success, error and exception branches alike, so every response
                // closes the pull indicator.
                finishPullUI();
            }
        }, params);
    }

    /**
     * Closes only the indicator for the gesture that started the fetch, then resets to NONE so a
     * later fetch without a gesture closes nothing.
     */
    private void finishPullUI() {
        if (mPullType ==PULLTYPE.PULLDOWN){
            mLvSongList.onRefreshDownComplete("");
        }else if (mPullType ==PULLTYPE.PULLUP){
            mLvSongList.onRefreshUpComplete();
        }
        mPullType = PULLTYPE.NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only results from the details screen launched with code 2020 that returned
        // RESULT_OK.
        if (requestCode==2020 && resultCode==RESULT_OK){
            int times = data.getExtras().getInt("downloadtimes");
            Log.d("TestData","times is "+times);
            // The bounds check guards against the list having been cleared or reloaded while the
            // details screen was open, and a count of zero leaves the row as it was.
            if (times>0 && mClickIndex>=0 && mClickIndex<mListSong.size()){
                mListSong.get(mClickIndex).downloadTimes = times;
                mSongListAdapter.notifyDataSetChanged();
            }
        }
    }
}
