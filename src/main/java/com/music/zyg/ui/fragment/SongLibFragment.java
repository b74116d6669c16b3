/*
 * Song library home screen. It builds an auto-scrolling banner carousel from one hard-coded item
 * and sends taps on six category tiles and the search icon to other screens. The fragment
 * registers itself as the click listener, which requires BaseFragment to implement
 * View.OnClickListener, and its onClick override maps each view id to a category constant. Setup
 * runs in order: initView creates mBannerList, then initData fills it through updateBannerData.
 */
package com.music.zyg.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.music.zyg.R;
import com.music.zyg.adapter.SongLibBannerPagerAdapter;
import com.music.zyg.base.BaseFragment;
import com.music.zyg.define.Constants;
import com.music.zyg.model.SongLibBannerItem;
import com.music.zyg.ui.songlib.CategoryListActivity;
import com.music.zyg.ui.songlib.SearchActivity;
import com.music.zyg.widget.autoscrollviewpager.AutoScrollViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * 曲库主页
 * 
 */
public class SongLibFragment extends BaseFragment {
	// viewpager相关定义
	private SongLibBannerPagerAdapter mBannerAdapter;
	/**
	 * mBannerList is owned by this fragment and handed to each new adapter. The indicator is
	 * attached only when there is more than one banner.
	 */
	private CirclePageIndicator mBannerIndicator;
	private ArrayList<SongLibBannerItem> mBannerList;
	private AutoScrollViewPager mBannerViewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_songlib, container, false);
		initView(view);
		initData();
		return view;

	}

	private void initView(View view) {
		mBannerViewPager = (AutoScrollViewPager) view.findViewById(R.id.asvp_viewpager);
		mBannerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		// Created here because updateBannerData clears and refills this list, so it must exist
		// before initData runs.
		mBannerList = new ArrayList<>();
		
		// Passing this routes taps on the tiles to the onClick override below.
		view.findViewById(R.id.llyt_songlib_category_a).setOnClickListener(this);
		view.findViewById(R.id.llyt_songlib_category_b).setOnClickListener(this);
		view.findViewById(R.id.llyt_songlib_category_c).setOnClickListener(this);
		view.findViewById(R.id.llyt_songlib_category_d).setOnClickListener(this);
		view.findViewById(R.id.llyt_songlib_category_e).setOnClickListener(this);
		view.findViewById(R.id.llyt_songlib_category_f).setOnClickListener(this);
		view.findViewById(R.id.iv_search).setOnClickListener(this);
	}

	private void initData() {
		final ArrayList<SongLibBannerItem> bannerList = new ArrayList<>();
		SongLibBannerItem item = new SongLibBannerItem();
		item.setId(1);
		item.setImgResId(R.drawable.ic_songlib_banner_a);
		item.setTitle("悦音坊");
		// The \n breaks split the subtitle over three lines.
		item.setSubTitle("悦音坊为您提供\n乐谱私人订制服务（移调）\n请在'我的'中联系我们");
		bannerList.add(item);
		updateBannerData(bannerList);
	}

	private void updateBannerData(ArrayList<SongLibBannerItem> bannerList) {
		// A null or empty list returns early, leaving any earlier adapter and scrolling in place.
		if (bannerList == null || bannerList.isEmpty()) {
			return;
		}

		mBannerList.clear();
		mBannerList.addAll(bannerList);
		// Each call builds a fresh adapter over the refilled list rather than notifying the old
		// one.
		mBannerAdapter = new SongLibBannerPagerAdapter(mCtx, mBannerList);
		mBannerViewPager.setAdapter(mBannerAdapter);
		// With one banner, which is what initData supplies, the indicator is hidden and never
		// bound to the pager.
		if (mBannerList.size() <= 1) {
			mBannerIndicator.setVisibility(View.INVISIBLE);
		} else {
			mBannerIndicator.setVisibility(View.VISIBLE);
			mBannerIndicator.setViewPager(mBannerViewPager);
			mBannerIndicator.setSnap(true);
		}

		mBannerViewPager.setScrollFactor(5);
		// size - 1 keeps every banner page created. For example, 3 banners give a limit of 2, and
		// the single banner here gives 0.
		mBannerViewPager.setOffscreenPageLimit(mBannerList.size() - 1);
		mBannerViewPager.startAutoScroll(Constants.AUTO_SCROLL_TIME);
		mBannerViewPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
			@Override
			public void onPageClick(AutoScrollViewPager viewPager, int position) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Lets BaseFragment handle the click first, before the id switch below.
		super.onClick(v);

		switch (v.getId()) {
			case R.id.llyt_songlib_category_a:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_A);
				break;

			case R.id.llyt_songlib_category_b:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_B);
				break;

			case R.id.llyt_songlib_category_c:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_C);
				break;

			case R.id.llyt_songlib_category_d:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_D);
				break;

			case R.id.llyt_songlib_category_e:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_E);
				break;

			case R.id.llyt_songlib_category_f:
				startCategoryActivity(Constants.SONGLIB_CATEGORY_F);
				break;
				
			case R.id.iv_search:
				startSearchActivity();
				break;

			default:
				break;
		}
	}

	/**
	 * The chosen category constant travels in EXTRA_INFO. Request code 2 tells category results
	 * apart from search, which uses 1.
	 */
	private void startCategoryActivity(int type) {
		Intent intent = new Intent(mCtx, CategoryListActivity.class);
		intent.putExtra(Constants.EXTRA_INFO, type);
		startActivityForResult(intent, 2);
	}
	
	private void startSearchActivity() {
		Intent intent = new Intent(mCtx, SearchActivity.class);
		startActivityForResult(intent, 1);
	}
	
}
