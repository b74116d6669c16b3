/*
 * Shows the signed-in user's favorite songs in a pull-to-update list that is filled batch by batch
 * from a server. Tapping a row opens the song's details, and a long press offers to remove the
 * song from favorites. The activity and its adapter share one list object, so each change to mList
 * is followed by notifyDataSetChanged. start counts the songs fetched so far and moves forward
 * after each successful fetch. mPullType records which gesture started a request, so finishPullUI
 * can close the matching indicator.
 */
package com.music.zyg.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;
import com.music.zyg.dialog.ProgressDialogFragment;
import com.music.zyg.model.SongInfoModel;
import com.music.zyg.network.OkHttpClientManager;
import com.music.zyg.network.ResponseData;
import com.music.zyg.network.SongInfoResponseResData;
import com.music.zyg.pulltorefresh.IonRefreshListener;
import com.music.zyg.pulltorefresh.PullToUpdateListView;
import com.music.zyg.ui.songlib.SongDetailsActivity;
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
 * 我的收藏
 *
 */
public class MyFavoriteActivity extends BaseActivity {
	// UI related
	private LinearLayout mllBack ; 										// return button
	private TextView     mTvTitle ;         									// the title
	
	private PullToUpdateListView mLv ; 									// the list view
	/**
	 * The adapter holds this same list by reference; the activity adds and removes songs here and
	 * then asks the adapter to redraw.
	 */
	private List<SongInfoModel> mList = new ArrayList<SongInfoModel>();	// the data list
	private FavoriteSampleAdapter mAdapter ;               				// the list adapter

	// pull types
	private enum PULLTYPE{ 	PULLDOWN,	PULLUP ,	NONE} ;
	/**
	 * Set by a pull gesture just before a fetch and read by finishPullUI when the fetch ends; it
	 * stays NONE for the first load started from initUI.
	 */
	private PULLTYPE mPullType = PULLTYPE.NONE ;
	
	// request parameters
	private int start = 0 ;
	/**
	 * Paging values sent with each fetch; start grows by the size of each batch received, so after
	 * two batches of 20 the next request sends start=40.
	 */
	private int size  = 20 ;

	
    @Override
    protected void onCreate(Bundle bundle) {
    	// Window features must be requested before any content is set, so this comes before
    	// setContentView.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        this.setContentView(R.layout.layout_my_favorate);
        
        initUI();
    }
    
