/*
 * Feeds a ViewPager of news banners built from a list of NewsInfoModel. instantiateItem inflates a
 * new page each time, adds it to the container and returns the View itself as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes it from the container.
 * Pages are never reused.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.NewsInfoModel;
import com.music.zyg.utils.ImageUtils;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<NewsInfoModel> mDataList;

    public BannerPagerAdapter(Context context, ArrayList<NewsInfoModel> list) {
        this.mContext = context;
        // The list is kept by reference, so the caller must call notifyDataSetChanged after
        // changing it.
        this.mDataList = list;
        mInflater = LayoutInflater.from(mContext);
    }

    public Object getItem(int pos) {
        return mDataList.get(pos);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int pos) {

        View view = getView(pos);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private View getView(final int pos) {
        View convertView = mInflater.inflate(R.layout.item_banner, null);

        ImageView imageview = (ImageView) convertView.findViewById(R.id.iv_banner);
        // Loads the remote bannerUrl through ImageUtils, with ic_banner_default as the fallback
        // image.
        ImageUtils.setImageViewWithUrl(mContext, mDataList.get(pos).bannerUrl,imageview,R.drawable.ic_banner_default);

        TextView tv = (TextView) convertView.findViewById(R.id.tv_main_title);
        tv.setText(mDataList.get(pos).title);

        return convertView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as its key object.
        return view == object;
    }

}
