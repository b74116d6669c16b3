/*
 * Keeps one shared stack of open activities so groups of them can be closed together. Each finish
 * method removes a match from the stack before calling finish on it. A later removeActivity from
 * onDestroy then finds nothing left to remove.
 */
package com.music.zyg.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 保存已打开的界面，便于一次关闭多个界面。界面在 onCreate 时 addActivity，在 onDestroy 时 removeActivity。
 */
public class ActivityStackManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ActivityStackManager s_Instance;
    private final Stack<Activity> mActivityStack = new Stack<>();

    public static ActivityStackManager getInstance() {
        if (s_Instance == null) {
            s_Instance = new ActivityStackManager();
        }
        return s_Instance;
    }

    public void addActivity(Activity activity) {
        mActivityStack.push(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityStack.remove(activity);
    }

    /**
     * 关闭指定类的所有界面。
     */
    public void finishActivity(Class<?> cls) {
        // Iterates over a copy because the loop removes from the stack while walking it.
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            if (activity.getClass().equals(cls)) {
                mActivityStack.remove(activity);
                activity.finish();
            }
        }
    }

    /**
     * 关闭除指定类以外的所有界面。
     */
    public void finishAllActivityExcept(Class<?> cls) {
        for (Activity activity : new ArrayList<>(mActivityStack)) {
            if (!activity.getClass().equals(cls)) {
                mActivityStack.remove(activity);
                activity.finish();
            }
        }
    }
}
