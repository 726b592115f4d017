/*
 * Tests Bridge.googleSignIn, which tries the credential service first, faked here by
 * ShadowCredentialManager, and falls back to an AccountManager account picker. Either way the
 * outcome reaches the page as the script call appGoogleResult(token, error), read back once the
 * main looper has run the posted work.
 */
package com.alvotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
  static final String CID = "123-abc.apps.googleusercontent.com";
  static final String TOKEN = "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln";
  MainActivity a;

  @Before public void start() { a = TestApp.launch(); }

  /**
   * The shadow keeps its credential data in static state, so it is cleared before the next test.
   */
  @After public void reset() { ShadowCredentialManager.setCredentialData(null); }

  /**
   * Results are posted to the main looper, so it is idled before reading the last evaluated
   * script.
   */
  String result() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a.web).getLastEvaluatedJavascript();
  }

  @Test public void aTokenFromTheCredentialServiceReachesThePage() {
    Bundle data = new Bundle();
    // The token sits under GoogleCM34's ID-token key, the key the app reads from the credential
    // bundle.
    data.putString(GoogleCM34.GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID_TOKEN", TOKEN);
    ShadowCredentialManager.setCredentialData(data);
    assertTrue(new Bridge(a).googleSignIn(CID));
    assertTrue(result().contains("appGoogleResult(\"" + TOKEN + "\",null)"));
  }

  @Test public void withNoCredentialTheAccountPickerGivesTheToken() {
    Account acc = new Account("job.seeker@example.com", "com.google");
    AccountManager am = AccountManager.get(a);
    shadowOf(am).addAccount(acc);
    // The token is registered under the audience:server:client_id: scope for this client id, which
    // the picker path asks for.
    am.setAuthToken(acc, "audience:server:client_id:" + CID, TOKEN);
    assertTrue(new Bridge(a).googleSignIn(CID));
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // The picker returns through the activity result with GoogleAuth.REQ_PICK; the chosen account
    // name selects the account to ask for a token.
    assertEquals(GoogleAuth.REQ_PICK, pick.requestCode);
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, acc.name));
    assertTrue(result().contains("appGoogleResult(\"" + TOKEN + "\",null)"));
  }

  @Test public void aCancelledPickerIsReportedAndABadClientIdRefused() {
    // A client id unlike CID, here ending in example.com, is refused with false before any sign-in
    // starts.
    assertFalse(new Bridge(a).googleSignIn("123.example.com"));
    new Bridge(a).googleSignIn(CID);
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    // A cancelled picker reports a null token with the error "cancel".
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    assertTrue(result().contains("appGoogleResult(null,\"cancel\")"));
  }
}
