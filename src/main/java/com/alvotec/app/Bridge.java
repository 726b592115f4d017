package com.alvotec.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.OutputStream;

/** Exposed to the web page as window.AndroidApp (see MainActivity.makeWeb). */
public class Bridge {
    /**
     * Returned to the page as is by appVersion().
     */
    public static final String VERSION = "3.0";
    final MainActivity act;
    public Bridge(MainActivity a) { act = a; }

    @JavascriptInterface public String appVersion() { return VERSION; }

    /** Latest clipboard text that looks like an SMS OTP — only digits 4-8
     *  are returned and the raw text is never kept. Returns "code|copiedAtMs"
     *  or "". The stamp lets the JS tell a fresh copy from a stale one. */
    @JavascriptInterface public String clipCode(final String since) {
        // The clipboard is read on the UI thread. This bridge call runs on a WebView thread and
        // blocks on the FutureTask for the answer.
        final java.util.concurrent.FutureTask<String> ft =
            new java.util.concurrent.FutureTask<>(new java.util.concurrent.Callable<String>() {
                @Override public String call() {
                    try {
                        android.content.ClipboardManager cm =
                            (android.content.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm == null || !cm.hasPrimaryClip()) return "";
                        long floor = 0;
                        // An unparsable or null "since" counts as 0, so no clip is filtered out by
                        // age.
                        try { floor = Long.parseLong(since); } catch (Throwable ig) {}
                        long at = 0;
                        android.content.ClipDescription dm = cm.getPrimaryClipDescription();
                        if (dm != null && Build.VERSION.SDK_INT >= 26)
                            at = dm.getTimestamp(); // copy time
                        // A copy stamp exists only on API 26+. With at == 0 the age check is
                        // skipped and the clip is always read.
                        if (at > 0 && at <= floor) return "";
                        android.content.ClipData cd = cm.getPrimaryClip();
                        // "|stamp" with an empty code means a clip was seen but yielded nothing.
                        if (cd == null || cd.getItemCount() == 0) return "|" + at;
                        CharSequence cs = cd.getItemAt(0).coerceToText(act);
                        String t = cs == null ? "" : cs.toString();
                        // Only a message-shaped snippet can yield a code.
                        if (t.length() > 400) return "|" + at;
                        java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("(?<!\\d)(\\d{4,8})(?!\\d)").matcher(t);
                        String code = m.find() ? m.group(1) : "";
                        // With no OS stamp the read time is sent, so each call looks like a fresh
                        // copy.
                        long copiedAt = at > 0 ? at : System.currentTimeMillis();
                        return code + "|" + copiedAt; // stamp lets JS ignore stale copies
                    } catch (Throwable e) { return ""; }
                }
            });
        act.runOnUiThread(ft); // read on the UI thread, wait up to 1.5 s
        // Timeout or interruption gives "". A late result from the task is dropped.
        try { return ft.get(1500, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (Throwable e) { return ""; }
    }

    /** Native Google sign-in via the account picker (see GoogleAuth). */
    @JavascriptInterface public boolean googleSignIn(final String cid) {
        // Only IDs shaped "<letters, digits, _ or ->.apps.googleusercontent.com" start sign-in.
        // True means started; the outcome arrives through appGoogleResult.
        if (cid == null || !cid.matches("[\\w-]+\\.apps\\.googleusercontent\\.com")) return false;
        act.runOnUiThread(new Runnable() { public void run() { GoogleAuth.start(act, cid); } });
        return true;
    }

    /** Build number of the cached offline site snapshot. */
    @JavascriptInterface public int siteBuild() { return SiteCache.build(act.getApplicationContext()); }

    /** Pull-to-refresh: force a check for a new site snapshot. */
    @JavascriptInterface public void checkSite() {
        SiteCache.refreshAsync(act, true);
    }

    /** Load the site's start page again. */
    @JavascriptInterface public void reloadPage() {
        act.runOnUiThread(new Runnable() { public void run() {
            if (act.web != null) act.web.loadUrl(MainActivity.START_URL);
        }});
    }

    /** Is the notification sound on? */
    @JavascriptInterface public boolean soundOn() { return Notifier.soundOn(act); }

    /** Turn the phone's received-notification alert on/off. */
    @JavascriptInterface public void setSoundOn(boolean on) { Notifier.setSound(act, on); }

    /** Daily reminder flag (the dashboard toggle). */
    @JavascriptInterface public boolean dailyOn() { return DailyNudge.on(act); }

    @JavascriptInterface public void setDailyOn(boolean on) {
        DailyNudge.prefs(act).edit().putBoolean("on", on).apply();
        // The flag must be written first, because schedule() reads it back through on().
        DailyNudge.schedule(act); // off disarms the alarm; on re-anchors to now
    }

    @JavascriptInterface public void setDailyMsgs(String json) {
        // Parsed only to validate. Malformed input is dropped and the previous messages stay.
        try { new org.json.JSONArray(json);
            DailyNudge.prefs(act).edit().putString("msgs", json).apply(); }
        catch (Throwable ignored) {}
    }

    @JavascriptInterface public void setDailyPlan(String json) {
        // Only a valid JSON object replaces the plan. The alarm is then rebuilt, since the plan
        // has its own "on" field.
        try { new org.json.JSONObject(json);
            DailyNudge.prefs(act).edit().putString("plan", json).apply();
            DailyNudge.schedule(act); } // slots + on-flag may have changed
        catch (Throwable ignored) {}
    }

    @JavascriptInterface public boolean testDaily() { return DailyNudge.show(act, true); }

    /** JS fallback for special links (wa.me etc.) if needed. */
    @JavascriptInterface public boolean openExternal(final String url) {
        return MainActivity.openOut(act, url);
    }

    /** Show an Android notification. */
    @JavascriptInterface public boolean notify(String hash, String title, String body, String url) {
        return Notifier.show(act, hash, title, body, url);
    }

    /** Store the push endpoint, secret and token, then start polling and
     *  the live service. */
    @JavascriptInterface public void setPush(String ep, String secret, String ptk) {
        // These js1_push keys are shared with the polling and live components, so the names must
        // stay in step.
        act.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit()
            .putString("url", ep).putString("secret", secret).putString("ptk", ptk).apply();
        PollJob.schedule(act);
        LiveService.start(act);
    }

    /** Push turned off on the page: forget the token and the "since" mark
     *  and stop the live service. */
    @JavascriptInterface public void clearPush() {
        act.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit()
            .remove("ptk").remove("since").apply();
        LiveService.stop(act);
    }

    /** Instant-delivery switch: starts or stops the live service. */
    @JavascriptInterface public void setLive(boolean on) {
        act.getSharedPreferences("js1_push", Context.MODE_PRIVATE).edit()
            .putBoolean("live", on).apply();
        if (on) LiveService.start(act); else LiveService.stop(act);
    }

    /** Is instant delivery currently wanted? */
    @JavascriptInterface public boolean liveOn() { return LiveService.wanted(act); }

    /** Is the app exempt from battery optimization (Doze)? */
    @JavascriptInterface public boolean batteryOk() {
        try {
            android.os.PowerManager pm = (android.os.PowerManager)
                act.getSystemService(Context.POWER_SERVICE);
            // A failed check reports true, so the page treats the app as already exempt.
            return pm.isIgnoringBatteryOptimizations(act.getPackageName());
        } catch (Throwable e) { return true; }
    }

    /** One-tap exemption: the system dialog, or the battery sheet as fallback. */
    @JavascriptInterface public void askBattery() {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + act.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable e) {
            // Fallback when the direct request dialog cannot start. A failure here is silent.
            try {
                Intent j = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); act.startActivity(j);
            } catch (Throwable e2) {}
        }
    }

