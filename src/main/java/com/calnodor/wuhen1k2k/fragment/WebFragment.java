/*
 * Shows one portal page in a WebView and turns each navigation the page attempts into a native
 * action instead of loading it in place. newInstance stores the address in the arguments, onCreate
 * reads it back, onCreateView inflates the WebView, and onActivityCreated configures it, loads the
 * address through the cache interceptor and installs the routing client. The login flag in Utils
 * is read for game links and when the tab is shown again, and it is written after the root page
 * finishes loading. refreshHtml reloads the same address later through the main-thread handler.
 */
package com.calnodor.wuhen1k2k.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.calnodor.wuhen1k2k.BaseApplication;
import com.calnodor.wuhen1k2k.CacheWebView.WebViewCacheInterceptorInst;
import com.calnodor.wuhen1k2k.R;
import com.calnodor.wuhen1k2k.activity.GameActivity;
import com.calnodor.wuhen1k2k.activity.MainActivity;
import com.calnodor.wuhen1k2k.activity.WebActivity;
import com.calnodor.wuhen1k2k.utils.JavaScriptObject;
import com.calnodor.wuhen1k2k.utils.Utils;
import com.calnodor.wuhen1k2k.view.LoadingAnim;

public class WebFragment extends Fragment {
    private static final String TAG = "WebActivity";
    /**
     * Address this fragment shows, set once from the arguments and null if none were given;
     * routing and onHiddenChanged compare against it as stored, without any scheme upgrade.
     */
    private String url;
    private WebView webView;
    /**
     * Bound to the main looper, so the delayed animation and reload tasks posted to it always run
     * on the UI thread.
     */
    private Handler mHandler;
    private static final String URL = "URL";
    LoadingAnim loadingAnim;

