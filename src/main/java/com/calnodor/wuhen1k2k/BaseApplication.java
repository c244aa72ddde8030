/*
 * Keeps state shared across the app process: the application context, stored once onCreate runs,
 * and a static list of open WebActivity pages. Pages add themselves on create and remove
 * themselves on destroy, so refreshActivity() can reload each one.
 */
package com.calnodor.wuhen1k2k;

import android.app.Application;
import android.content.Context;

import com.calnodor.wuhen1k2k.activity.WebActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    private static Context sContext;
    // The open WebActivity pages, which refreshActivity() reloads after a login.
    private static final List<WebActivity> sWebActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return sContext;
    }

    public static void addActivity(WebActivity activity) {
        sWebActivities.add(activity);
    }

    public static void removeActivity(WebActivity activity) {
        sWebActivities.remove(activity);
    }

    public static void refreshActivity() {
        for (WebActivity activity : sWebActivities) {
            activity.refreshHtml();
        }
    }
}
