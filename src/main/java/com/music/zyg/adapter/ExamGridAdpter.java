/*
 * Fills a grid of exam items, each with an image, a title and an optional price. getView recycles
 * cells through an ItemBuilder stored in the view tag. initValue then picks the artwork by grid
 * position and paid state, and shows a price only for unpaid items.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.ExamItemModel;

import java.util.ArrayList;

public class ExamGridAdpter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;

    private ArrayList<ExamItemModel> dataList;

    public ExamGridAdpter(Context context, ArrayList<ExamItemModel> arl) {
        this.context = context;
        this.dataList = arl;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing; initValue then leaves the cell
        // unchanged.
        if (position < dataList.size()) {
            return dataList.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ItemBuilder ib;
        if (convertView == null) {
            // Passing the parent with attachToRoot false lets the grid apply the layout's params
            // without adding the view twice.
            convertView = inflater.inflate(R.layout.item_exam, parent, false);
            ib = new ItemBuilder();
            ib.initView(convertView);
            convertView.setTag(ib);
        } else {
            ib = (ItemBuilder) convertView.getTag();
        }
        ib.initValue((ExamItemModel) getItem(pos), pos);

        return convertView;
    }

    public class ItemBuilder {
        public ImageView mThumbView;
        public TextView mPriceView;
        public TextView mTitleView;

        public void initView(View v) {
            mThumbView = (ImageView) v.findViewById(R.id.iv_item_exam);
            mPriceView = (TextView) v.findViewById(R.id.tv_item_price);
            mTitleView = (TextView)v.findViewById(R.id.tv_item_title);
        }

        public void initValue(ExamItemModel em, int pos) {
            if (em != null) {
                mTitleView.setText(em.getName());
                // Positions 0 and 1 use dedicated artwork and hide the title, while all later
                // cells use the default artwork and show the title. Visibility is set on every
                // branch because cells are recycled.
                if(pos == 0){
                    mTitleView.setVisibility(View.GONE);
                    mThumbView.setImageResource(em.isIs_paid()
                            ? R.drawable.ic_exam_paid_1
                            : R.drawable.ic_exam_nopay_1);
                } else if(pos == 1){
                    mTitleView.setVisibility(View.GONE);
                    mThumbView.setImageResource(em.isIs_paid()
                                    ? R.drawable.ic_exam_paid_2
                                    : R.drawable.ic_exam_nopay_2
                    );
                } else{
                    mTitleView.setVisibility(View.VISIBLE);
                    mThumbView.setImageResource(em.isIs_paid()
                                    ? R.drawable.ic_exam_paid_default
                                    : R.drawable.ic_exam_nopay_default
                    );
                }
                if (!em.isIs_paid()) {
                    // Price is parsed as a float and truncated toward zero, so "19.9" shows as
                    // "￥19". A non-numeric price throws NumberFormatException here.
                    int pr = (int) Float.parseFloat(em.getPrice());
                    SpannableString ss = new SpannableString("￥" + pr);
                    // 设置指定位置textview的字体大小:参数 0.8表示默认字体大小的80%
                    ss.setSpan(new RelativeSizeSpan(0.8f), 0, 1,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The span over [0,1) shrinks only the currency sign to 80% of the base size,
                    // leaving the digits at full size.
                    mPriceView.setText(ss);
                    mPriceView.setVisibility(View.VISIBLE);

                } else {
                    // Paid items hide the price entirely, so a recycled cell will not keep an old
                    // price.
                    mPriceView.setVisibility(View.GONE);
                }
            }
        }
    }
}
