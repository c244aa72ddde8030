/*
 * Checks the Utils helpers: status bar height, the dp-to-px conversion, toast text, and the
 * one-click guard, which keeps the last click time in a tag on the view.
 */
package com.calnodor.wuhen1k2k.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.calnodor.wuhen1k2k.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusBarHeightDpAndToast() {
        assertTrue(Utils.getStatusBarHeight(context) > 0);
        float density = context.getResources().getDisplayMetrics().density;
        // The pixel value is expected to be the dp value times the screen density, so 100 dp at
        // density 2 gives 200 px.
        assertEquals(100 * density, Utils.dp2px(context, 100), 0.001f);
        Utils.showToast(context, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondClickWithinOneSecondIsBlocked() {
        View view = new View(context);
        // False means the click is allowed and true means it is blocked, so the first click passes
        // and a second quick click is refused; a new view has its own tag.
        assertFalse(Utils.setOneClick(view));
        assertTrue(Utils.setOneClick(view));
        assertFalse(Utils.setOneClick(new View(context)));

        // Moving the stored time back 1000 ms lets the next click through, so a full second counts
        // as elapsed.
        view.setTag(R.id.ui_one_click, System.currentTimeMillis() - 1000);
        assertFalse(Utils.setOneClick(view));
    }
}
