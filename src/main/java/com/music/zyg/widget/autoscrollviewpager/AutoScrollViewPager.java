/*
 * Runs a looping carousel. setAdapter wraps the caller's adapter and starts on item 1. When a
 * scroll settles on item 0 or the last item, a listener jumps without animation to the matching
 * real page. A main-thread Handler turns one page per interval while auto-scroll is on. Touches
 * pause that chain on down and restart it on up or cancel. ViewPager's scroller is replaced by
 * reflection with one that stretches only the Handler's scrolls.
 */
package com.music.zyg.widget.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.music.zyg.define.Constants;

import java.lang.reflect.Field;

/**
 * 自动轮播ViewPager
 *
 * 传入的Adapter由AutoScrollPagerAdapter包装，首尾各多一页；停在多出的页上时无动画跳到对应的真实页，
 * 从而循环滚动。按住时暂停轮播，轻点时回调页面点击（位置为真实页的位置）。
 */
public class AutoScrollViewPager extends ViewPager {
    private static final int MSG_AUTO_SCROLL = 0;

    /**
     * The caller's adapter before wrapping; its count is the number of real pages, while
     * getAdapter() returns the wrapper.
     */
    private PagerAdapter mWrappedAdapter;
    private int mInterval = Constants.AUTO_SCROLL_TIME;
    private boolean mAutoScroll = false;
    /** 自动轮播时翻页动画时长的倍数 */
    private double mScrollFactor = 1;
    /**
     * True only around the Handler's setCurrentItem call, which starts the scroller inside that
     * call, so FactorScroller can tell automatic scrolls from user ones.
     */
    private boolean mAutoScrolling = false;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private OnPageClickListener mOnPageClickListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // With one or no real page nothing moves and no message is re-sent, so the chain ends
            // until startAutoScroll runs again.
            if (mAutoScroll && mWrappedAdapter != null && mWrappedAdapter.getCount() > 1) {
                // 上一次翻页动画若未结束（仍停在多出的末页），先无动画跳回第一个真实页
                if (getCurrentItem() == getAdapter().getCount() - 1) {
                    setCurrentItem(1, false);
                }
                mAutoScrolling = true;
                setCurrentItem(getCurrentItem() + 1, true);
                mAutoScrolling = false;
                // Each message schedules the next, which keeps one chain running at mInterval.
                sendEmptyMessageDelayed(MSG_AUTO_SCROLL, mInterval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        init();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        try {
            // mScroller is private to ViewPager. If it cannot be found or set, the error is logged
            // and the default scroller stays, so setScrollFactor has no effect.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new FactorScroller(getContext()));
        } catch (Exception e) {
            Log.d("TestData", "AutoScrollViewPager scroller: " + e);
        }
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || getAdapter() == null) {
                    return;
                }
                int count = getAdapter().getCount();
                // Item 0 jumps to count - 2 and the last item to 1: with 5 items, 0 goes to 3 and
                // 4 goes to 1.
                if (count > 1 && getCurrentItem() == 0) {
                    setCurrentItem(count - 2, false);
                } else if (count > 1 && getCurrentItem() == count - 1) {
                    setCurrentItem(1, false);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mWrappedAdapter = adapter;
        super.setAdapter(adapter == null ? null : new AutoScrollPagerAdapter(adapter));
        if (adapter != null && adapter.getCount() > 1) {
            setCurrentItem(1, false);
        }
    }

    public void startAutoScroll() {
        startAutoScroll(mInterval);
    }

    public void startAutoScroll(int delayTimeInMills) {
        mInterval = delayTimeInMills;
        mAutoScroll = true;
        // Removing first keeps at most one message queued, so repeated calls do not speed up the
        // carousel.
        mHandler.removeMessages(MSG_AUTO_SCROLL);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    public void setScrollFactor(double factor) {
        mScrollFactor = factor;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        mOnPageClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Drops the pending message so the page does not turn under the finger;
                // mAutoScroll stays set so release can restart it.
                mHandler.removeMessages(MSG_AUTO_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
                // A tap is an up within mTouchSlop of the down point on both axes.
                if (mOnPageClickListener != null && mWrappedAdapter != null && mWrappedAdapter.getCount() > 0
                        && Math.abs(ev.getX() - mDownX) < mTouchSlop && Math.abs(ev.getY() - mDownY) < mTouchSlop) {
                    int count = mWrappedAdapter.getCount();
                    // Maps the pager item back to a real page: with 3 real pages, item 1 gives 0,
                    // item 4 gives 0 and item 0 gives 2.
                    int position = count > 1 ? (getCurrentItem() - 1 + count) % count : getCurrentItem();
                    mOnPageClickListener.onPageClick(this, position);
                }
                // fall through: 抬起后恢复轮播
            case MotionEvent.ACTION_CANCEL:
                if (mAutoScroll) {
                    startAutoScroll(mInterval);
                }
                break;
        }
        // Events always reach ViewPager too, so swiping still works during auto-scroll.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll) {
            startAutoScroll(mInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending messages are dropped so no page turns are posted while the view is detached.
        mHandler.removeMessages(MSG_AUTO_SCROLL);
        super.onDetachedFromWindow();
    }

    /** 自动轮播时按倍数放慢翻页动画 */
    private class FactorScroller extends Scroller {
        FactorScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Only the duration changes: with factor 2, a 300 ms automatic scroll takes 600 ms,
            // while user scrolls keep theirs.
            super.startScroll(startX, startY, dx, dy, mAutoScrolling ? (int) (duration * mScrollFactor) : duration);
        }
    }

    public interface OnPageClickListener {
        void onPageClick(AutoScrollViewPager viewPager, int position);
    }
}
