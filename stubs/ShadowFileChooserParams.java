/*
 * Stand-in for the WebView engine's reading of a file chooser's result, which Robolectric lacks
 * (see README): a Robolectric shadow, named in robolectric.properties. An OK result's data Uri is
 * the chosen file; a cancel, or a result without one, chooses nothing.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[]{data.getData()};
  }
}
