/*
 * Starts whichever activity the manifest marks as the launcher, with its launch intent. It then
 * prints each tab's label, whether that tab is selected and the URL its page loaded. It asserts
 * nothing; it only shows the started screen.
 */
package com.calnodor.wuhen1k2k;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, under Robolectric: `mvn -q test -Dtest=Start`. Prints what the
 * main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the intent's component at run time, so this test follows
        // a change in the manifest.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        App.idle(0);

        System.out.println("Started " + launcher.getName());
        LinearLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab is a LinearLayout whose second child is its label; the tab strip's tag
            // holds the selected index as an Integer.
            System.out.printf("tab %d %s%s: %s%n", i,
                    ((TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(1)).getText(),
                    tabs.getTag().equals(i) ? " (selected)" : "", App.loaded(activity).get(i));
        }
    }
}
