/*
 * Bridges the page's file-picker and location requests to Android. A request that must wait on an
 * activity result keeps its callback in fields shared with MainActivity (fileCb, or geoOrigin with
 * geoCb), to be answered when the result for request code 1 or 2 arrives.
 */
package com.alvotec.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppChrome extends WebChromeClient {
    final MainActivity act;
    public AppChrome(MainActivity a) { act = a; }

    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                     FileChooserParams p) {
        // A chooser callback still pending is answered with null first, so that earlier request
        // ends as cancelled before the new one replaces it.
        if (act.fileCb != null) act.fileCb.onReceiveValue(null);
        act.fileCb = cb;
        // Returning true promises to answer cb later. If the intent cannot start, the field is
        // cleared and false hands the callback back to WebView.
        try { act.startActivityForResult(p.createIntent(), 1); return true; }
        catch (Exception e) { act.fileCb = null; return false; }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback cb) {
        // Only the site's own https origin may ask; any other page is refused without a prompt.
        if (!AppClient.isStartPage(Uri.parse(origin))) { cb.invoke(origin, false, false); return; }
        try {
            if (act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                // Kept so the answer can be given once the permission result returns.
                act.geoOrigin = origin; act.geoCb = cb;
                act.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                return;
            }
        } catch (Throwable ignored) {}
        // Reached when permission is already granted or the check threw. Access is granted for
        // this request only, because retain is false.
        cb.invoke(origin, true, false);
    }
}
