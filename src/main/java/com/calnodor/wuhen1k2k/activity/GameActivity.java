/*
 * Game screen: a WebActivity that adds startAction, which puts the URL into the url extra that
 * WebActivity loads.
 */
package com.calnodor.wuhen1k2k.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * 游戏页面
 */
public class GameActivity extends WebActivity {

    public static void startAction(Activity activity, String url) {
        Intent intent = new Intent(activity, GameActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
