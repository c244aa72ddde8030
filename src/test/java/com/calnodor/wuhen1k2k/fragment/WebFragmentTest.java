/*
 * Checks how a tab page's WebViewClient routes links. Portal links to tab pages select that tab,
 * and the login link selects the me tab unless it is followed from there. Game links start
 * GameActivity when logged in and the login page otherwise. Payment-scheme links go to an app that
 * handles them or else open in a WebActivity, other sites open in a WebActivity, and a certificate
 * error cancels the load.
 */
package com.calnodor.wuhen1k2k.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.activity.MainActivity;
import com.calnodor.wuhen1k2k.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private static final String PORTAL = "https://h.portal.example/";
    private MainActivity activity;
    private LinearLayout tabs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        activity = App.launch();
        tabs = activity.findViewById(R.id.tabLayout);
    }

    /** Follows a link in a tab's page; returns the screen and url it started, or null. */
    private String follow(int tab, String url) {
        WebView page = App.page(activity, tab);
        // Every link followed here is taken over by the client, which returns true.
        assertTrue(App.client(page).shouldOverrideUrlLoading(page, url));
        App.idle(0);
        Intent started = App.nextStarted();
        // The short class name is relative to the package, as in .activity.WebActivity, and is
        // followed by the url extra.
        return started == null ? null
                : started.getComponent().getShortClassName() + " " + started.getStringExtra("url");
    }

    @Test
    public void tabPageLinksSelectTheirTab() {
        // http links count too, so the scheme does not affect matching a portal page.
        assertNull(follow(0, "http://h.portal.example/card_list.php"));
        assertEquals(2, tabs.getTag());
        assertNull(follow(2, PORTAL + "game_center.php"));
        assertEquals(1, tabs.getTag());
        assertNull(follow(1, PORTAL));
        assertEquals(0, tabs.getTag());
    }

    @Test
    public void loginLinkSelectsMeButNotFromMe() {
        Utils.setIsLogin(true);
        assertNull(follow(0, PORTAL + "m_login.php"));
        assertEquals(3, tabs.getTag());
        // Tab 1 is selected by click, then the login link is followed from page 3, and the
        // selection stays on tab 1.
        tabs.getChildAt(1).performClick();
        assertNull(follow(3, PORTAL + "m_login.php"));
        assertEquals(1, tabs.getTag());
    }

    @Test
    public void gameLinksOpenTheGameWhenLoggedInElseTheLoginPage() {
        assertEquals(".activity.WebActivity " + PORTAL + "m_login.php", follow(0, PORTAL + "games/x.php"));
        Utils.setIsLogin(true);
        // The http link is started with https, so the game gets the portal's https address.
        assertEquals(".activity.GameActivity " + PORTAL + "games/x.php", follow(0, "http://h.portal.example/games/x.php"));
    }

    @Test
    public void paymentLinksGoToThePaymentAppOrFallThroughToAPage() {
        // Makes starting an unresolved intent throw, as on a device; with no app for the first
        // scheme, that link opens in a WebActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(".activity.WebActivity weixin://pay?id=1", follow(0, "weixin://pay?id=1"));

        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "pay.app";
        payApp.activityInfo.name = "pay.app.Pay";
        Intent pay = new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://pay?id=2"));
        // Registers an app for this exact intent, so the second link resolves and starts as a view
        // intent on the link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pay, payApp);
        App.client(App.page(activity, 0)).shouldOverrideUrlLoading(App.page(activity, 0), "alipays://pay?id=2");
        Intent started = App.nextStarted();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("alipays://pay?id=2", started.getDataString());
    }

    @Test
    public void otherLinksOpenInAPageAndACertificateErrorCancels() {
        assertEquals(".activity.WebActivity https://news.example/a", follow(2, "https://news.example/a"));

        boolean[] cancelled = {false};
        // The error is passed as null; only the handler's cancel is checked.
        App.client(App.page(activity, 0)).onReceivedSslError(App.page(activity, 0), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }
}
