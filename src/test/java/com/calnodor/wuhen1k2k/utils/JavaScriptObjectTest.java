/*
 * Drives the JavaScript bridge of each tab's WebView in a launched MainActivity, covering status
 * bar changes, the version string, logout, finishing the activity and user storage. The App
 * helpers fetch a tab's page, its bridge, its client and the URLs each page loaded. App.idle is
 * called between an action and its asserts so that effects which are not immediate can settle.
 */
package com.calnodor.wuhen1k2k.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.activity.MainActivity;
import com.calnodor.wuhen1k2k.activity.WebActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptObjectTest {
    private MainActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        activity = App.launch();
    }

    /**
     * Tab 0 is the tab shown at launch, so only its bridge changes the window at once.
     */
    private JavaScriptObject bridge(int tab) {
        return App.bridge(App.page(activity, tab));
    }

    @Test
    public void statusBarUpdateAppliesOnlyTheShownTabsPage() {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.BLACK);
        // Tab 1 is hidden, so its colour and style are held back and the window stays black.
        bridge(1).setStatusBarColor("#ff0000");
        bridge(1).setStatusBarStyle(3);
        bridge(1).setStatusBarUpdate();
        App.idle(0);
        assertEquals(Color.BLACK, window.getStatusBarColor());

        bridge(0).setStatusBarColor("#00ff00");
        bridge(0).setStatusBarStyle(2);
        // Style 2 gives the light status bar flag, and #00ff00 equals Color.GREEN.
        bridge(0).setStatusBarUpdate();
        App.idle(0);
        assertEquals(Color.GREEN, window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());

        // The hidden page's style waits for its tab.
        activity.findViewById(R.id.tabLayout).findViewWithTag(1).performClick();
        App.idle(0);
        // Selecting tab 1 applies the red colour and style 3 it saved earlier, and style 3 maps to
        // the layout-stable flag.
        assertEquals(Color.RED, window.getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void versionLogoutAndFinish() {
        assertEquals("1.0.0", bridge(2).getBoxVersion());

        Utils.setIsLogin(true);
        for (int i = 0; i < 4; i++) {
            // Blanking all four pages first lets App.loaded show which pages the logout reloads:
            // the first two go to portal pages and the other two stay blank.
            App.page(activity, i).loadUrl("about:blank");
        }
        bridge(3).logout();
        App.idle(500);
        assertFalse(Utils.isIsLogin());
        assertEquals(Arrays.asList("https://h.portal.example/", "https://h.portal.example/game_center.php",
                "about:blank", "about:blank"), App.loaded(activity));

        // Any tab's bridge can end the activity.
        bridge(0).finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void insertUserReplacesTheSameNameAndSelectAllListsNewestFirst() throws Exception {
        JavaScriptObject bridge = bridge(3);
        assertTrue(bridge.insertUser("1", "alice", "Alice", "pw", true));
        Thread.sleep(5);
        assertTrue(bridge.insertUser("2", "bob", "Bob", "pw2", false));
        Thread.sleep(5);
        // The same name alice replaces the first row, so two rows remain and user 3 is listed
        // first as the newest.
        assertTrue(bridge.insertUser("3", "alice", "Alice Two", "pw3", false));

        JSONArray users = new JSONArray(bridge.selectAllUser());
        assertEquals(2, users.length());
        assertEquals("3", users.getJSONObject(0).getString("userID"));
        assertEquals("Alice Two", users.getJSONObject(0).getString("userNick"));
        assertEquals("bob", users.getJSONObject(1).getString("userName"));

        // A sub-page lists them to the portal's own pages alone.
        WebView sub = Robolectric.buildActivity(WebActivity.class, new Intent(activity, WebActivity.class)
                .putExtra("url", "https://other.example/")).setup().get().findViewById(R.id.webview);
        // On a page outside the portal the bridge lists nothing.
        assertEquals("[]", App.bridge(sub).selectAllUser());
        // Once the client sees a portal URL start, the same bridge lists the two users stored
        // through the main activity, so both screens share one store.
        App.client(sub).onPageStarted(sub, "https://h.portal.example/m_login.php", null);
        assertEquals(2, new JSONArray(App.bridge(sub).selectAllUser()).length());
    }
}
