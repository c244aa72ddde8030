/*
 * Test helper that starts MainActivity under Robolectric after clearing static state, then reaches
 * into what the activity built. It reads each tab's WebView through the fragment manager, the
 * client and Androids bridge that the shadow WebView recorded, and the activities started on the
 * application. idle advances the paused main looper, so posted and delayed work runs.
 */
package com.calnodor.wuhen1k2k;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.calnodor.wuhen1k2k.activity.MainActivity;
import com.calnodor.wuhen1k2k.sql.UserSQL;
import com.calnodor.wuhen1k2k.utils.JavaScriptObject;
import com.calnodor.wuhen1k2k.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the main screen as Android starts it, and what its pages hold. */
public final class App {
    /** Drops what a previous test left in the app's statics, as a new process would. */
    public static void reset() throws ReflectiveOperationException {
        Utils.setIsLogin(false);
        // Clears the UserSQL singleton field by reflection, so the next access builds a new
        // instance.
        Field accounts = UserSQL.class.getDeclaredField("instance");
        accounts.setAccessible(true);
        accounts.set(null, null);
    }

    public static MainActivity launch() throws ReflectiveOperationException {
        reset();
        // setup() runs create through resume; idle(0) then runs the work already posted to the
        // main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    public static WebView page(FragmentActivity activity, int tab) {
        // Relies on the fragments being listed in tab order, with each fragment's view being its
        // WebView.
        return (WebView) activity.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    /** The URL that each tab's page loaded last. */
    public static List<String> loaded(FragmentActivity activity) {
        List<String> urls = new ArrayList<>();
        // Four tabs, indexes 0 to 3, one per page of the main screen.
        for (int tab = 0; tab < 4; tab++) {
            urls.add(shadowOf(page(activity, tab)).getLastLoadedUrl());
        }
        return urls;
    }

    public static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    public static JavaScriptObject bridge(WebView webView) {
        return (JavaScriptObject) shadowOf(webView).getJavascriptInterface("Androids");
    }

    public static void idle(long millis) {
        // Runs the tasks due within the given span; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
