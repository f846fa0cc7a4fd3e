/*
 * Stand-in for Play services' GoogleApiClient.ConnectionCallbacks (Google sign-in service, not
 * rebuilt): told when a client connects.
 */
package api;

public interface ConnectionCallbacks {
}
