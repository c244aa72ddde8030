/*
 * Bridges JavaScript in a WebView to the app: each @JavascriptInterface method acts on the hosting
 * WebActivity, or on a WebFragment shown inside MainActivity when one was passed in. Style and
 * color calls only record values on the host, and setStatusBarUpdate then posts WEB_PAGE_FINISHED
 * so the host's handler applies them. Other calls read the app version, log out, close the
 * activity, or save and list users through UserSQL.
 */
package com.calnodor.wuhen1k2k.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.calnodor.wuhen1k2k.activity.MainActivity;
import com.calnodor.wuhen1k2k.activity.WebActivity;
import com.calnodor.wuhen1k2k.fragment.WebFragment;
import com.calnodor.wuhen1k2k.sql.UserSQL;

/*
* js调用 app 方法
* */
public class JavaScriptObject {
    // 设置上下文对象
    private Context context;

    /**
     * With this form the fragment stays null, so the status bar calls act only when the context is
     * a WebActivity.
     */
    public JavaScriptObject(Context context) {
        this.context = context;
    }

    public JavaScriptObject(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    private Fragment fragment;

    @JavascriptInterface
    public void setStatusBarStyle(int style) {
        // A WebActivity context takes precedence over any fragment; the style is stored and shows
        // only after setStatusBarUpdate.
        if (context instanceof WebActivity) {

            ((WebActivity) context).setStyleID(style);
        } else {
            if (fragment != null && fragment instanceof WebFragment) {
                ((WebFragment) fragment).setStyleID(style);
            }
        }
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        // The color is kept as given; Utils.setStatusBar parses it later and catches a bad format
        // there.
        if (context instanceof WebActivity) {
            ((WebActivity) context).setColor(color);
        } else {
            if (fragment != null && fragment instanceof WebFragment) {
                ((WebFragment) fragment).setColor(color);
            }
        }
    }

    @JavascriptInterface
    public void setStatusBarUpdate() {
        // Sends the message that makes the host's handler apply the stored style and color.
        if (context instanceof WebActivity) {
            ((WebActivity) context).sendMessage(MainActivity.WEB_PAGE_FINISHED);
        } else {
            if (fragment != null && fragment instanceof WebFragment) {
                // The handler reads MainActivity's own style and color: carry the page's there
                // when its tab is the one shown, as selectTabItem does.
                if (!fragment.isHidden()) {
                    ((MainActivity) context).setStyleID(((WebFragment) fragment).getStyleID());
                    ((MainActivity) context).setColor(((WebFragment) fragment).getColor());
                }
                ((MainActivity) context).sendMessage(MainActivity.WEB_PAGE_FINISHED);
            }
        }
    }

    @JavascriptInterface
    public String getBoxVersion() {
        try {
            // Returns the versionName of this app's own package.
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            // Any failure, such as a missing package entry, yields "0.0.0" instead of an exception
            // in the page.
            return "0.0.0";
        }

    }

    @JavascriptInterface
    public void logout() {
        // Only MainActivity can log out; from any other host the call does nothing.
        if (context instanceof MainActivity) {
            ((MainActivity) context).logout();
        }
    }

    @JavascriptInterface
    public void finish() {
        // Closes whichever Activity hosts the WebView.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @JavascriptInterface
    public boolean insertUser(String userID, String userName, String userNick, String password, boolean isRemember) {
        // Rows with the same user name are removed first, so a name keeps one saved entry; the
        // insert's result goes back to the page.
        UserSQL.getInstance(context).deleteUserForName(userName);
        return UserSQL.getInstance(context).insertUser(userID, userName, userNick, password, isRemember);
    }

    @JavascriptInterface
    public String selectAllUser() {
        // Saved passwords go to the portal's own pages alone: a sub-page may show any site.
        if (context instanceof WebActivity && !((WebActivity) context).isPortalPage()) {
            // Gives the page the empty-list text instead of the stored users.
            return "[]";
        }
        return UserSQL.getInstance(context).selectAll().toString();
    }

}
