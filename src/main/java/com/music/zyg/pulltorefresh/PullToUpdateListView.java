/*
 * Extends ListView with a header that is pulled down to refresh and a footer that loads more, both
 * reporting to an IonRefreshListener. The header hides above the list through a negative top
 * padding equal to its height; onTouchEvent moves that padding while the finger drags and walks
 * the header through the states done, pull, release and refreshing. A click on the footer text, or
 * an upward drag at the end of the list, calls startRefreshDown, which blocks repeats until
 * onRefreshDownComplete. MODE picks which of the two gestures are enabled.
 */
package com.music.zyg.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView
 *
 * 顶部：列表在最顶端时下拉，超过头部高度后松开即刷新（onRefreshUp），完成后调用onRefreshUpComplete。
 * 底部：列表到底后上拉，或点击“加载更多”，加载下一页（onRefreshDown），完成后调用onRefreshDownComplete。
 * 头部和底部不计入条目位置，点击回调的position从数据的第0项算起。
 */
public class PullToUpdateListView extends ListView {

    public enum MODE {
        UP, DOWN, UP_AND_DOWN
    }

    /**
     * Header states: DONE is hidden, PULL is dragged but not far enough, RELEASE is dragged past
     * its height, and REFRESHING stays shown while the listener works.
     */
    private static final int STATE_DONE = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "松开刷新";
    private static final String TEXT_MORE = "加载更多";

    private MODE mMode = MODE.UP_AND_DOWN;
    private IonRefreshListener mListener;
    private String mLoadingMessage = "正在加载...";

    private LinearLayout mHeader;
    private ImageView mArrow;
    private TextView mHeaderText;
    private int mHeaderHeight;
    private int mPadding;
    private TextView mFooterText;

    private int mHeaderState = STATE_DONE;
    /**
     * True from startRefreshDown until onRefreshDownComplete; while it is set, footer clicks and
     * drags are ignored.
     */
    private boolean mLoadingMore = false;
    /**
     * Whether mStartY holds a valid start point for the current gesture.
     */
    private boolean mTracking = false;
    private float mStartY;

    public PullToUpdateListView(Context context) {
        super(context);
        init(context);
    }

