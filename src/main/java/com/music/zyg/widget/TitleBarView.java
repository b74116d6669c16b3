/*
 * Builds a two- or three-cell segmented title bar whose layout is picked by the number of title
 * resource ids given to initTitleBarView. Each cell is a RelativeLayout whose first child is the
 * title TextView. Highlighting recolors the fill of the cell's own GradientDrawable background and
 * swaps the text color. Taps only pass the cell index to the listener, and setSelected, called by
 * the caller, does the repainting. initTitleBarView must come first, because setSelected relies on
 * the cell array and item count it sets.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.zyg.R;

public class TitleBarView extends LinearLayout {
    private OnTitleBarSelectedListener onTitleBarSelectedListener;
    private RelativeLayout[] titleBarCellViews;
    private int defaultSelectedIndex=0;
    private int curSelectedIndex=0;
    private int mItemCounts=0;
    /**
     * The selected look inverts the normal one: white background with black text becomes black
     * background with white text.
     */
    private int mBgNormalColor=Color.rgb(255, 255, 255);
    private int mBgSelectedColor=Color.rgb(0, 0, 0);
    private int mTvNormalColor=Color.rgb(0, 0, 0);
    private int mTvSelectedColor=Color.rgb(255, 255, 255);

    private Context mCtx;

    public TitleBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Kept for the later inflation in initUI.
        mCtx=context;
    }

    /**
     * The ids are string resources resolved by setText(int), and id i goes to cell i. All cells
     * begin in the normal colors with nothing highlighted.
     */
    public void initTitleBarView(int[] titleIds) {
        int itemCount=titleIds.length;
        mItemCounts=itemCount;
        initUI(itemCount);
        for(int i=0;i<itemCount;i++) {
            setCusViewColor(titleBarCellViews[i], mBgNormalColor);
            ((TextView) titleBarCellViews[i].getChildAt(0)).setText(titleIds[i]);
            ((TextView)titleBarCellViews[i].getChildAt(0)).setTextColor(mTvNormalColor);
        }
    }

    private void initUI(int itemCount) {
        // Zero or fewer titles inflate nothing. Only the counts 2 and 3 have layout branches.
        if(itemCount<=0) {
            return;
        }
        if(itemCount==2) {
            // attachToRoot true places the layout's children inside this view, so the following
            // findViewById calls locate the cells.
            LayoutInflater.from(mCtx).inflate(R.layout.layout_title_bar_2item, this, true);
            titleBarCellViews = new RelativeLayout[2];
            titleBarCellViews[0] = findViewById(R.id.rl_bar1);
            titleBarCellViews[1] = findViewById(R.id.rl_bar2);
        } else if(itemCount==3) {
            LayoutInflater.from(mCtx).inflate(R.layout.layout_title_bar_3item, this, true);
            titleBarCellViews = new RelativeLayout[3];
            titleBarCellViews[0] = findViewById(R.id.rl_bar1);
            titleBarCellViews[1] = findViewById(R.id.rl_bar2);
            titleBarCellViews[2] = findViewById(R.id.rl_bar3);
        }

        for(int i=0;i<titleBarCellViews.length;i++) {
            // A final copy of the loop index is needed so each anonymous listener reports its own
            // cell.
            final int index=i;
            titleBarCellViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(null!=onTitleBarSelectedListener) {
                        // Selecting is left to the listener; the click itself does not change
                        // colors.
                        onTitleBarSelectedListener.onCellSelected(index);
                    }
                }
            });
        }
    }

    /**
     * The view's background must be a GradientDrawable, such as a shape drawable, or the cast
     * throws ClassCastException. setColor changes only the fill color of that drawable.
     */
    public void setCusViewColor(View view, int colorId) {
        if(null == view) {
            return;
        }

        GradientDrawable myGrad = (GradientDrawable)view.getBackground();
        myGrad.setColor(colorId);
    }

    public void setSelected(int index) {
        // Indexes outside 0..mItemCounts-1 are ignored, including every call made before
        // initTitleBarView.
        if(index<0 || index>=mItemCounts) {
            return;
        }
        // Example: with 2 cells and index 0, cell 1 gets a white fill with black text, cell 0 gets
        // a black fill with white text, and curSelectedIndex becomes 0.
        for(int i=0;i<mItemCounts;i++){
            if(index==i) {
                continue;
            }
            setCusViewColor(titleBarCellViews[i], mBgNormalColor);
            ((TextView)titleBarCellViews[i].getChildAt(0)).setTextColor(mTvNormalColor);
        }
        curSelectedIndex=index;
        setCusViewColor(titleBarCellViews[index], mBgSelectedColor);
        ((TextView)titleBarCellViews[index].getChildAt(0)).setTextColor(mTvSelectedColor);
    }

    /**** seter and geter start ****/
    public int getSelectedIndex() {
        // The last index accepted by setSelected, initially 0.
        return curSelectedIndex;
    }

    public void setDefaultSelectedIndex(int index) {
        this.defaultSelectedIndex = index;
    }

    public void setOnTitleBarSelectedListener(OnTitleBarSelectedListener onTitleBarSelectedListener) {
        this.onTitleBarSelectedListener = onTitleBarSelectedListener;
    }

    public interface OnTitleBarSelectedListener {
        void onCellSelected(int index);
    }
}
