/*
 * Drives the main screen after App.launch. It covers four tab pages in a fragment manager and a
 * tab strip whose tag holds the selected index. It also covers the icons and label colours that
 * mark the selection, a loading overlay on the decor view, status-bar styles applied from a
 * handler message, the login check after a page finishes and the double-back exit. The helpers
 * read a tab's icon resource and label colour and count the overlays; click performs a tab click
 * and drains the looper.
 */
package com.calnodor.wuhen1k2k.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.fragment.WebFragment;
import com.calnodor.wuhen1k2k.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected page address for each tab, by index.
     */
    private static final List<String> URLS = Arrays.asList("https://h.portal.example/",
            "https://h.portal.example/game_center.php", "https://h.portal.example/card_list.php",
            "https://h.portal.example/user.php");
    private MainActivity activity;
    private LinearLayout tabs;
    private List<Fragment> pages;
    private Window window;

    @Before
    public void setUp() throws ReflectiveOperationException {
        activity = App.launch();
        tabs = activity.findViewById(R.id.tabLayout);
        pages = activity.getSupportFragmentManager().getFragments();
        window = activity.getWindow();
    }

    private View tabChild(int tab, int child) {
        return ((LinearLayout) tabs.getChildAt(tab)).getChildAt(child);
    }

    private int icon(int tab) {
        // The resource id the drawable was created from, so icons compare with R.mipmap values.
        return shadowOf(((ImageView) tabChild(tab, 0)).getDrawable()).getCreatedFromResId();
    }

    private int label(int tab) {
        return ((TextView) tabChild(tab, 1)).getCurrentTextColor();
    }

    private int loadingOverlays() {
        ViewGroup decor = (ViewGroup) window.getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // An overlay is recognised as a decor child whose tag is an AnimationDrawable.
            if (decor.getChildAt(i).getTag() instanceof AnimationDrawable) {
                count++;
            }
        }
        return count;
    }

    private void click(int tab) {
        tabs.getChildAt(tab).performClick();
        // Click handlers may post work; idle(0) runs it before the asserts.
        App.idle(0);
    }

    @Test
    public void startsWithFourPagesHomeSelectedUnderTheLoadingAnimation() {
        assertEquals(URLS, App.loaded(activity));
        for (int i = 0; i < 4; i++) {
            // Only tab 0 is visible at the start.
            assertEquals(i != 0, pages.get(i).isHidden());
        }
        assertEquals(0, tabs.getTag());
        assertEquals(R.mipmap.icon_home_selected, icon(0));
        assertEquals(Color.parseColor("#6bbd03"), label(0));
        assertTrue(loadingOverlays() > 0);
    }

    @Test
    public void tappingATabShowsItsPageAndAppliesItsStatusBar() {
        WebFragment gift = (WebFragment) pages.get(2);
        // Sets style 3 and a colour as pending on the gift page; the click applies them, giving
        // that bar colour and only the layout-stable flag.
        gift.setStyleID(3);
        gift.setColor("#123456");
        click(2);
        assertFalse(pages.get(2).isHidden());
        assertTrue(pages.get(0).isHidden());
        assertEquals(R.mipmap.icon_gift_selected, icon(2));
        assertEquals(R.mipmap.icon_home, icon(0));
        assertEquals(Color.parseColor("#6bbd03"), label(2));
        assertEquals(Color.parseColor("#999999"), label(0));
        assertEquals(Color.parseColor("#123456"), window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.getDecorView().getSystemUiVisibility());

        // The selected tab again: nothing is applied.
        gift.setColor("#654321");
        click(2);
        assertEquals(Color.parseColor("#123456"), window.getStatusBarColor());
    }

    @Test
    public void meWhileLoggedOutOpensTheLoginPageAndGoesBack() {
        // Tab 1 is selected first, so the test can show that the selection stays there.
        click(1);
        click(3);
        // While logged out, the me tab starts a WebActivity on the login page instead of switching
        // tabs.
        Intent login = App.nextStarted();
        assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://h.portal.example/m_login.php", login.getStringExtra("url"));
        assertEquals(1, tabs.getTag());
        assertTrue(pages.get(3).isHidden());

        Utils.setIsLogin(true);
        click(3);
        assertEquals(3, tabs.getTag());
        // Once logged in, the tab switches and no activity starts.
        assertNull(App.nextStarted());
    }

    @Test
    public void pageFinishClosesTheAnimationAppliesTheStyleAndReadsTheLogin() {
        // Starts from values that differ from the expected ones, so the asserts show that they
        // were changed.
        window.setStatusBarColor(Color.BLACK);
        window.getDecorView().setSystemUiVisibility(0);
        WebView home = App.page(activity, 0);
        // Only the home page gets onPageStarted; the asserts below show that only the home page
        // then runs the login script.
        App.client(home).onPageStarted(home, URLS.get(0), null);
        for (int i = 0; i < 4; i++) {
            WebView page = App.page(activity, i);
            App.client(page).onPageFinished(page, URLS.get(i));
        }
        // The overlay still shows at 499 ms and is gone at 500 ms, so it is removed 500 ms after
        // the pages finish.
        App.idle(499);
        assertTrue(loadingOverlays() > 0);
        App.idle(1);
        assertEquals(0, loadingOverlays());
        // With no style set, the bar ends white with light-status icons, the same result as style
        // 1 in the table below.
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());

        assertEquals("javascript:isLogin();", shadowOf(home).getLastEvaluatedJavascript());
        assertNull(shadowOf(App.page(activity, 1)).getLastEvaluatedJavascript());
        // Feeds the script result back: true logs the app in, and a JSON string result, even
        // "yes", leaves it logged out.
        shadowOf(home).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(Utils.isIsLogin());
        shadowOf(home).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertFalse(Utils.isIsLogin());
    }

    @Test
    public void handlerAppliesEachStyleAfterTheColourAndIgnoresABadColour() {
        int green = Color.parseColor("#00ff00");
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Each row holds a style id, the expected system UI flags and the expected bar colour.
        // Style 1 forces white and styles 4 and 5 force transparent, whatever colour is pending.
        int[][] styles = {{1, light, Color.WHITE}, {2, light, green},
                {3, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, green},
                {4, light | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, Color.TRANSPARENT},
                {5, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, Color.TRANSPARENT}};
        for (int[] style : styles) {
            activity.setColor("#00ff00");
            activity.setStyleID(style[0]);
            // Colour and style are set again before each message because the handler clears them
            // after applying.
            activity.sendMessage(MainActivity.WEB_PAGE_FINISHED);
            App.idle(0);
            assertEquals(style[1], window.getDecorView().getSystemUiVisibility());
            assertEquals(style[2], window.getStatusBarColor());
        }

        // Both were cleared, and a bad colour changes nothing.
        window.setStatusBarColor(Color.BLUE);
        activity.setColor("not a colour");
        activity.sendMessage(MainActivity.WEB_PAGE_FINISHED);
        App.idle(0);
        assertEquals(Color.BLUE, window.getStatusBarColor());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws InterruptedException {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Waits past the two-second window, so the next back counts as a first press again and
        // shows a second toast.
        Thread.sleep(2100);
        activity.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // Comes within two seconds of the previous press, so the activity finishes.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