    /**
     * The address travels in the arguments bundle rather than a field, so it is still there when
     * the framework recreates the fragment through the empty constructor.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        webFragment.setArguments(bundle);
        return webFragment;
    }

    public WebFragment() {
        // Required empty public constructor
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_layout, container, false);
        webView = view.findViewById(R.id.webview);
        return view;
    }

    /**
     * webView was assigned in onCreateView, which runs before this callback, so it is not null
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //兼容http与https
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
        // A cached copy is used whenever one exists, even if expired; the network is used only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//设置缓存模式
        webSettings.setDomStorageEnabled(true);//开启DOM storage API功能
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);//支持缩放
        webSettings.setBlockNetworkImage(false);      // 解决图片不显示
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//支持内容重新布局
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCachePath(BaseApplication.getContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);

        // Goes through the same interceptor singleton that answers shouldInterceptRequest below,
        // rather than calling webView.loadUrl directly.
        WebViewCacheInterceptorInst.getInstance().loadUrl(webView, url);

        // The animation is restarted only for the root page, but onPageFinished closes it 500 ms
        // after any page finishes.
        loadingAnim = LoadingAnim.init(getActivity());
        if ("https://h.portal.example/".equals(url)) {
            loadingAnim.reStart(getActivity());
        }

        //设置 js 对象，供页面调用
        JavaScriptObject jsObject = new JavaScriptObject(getContext(), this);
        // Page scripts reach jsObject under the name Androids; it is given this fragment, so calls
        // from the page can act on it.
        webView.addJavascriptInterface(jsObject, "Androids");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Whatever response the interceptor returns is served in place of the network; a
                // null result lets the WebView fetch the resource itself.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            // Always returns true, so the WebView never navigates by itself and every link becomes
            // a native action. Plain http portal links are first rewritten to https, so the checks
            // below need only the https form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urlText) {
                if (urlText.startsWith("http://h.portal.example")) {
                    urlText = urlText.replaceFirst("http://h.portal.example", "https://h.portal.example");
                }
                // Checked in order: the games prefix first, then exact matches for tabs 0 to 3,
                // which apply only inside MainActivity. Example: the root page clicked from inside
                // a WebActivity fails the instanceof test and falls through to the last branch, so
                // it opens in a new WebActivity.
                if (urlText.startsWith("https://h.portal.example/games/")) {
                    // A game link while logged out opens the login page instead of the game.
                    if (Utils.isIsLogin()) {
                        GameActivity.startAction(getActivity(), urlText);
                    } else {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("url", "https://h.portal.example/m_login.php");
                        startActivity(intent);
                    }
                } else if ("https://h.portal.example/".equals(urlText)
                        && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTabItem(0);
                } else if ("https://h.portal.example/game_center.php".equals(urlText)
                        && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTabItem(1);
                } else if ("https://h.portal.example/card_list.php".equals(urlText)
                        && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTabItem(2);
                } else if ("https://h.portal.example/user.php".equals(urlText)
                        && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).selectTabItem(3);
                } else if ("https://h.portal.example/m_login.php".equals(urlText)) {
                    // A login link on the user tab itself is ignored; from any other tab it
                    // switches to tab 3.
                    if (!"https://h.portal.example/user.php".equals(url)) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).selectTabItem(3);
                        }
                    }
                } else {
                    // Payment schemes go to an external app; anything else, including a payment
                    // link no app could open, opens in a new WebActivity.
                    if (!openPay(urlText)) {
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("url", urlText);
                        startActivity(intent);
                    }
                }
                return true;
            }

            // The url parameter hides the field, so the root-page check uses the address that just
            // loaded. The page's isLogin() result arrives as a JSON-encoded string: "true" stores
            // true, and anything else, including "null", stores false.
            @Override
            public void onPageFinished(WebView view, String url) {
                /*首页开屏动画*/
                mHandler.postDelayed(() -> loadingAnim.close(), 500);
                if ("https://h.portal.example/".equals(url)) {
                    webView.evaluateJavascript("javascript:isLogin();", s -> {
                        try {
                            Utils.setIsLogin(Boolean.parseBoolean(s));
                        } catch (Exception e) {
                            Utils.setIsLogin(false);
                        }
                    });
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).sendMessage(MainActivity.WEB_PAGE_FINISHED);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The style ID on MainActivity is reset to 1 at the start of every page load.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setStyleID(1);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Cancelling means a page with a certificate error is not shown at all.
                handler.cancel();  // 证书无效时拒绝加载
            }
        });

        // 设置setWebChromeClient对象
        webView.setWebChromeClient(new WebChromeClient() {
        });

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

    }

    /**
     * When the user tab becomes visible while logged out, it opens the login page and moves the
     * main screen back to the tab used before login, or to tab 0 when that index is -1. Both
     * schemes are accepted because url is stored exactly as it was passed in.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!Utils.isIsLogin()) {
                if ("https://h.portal.example/user.php".equals(url) || "http://h.portal.example/user.php".equals(url)) {
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("url", "https://h.portal.example/m_login.php");
                    startActivity(intent);
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity.getLoginBeforeIndex() != -1) {
                            mainActivity.selectTabItem(mainActivity.getLoginBeforeIndex());
                        } else {
                            mainActivity.selectTabItem(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both tasks go through the main-looper handler, so the animation and the WebView are touched
     * on the UI thread whichever thread calls this. The 500 ms delay lets the animation restart
     * before the reload begins.
     */
    public void refreshHtml() {
        if ("https://h.portal.example/".equals(url)) {
            mHandler.post(() -> loadingAnim.reStart(getActivity()));
        }
        mHandler.postDelayed(() -> WebViewCacheInterceptorInst.getInstance().loadUrl(webView, url), 500);
    }

    private boolean openPay(String url) {
        if (url.startsWith("weixin://") || url.startsWith("alipays:")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Private and touched only by the accessors below; the defaults are white and 1.
     */
    private String color = "#FFFFFF";
    private int styleID = 1;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getStyleID() {
        return styleID;
    }

    public void setStyleID(int styleID) {
        this.styleID = styleID;
    }
}
