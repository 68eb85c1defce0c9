/*
 * Process-wide registry of open activities. Callers push each activity; finishActivity removes and
 * finishes one, and exitApplication finishes every registered activity.
 */
package com.example.ottweb.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的Activity
 */
public class ApplicationManager {
    private static ApplicationManager sInstance;
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static synchronized ApplicationManager getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationManager();
        }
        return sInstance;
    }

    public void pushActivity(Activity activity) {
        mActivities.add(activity);
    }

    /** 移除并关闭该Activity */
    public void finishActivity(Activity activity) {
        mActivities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /** 关闭所有Activity，退出应用 */
    public void exitApplication(Context context) {
        // The loop iterates over a copy because finishActivity removes from mActivities. If an
        // activity was pushed twice, the second pass finds isFinishing true and only removes it.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            finishActivity(activity);
        }
    }
}
