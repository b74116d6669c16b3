/*
 * Wraps another pager adapter so that a pager can loop: when the wrapped adapter has more than one
 * page, one page is added at each end, showing a copy of the last real page before the first and a
 * copy of the first after the last. Every page call is passed to the wrapped adapter with its
 * position shifted back into that adapter's range.
 */
package com.music.zyg.widget.autoscrollviewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自动轮播ViewPager的Adapter
 *
 * 添加了两页到原来的Adapter
 */
public class AutoScrollPagerAdapter extends PagerAdapter {

    private PagerAdapter wrappedAdapter;

    public AutoScrollPagerAdapter(PagerAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
    }

    @Override
    public int getCount() {
        if (wrappedAdapter == null) {
            return 0;
        }
        // With 3 real pages the count is 5; with 0 or 1 page nothing is added, since there is
        // nothing to loop.
        return wrappedAdapter.getCount() > 1 ? wrappedAdapter.getCount() + 2 : wrappedAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return wrappedAdapter.isViewFromObject(view, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For 3 real pages, position 0 shows page 2, positions 1 to 3 show pages 0 to 2, and
        // position 4 shows page 0 again.
        if (position == 0) {//添加的首页
            return wrappedAdapter.instantiateItem(container, wrappedAdapter.getCount() - 1);
        } else if (position == wrappedAdapter.getCount() + 1) {//添加的末页
            return wrappedAdapter.instantiateItem(container, 0);
        }
        return wrappedAdapter.instantiateItem(container, position - 1);
    }

    /**
     * The same object may be passed for the copy and for the real page, so removal must map
     * positions exactly as creation did.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Maps the position as instantiateItem does.
        if (position == 0) {
            wrappedAdapter.destroyItem(container, wrappedAdapter.getCount() - 1, object);
        } else if (position == wrappedAdapter.getCount() + 1) {
            wrappedAdapter.destroyItem(container, 0, object);
        } else {
            wrappedAdapter.destroyItem(container, position - 1, object);
        }
    }


}
