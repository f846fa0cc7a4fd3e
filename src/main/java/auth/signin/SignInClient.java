/*
 * Client interface for sign-in that adds a result callback setter and disconnect to Api.Client.
 */
package auth.signin;

import com.google.android.gms.common.api.Api;

import signinclient.SignInResultCallback;

public interface SignInClient
    extends Api.Client {
  void setResultCallback(SignInResultCallback callback);

  void disconnect();
}
