/*
 * Shows one page from the url extra in a full-window WebView with JavaScript, DOM storage and the
 * Androids bridge, and sends static-file requests through the shared cache interceptor. When a
 * page finishes, the activity posts a message to its handler, which applies any pending status-bar
 * style and colour. It also asks the page's isLogin() script and passes a new login on to the main
 * screen. While alive, the activity is registered with BaseApplication, so a login can reload it.
 */
package com.calnodor.wuhen1k2k.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.calnodor.wuhen1k2k.BaseApplication;
import com.calnodor.wuhen1k2k.CacheWebView.WebViewCacheInterceptorInst;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.utils.JavaScriptObject;
import com.calnodor.wuhen1k2k.utils.Utils;

/**
 * 子页面，打开 intent 中 "url" 的网页
 */
public class WebActivity extends Activity {
    private WebView webView;
    /**
     * -666 means no style is pending, as in MainActivity.
     */
    private int styleID = -666;
    /**
     * Pending status-bar colour string; it is null again after each apply.
     */
    private String color;
    /** The page in the web view, which may be any site. */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_view_layout);
        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);//开启DOM storage API功能
        // Pages reach a JavaScriptObject, built with this activity, under the name Androids.
        webView.addJavascriptInterface(new JavaScriptObject(this), "Androids");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Posting the message moves the status-bar change onto the handler's next turn on
                // its looper instead of doing it inside the callback.
                sendMessage(MainActivity.WEB_PAGE_FINISHED);
                // A login made in this page is passed on to the main screen.
                webView.evaluateJavascript("javascript:isLogin();", s -> {
                    // The callback gets the script result as JSON text, so only a bare true
                    // counts; a string result such as "yes", or null, parses as false. Nothing
                    // happens if the app is already logged in, so repeated reports do nothing.
                    if (Boolean.parseBoolean(s) && !Utils.isIsLogin()) {
                        MainActivity.sMainActivity.login();
                    }
                });
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                handler.cancel();  // 证书无效时拒绝加载
            }
        });

        // Seeds pageUrl, so isPortalPage can answer before the first onPageStarted.
        pageUrl = getIntent().getStringExtra("url");
        WebViewCacheInterceptorInst.getInstance().loadUrl(webView, pageUrl);
        // Registered after the load starts; onDestroy removes the activity again before the
        // superclass teardown.
        BaseApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }

    public void refreshHtml() {
        webView.reload();
    }

    public boolean isPortalPage() {
        // A prefix test on the current page URL; it returns false while no URL is known.
        return pageUrl != null && pageUrl.startsWith("https://h.portal.example/");
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStyleID(int id) {
        styleID = id;
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MainActivity.WEB_PAGE_FINISHED) {
                // Applies the pending values, then resets both fields, so a later finish with no
                // new values passes the -666 sentinel and a null colour.
                Utils.setStatusBar(getWindow(), styleID, color);
                color = null;
                styleID = -666;
            }
        }
    };
}
