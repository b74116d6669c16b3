/*
 * A ViewPager that ignores every touch, so pages change only through setCurrentItem calls.
 */
package com.music.zyg.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 主界面ViewPager：页面只由底部TabBar切换，不响应手指左右滑动
 * （滑动不会同步TabBar，也会绕过“我的”页的登录检查）
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting lets the page content receive its own touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming touches keeps the pager from ever starting a swipe.
        return false;
    }
}
