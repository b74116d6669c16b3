/*
 * Detects a tap on the pager's current page without taking over its swiping. onTouchEvent stores
 * the press position on ACTION_DOWN and zeroes it on ACTION_MOVE once the finger has moved past
 * the touch slop on either axis. On ACTION_UP it reports a click to the registered listener only
 * if the stored press position is still nonzero and the release lies within the slop on both axes.
 * Every event is still handed to the ViewPager afterwards, so paging works as usual.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 自定义ViewPager解决单击事件监听
 */
public class ClickableViewPager extends ViewPager {
	/** 上次移动的x坐标 */
	private float mLastMotionX;
	/** 上次移动的y坐标 */
	private float mLastMotionY;
	/** 首次按下的x坐标 */
	private float mInitialMotionX;
	/** 首次按下的y坐标 */
	private float mInitialMotionY;
	/** 系统的最小滑动距离，位移小于该值视为点击 */
	private int touchSlop;
	
	/**
	 * Optional; while it is null a detected tap is simply not reported.
	 */
	private OnPageClickListener onPageClickListener;

    public ClickableViewPager(Context context) {
        super(context);
        init();
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        // The slop is scaled to the screen density, so the tap threshold is in pixels for this
        // device.
        final ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        touchSlop = configuration.getScaledTouchSlop();   
    }
    
    public void setOnPageClickListener(OnPageClickListener onPageClickListener) {  
        this.onPageClickListener = onPageClickListener;  
    }
    
    /**
     * 按下到抬起的位移都小于touchSlop时回调页面点击
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	switch (MotionEventCompat.getActionMasked(ev)) {
    	case MotionEvent.ACTION_DOWN :
        	mInitialMotionX = ev.getX();
        	mInitialMotionY = ev.getY();
        	break;
    	case MotionEvent.ACTION_UP:
    		mLastMotionX = ev.getX();
    		mLastMotionY = ev.getY();
    		// A zeroed press position marks the gesture as cancelled by the MOVE branch. A drag
    		// that once left the slop is therefore not reported even if it ends back near its
    		// start.
    		if((int)mInitialMotionX!=0&&(int)mInitialMotionY!=0) {
    			int deltaX=(int)Math.abs(mLastMotionX-mInitialMotionX);
    			int deltaY=(int)Math.abs(mLastMotionY-mInitialMotionY);
    			// Example: with touchSlop 16, a release 5 px right and 3 px down from the press is
    			// a tap, while a release 20 px away is not.
    			if(deltaX<touchSlop&&deltaY<touchSlop){
                    // Zeroing here means a second UP with no new DOWN cannot fire the listener
                    // again.
                    mInitialMotionX=0;
                    mInitialMotionY=0;
                    mLastMotionX=0;
                    mLastMotionY=0;
                    if(onPageClickListener!=null) {  
                    	onPageClickListener.onPageClick(this, getCurrentItem());
                    }
    			}
    		}
    		break;
    	case MotionEvent.ACTION_MOVE :
    		mLastMotionX = ev.getX();
    		mLastMotionY = ev.getY();
    		
    		//设置灵敏度
    		int deltaX=(int)Math.abs(mLastMotionX-mInitialMotionX);
			int deltaY=(int)Math.abs(mLastMotionY-mInitialMotionY);
    		// The comparisons are strict: a move of exactly touchSlop does not cancel the gesture
    		// here, yet an UP at that distance fails the below-slop test and is not a click.
    		if(deltaX>touchSlop||deltaY>touchSlop){
    		    mInitialMotionX=0;
                mInitialMotionY=0;
            }
            break;
    	}
        // The superclass result is returned unchanged, so scrolling and paging stay intact; the
        // click logic only observes the events.
        return super.onTouchEvent(ev);
    }

    public interface OnPageClickListener {  
        void onPageClick(ClickableViewPager clickableViewPager, int position);  
    }
}
