/*
 * Keeps a row of equal-width cells and the index of the selected one. setTabBarCellData creates
 * any missing cells up to its index, then fills that one. A tap only reports the cell's index to
 * the listener. The look changes only when setSelected restyles every cell from curSelectedIndex.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The bottom tab bar of the main screen. Cells are built in code, one per index given to
 * setTabBarCellData, each an icon over a text; the selected cell shows its pressed icon.
 */
public class TabBarView extends LinearLayout {
    private OnTabBarSelectedListener onTabBarSelectedListener;
    private ArrayList<TabBarCell> mCells = new ArrayList<>();
    /**
     * Starts at 0, so the first cell is styled as selected before setSelected is ever called.
     */
    private int curSelectedIndex = 0;
    private int mTvNormalColor = Color.rgb(153, 153, 153);
    private int mTvSelectedColor = Color.rgb(163, 166, 186);

    private Context mCtx;

    public TabBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
        setOrientation(HORIZONTAL);
    }

    public void setTabBarCellData(int index, int normalResId, int selectedResId, String text) {
        // Fills any gap so indexes stay contiguous: setting index 3 on an empty bar builds cells 0
        // to 3. Cells 0 to 2 keep zero resource ids until they are set.
        while (mCells.size() <= index) {
            addCell(mCells.size());
        }
        TabBarCell cell = mCells.get(index);
        cell.normalResId = normalResId;
        cell.selectedResId = selectedResId;
        cell.title.setText(text);
        // Only this cell is restyled; the others already match curSelectedIndex.
        updateCell(index);
    }

    private void addCell(final int index) {
        // Sizes are dp values times the screen density, truncated by the int cast, so a 24 dp icon
        // is 72 px at density 3.
        float density = getResources().getDisplayMetrics().density;
        TabBarCell cell = new TabBarCell();
        cell.root = new LinearLayout(mCtx);
        cell.root.setOrientation(VERTICAL);
        cell.root.setGravity(Gravity.CENTER);
        int pad = (int) (4 * density);
        cell.root.setPadding(0, pad, 0, pad);

        cell.icon = new ImageView(mCtx);
        cell.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int iconSize = (int) (24 * density);
        cell.root.addView(cell.icon, new LayoutParams(iconSize, iconSize));

        cell.title = new TextView(mCtx);
        cell.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cell.title.setGravity(Gravity.CENTER);
        cell.root.addView(cell.title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // index is the position captured when the cell was built, which stays valid because cells
        // are only ever appended.
        cell.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != onTabBarSelectedListener) {
                    // Only reports the tap; the caller decides whether to call setSelected.
                    onTabBarSelectedListener.onCellSelected(index);
                }
            }
        });
        // Zero width with weight 1 gives each cell an equal share of the bar's width.
        addView(cell.root, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mCells.add(cell);
    }

    private void updateCell(int index) {
        TabBarCell cell = mCells.get(index);
        boolean selected = index == curSelectedIndex;
        cell.icon.setImageResource(selected ? cell.selectedResId : cell.normalResId);
        cell.title.setTextColor(selected ? mTvSelectedColor : mTvNormalColor);
    }

    /**
     * Takes an int, so it is a separate overload from View.setSelected(boolean).
     */
    public void setSelected(int index) {
        // An index outside the built cells is ignored and the selection keeps its value.
        if (index < 0 || index >= mCells.size()) {
            return;
        }
        curSelectedIndex = index;
        // Every cell is restyled, so the cell selected before falls back to its normal icon and
        // colour.
        for (int i = 0; i < mCells.size(); i++) {
            updateCell(i);
        }
    }

    public void setOnTabBarSelectedListener(OnTabBarSelectedListener onTabBarSelectedListener) {
        this.onTabBarSelectedListener = onTabBarSelectedListener;
    }

    public interface OnTabBarSelectedListener {
        void onCellSelected(int index);
    }

    /**
     * Holds one cell's views and the two icon ids that updateCell chooses between.
     */
    private static class TabBarCell {
        LinearLayout root;
        ImageView icon;
        TextView title;
        int normalResId;
        int selectedResId;
    }
}
