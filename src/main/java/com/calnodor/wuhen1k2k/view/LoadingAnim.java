/*
 * Shows a full-window overlay with a centered frame animation on top of an activity. init builds
 * the overlay, attaches it to the window's decor view and starts the animation; close stops the
 * animation and detaches the overlay, and reStart attaches it again and restarts it. The
 * AnimationDrawable is kept in the overlay's tag so that close and reStart can reach it.
 */
package com.calnodor.wuhen1k2k.view;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.utils.Utils;

/**
 * 动画
 */
public class LoadingAnim {
    private RelativeLayout mAnimationLoading;

    /**
     * 初始化
     *
     * @param activity 上下文对象
     * @return LoadingAnim 动画对象
     */
    public static LoadingAnim init(Activity activity) {
        LoadingAnim loading = new LoadingAnim();
        loading.mAnimationLoading = new RelativeLayout(activity);
        loading.mAnimationLoading.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView image = new ImageView(activity);
        // The image is 100 dp wide, truncated to whole pixels, and as tall as its content.
        RelativeLayout.LayoutParams imageLayo = new RelativeLayout.LayoutParams((int) Utils.dp2px(activity, 100),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLayo.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(imageLayo);
        image.setImageResource(R.drawable.loading_anim);
        // The cast holds only while loading_anim is a frame animation drawable.
        AnimationDrawable drawable = (AnimationDrawable) image.getDrawable();
        drawable.start();
        loading.mAnimationLoading.setTag(drawable);
        loading.mAnimationLoading.addView(image);

        // Adding to the decor view puts the overlay above all content; MATCH_PARENT makes it cover
        // the whole window.
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        viewGroup.addView(loading.mAnimationLoading);
        return loading;
    }

    public void close() {
        ((Animatable) mAnimationLoading.getTag()).stop();
        // Checking the parent lets close run again after the overlay is already detached.
        if (mAnimationLoading.getParent() != null) {
            ((ViewGroup) mAnimationLoading.getParent()).removeView(mAnimationLoading);
        }
    }

    public void reStart(Activity activity) {
        // It is removed first because addView rejects a view that still has a parent.
        if (mAnimationLoading.getParent() != null) {
            ((ViewGroup) mAnimationLoading.getParent()).removeView(mAnimationLoading);
        }
        ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
        viewGroup.addView(mAnimationLoading);
        ((Animatable) mAnimationLoading.getTag()).start();
    }
}
