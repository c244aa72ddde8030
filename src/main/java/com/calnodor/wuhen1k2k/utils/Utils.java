/*
 * Static helpers for screen sizes, click debouncing, toasts and status bar styling, plus a
 * process-wide login flag. setStatusBar applies the style and color that the web pages send
 * through JavaScriptObject.
 */
package com.calnodor.wuhen1k2k.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.calnodor.wuhen1k2k.R;

import java.lang.reflect.Field;

/**
 * 工具类
 */
public class Utils {

    /** 单例工具类 **/
    private static Utils sUtils;

    /**
     * Creates the shared instance once; the class lock stops two first callers from both creating
     * one.
     */
    public static synchronized void getInstance() {
        if (sUtils == null)
            sUtils = new Utils();
    }

    /** 方法 **/

    /**
     * 获取状态栏高度
     *
     * @param context 上下文对象
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Stays 0 if the reflection below fails.
        int result = 0;
        try {
            // Reads the internal status_bar_height resource id by reflection, then resolves it to
            // pixels with this app's resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds an int id; it is turned to text and parsed back to an int.
            int x = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * dp 转 px
     *
     * @param dpValue dp
     * @return px
     */
    public static float dp2px(Context context, float dpValue) {
        // Example: 100 dp at density 2.75 gives 275.0 px; callers cast to int, which truncates.
        final float scale = context.getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }

    /**
     * 防止连续两次点击
     *
     * @param v View
     * @return 是否要拦截本次点击
     */
    public static boolean setOneClick(View v) {
        // The last click time lives in the view's tag under R.id.ui_one_click, so each view is
        // debounced on its own.
        Object tag = v.getTag(R.id.ui_one_click);
        if (tag != null) {
            long lastTime = (long) tag;
            long currentTimeMillis = System.currentTimeMillis();
            // The time is updated even for a blocked click: clicks at 0, 800 and 1600 ms block the
            // second and third, because each is 800 ms after the one before.
            v.setTag(R.id.ui_one_click, currentTimeMillis);
            return currentTimeMillis - lastTime < 1000;
        } else {
            // The first click on a view only records the time and is never blocked.
            v.setTag(R.id.ui_one_click, System.currentTimeMillis());
        }
        return false;
    }

    /**
     * 显示 Toast
     *
     * @param context 上下文对象
     * @param massage Toast内容
     */
    public static void showToast(Context context, String massage) {
        Toast.makeText(context, massage, Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置状态栏：样式 1~5 与颜色 "#rrggbb"，-666 表示没有样式。MainActivity 和 WebActivity 的 handler
     * 收到 WEB_PAGE_FINISHED 时调用，之后各自清除。
     * The color is applied first, so styles 1, 4 and 5, which set the status bar color too, take
     * precedence.
     */
    public static void setStatusBar(Window window, int styleID, String color) {
        // A null or empty color leaves the bar color alone; an unparsable string throws inside the
        // try and is only logged.
        if(!TextUtils.isEmpty(color)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    window.setStatusBarColor(Color.parseColor(color));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (styleID != -666) {
            // Below Lollipop no style has any effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Dark icons on a white bar, overriding any color applied above.
                if (styleID == 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    window.setStatusBarColor(Color.parseColor("#FFFFFF"));
                }

                // Dark icons over whatever bar color is already set.
                if (styleID == 2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                }

                if (styleID == 3) {
                    // setSystemUiVisibility replaces all flags, so this also drops any
                    // light status bar flag set before.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }

                if (styleID == 4) {
                    // Style 4 changes nothing below Marshmallow.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }
                }
                // Content is drawn under a transparent bar; replacing the flags clears dark icons.
                if (styleID == 5) {
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }
    }

    /** 资源保存 **/

    // 是否登录
    private static boolean isLogin;

    /**
     * Both accessors lock the Utils class, so a value set on one thread is seen on others.
     */
    public synchronized static boolean isIsLogin() {
        return isLogin;
    }

    public synchronized static void setIsLogin(boolean isLogin) {
        Utils.isLogin = isLogin;
    }
}
