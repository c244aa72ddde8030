/*
 * Serves static web files from a disk cache. interceptRequest accepts a GET request only when its
 * path ends in a listed extension. It names the cache file by the SHA-256 hex digest of the URL,
 * inside the web_cache folder of the cache directory, downloads the file on a miss and returns a
 * response that reads it. Any other request, and any I/O failure, gives null, so the WebView
 * fetches the resource itself. The one shared instance holds no state.
 */
package com.calnodor.wuhen1k2k.CacheWebView;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.calnodor.wuhen1k2k.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 网页资源缓存：静态文件(脚本、样式、图片、字体)第一次下载后存到缓存目录，之后从文件读取
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst sInstance = new WebViewCacheInterceptorInst();
    /**
     * Maps a lower-case extension, without the dot, to the MIME type put in the response; an
     * extension missing from this table is never cached.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return sInstance;
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    /**
     * @return the cached file for a GET of a static file, or null to let the WebView load it
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // Takes the text after the last dot, or the whole path when it has no dot. For example,
        // /a/b.min.JS gives JS, which is lowered to js and maps to application/javascript;
        // /index.php maps to nothing.
        String mimeType = path == null ? null
                : MIME_TYPES.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType == null || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        String url = request.getUrl().toString();
        try {
            File file = new File(new File(BaseApplication.getContext().getCacheDir(), "web_cache"), hash(url));
            // Within download, the final file only appears by renaming a finished part file, so an
            // existing file holds a whole download.
            if (!file.exists()) {
                download(url, file);
            }
            return new WebResourceResponse(mimeType, null, new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File part = null;
        try {
            // Any status other than 200 fails the fetch, so error pages are not cached and the
            // WebView loads that URL itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            file.getParentFile().mkdirs();
            // A part file of its own, renamed when whole, so that a failed or parallel fetch
            // leaves no broken file.
            part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            connection.disconnect();
            // Runs on every exit; after a successful rename the part file is already gone, so this
            // only removes a partial download.
            if (part != null) {
                part.delete();
            }
        }
    }

    private static String hash(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            // Pads to 64 hex digits because BigInteger drops leading zero bytes; a digest starting
            // with byte 0x0a would otherwise give 63 characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this only wraps a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
