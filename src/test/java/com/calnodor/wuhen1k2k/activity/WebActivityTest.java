/*
 * Opens WebActivity and GameActivity under Robolectric from a freshly launched main screen. It
 * checks the loaded URL, the WebView settings and the bridge's status-bar calls. It also checks
 * the game start intent and how a reported login reaches the main screen's tab pages.
 */
package com.calnodor.wuhen1k2k.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.utils.JavaScriptObject;
import com.calnodor.wuhen1k2k.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String LOGIN = "https://h.portal.example/m_login.php";
    private MainActivity main;

    @Before
    public void setUp() throws ReflectiveOperationException {
        main = App.launch();
    }

    private static WebView open(Intent intent) {
        // setup() runs onCreate, which loads the url extra into the WebView.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.webview);
    }

    @Test
    public void opensTheUrlWithJavaScriptStorageBridgeAndStatusBar() {
        WebView webView = open(new Intent(main, WebActivity.class).putExtra("url", LOGIN));
        assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        JavaScriptObject bridge = App.bridge(webView);
        // Sets colour and style 2 through the bridge, then requests an update; once the looper
        // runs, the window shows the colour with light icons, as style 2 does in the main screen
        // test.
        bridge.setStatusBarColor("#336699");
        bridge.setStatusBarStyle(2);
        bridge.setStatusBarUpdate();
        App.idle(0);
        WebActivity activity = (WebActivity) webView.getContext();
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void gameActivityOpensTheGamePage() {
        // startAction only sends the intent; the shadow application records it instead of starting
        // it.
        GameActivity.startAction(main, "https://h.portal.example/games/1.php");
        Intent intent = App.nextStarted();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the recorded intent, so the url extra is the one startAction
        // put in.
        WebView webView = Robolectric.buildActivity(GameActivity.class, intent).setup().get().findViewById(R.id.webview);
        assertEquals("https://h.portal.example/games/1.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageThatReportsALoginLogsTheAppIn() {
        for (int i = 0; i < 4; i++) {
            // Blanks every tab, so the list below shows which ones the login loads again: tabs 0,
            // 1 and 3 get their addresses back, while tab 2 stays blank.
            App.page(main, i).loadUrl("about:blank");
        }
        WebView webView = open(new Intent(main, WebActivity.class).putExtra("url", LOGIN));
        App.client(webView).onPageFinished(webView, LOGIN);
        assertEquals("javascript:isLogin();", shadowOf(webView).getLastEvaluatedJavascript());
        ValueCallback<String> isLogin = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        isLogin.onReceiveValue("false");
        assertFalse(Utils.isIsLogin());

        isLogin.onReceiveValue("true");
        assertTrue(Utils.isIsLogin());
        // The login also reloads this registered page once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        App.idle(500);
        assertEquals(Arrays.asList("https://h.portal.example/", "https://h.portal.example/game_center.php",
                "about:blank", "https://h.portal.example/user.php"), App.loaded(main));

        // Already logged in: nothing more.
        isLogin.onReceiveValue("true");
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