    /** Fire a real system notification so the user verifies sound end-to-end. */
    @JavascriptInterface public boolean testNotify() {
        // The time-stamped hash differs on every call.
        return Notifier.show(act, "test_" + System.currentTimeMillis(),
            "AlvoTec notifications work ✓",
            "You'll hear this sound for new alerts.", "#/notifications");
    }

    /** Is a push token stored on this device? */
    @JavascriptInterface public boolean pushOn() {
        String t = act.getSharedPreferences("js1_push", Context.MODE_PRIVATE)
            .getString("ptk", "");
        // A missing or empty token reads as off.
        return t != null && t.length() > 0;
    }

    /** Can this app post notifications right now? */
    @JavascriptInterface public boolean notificationsAllowed() {
        return Notifier.allowed(act);
    }

    /** Open this app's system notification settings. */
    @JavascriptInterface public void openNotificationSettings() {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable e) {}
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The added separator keeps a sibling
     * such as "Downloads2" from passing as inside "Downloads". A null base compares against the
     * working directory.
     */
    private static boolean inside(File base, File f) throws java.io.IOException {
        String b = (base == null ? new File("") : base).getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    private void openUri(Uri uri, String type) {
        try {
            Intent v = new Intent(Intent.ACTION_VIEW);
            v.setDataAndType(uri, type);
            // The read grant lets the viewer open the MediaStore item. If no viewer exists, the
            // file stays saved and the error is ignored.
            v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(v);
        } catch (Throwable e) {}
    }

    /** Save base64 bytes to Download/AlvoTec/ via MediaStore on 10+ and open
     *  the result in a viewer app; below 10, save to the app's own external
     *  Downloads folder. Returns the saved location or "". */
    @JavascriptInterface public String saveFile(String name, String mime, String base64) {
        try {
            // Bad base64 throws here and the catch below returns "".
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            ContentResolver cr = act.getContentResolver();
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, mime);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AlvoTec");
                Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (u == null) return "";
                try (OutputStream o = cr.openOutputStream(u)) { o.write(data); }
                openUri(u, mime);
                // A folder label for the page, not a file path or URI.
                return Environment.DIRECTORY_DOWNLOADS + "/AlvoTec";
            } else {
                File base = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(base, name);
                // A name carrying "../" or separators that escapes the app's Downloads folder is
                // refused. Files saved on this path are not opened.
                if (!inside(base, file)) return "";
                try (java.io.FileOutputStream fo = new java.io.FileOutputStream(file)) { fo.write(data); }
                return file.getAbsolutePath();
            }
        } catch (Throwable e) { return ""; }
    }
}
