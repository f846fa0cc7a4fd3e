/*
 * Stand-in for Play services' GoogleApiClient.OnConnectionFailedListener (Google sign-in service,
 * not rebuilt): told when a client cannot connect.
 */
package api;

public interface ConnectionFailedListener {
}
