/*
 * Requests a Google ID token through the platform Credential Manager and hands the outcome to
 * GoogleAuth. start packs the Google ID option keys into one bundle and asks the manager for a
 * credential, with callbacks on the main executor. A token goes to GoogleAuth.send, and a cancel
 * or interrupt sends the reason "cancel". A missing manager, no token or any other error falls
 * back to GoogleAuth.legacy.
 */
package com.alvotec.app;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

/**
 * "Continue with Google" via the platform Credential Manager.
 * No manager or no ID token → GoogleAuth.legacy() (Account Picker).
 */
public class GoogleCM34 {
  static final String GOOGLE_ID_PREFIX = "com.google.android.libraries.identity.googleid.";
  static final String TYPE = GOOGLE_ID_PREFIX + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

  static void start(final MainActivity a, String wid) {
    CredentialManager mgr = (CredentialManager) a.getSystemService(Context.CREDENTIAL_SERVICE);
    // Without the credential service nothing can be requested, so the account picker runs instead.
    if (mgr == null) { GoogleAuth.legacy(a); return; }

    Bundle optData = new Bundle();
    // wid is sent as the server client id that the token is requested for.
    optData.putString(GOOGLE_ID_PREFIX + "BUNDLE_KEY_SERVER_CLIENT_ID", wid);
    optData.putBoolean(GOOGLE_ID_PREFIX + "BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", false);
    optData.putBoolean(GOOGLE_ID_PREFIX + "BUNDLE_KEY_REQUEST_VERIFIED_PHONE_NUMBER", false);
    optData.putBoolean(GOOGLE_ID_PREFIX + "BUNDLE_KEY_AUTO_SELECT_ENABLED", false);
    optData.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", false);
    optData.putInt("androidx.credentials.BUNDLE_KEY_TYPE_PRIORITY_VALUE", 500);

    // The same bundle serves as both the request data and the candidate query data.
    CredentialOption option = new CredentialOption.Builder(TYPE, optData, optData)
        .setIsSystemProviderRequired(false).build();
    GetCredentialRequest req = new GetCredentialRequest.Builder(new Bundle())
        .addCredentialOption(option).build();

    mgr.getCredential(a, req, new CancellationSignal(), a.getMainExecutor(),
        new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
          @Override public void onResult(GetCredentialResponse r) {
            String token = null;
            try { Bundle d = r.getCredential().getData();
              token = d.getString(GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID_TOKEN");
              // When the named key is absent, the first string value in key-set order that starts
              // with "eyJ" and splits into exactly three dot-separated parts is used.
              if (token == null) {                         // fallback: any JWT-shaped string
                for (String k : d.keySet()) {
                  Object v = d.get(k);
                  if (v instanceof String && ((String) v).startsWith("eyJ")
                      && ((String) v).split("\\.").length == 3) { token = (String) v; break; }
                }
              }
            } catch (Throwable ignored) {}
            // Any exception while reading the data is swallowed, leaving token null so the picker
            // runs.
            if (token != null) GoogleAuth.send(a, token, null);
            else GoogleAuth.legacy(a);
          }
          @Override public void onError(GetCredentialException e) {
            String t = String.valueOf(e.getType());
            // The type string is matched by substring, so any type containing either word counts
            // as a user cancel.
            if (t.contains("USER_CANCELED") || t.contains("INTERRUPTED")) GoogleAuth.send(a, null, "cancel");
            else GoogleAuth.legacy(a);                     // no cred / unavailable → picker
          }
        });
  }
}
