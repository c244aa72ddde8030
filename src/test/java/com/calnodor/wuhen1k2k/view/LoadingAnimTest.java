/*
 * Checks that LoadingAnim.init adds an overlay as the last child of the decor view and starts the
 * AnimationDrawable kept in its tag. close detaches the overlay and stops the animation, and
 * reStart attaches the same overlay to the decor again and restarts it.
 */
package com.calnodor.wuhen1k2k.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingAnimTest {

    @Test
    public void initCloseAndRestart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        LoadingAnim loading = LoadingAnim.init(activity);
        // Right after init, the overlay is the decor's newest and last child.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        AnimationDrawable animation = (AnimationDrawable) overlay.getTag();
        assertTrue(animation.isRunning());

        loading.close();
        assertNull(overlay.getParent());
        assertFalse(animation.isRunning());

        loading.reStart(activity);
        assertSame(decor, overlay.getParent());
        assertTrue(animation.isRunning());
    }
}
