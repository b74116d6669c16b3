/*
 * Lists the PDF files stored in five category directories, each in its own ListView under a
 * header, and lets the user open or delete them. onCreate scans the directories into five path
 * lists before building the UI. initUI hides a section when its list is empty and wires an adapter
 * and listeners only for non-empty ones. Each adapter holds the same list object the activity
 * edits, so removing a path and calling notifyDataSetChanged updates the screen. Row titles come
 * from SavedDataStore, keyed by a name derived from the path.
 */
package com.music.zyg.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.music.zyg.AppContext;
import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.db.SavedDataStore;
import com.music.zyg.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownLoadActivity extends BaseActivity {

	private TextView mTvTitle;

	private LinearLayout mllBack;
	private ListView mLvSonglib;
	private ListView mLvTingyin;
	private ListView mLvJibenyueli;
	private ListView mLvOther;
	private ListView mLvBlank;
	private View mSonglibHeadView;
	private View mTingyinHeadView;
	private View mJibenyueliHeadView;
	private View mOtherHeadView;
	private View mBlankHeadView;
	private DownLoadSampleAdapter mTingyinAdapter;
	private DownLoadSampleAdapter mJibenyueliAdapter;
	private DownLoadSampleAdapter mSonglibdapter;
	private DownLoadSampleAdapter mBlankAdapter;
	private DownLoadSampleAdapter mOtherAdapter;

	/**
	 * Each list holds full file paths and is filled once, from constructFileFromDisk during
	 * onCreate.
	 */
	private ArrayList<String> mTingyinList = new ArrayList<String>();
	private ArrayList<String> mJibenyueliList = new ArrayList<String>();
	private ArrayList<String> mSonglibList = new ArrayList<String>();
	private ArrayList<String> mBlankList = new ArrayList<String>();
	private ArrayList<String> mOtherList = new ArrayList<String>();

	/**
	 * Shows one row per path, using the title stored in SavedDataStore rather than the file name
	 * itself.
	 */
	public class DownLoadSampleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> items;

		public DownLoadSampleAdapter(Context context, List<String> items) {
			this.mInflater = LayoutInflater.from(context);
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

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();
			// A row is inflated only when there is no view to recycle. The holder is stored as the
			// tag so that a recycled row reuses its TextView.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listitem_simple_item, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			}
			ViewHolder tag = (ViewHolder) convertView.getTag();

			String name = items.get(position);
			// 读取名字
			String nameNoEx = Utils.getFileNameNoEx(name);
			// The key is the path passed through Utils.getFileNameNoEx, the same key the click
			// handlers use for the name they pass to the PDF viewer.
			String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
			tag.tvName.setText(dn);
			return convertView;
		}

		public class ViewHolder {
			public TextView tvName;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView; requesting a window feature
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_my_download);
		initData();
		initUI();
		Utils.showToast("下载路径为" + AppContext.getInstance().getTempPdfPath());
	}

	private void initData() {
		constructFileFromDisk();
	}

	private void initUI() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mllBack = (LinearLayout) findViewById(R.id.ll_back);
		mSonglibHeadView = findViewById(R.id.tv_songlib_head);
		mLvSonglib = (ListView) findViewById(R.id.lv_song_list);

		mTingyinHeadView = findViewById(R.id.tv_tingyin_head);
		mLvTingyin = (ListView) findViewById(R.id.lv_tingyin);

		mJibenyueliHeadView = findViewById(R.id.tv_jibenyueli_head);
		mLvJibenyueli = (ListView) findViewById(R.id.lv_jibenyueli);

		mOtherHeadView = findViewById(R.id.tv_other_head);
		mLvOther = (ListView) findViewById(R.id.lv_other);

		mBlankHeadView = findViewById(R.id.tv_blank_head);
		mLvBlank = (ListView) findViewById(R.id.lv_blank);

		// 返回按钮
		mllBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTvTitle.setText("我的下载");

		// The lists are not rescanned later, so files added while this screen is open appear only
		// after it is created again.
		if (mOtherList.size() <= 0) {
			mLvOther.setVisibility(View.GONE);
			mOtherHeadView.setVisibility(View.GONE);
		} else {
			mLvOther.setVisibility(View.VISIBLE);
			mOtherHeadView.setVisibility(View.VISIBLE);
			initOtherList();
		}

		if (mSonglibList.size() <= 0) {
			mLvSonglib.setVisibility(View.GONE);
			mSonglibHeadView.setVisibility(View.GONE);
		} else {
			mLvSonglib.setVisibility(View.VISIBLE);
			mSonglibHeadView.setVisibility(View.VISIBLE);
			initSonglibList();
		}

		if (mBlankList.size() <= 0) {
			mLvBlank.setVisibility(View.GONE);
			mBlankHeadView.setVisibility(View.GONE);
		} else {
			mLvBlank.setVisibility(View.VISIBLE);
			mBlankHeadView.setVisibility(View.VISIBLE);
			initBlankList();
		}

		if (mTingyinList.size() <= 0) {
			mLvTingyin.setVisibility(View.GONE);
			mTingyinHeadView.setVisibility(View.GONE);
		} else {
			mLvTingyin.setVisibility(View.VISIBLE);
			mTingyinHeadView.setVisibility(View.VISIBLE);
			initTingyinList();
		}

		if (mJibenyueliList.size() <= 0) {
			mLvJibenyueli.setVisibility(View.GONE);
			mJibenyueliHeadView.setVisibility(View.GONE);
		} else {
			mLvJibenyueli.setVisibility(View.VISIBLE);
			mJibenyueliHeadView.setVisibility(View.VISIBLE);
			initJibenyuelieList();
		}

	}

	/**
	 * A tap opens the PDF viewer with the looked-up title and the path. A long press opens the
	 * delete dialog for that position. The other four init methods repeat this pattern for their
	 * own list, adapter and header.
	 */
	private void initTingyinList() {
		mTingyinAdapter = new DownLoadSampleAdapter(this, mTingyinList);
		mLvTingyin.setAdapter(mTingyinAdapter);
		mLvTingyin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String file = mTingyinList.get(position);
				String name = file;
				// cut the .pdf
				String nameNoEx = Utils.getFileNameNoEx(name);
				String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
				startPdfViewActivity(dn, file);
			}
		});
		// 设置删除item
		mLvTingyin.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteTheItem(mTingyinList, mTingyinAdapter, position, mTingyinHeadView);
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});
	}

	private void initOtherList() {
		mOtherAdapter = new DownLoadSampleAdapter(this, mOtherList);
		mLvOther.setAdapter(mOtherAdapter);
		mLvOther.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String file = mOtherList.get(position);
				String name = file;
				// cut the .pdf
				String nameNoEx = Utils.getFileNameNoEx(name);
				String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
				startPdfViewActivity(dn, file);
			}
		});
		// 设置删除item
		mLvOther.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteTheItem(mOtherList, mOtherAdapter, position, mOtherHeadView);
				return true;
			}
		});
	}

	private void initJibenyuelieList() {
		mJibenyueliAdapter = new DownLoadSampleAdapter(this, mJibenyueliList);
		mLvJibenyueli.setAdapter(mJibenyueliAdapter);
		mLvJibenyueli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String file = mJibenyueliList.get(position);
				String name = file;
				// cut the .pdf
				String nameNoEx = Utils.getFileNameNoEx(name);
				String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
				startPdfViewActivity(dn, file);
			}
		});
		// 设置删除item
		mLvJibenyueli.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteTheItem(mJibenyueliList, mJibenyueliAdapter, position, mJibenyueliHeadView);
				return true;
			}
		});
	}

	private void initSonglibList() {
		mSonglibdapter = new DownLoadSampleAdapter(this, mSonglibList);
		mLvSonglib.setAdapter(mSonglibdapter);
		mLvSonglib.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String file = mSonglibList.get(position);
				String name = file;
				// cut the .pdf
				String nameNoEx = Utils.getFileNameNoEx(name);
				String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
				startPdfViewActivity(dn, file);
			}
		});
		// 设置删除item
		mLvSonglib.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteTheItem(mSonglibList, mSonglibdapter, position, mSonglibHeadView);
				return true;
			}
		});
	}

	private void initBlankList() {
		mBlankAdapter = new DownLoadSampleAdapter(this, mBlankList);
		mLvBlank.setAdapter(mBlankAdapter);
		mLvBlank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 进入pdf阅读页面
				String file = mBlankList.get(position);
				String name = file;
				// cut the .pdf
				String nameNoEx = Utils.getFileNameNoEx(name);
				String dn = SavedDataStore.getInstance().getStringData(nameNoEx);
				startPdfViewActivity(dn, file);
			}
		});
		// 设置删除item
		mLvBlank.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteTheItem(mBlankList, mBlankAdapter, position, mBlankHeadView);
				return true;
			}
		});
	}

	/**
	 * Passes the display name and the full file path as the string extras name and path.
	 */
	private void startPdfViewActivity(String name, String path) {
		Intent intent = new Intent(mCtx, PdfViewActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("path", path);
		startActivity(intent);
	}

	/**
	 * Scratch buffer that GetFiles appends to. GetFiles never clears it, so each caller clears it
	 * first and copies the result out before the next scan.
	 */
	private List<String> lstFile = new ArrayList<String>();

	/**
	 * Each directory is scanned without recursion, so PDFs in subfolders are not listed. For
	 * example, a directory holding a.pdf, b.txt and sub/c.pdf yields only the path of a.pdf.
	 */
	private void constructFileFromDisk() {
		// get pdf files in AppContext.getInstance().getTempPdfPath(), 其他PDF
		lstFile.clear();
		GetFiles(AppContext.getInstance().getTempPdfPath(), ".pdf", false);
		mOtherList.addAll(lstFile);

		// get pdf files in AppContext.getInstance().getTempBlankPdfPath(),空白谱
		lstFile.clear();
		GetFiles(AppContext.getInstance().getTempBlankPdfPath(), ".pdf", false);
		mBlankList.addAll(lstFile);
		// get pdf files in AppContext.getInstance().getTempTingyinPdfPath(), 听音
		lstFile.clear();
		GetFiles(AppContext.getInstance().getTempTingyinPdfPath(), ".pdf", false);
		mTingyinList.addAll(lstFile);
		// get pdf files in AppContext.getInstance().getTempJibenyueliPdfPath(),
		// 基本乐理
		lstFile.clear();
		GetFiles(AppContext.getInstance().getTempJibenyueliPdfPath(), ".pdf", false);
		mJibenyueliList.addAll(lstFile);
		// get pdf files in AppContext.getInstance().getTempSongLibPdfPath(),
		// 歌曲库
		lstFile.clear();
		GetFiles(AppContext.getInstance().getTempSongLibPdfPath(), ".pdf", false);
		mSonglibList.addAll(lstFile);
	}

	/**
	 * 搜索目录下所有指定扩展名的文件（如输入.mp3搜索该目录下的所有mp3文件）
	 * 
	 * @param strPath
	 *            搜索的目录
	 * @param filter
	 *            过滤的扩展名
	 * @param isdir
	 *            是否递归搜索子目录（跳过隐藏目录）
	 */
	public void GetFiles(String strPath, String filter, boolean isdir) {
		// listFiles returns null when the path is missing or not a directory. In that case nothing
		// is added and that section ends up hidden.
		File dir = new File(strPath);
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				// This compares the last filter.length() characters of the path exactly, so
				// matching is case-sensitive. With the filter .pdf, /x/a.pdf matches but /x/a.PDF
				// does not.
				if (file.getPath().substring(file.getPath().length() - filter.length()).equals(filter)) {
					lstFile.add(file.getPath());
				}
			} else if (file.isDirectory() && (file.getPath().indexOf("/.") == -1) && isdir) {
				GetFiles(file.getPath(), filter, isdir);
			}
		}
	}

	/**
	 * Offers a single delete choice. Picking it removes the file if it still exists, drops the
	 * path at position from the list, hides the header once the list is empty and refreshes the
	 * adapter. position is the index captured at the long press.
	 */
	private void deleteTheItem(final ArrayList<String> list, final BaseAdapter adapter, final int position, final View headView) {
		CharSequence[] items = { "删除文件" };
		new AlertDialog.Builder(MyDownLoadActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提醒").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface mdialog, int which) {
				File file = new File(list.get(position));
				if (file.exists()) {
					file.delete();
				}
				// The entry is removed from the list whatever File.delete returned.
				if (position >= 0 && position < list.size()) {
					list.remove(position);
				}
				if (list.size() <= 0) {
					// Only the header is hidden; the ListView stays visible but has no rows to
					// show.
					headView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		}).create().show();
	}
}
