/*
 * Client interface for sign-in that adds a result callback setter and disconnect to Api.Client.
 */
package auth.signin;

import api.Api;
import signinclient.SignInResultCallback;

public abstract interface SignInClient
    extends Api.Client {
  public abstract void setResultCallback(SignInResultCallback callback);

  public abstract void disconnect();
}
