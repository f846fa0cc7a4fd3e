/*
 * Holds the options a sign-in client is built with. Every option is a final field fixed at false
 * or null, so each instance, including DEFAULT_OPTIONS, reports the same values through its
 * getters.
 */
package auth.signin;

import com.google.android.gms.common.api.Api;

public final class SignInOptions
    implements Api.ApiOptions.Optional {
  private final boolean idTokenRequested = false;
  private final boolean serverAuthRequested = false;
  private final String accountName = null;
  private final boolean forceCodeForRefreshToken = false;

  private final boolean emailRequested = false;
  private final String hostedDomain = null;
  /**
   * Both times stay null, so getExpirationTime and getRevocationTime always return null.
   */
  private final Long expirationTime = null;
  private final Long revocationTime = null;
  /**
   * Shared instance that SignInClientFactory uses when a client is built without options.
   */
  public static final SignInOptions DEFAULT_OPTIONS;

  static {
    new Builder();
    DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, false, null, null);
  }

  // The arguments are not stored; every option keeps its default value.
  private SignInOptions(boolean idTokenRequested, boolean serverAuthRequested, String accountName,
      boolean forceCodeForRefreshToken, String hostedDomain, boolean emailRequested,
      Long expirationTime, Long revocationTime) {
  }

public final boolean isIdTokenRequested() { return idTokenRequested; }

  public final boolean isServerAuthRequested() {
    return serverAuthRequested;
  }

  public final String getAccountName() {
    return accountName;
  }

  public final boolean isForceCodeForRefreshToken() { return forceCodeForRefreshToken; }

  public final boolean isEmailRequested() { return emailRequested; }

  public final Long getRevocationTime() {
    return revocationTime;
  }

  public final Long getExpirationTime() {
    return expirationTime;
  }

  public final String getHostedDomain() {
    return hostedDomain;
  }

  public static final class Builder {}
}
