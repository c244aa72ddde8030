/*
 * Checks the cache interceptor through a real tab page's WebViewClient, against a local HttpServer
 * on a free port. The server counts requests, serves a fixed stylesheet at /style.css and answers
 * 404 to every other path. The counter shows whether a fetch reached the network, and the cache
 * folder shows whether anything was stored.
 */
package com.calnodor.wuhen1k2k.CacheWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.calnodor.wuhen1k2k.App;
import com.calnodor.wuhen1k2k.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebViewCacheInterceptorInstTest {
    private static final byte[] CSS = "body{color:#6bbd03}".getBytes(StandardCharsets.UTF_8);
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer portal;
    private String base;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/style.css");
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? CSS.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(CSS);
                }
            }
        });
        portal.start();
        base = "http://127.0.0.1:" + portal.getAddress().getPort();
        // The page comes from a fresh launch, which also resets the app's statics.
        page = App.page(App.launch(), 0);
    }

    @After
    public void tearDown() {
        portal.stop(0);
    }

    private WebResourceResponse intercept(String method, String path) {
        // A minimal request whose URL joins base and path; the interceptor reads only its URL and
        // method.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(base + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return App.client(page).shouldInterceptRequest(page, request);
    }

    private static String read(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void staticFileIsFetchedOnceThenServedFromDisk() throws IOException {
        WebResourceResponse first = intercept("GET", "/style.css");
        assertEquals("text/css", first.getMimeType());
        assertEquals("body{color:#6bbd03}", read(first));
        assertEquals(1, requests.get());

        // The second read is served from disk, so the counter stays at 1.
        assertEquals("body{color:#6bbd03}", read(intercept("GET", "/style.css")));
        assertEquals(1, requests.get());
    }

    @Test
    public void pagesOtherMethodsAndFailedFetchesAreLeftToTheWebView() {
        // A path without a listed extension, and a non-GET method, are both turned away before any
        // network access, so the count is still 0.
        assertNull(intercept("GET", "/index.php"));
        assertNull(intercept("POST", "/style.css"));
        assertEquals(0, requests.get());
        // The 404 costs one request but leaves no file, because download fails before it creates
        // the part file.
        assertNull(intercept("GET", "/missing.js"));
        assertEquals(1, requests.get());
        File cache = new File(BaseApplication.getContext().getCacheDir(), "web_cache");
        // Passes when the folder was never made or is empty.
        assertFalse(cache.exists() && cache.list().length > 0);
    }
}
