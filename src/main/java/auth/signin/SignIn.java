/*
 * Declares the sign-in API descriptors as static constants. API pairs the name SignIn.API with
 * SignInClientFactory and its own client key, while INTERNAL_API pairs a second key with a builder
 * that throws when asked to build.
 */
package auth.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import signinclient.SignInClientImpl;

public final class SignIn {
  public static final Api.AbstractClientBuilder<SignInClientImpl, SignInOptions> CLIENT_BUILDER =
      new SignInClientFactory();

  private static final Api.ClientKey<SignInClientImpl> CLIENT_KEY = new Api.ClientKey();

  private static final Api.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new Api.ClientKey();

  private static final Api.AbstractClientBuilder<SignInClientImpl, Api.ApiOptions.NoOptions> INTERNAL_CLIENT_BUILDER =
      new UnsupportedClientFactory();
  private static final Scope PROFILE_SCOPE = new Scope("profile");

  private static final Scope EMAIL_SCOPE = new Scope("email");

  public static final Api<SignInOptions> API =
      new Api("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);

  private static final Api<Api.ApiOptions.NoOptions> INTERNAL_API =
      new Api("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
