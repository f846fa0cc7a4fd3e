/*
 * Builds a SignInClientImpl for the sign-in API, casting the untyped options to SignInOptions.
 */
package auth.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.SignInClientImpl;

final class SignInClientFactory extends Api.AbstractClientBuilder {
@Override
public final Api.Client buildClient(Context context, Looper looper,
                           ClientSettings settings, Object options, ConnectionCallbacks callbacks,
                           OnConnectionFailedListener failedListener) {
  SignInOptions signInOptions = (SignInOptions) options;
  // Null options fall back to DEFAULT_OPTIONS, so the client always receives a non-null options
  // object.
  if (options == null) {
    signInOptions = SignInOptions.DEFAULT_OPTIONS;}
  return new SignInClientImpl(context, looper, true, settings, signInOptions, callbacks,
      failedListener);
  }
}
