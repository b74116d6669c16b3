package com.music.zyg.pulltorefresh;

/**
 * PullToUpdateListView的刷新回调
 */
public interface IonRefreshListener {
    /** 顶部下拉松开：刷新，重新加载第一页 */
    void onRefreshUp();

    /** 底部上拉（或点击“加载更多”）：加载下一页 */
    void onRefreshDown();
}
