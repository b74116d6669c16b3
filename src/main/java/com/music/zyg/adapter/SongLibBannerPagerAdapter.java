/*
 * Supplies ViewPager pages for the song-library banner from local SongLibBannerItem data. Each
 * page gets a drawable resource, a title and a subtitle, and "移调" inside the subtitle is enlarged.
 * Pages are inflated fresh in instantiateItem, keyed by the view itself, and removed in
 * destroyItem.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.SongLibBannerItem;

import java.util.ArrayList;

public class SongLibBannerPagerAdapter extends PagerAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<SongLibBannerItem> mDataList;

    public SongLibBannerPagerAdapter(Context context, ArrayList<SongLibBannerItem> list) {
        this.mContext = context;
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
        View convertView = mInflater.inflate(R.layout.item_banner_songlib, null);

        ImageView imageview = (ImageView) convertView.findViewById(R.id.iv_banner);
        // The image comes from a packaged drawable resource id, so no network loading happens
        // here.
        imageview.setImageResource(mDataList.get(pos).getImgResId());

        TextView tv = (TextView) convertView.findViewById(R.id.tv_main_title);
        tv.setText(mDataList.get(pos).getTitle());

        tv = (TextView) convertView.findViewById(R.id.tv_sub_title);
        String titleStr = mDataList.get(pos).getSubTitle();
        // indexOf returns -1 when the text is absent, and 0 when it starts the subtitle; both
        // cases fall to plain text because the check is idx > 0.
        int idx = titleStr.indexOf("移调");
        if (idx > 0) {
            SpannableString ss = new SpannableString(titleStr);
            // The true flag makes 15 a dip size. For "支持移调" idx is 2, so characters [2,4) are
            // resized.
            ss.setSpan(new AbsoluteSizeSpan(15, true), idx, (idx + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
        } else {
            tv.setText(titleStr);
        }

        return convertView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

}
