package com.calnodor.wuhen1k2k.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.calnodor.wuhen1k2k.R;

import java.lang.reflect.Field;

/**
 * 工具类
 */
public class Utils {

    /** 单例工具类 **/
    private static Utils sUtils;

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
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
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
        Object tag = v.getTag(R.id.ui_one_click);
        if (tag != null) {
            long lastTime = (long) tag;
            long currentTimeMillis = System.currentTimeMillis();
            v.setTag(R.id.ui_one_click, currentTimeMillis);
            return currentTimeMillis - lastTime < 1000;
        } else {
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

    /** 资源保存 **/

    // 是否登录
    private static boolean isLogin;

    public synchronized static boolean isIsLogin() {
        return isLogin;
    }

    public synchronized static void setIsLogin(boolean isLogin) {
        Utils.isLogin = isLogin;
    }
}
