/*
 * Hosts four web-page fragments behind a bottom tab bar; all four are added hidden at start, and a
 * tab switch shows the chosen one and hides the previous one. The tab bar's own tag holds the
 * current tab index. Each switch copies the new fragment's status-bar style and colour into
 * fields, then posts a message so the handler applies them to the window and resets them. The back
 * key finishes the activity only on a second press within two seconds. login and logout record the
 * new state through Utils and reload some of the fragments.
 */
package com.calnodor.wuhen1k2k.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnodor.wuhen1k2k.BaseApplication;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.fragment.WebFragment;
import com.calnodor.wuhen1k2k.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
    /**
     * Set in onCreate, so it refers to the most recently created instance; other classes can call
     * its public methods through it.
     */
    public static MainActivity sMainActivity;
    private static final String TAG = "MainActivity";
    LinearLayout tabLayout;
    WebFragment[] webFragment;
    /**
     * Both icon arrays are indexed by tab position, so their order must match the tab layout's
     * children and the webFragment array.
     */
    int[] defaultIcon = {R.mipmap.icon_home, R.mipmap.icon_game, R.mipmap.icon_gift, R.mipmap.icon_me};
    int[] selectIcon = {R.mipmap.icon_home_selected, R.mipmap.icon_game_selected, R.mipmap.icon_gift_selected, R.mipmap.icon_me_selected};
    /**
     * Tab that was current before tab 3 was selected, or -1 after any other switch.
     */
    private int loginBeforeIndex = -1;
    /**
     * -666 means no style is pending; the handler restores this value after applying a style.
     */
    private int styleID = -666;
    private String color;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        sMainActivity = this;

        // Fragments must exist before initTabItem, because selectTabItem indexes webFragment.
        initFragment();
        initTabItem();
    }

    private void initFragment() {
        webFragment = new WebFragment[4];
        webFragment[0] = WebFragment.newInstance("https://h.portal.example/");
        webFragment[1] = WebFragment.newInstance("https://h.portal.example/game_center.php");
        webFragment[2] = WebFragment.newInstance("https://h.portal.example/card_list.php");
        webFragment[3] = WebFragment.newInstance("https://h.portal.example/user.php");

        addFragment(R.id.webFragmentLayout, webFragment);
    }

    void initTabItem() {
        tabLayout = findViewById(R.id.tabLayout);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            View tab = tabLayout.getChildAt(i);
            // The listener reads this index back, so the layout's child order decides which
            // fragment each tab opens.
            tab.setTag(i);
            tab.setOnClickListener((v) -> {
                int pos = Integer.parseInt(v.getTag().toString());
                selectTabItem(pos);
            });
        }

        // Seeds the current index with 1 so selectTabItem(0) sees a change; with 0 it would return
        // early and leave every fragment hidden.
        tabLayout.setTag(1);
        selectTabItem(0);
    }

    public void selectTabItem(int pos) {
        try {
            // The tag holds an Integer; toString and parseInt turn it back into the current index.
            int currentPos = Integer.parseInt(tabLayout.getTag().toString());
            if (pos != currentPos) {
                tabLayout.setTag(pos);

                LinearLayout newTab = (LinearLayout) tabLayout.getChildAt(pos);
                ImageView icon = (ImageView) newTab.getChildAt(0);
                TextView text = (TextView) newTab.getChildAt(1);
                icon.setImageResource(selectIcon[pos]);
                text.setTextColor(Color.parseColor("#6bbd03"));

                LinearLayout oldTab = (LinearLayout) tabLayout.getChildAt(currentPos);
                icon = (ImageView) oldTab.getChildAt(0);
                text = (TextView) oldTab.getChildAt(1);
                icon.setImageResource(defaultIcon[currentPos]);
                text.setTextColor(Color.parseColor("#999999"));

                // For example, switching from 0 to 3 shows fragment 3, hides fragment 0 and
                // records loginBeforeIndex as 0.
                showFragment(webFragment[pos]);
                hideFragment(webFragment[currentPos]);

                setStyleID(webFragment[pos].getStyleID());
                setColor(webFragment[pos].getColor());
                // The style is stored first and applied later, when the handler receives this
                // message.
                sendMessage(WEB_PAGE_FINISHED);

                if (pos == 3) {
                    loginBeforeIndex = currentPos;
                } else {
                    loginBeforeIndex = -1;
                }
            }
        } catch (Exception e) {
            // Any exception is printed and not rethrown; by then the tag may already hold the new
            // position.
            e.printStackTrace();
        }
    }

    public int getLoginBeforeIndex() {
        return loginBeforeIndex;
    }

    /**
     * Adds every fragment to the container and hides each one, all in a single transaction; a null
     * array is only logged.
     */
    public void addFragment(int containerViewId, Fragment... fragments) {
        FragmentTransaction trasaction = super.getSupportFragmentManager().beginTransaction();

        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                trasaction.add(containerViewId, fragments[i]);
                trasaction.hide(fragments[i]);
            }
            trasaction.commit();
        } else {
            Log.e(TAG, "没有Fragment. ");
        }
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = super.getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.show(fragment).commit();
        } else {
            Log.e(TAG, "ragment不存在. ");
        }
    }

    public void hideFragment(Fragment... fragments) {
        FragmentTransaction trasaction = super.getSupportFragmentManager().beginTransaction();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                trasaction.hide(fragment);
            }
            trasaction.commit();
        } else {
            Log.e(TAG, "没有Fragment. ");
        }
    }

    /**
     * Static, so it is shared by all instances; it stays true for two seconds after the first back
     * press.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitBy2Click();
            // Returning true consumes the back key, so the default back handling never runs.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // The timer task runs on the timer's own thread and only clears the flag.
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 2秒后重置退出标记
        } else {
            finish();
        }
    }

    public void setColor(String color){
        this.color = color;
    }

    public void setStyleID(int id) {
        styleID = id;
    }

    public final static int WEB_PAGE_FINISHED = 0x1111;

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Created without a Looper during field initialisation, so it handles messages on the thread
     * that built the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == WEB_PAGE_FINISHED) {
                Utils.setStatusBar(getWindow(), styleID, color);
                // Clearing the pending values means a later message without new values passes null
                // and -666 to Utils.setStatusBar.
                color = null;
                styleID = -666;
            }
        }
    };

    /**
     * Only the first two tabs are reloaded here.
     */
    public void logout() {
        Utils.setIsLogin(false);
        webFragment[0].refreshHtml();
        webFragment[1].refreshHtml();
    }

    public void login() {
        Utils.setIsLogin(true);
        // Unlike logout, this also calls BaseApplication.refreshActivity and reloads tab 3.
        BaseApplication.refreshActivity();
        webFragment[0].refreshHtml();
        webFragment[1].refreshHtml();
        webFragment[3].refreshHtml();
    }
}