    public PullToUpdateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 15 dp in pixels, e.g. 30 px at density 2; used for the header text gap, the footer
        // padding and the header's bottom padding.
        mPadding = (int) (15 * getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mArrow = new ImageView(context);
        mHeader.addView(mArrow);
        mHeaderText = new TextView(context);
        mHeaderText.setText(TEXT_PULL);
        mHeaderText.setPadding(mPadding, 0, 0, 0);
        mHeader.addView(mHeaderText);
        measureHeader();
        // Header and footer are added as not selectable, so they raise no item clicks.
        addHeaderView(mHeader, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        mFooterText = new TextView(context);
        mFooterText.setText(TEXT_MORE);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setPadding(0, mPadding, 0, mPadding);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefreshDown();
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setPullMode(MODE mode) {
        mMode = mode;
        // Hiding the footer in UP mode only changes the view; startRefreshDown also refuses to run
        // in that mode.
        mFooterText.setVisibility(mode == MODE.UP ? View.GONE : View.VISIBLE);
    }

    public void setPullMessageColor(int color) {
        mHeaderText.setTextColor(color);
        mFooterText.setTextColor(color);
    }

    public void setLoadingMessage(String message) {
        mLoadingMessage = message;
    }

    public void setPullRotateImage(Drawable drawable) {
        mArrow.setImageDrawable(drawable);
        // A new arrow image changes the header's height, so it is measured again and, if hidden,
        // moved to the new hiding offset.
        measureHeader();
    }

    public void setOnRefreshListener(IonRefreshListener listener) {
        mListener = listener;
    }

    /** 顶部刷新完成，收起头部 */
    public void onRefreshUpComplete() {
        setHeaderState(STATE_DONE);
    }

    /** 底部加载完成；message为空时显示“加载更多”，否则显示message（如没有更多数据） */
    public void onRefreshDownComplete(String message) {
        mLoadingMore = false;
        mFooterText.setText(TextUtils.isEmpty(message) ? TEXT_MORE : message);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header count maps the first data row, which the ListView counts
                // as position 1, to 0.
                listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTracking = true;
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // When the DOWN went to a child and not here, tracking starts at the first MOVE
                // instead.
                if (!mTracking) {
                    mTracking = true;
                    mStartY = ev.getY();
                }
                float dy = ev.getY() - mStartY;
                if (mMode != MODE.DOWN && mHeaderState != STATE_REFRESHING && isAtTop() && dy > 0) {
                    // The header follows half the finger distance. Example with a header 100 px
                    // tall: a 150 px drag gives top -25, still partly hidden, so PULL; a 260 px
                    // drag gives top 30, so RELEASE.
                    int top = (int) (dy / 2) - mHeaderHeight;
                    setHeaderTop(top);
                    setHeaderState(top > 0 ? STATE_RELEASE : STATE_PULL);
                    // Returning true without calling super keeps the list from scrolling while the
                    // header is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                if (mHeaderState == STATE_PULL || mHeaderState == STATE_RELEASE) {
                    // 下拉头部的手势不能当作条目点击
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Releasing in RELEASE starts the refresh and keeps the header open until
                // onRefreshUpComplete; releasing in PULL just hides it again.
                if (mHeaderState == STATE_RELEASE) {
                    setHeaderState(STATE_REFRESHING);
                    if (mListener != null) {
                        mListener.onRefreshUp();
                    }
                } else if (mHeaderState == STATE_PULL) {
                    setHeaderState(STATE_DONE);
                } else if (mMode != MODE.UP && isAtBottom() && mStartY - ev.getY() > mHeaderHeight) {
                    startRefreshDown();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // Position 0 is the header itself; its top at or below the list's edge means nothing is
        // scrolled off.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    private boolean isAtBottom() {
        // getCount includes the header and footer, so this is true when the footer row is in view.
        return getLastVisiblePosition() == getCount() - 1;
    }

    private void startRefreshDown() {
        if (mLoadingMore || mMode == MODE.UP) {
            return;
        }
        mLoadingMore = true;
        mFooterText.setText(mLoadingMessage);
        if (mListener != null) {
            mListener.onRefreshDown();
        }
    }

    /** 头部完全收起时顶部padding为-mHeaderHeight */
    private void measureHeader() {
        mHeader.setPadding(0, 0, 0, mPadding);
        // measure(0, 0) passes UNSPECIFIED specs, so the header takes its natural size; that
        // height, measured with zero top padding, is what the hiding offset must cancel.
        mHeader.measure(0, 0);
        mHeaderHeight = mHeader.getMeasuredHeight();
        if (mHeaderState == STATE_DONE) {
            setHeaderTop(-mHeaderHeight);
        }
    }

    private void setHeaderTop(int top) {
        mHeader.setPadding(0, top, 0, mPadding);
    }

    private void setHeaderState(int state) {
        mHeaderState = state;
        switch (state) {
            case STATE_PULL:
                mArrow.setVisibility(View.VISIBLE);
                mArrow.setRotation(0);
                mHeaderText.setText(TEXT_PULL);
                break;
            case STATE_RELEASE:
                mArrow.setVisibility(View.VISIBLE);
                mArrow.setRotation(180);
                mHeaderText.setText(TEXT_RELEASE);
                break;
            case STATE_REFRESHING:
                mArrow.setVisibility(View.GONE);
                mHeaderText.setText(mLoadingMessage);
                // While refreshing, the header is held open with a small top gap instead of
                // following the finger.
                setHeaderTop(mPadding);
                break;
            default:
                mArrow.setVisibility(View.VISIBLE);
                mArrow.setRotation(0);
                mHeaderText.setText(TEXT_PULL);
                // Every other state, DONE included, resets the arrow and the text and hides the
                // header again.
                setHeaderTop(-mHeaderHeight);
                break;
        }
    }
}
