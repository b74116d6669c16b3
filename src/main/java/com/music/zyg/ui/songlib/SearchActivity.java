/*
 * Lets the user type a search keyword or pick one from a history list stored in ACache under
 * "searchKey" as a JSON array. initData loads the history into data, which initUI hands to
 * SearchInfoListAdapter. A search puts a new key at the front, saves at most the first ten
 * entries, opens CategoryListActivity with the key and the category type received from the caller,
 * and then finishes. Deletions made through the adapter edit the same list and are written to the
 * cache when the screen saves on back or on search.
 */
package com.music.zyg.ui.songlib;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.adapter.SearchInfoListAdapter;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.ACache;
import com.music.zyg.define.Constants;
import com.music.zyg.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 搜索界面
 */

public class SearchActivity extends BaseActivity implements SearchInfoListAdapter.DeleteCallback{

    private EditText mEtSearch;
    private LinearLayout mLlBack;
    private TextView mTvSearchCancel;
    private ListView mLv;
    private SearchInfoListAdapter mAdapter;
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Category type taken from the starting intent, 0 if absent; it is only passed on to
     * CategoryListActivity.
     */
    private int mCategoryType = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Must run before initUI, because the adapter is given data there.
        initData();
        initUI();
    }

    private void initData(){
        Intent intent = getIntent();
        mCategoryType = intent.getIntExtra(Constants.EXTRA_INFO, 0);
        ACache aCache = ACache.get(this);
        JSONArray jSearch = aCache.getAsJSONArray("searchKey");
        if(jSearch != null && jSearch.length() > 0){
            for(int i=0; i< jSearch.length(); i++){
                // An entry that cannot be read as a string is skipped, so the rest of the history
                // still loads.
                try {
                    String str = jSearch.getString(i);
                    data.add(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void initUI() {
        mEtSearch = (EditText) findViewById(R.id.et_search);
        mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mTvSearchCancel = (TextView) findViewById(R.id.tv_search_cancal);
        mLv = (ListView) findViewById(R.id.lv_search_list);
        mAdapter = new SearchInfoListAdapter(this);
        mAdapter.setData(data);
        mAdapter.setDeleteCallback(this);
        mLv.setAdapter(mAdapter);

        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes data directly, which is correct only while the adapter shows
                // this same list in the same order.
                String str = data.get(position);
                mEtSearch.setText(str);
                search();
            }
        });

        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backProcess();
            }
        });

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
                // Returning true for every action, not only search, consumes all editor actions
                // from this field.
                return true;
            }
        });

        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCleanUI();
            }
        });

        mTvSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button again through
                // updateCleanUI.
                mEtSearch.setText("");
            }
        });
        // Sets the starting state for the empty field, which hides the clear button.
        updateCleanUI();
    }

    private void updateCleanUI(){
        if(mEtSearch.getText().length() > 0){
            mTvSearchCancel.setText("清除");
            mTvSearchCancel.setVisibility(View.VISIBLE);
        }else {
            mTvSearchCancel.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the first ten entries of data, newest first, over the stored history. For example,
     * with twelve entries only indexes 0 to 9 are saved, so the two oldest drop out on the next
     * load, while the in-memory list still keeps all twelve.
     */
    private void saveData(){
        JSONArray jData = new JSONArray();
        for(int i=0;i<data.size();i++){
            if(i < 10) {
                String str = data.get(i);
                jData.put(str);
            }
        }
        ACache aCache = ACache.get(this);
        aCache.put("searchKey",jData);
    }
    private void backProcess(){
        // Also saved here so that deletions made without searching are kept.
        saveData();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void search(){
        String searchKey = mEtSearch.getEditableText().toString();
        if(TextUtils.isEmpty(searchKey)){
            Utils.showToast("请输入搜索关键字");
            return;
        }
        // A key already in the history keeps its current position rather than moving to the front.
        if(!data.contains(searchKey)){
            data.add(0,searchKey);
        }
        saveData();
        Intent intent = new Intent(mCtx,CategoryListActivity.class);
        intent.putExtra("msg",searchKey);
        intent.putExtra(Constants.EXTRA_INFO, mCategoryType);
        startActivity(intent);
        // Because this screen finishes, going back from the result list skips it.
        finish();
    }
    @Override
    public void deletePosition(int position) {
        data.remove(position);
        // Rebinds and invalidates the list so the removed row disappears; the change reaches the
        // cache only on the next saveData.
        mAdapter.setData(data);
        mAdapter.notifyDataSetInvalidated();
    }
}
