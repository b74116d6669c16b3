/*
 * Builds a vertical list of VIP price options one cell at a time. Each setTabBarCellData call
 * inflates a cell and fills its days, price and optional gift line from a VipPriceModel. It then
 * appends the cell as the next child and wires its click to report the index the caller passed.
 * setSelected marks the choice by child position, swapping each cell's background between the
 * selected and plain drawables. The caller's index matches the child position only when cells are
 * added in order starting at 0.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.VipPriceModel;

public class VipPriceView extends LinearLayout {
    private OnTabBarSelectedListener onTabBarSelectedListener;
    private int defaultSelectedIndex=0;
    private int curSelectedIndex=0;

    private Context mCtx=null;

    public VipPriceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mCtx=context;
        // Stacks the price cells one below another.
        setOrientation(VERTICAL);
    }

    public void setTabBarCellData(final int index, VipPriceModel cellData) {
        // Inflated without a parent, so the layout file's root layout params are dropped; for
        // index 0, addView supplies the LinearLayout defaults, which give full width and content
        // height in vertical orientation.
        View cellView= LayoutInflater.from(mCtx).inflate(R.layout.layout_vip_price_cell, null);
        // The resource dimension is converted to pixels and truncated to an int; it becomes the
        // gap above every cell after the first.
        int pricePadding=(int)mCtx.getResources().getDimension(R.dimen.y54);
        ((TextView)cellView.findViewById(R.id.tv_days)).setText(cellData.days + "天");
        ((TextView)cellView.findViewById(R.id.tv_price)).setText(cellData.price + "元");
        // The gift line shows only for a positive count. Example: gift 10 shows "赠送10个乐谱币", while
        // gift 0 sets the line GONE so it takes no space.
        if(cellData.gift>0) {
            ((TextView) cellView.findViewById(R.id.tv_price_profit)).setVisibility(View.VISIBLE);
            ((TextView) cellView.findViewById(R.id.tv_price_profit)).setText(String.format("赠送%s个乐谱币", cellData.gift));
        } else {
            ((TextView) cellView.findViewById(R.id.tv_price_profit)).setVisibility(View.GONE);
        }

        // Index 0 gets no top margin, so the spacing falls only between cells, never above the
        // first.
        if(index==0) {
            addView(cellView);
        } else {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, pricePadding, 0, 0);
            addView(cellView, layoutParams);
        }
        cellView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=onTabBarSelectedListener) {
                    // Reports the caller's index, not the child's position in this layout.
                    onTabBarSelectedListener.onCellSelected(index);
                }
            }
        });
    }

    public void setSelected(int index) {
        // Covers every cell added so far, so calling setSelected after adding more cells repaints
        // them all.
        int cellCount=getChildCount();
        // Stored even when it is out of range; in that case every cell gets the plain background.
        curSelectedIndex=index;
        for(int i=0;i<cellCount;i++){
            View cellView=getChildAt(i);
            if(index==i) {
                cellView.setBackgroundResource(R.drawable.bg_vip_price_selected);
            } else {
                cellView.setBackgroundResource(R.drawable.bg_vip_price);
            }
        }
    }

    /**** seter and geter start ****/
    public int getSelectedIndex() {
        // The last value passed to setSelected, or 0 before any call.
        return curSelectedIndex;
    }

    public void setDefaultSelectedIndex(int index) {
        this.defaultSelectedIndex = index;
    }

    public void setOnTabBarSelectedListener(OnTabBarSelectedListener onTabBarSelectedListener) {
        this.onTabBarSelectedListener = onTabBarSelectedListener;
    }

    public interface OnTabBarSelectedListener {
        void onCellSelected(int index);
    }
}
