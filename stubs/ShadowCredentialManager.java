/*
 * Stand-in for the credential service behind android.credentials.CredentialManager, which
 * Robolectric lacks (see README): a Robolectric shadow, named in robolectric.properties.
 * getCredential answers through the executor it is given: with no credential
 * (GetCredentialException.TYPE_NO_CREDENTIAL) by default, or with a credential of the requested
 * type holding the data that a test has set.
 */
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
  private static Bundle data;

  /** The data of the credential that getCredential answers with; null for none. */
  public static void setCredentialData(Bundle d) { data = d; }

  /**
   * Only the first credential option's type is used and the cancellation signal is never checked,
   * whereas the real CredentialManager considers every option in the request and lets a caller
   * cancel a pending request.
   */
  @Implementation
  protected void getCredential(Context context, final GetCredentialRequest request,
      CancellationSignal cancel, Executor executor,
      final OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    final Bundle d = data;
    executor.execute(() -> {
      if (d == null) {
        callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL));
      } else {
        String type = request.getCredentialOptions().get(0).getType();
        callback.onResult(new GetCredentialResponse(new Credential(type, d)));
      }
    });
  }
}