	/**
	 * initialize the UI
	 */
	private void initUI(){
		
		mTvTitle = (TextView) findViewById(R.id.tv_title) ;
		mllBack = (LinearLayout) findViewById(R.id.ll_back) ;
		mllBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();		// return the previous view
			}
		});
        
		mTvTitle.setText("我的收藏") ;
        
        // configure the listview
		mLv = (PullToUpdateListView) findViewById(R.id.lv_favorate_list) ;
		mAdapter = new FavoriteSampleAdapter(MyFavoriteActivity.this, mList) ;	
		mLv.setAdapter(mAdapter);
		
		mLv.setPullMode(PullToUpdateListView.MODE.UP_AND_DOWN) ;				// pull down and pull up
		mLv.setPullMessageColor(Color.rgb(128, 128, 128)) ;					// set the pull text color
		mLv.setLoadingMessage("数据加载中...") ;								// set the loading message
		mLv.setPullRotateImage(getResources().getDrawable(R.drawable.ptr_pulltorefresh_arrow)) ;
		// Puts the pull-down view into its completed state, with an empty message, before any
		// request has run.
		mLv.onRefreshDownComplete("") ;										// initialize the pull down view 

		mLv.setOnRefreshListener(new IonRefreshListener() {
			
			// pull up event
			public void onRefreshUp() {
				// clear all the data 
				mList.clear() ;	mAdapter.notifyDataSetChanged();			
				// Pull up starts over: the list is emptied and paging goes back to the first batch
				// of 20, so the fetch replaces the rows instead of appending to them.
				start = 0 ; size = 20 ; 
				mPullType = PULLTYPE.PULLUP ;
				gainFavoriteSongs(); // gain the data
			}
			
			// pull down event
			public void onRefreshDown() {
				// Pull down keeps the current list and start, so the fetch appends the next batch
				// after the songs already shown.
				mPullType = PULLTYPE.PULLDOWN ;
				gainFavoriteSongs(); // gain the data
			}
		});
		
		// item click event
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The song's name, opern and audio values, plus its id turned into a string, are
				// passed under the keys below; position indexes mList directly.
				Intent intent = new Intent(mCtx, SongDetailsActivity.class) ;		
				Bundle bundle = new Bundle() ;
				String name = mList.get(position).name ;
				String url = mList.get(position).opern ;
				String sId = "" + mList.get(position).id ;
				bundle.putString("name", name) ;
				bundle.putString("url", url) ;
				bundle.putString("sId", sId) ;
				bundle.putString("musicUrl", mList.get(position).audio) ;
				intent.putExtras(bundle) ;
				startActivity(intent);
			}});
		
		// item long click event
		mLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long itemId) {
				// Returning true consumes the long press, so the plain item click does not also
				// fire.
				int id = mList.get(position).id ;
				deleteTheItem(id, position) ;
				return true;
			} });
		
		// gain all the favorite songs
		gainFavoriteSongs();
	}
	
	/**
	 * gain all the favorite songs
	 */
	private void gainFavoriteSongs(){
		
        // With no network the request is skipped, but finishPullUI still runs so that a pull
        // indicator left open by the gesture gets closed.
        if(!NetWrapper.isNetworkAvailable()){
        	Utils.showToast("无法连接到网络，请检查") ;
        	finishPullUI() ;
    		return ;
    	}
		
        // show the progress dialog
		final DialogFragment dialog = new ProgressDialogFragment(R.string.processing) ;
		dialog.setCancelable(true);
		dialog.show(this.getSupportFragmentManager(), "");
		
		String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH + Constants.REST_GETFAVORITE;
		Map<String, String> params = new HashMap<String, String>() ;
		params.put(Constants.PARM_START, "" + start) ;
		params.put(Constants.PARM_SIZE, "" + size) ;
		// uid and token are sent only when a user is signed in; otherwise only start and size are
		// posted.
		if(AppContext.getInstance().getUserInfo() != null ){
			params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId()) ;
			params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		}
		
		// post the request
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {	
			// if erro occurs
			@Override
			public void onFailure(Request request, IOException e) {
				Utils.showToast("登陆失败，请检查") ; 
				dialog.dismissAllowingStateLoss();	// dismiss the dialog
				finishPullUI() ;					// update the pull UI
			}

			// success call back
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson() ;
				Log.d("TestData", "response is " + response) ;
				try {
					// An exception from parsing or from reading mRes.data is caught below, and
					// there it only dismisses the dialog, leaving the list unchanged.
					SongInfoResponseResData mRes = gson.fromJson(response, SongInfoResponseResData.class) ;
					
					if(mRes.isSuccess()){
						List<SongInfoModel> songs = mRes.data.songList ;
						// Null entries are dropped, yet start moves by the full batch size; a
						// batch of 20 with one null adds 19 rows and moves start by 20.
						if(songs != null && songs.size() > 0){
							for(int i = 0 ; i < songs.size() ; i ++){
								if(songs.get(i) != null){
									mList.add(songs.get(i)) ; 
								}
							}
							// update the start position
							start += songs.size() ;
							mAdapter.notifyDataSetChanged();
						}
						
						// dismiss the dialog
						dialog.dismissAllowingStateLoss();
					}else{
						// On a failure code the message comes from ErrorMap, and no songs are
						// added.
						Utils.showToast(ErrorMap.getErrorMessage(mCtx, mRes.getCode())) ;
						dialog.dismissAllowingStateLoss();
					}
				} catch (Exception e) {
					dialog.dismissAllowingStateLoss();
				}
				
				// Runs after a success, a failure code or a parse exception alike.
				finishPullUI() ; // update the pull UI
			}

		}, params);
	}
	
	/**
	 * update the refresh view
	 */
	private void finishPullUI(){
		// Closes only the indicator of the gesture that started this request; for the first load
		// (NONE) nothing is closed.
		if(mPullType == PULLTYPE.PULLDOWN){
			mLv.onRefreshDownComplete("") ;
		}else if(mPullType == PULLTYPE.PULLUP){
			mLv.onRefreshUpComplete() ;
		}
		// Reset so that a later request that no gesture started does not close an indicator again.
		mPullType = PULLTYPE.NONE ;
	}
	
	/**
	 * ask whether to remove the item from the favorites
	 * @param sId
	 * @param postion
	 */
	private void deleteTheItem(final int sId , final int postion){
		
		// The list has a single option; choosing it removes the song, while closing the dialog any
		// other way does nothing.
		String[] options = {"取消收藏"} ;
		AlertDialog.Builder builder = new AlertDialog.Builder(MyFavoriteActivity.this ,AlertDialog.THEME_HOLO_LIGHT) ;
        builder.setTitle("提醒").setItems(options, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				removeFavorite(sId , postion);
			}
		});
        
        AlertDialog dialog = builder.create();
        dialog.show(); 
	}
	
	/**
	 * cancel the favorite song
	 * @param sId
	 * @param postion
	 */
	private void removeFavorite(final int sId , final int postion){
		// Unlike gainFavoriteSongs there is no pull UI to close here, so a toast is the only
		// result.
		if(!NetWrapper.isNetworkAvailable()){
        	Utils.showToast("无法连接到网络，请检查") ; return ;
    	}
		
		final DialogFragment dialog = new ProgressDialogFragment(R.string.processing) ;
		dialog.setCancelable(true);
		dialog.show(this.getSupportFragmentManager(), "");
		
		String url = "https://www.music-app.example/" + Constants.SERVER_BASE_PATH + Constants.REST_REMOVEFAVORITE;
		
		Map<String, String> params = new HashMap<String, String>() ;
		// Requires a signed-in user, since getUserInfo() is dereferenced without a check here.
		params.put(Constants.PARM_UID, "" + AppContext.getInstance().getUserInfo().getuId()) ;
		params.put(Constants.PARM_TOKEN, AppContext.getInstance().getUserInfo().getToken());
		params.put(Constants.PARM_SID, "" + sId) ;
		
		OkHttpClientManager.postAsyn(url, new OkHttpClientManager.StringCallback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				dialog.dismissAllowingStateLoss(); 
			}
			
			@Override
			public void onResponse(String response) {
				Gson mgson = new Gson() ;
				ResponseData mRes = mgson.fromJson(response, ResponseData.class) ;
				
				if(mRes.isSuccess()){
					// position was captured when the long press happened; the bounds check skips
					// the removal if the list has since shrunk, for example when a pull up has
					// cleared it.
					if(postion >= 0 && postion < mList.size()){
						mList.remove(postion) ;
					}
					mAdapter.notifyDataSetChanged();
					dialog.dismissAllowingStateLoss();
				}else{
					Utils.showToast(ErrorMap.getErrorMessage(mCtx, mRes.getCode())) ;
					dialog.dismissAllowingStateLoss();
				}		
			}
			
		}, params);
	}

	// the sample adapter
	public class FavoriteSampleAdapter extends BaseAdapter {
		private LayoutInflater mInflater ;
		private List<SongInfoModel> items = new ArrayList<SongInfoModel>();
		
		public FavoriteSampleAdapter(Context context, List<SongInfoModel> items) {
			mInflater = LayoutInflater.from(context);
			// Keeps the caller's list object itself, replacing the empty list made at declaration,
			// so changes to mList appear after notifyDataSetChanged.
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position also serves as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			
			// Child views are looked up only when a row is inflated; a recycled row gets them back
			// from its tag.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_myfavorite, null);
				holder.tvName = (TextView)convertView.findViewById(R.id.tv_songname);
				holder.tvAuthor = (TextView)convertView.findViewById(R.id.tv_songauthor);
				holder.tvDownTimes = (TextView)convertView.findViewById(R.id.tv_songdtimes);				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvName.setText(items.get(position).name);
			// The download count is shown with the suffix 次 appended.
			holder.tvDownTimes.setText(items.get(position).downloadTimes + "次");
			holder.tvAuthor.setText(items.get(position).author);
			
			return convertView;
		}
		
		public class ViewHolder {	
			public TextView tvName;							// the song name
			public TextView tvAuthor;						// the song author
			public TextView tvDownTimes;					// the download times
		}
	}
}
