/*
 * Sign-in runs in two steps. start records the client id and opens a picker. picked then reads the
 * chosen account from the picker's result and asks AccountManager for a token whose audience is
 * that client id. Each outcome ends in send, which gives the page either a token or an error code.
 */
package com.alvotec.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Native Google sign-in via the system account picker; the resulting ID
 * token (or an error code) is handed to the page's appGoogleResult.
 */
public class GoogleAuth {
    static final int REQ_PICK = 4;
    /**
     * Static so that picked, called later and separately, builds its scope from the id set by the
     * latest start. It stays empty until start runs.
     */
    static String clientId = "";

    public static void start(MainActivity ma, String cid) {
        clientId = cid;
        // Android 14+: try the Credential Manager picker first; any failure
        // falls back to the legacy account picker.
        if (Build.VERSION.SDK_INT >= 34) {
            // Only a call that returns without throwing skips the legacy picker.
            try { GoogleCM34.start(ma, cid); return; }
            catch (Throwable ignored) {}
        }
        legacy(ma);
    }

    static void legacy(MainActivity ma) {
        try {
            // Offers only Google accounts. The true flag shows the picker even when a single
            // account exists.
            Intent i = AccountManager.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, true, null, null, null, null);
            ma.startActivityForResult(i, REQ_PICK);
        } catch (Throwable e) {
            send(ma, null, "no_picker");
        }
    }

    static void picked(MainActivity act, int resultCode, Intent data) {
        if (resultCode != android.app.Activity.RESULT_OK || data == null) {
            send(act, null, "cancel");
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) { send(act, null, "cancel"); return; }
        final AccountManager am = AccountManager.get(act);
        final Account acc = new Account(name, "com.google");
        try {
            // The audience:server:client_id: scope requests an ID token for that client, not an
            // access token. Passing the activity lets AccountManager show its own consent screen.
            am.getAuthToken(acc, "audience:server:client_id:" + clientId,
                null, act, new AccountManagerCallback<Bundle>() {
                    @Override public void run(AccountManagerFuture<Bundle> f) {
                        try {
                            Bundle b = f.getResult();
                            String t = b.getString(AccountManager.KEY_AUTHTOKEN);
                            // Only a value with the prefix a JWT begins with is forwarded.
                            // Anything else reports no_token.
                            if (t != null && t.startsWith("eyJ")) {
                                // Drop the token from the account cache.
                                try { am.invalidateAuthToken("com.google", t); } catch (Throwable ign) {}
                                send(act, t, null);
                            } else send(act, null, "no_token");
                        } catch (OperationCanceledException oce) { send(act, null, "cancel"); }
                        catch (Throwable e) {
                            // 'legacy:' class name so the UI can say what broke.
                            send(act, null, "legacy:" + e.getClass().getSimpleName());
                        }
                    }
                }, null);
        } catch (Throwable e) { send(act, null, "legacy:" + e.getClass().getSimpleName()); }
    }

    static void send(final MainActivity act, final String token, final String err) {
        // The AccountManager callback may arrive off the UI thread, and the WebView must only be
        // used on its own thread.
        act.runOnUiThread(new Runnable() { public void run() {
            // If the webview is gone, the result is dropped silently.
            if (act.web == null) return;
            // JSONObject.quote yields a safe JS string literal. For example, a cancel produces
            // appGoogleResult(null,"cancel"). The existence check and try keep pages without that
            // function error-free.
            String js = "try{window.appGoogleResult&&appGoogleResult("
                + (token == null ? "null" : JSONObject.quote(token)) + ","
                + (err == null ? "null" : JSONObject.quote(err)) + ")}catch(e){}";
            act.web.evaluateJavascript(js, null);
        }});
    }
}
