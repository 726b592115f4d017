package com.alvotec.app;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps ordinary web links in-app; non-http links, WhatsApp, Play Store,
 *  Google Maps and APK downloads are handed to other apps. */
public class AppClient extends WebViewClient {
    final MainActivity act;
    public AppClient(MainActivity a) { act = a; }

    /**
     * True for links that must leave the app. Null stays in-app. Any scheme not starting with
     * "http" goes out.
     */
    static boolean outside(String u) {
        if (u == null) return false;
        if (!u.startsWith("http")) return true;          // mailto:, tel:, geo:, intent:
        return u.contains("://wa.me") || u.contains("whatsapp.com/")
            || u.contains("play.google.com/") || u.contains("maps.google.")
            || u.contains("google.com/maps")
            || u.endsWith(".apk") || u.contains(".apk?");
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        String u = r.getUrl().toString();
        if (outside(u)) { MainActivity.openOut(act, u); return true; }
        return false;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
        if (outside(u)) { MainActivity.openOut(act, u); return true; }
        return false;
    }

    /** True only for the app's own start pages (never API calls, never other
     *  sites) — the only navigations we may answer from the offline cache. */
    static boolean isStartPage(Uri u) {
        if (u == null || !"https".equals(u.getScheme())) return false;
        String h = u.getHost(), p = u.getPath();
        boolean site = "jobportal.example".equals(h) || "www.jobportal.example".equals(h);
        // A "net" query parameter marks a load that must hit the network, so it is never answered
        // from the cache.
        if (!site || u.getQueryParameter("net") != null) return false;
        // Only an empty path, "/", "/index.html" or "/404.html" counts. Every other path on the
        // site loads normally.
        return p == null || p.isEmpty() || "/".equals(p)
            || "/index.html".equals(p) || "/404.html".equals(p);
    }

    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        try {
            Uri u = r.getUrl();
            // Site media under /m/ may be served from the local cache.
            if (!r.isForMainFrame() && u != null
                && "https".equals(u.getScheme())
                && ("jobportal.example".equals(u.getHost())
                    || "www.jobportal.example".equals(u.getHost()))
                && u.getPath() != null && u.getPath().startsWith("/m/")) {
                // Only subresources on the site's own https host under /m/ are looked up here. A
                // null (miss) falls through to the network.
                WebResourceResponse img = SiteCache.media(act.getApplicationContext(),
                        u.getLastPathSegment());
                if (img != null) return img;
            }
            // The cached snapshot may replace only a main-frame GET to a start page.
            if (!r.isForMainFrame() || !"GET".equalsIgnoreCase(r.getMethod())) return null;
            if (!isStartPage(r.getUrl())) return null;
            WebResourceResponse cached = SiteCache.response(act.getApplicationContext());
            // Tells the activity the page now showing came from the snapshot.
            if (cached != null) { act.fromCache = true; return cached; }
        } catch (Throwable ignored) {}
        // Null lets WebView load the request from the network.
        return null;
    }

    @Override public void onPageFinished(WebView v, String url) {
        super.onPageFinished(v, url);
        act.pageLoaded(url);
    }

    /** A dead renderer process must never leave a blank dead webview. */
    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // Returning true marks the crash as handled; false would end the app process along with
        // the renderer.
        act.rebuildWeb();
        return true;
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        if (r != null && r.isForMainFrame()) {
            // Only main-frame failures swap in the offline page; failed images or scripts leave
            // the page as it is. The description is URI-encoded so it survives as a query value.
            v.loadUrl("file:///android_asset/offline.html?e=" + e.getErrorCode()
                    + "&d=" + Uri.encode(String.valueOf(e.getDescription())));
        }
    }

    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError err) {
        // Never proceed on SSL errors.
        h.cancel();
        // Every SSL error is cancelled. Only failures on the site's own host show the offline
        // page; others just stop loading.
        String u = err.getUrl();
        if (u != null && u.contains("jobportal.example"))
            v.loadUrl("file:///android_asset/offline.html?e=ssl");
    }
}
