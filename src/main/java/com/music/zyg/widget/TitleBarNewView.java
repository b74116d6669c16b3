/*
 * Builds a segmented title bar of two or three cells, choosing the inflated layout from the number
 * of title resource ids passed to initTitleBarView. Each cell is a RelativeLayout found by its
 * rl_bar id. Inside it, a view tagged "view_bg" carries the background color and a TextView tagged
 * "tv_title" carries the title. Tapping a cell only forwards its index to the listener; the
 * highlight changes only when the caller calls setSelected. initTitleBarView must run first,
 * because it fills the cell array and the item count that setSelected checks against.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.zyg.R;

public class TitleBarNewView extends LinearLayout {
    private OnTitleBarSelectedListener onTitleBarSelectedListener;
    private RelativeLayout[] titleBarCellViews;
    private int defaultSelectedIndex=0;
    private int curSelectedIndex=0;
    private int mItemCounts=0;
    /**
     * Alpha 0 makes the unselected background fully transparent, so whatever lies behind the bar
     * shows through.
     */
    private int mBgNormalColor=Color.argb(0,255,255,255);
    private int mBgSelectedColor=Color.rgb(163,166,186);
    private int mTvNormalColor=Color.rgb(194,194,194);
    private int mTvSelectedColor=Color.rgb(163,166,186);

    /**
     * Kept for inflation in initUI, which runs after construction.
     */
    private Context mCtx;

    public TitleBarNewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mCtx=context;
    }

    private void initUI(int itemCount) {
        // A count of zero or less returns before anything is inflated. Only the counts 2 and 3
        // have layout branches.
        if(itemCount<=0) {
            return;
        }

        if(itemCount==2) {
            // attachToRoot true adds the layout's children directly into this LinearLayout, which
            // is why findViewById on this view then finds the cells.
            LayoutInflater.from(mCtx).inflate(R.layout.layout_title_bar_2item_new, this, true);
            titleBarCellViews = new RelativeLayout[2];
            titleBarCellViews[0] = findViewById(R.id.rl_bar1);
            titleBarCellViews[1] = findViewById(R.id.rl_bar2);
        } else if(itemCount==3) {
            LayoutInflater.from(mCtx).inflate(R.layout.layout_title_bar_3item_new, this, true);
            titleBarCellViews = new RelativeLayout[3];
            titleBarCellViews[0] = findViewById(R.id.rl_bar1);
            titleBarCellViews[1] = findViewById(R.id.rl_bar2);
            titleBarCellViews[2] = findViewById(R.id.rl_bar3);
        }

        for(int i=0;i<titleBarCellViews.length;i++) {
            // Copied into a final local so each anonymous listener captures its own cell index.
            final int index=i;
            titleBarCellViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(null!=onTitleBarSelectedListener) {
                        // The click does not highlight the cell by itself; the listener decides
                        // whether to call setSelected.
                        onTitleBarSelectedListener.onCellSelected(index);
                    }
                }
            });
        }
    }

    /**
     * The ids are string resources, since setText(int) resolves them, and id i goes to cell i.
     * Every cell starts in the normal colors, and nothing is highlighted until setSelected is
     * called.
     */
    public void initTitleBarView(int[] titleIds) {
        int itemCount=titleIds.length;
        mItemCounts=itemCount;
        initUI(itemCount);
        for(int i=0;i<itemCount;i++) {
            setCusViewColor(titleBarCellViews[i].findViewWithTag("view_bg"), mBgNormalColor);
            ((TextView)titleBarCellViews[i].findViewWithTag("tv_title")).setText(titleIds[i]);
            ((TextView)titleBarCellViews[i].findViewWithTag("tv_title")).setTextColor(mTvNormalColor);
        }
    }

    /**
     * The null check covers findViewWithTag returning null when a cell has no "view_bg" view; only
     * the title color then changes. The second argument is a color value, not a resource id.
     */
    public void setCusViewColor(View view, int colorId) {
        if(null == view) {
            return;
        }

        view.setBackgroundColor(colorId);
    }

    public void setSelected(int index) {
        // Out-of-range indexes are ignored and leave the current highlight unchanged. This
        // includes any call made before initTitleBarView, while mItemCounts is still 0.
        if(index<0 || index>=mItemCounts) {
            return;
        }

        // Example: with 3 cells and index 1, cells 0 and 2 get the normal colors, cell 1 gets the
        // selected colors, and curSelectedIndex becomes 1.
        for(int i=0;i<mItemCounts;i++){
            if(index==i) {
                continue;
            }
            setCusViewColor(titleBarCellViews[i].findViewWithTag("view_bg"), mBgNormalColor);
            ((TextView) titleBarCellViews[i].findViewWithTag("tv_title")).setTextColor(mTvNormalColor);
        }
        curSelectedIndex=index;
        setCusViewColor(titleBarCellViews[index].findViewWithTag("view_bg"), mBgSelectedColor);
        ((TextView)titleBarCellViews[index].findViewWithTag("tv_title")).setTextColor(mTvSelectedColor);
    }

    /**** seter and geter start ****/
    public int getSelectedIndex() {
        // The last index accepted by setSelected, or 0 if it has never accepted one.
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
