package com.alvotec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

// Keeps a copy of the site page on-device and serves it to the WebView.
// The cached copy is only used once its build number is at least the one
// shipped in the APK; otherwise the in-APK copy is served.
public class SiteCache {

    /**
     * Build stamped in the bundled site.html. A cached page with a lower build is never served.
     */
    public static final int ASSET_BUILD = 97;

    static final String PREFS = "js1_site";
    static String SITE_URL = "https://site.example/index.html";

    static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "site.html");
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean fileOk(Context ctx) {
        // 200000 bytes is the same floor refresh() demands. A missing or truncated file has a
        // short length and falls back to the asset.
        return prefs(ctx).getInt("build", 0) >= ASSET_BUILD && file(ctx).length() >= 200000;
    }

    // The cached build if the cached file is usable, otherwise the shipped build.
    public static int build(Context ctx) {
        if (fileOk(ctx)) return prefs(ctx).getInt("build", 0);
        return ASSET_BUILD;
    }

    // When set, response() serves nothing and the WebView fetches normally.
    static volatile boolean bypass = false;

    // Serves bundled images from assets/m/ for hash-named files only.
    public static WebResourceResponse media(Context ctx, String name) {
        // String.matches anchors the whole string, so only a bare name like "a1b2c3d4e5f6.png"
        // passes. A path with separators never reaches assets/m/.
        if (name == null || !name.matches("[0-9a-f]{12}\\.(webp|jpg|png)")) return null;
        try {
            java.io.InputStream in = ctx.getAssets().open("m/" + name);
            String mime = name.endsWith(".webp") ? "image/webp"
                    : name.endsWith(".png") ? "image/png" : "image/jpeg";
            java.util.Map<String, String> h = new java.util.HashMap<String, String>();
            // 31536000 s is 365 days.
            h.put("Cache-Control", "max-age=31536000");
            h.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse(mime, null, 200, "OK", h, in);
        } catch (Throwable e) {
            return null;
        }
    }

    public static WebResourceResponse response(Context ctx) {
        if (bypass) return null;
        try {
            File f = file(ctx);
            // The source is chosen per request, so a page cached mid-session is served on the next
            // load.
            java.io.InputStream in = fileOk(ctx)
                    ? new java.io.FileInputStream(f)
                    : ctx.getAssets().open("site.html");
            java.util.Map<String, String> h = new java.util.HashMap<String, String>();
            h.put("Cache-Control", "no-cache");
            h.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", h, in);
        } catch (Throwable e) {
            return null; // fall through to the normal webview fetch
        }
    }

    // Deletes the cached page and forgets its build and etag.
    public static void drop(Context ctx) {
        try {
            file(ctx).delete();
        } catch (Throwable e) {
        }
        // The etag goes with the file so If-None-Match is never sent for a page that no longer
        // exists.
        prefs(ctx).edit().remove("build").remove("etag").apply();
    }

    static volatile boolean busy = false;

    public static void refreshAsync(final MainActivity a, final boolean force) {
        final Context ctx = a.getApplicationContext();
        if (busy) return;
        SharedPreferences p = prefs(ctx);
        long last = p.getLong("checked", 0);
        // Throttles checks to one per 3 minutes (180000 ms) unless forced. "checked" is written
        // only on a 304 or a valid page, so failures don't start the throttle.
        if (!force && System.currentTimeMillis() - last < 180000) return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                int newBuild = -1;
                try { newBuild = refresh(ctx); }
                catch (Throwable e) { /* network hiccup: keep what we have */ }
                finally { busy = false; }
                // Runs on the worker thread after busy is cleared; -1 if refresh threw.
                a.siteChecked(newBuild, force);
            }
        }, "js1-site").start();
    }

    // Returns the freshly-cached build (>0) when new content arrived, 0 when
    // nothing needs reloading, -1 on failure.
    static int refresh(Context ctx) throws Exception {
        SharedPreferences p = prefs(ctx);
        // cache-buster, changes once a minute
        long bust = System.currentTimeMillis() / 60000L;
        URL url = new URL(SITE_URL + "?app=" + Long.toString(bust, 36));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(45000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "SiteApp/3.0");
        String etag = p.getString("etag", null);
        // Only when the cache is usable; otherwise a 304 would leave nothing to serve.
        if (etag != null && fileOk(ctx)) c.setRequestProperty("If-None-Match", etag);

        int code = c.getResponseCode();
        if (code == 304) {
            p.edit().putLong("checked", System.currentTimeMillis()).apply();
            c.disconnect();
            return 0; // nothing new, but cache is confirmed current
        }
        if (code != 200) { c.disconnect(); return -1; }

        String newEtag = c.getHeaderField("ETag");
        File tmp = new File(ctx.getFilesDir(), "site.tmp");
        java.io.InputStream in = c.getInputStream();
        java.io.OutputStream out = new java.io.FileOutputStream(tmp);
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        int found = 0;
        // ISO-8859-1 maps each byte to one char, so a split multibyte sequence can't fail
        // decoding. The marker is 17 chars, so the value starts at i + 17. Requiring i + 22 waits
        // for 6 following chars, and values of up to 5 chars are accepted. The 40-char tail can
        // hold a marker plus its value.
        String carry = ""; // keep a tail so the marker can't straddle two reads
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (found == 0) { // find the marker without holding the whole page
                    carry += new String(buf, 0, n, "ISO-8859-1");
                    int i = carry.indexOf("const WEB_BUILD='");
                    if (i >= 0 && carry.length() > i + 22) {
                        int s = i + 17, e = carry.indexOf('\'', s);
                        if (e > s && e - s < 6) {
                            try { found = Integer.parseInt(carry.substring(s, e)); }
                            catch (Exception ig) { found = 0; }
                        }
                    }
                    if (carry.length() > 40) carry = carry.substring(carry.length() - 40);
                }
            }
        } finally {
            try { out.close(); } catch (Throwable ig) {}
            try { in.close(); } catch (Throwable ig) {}
            c.disconnect();
        }

        // sanity: a real page, longer than a stray error body, and stamped
        if (total < 200000 || found == 0) { tmp.delete(); return -1; }

        p.edit().putLong("checked", System.currentTimeMillis()).apply();
        // Taken before the rename: the current usable cache's build, or ASSET_BUILD.
        int before = build(ctx);
        boolean had = fileOk(ctx);
        String oldEtag = p.getString("etag", null);
        if (found >= before) {
            File dst = file(ctx);
            // If the retry fails, the old file is already gone. fileOk then fails on size and the
            // asset is served.
            if (!tmp.renameTo(dst)) { dst.delete(); if (!tmp.renameTo(dst)) { tmp.delete(); return -1; } }
            p.edit().putInt("build", found).putString("etag", newEtag).apply();
            // Report the build when it moved up, or when an existing cache got a different etag.
            boolean changed = (found > before) || (had && (newEtag == null || !newEtag.equals(oldEtag)));
            return changed ? found : 0; // 0 = cached but nothing the webview must reload for
        }
        tmp.delete();
        return 0; // fetched an older build; keep what we have
    }
}
