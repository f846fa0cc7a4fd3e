/*
 * Stand-in for Play services' sign-in result callback (com.google.android.gms.signin.internal):
 * receives a sign-in client's results (Google sign-in service, not rebuilt; the served one has no
 * readable name).
 */
package signinclient;

public interface SignInResultCallback {
}
