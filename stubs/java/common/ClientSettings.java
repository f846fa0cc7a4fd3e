/*
 * Stand-in for Play services' ClientSettings (com.google.android.gms.common.internal), the settings
 * a Google sign-in client is built with (service not rebuilt; nothing is read from them).
 */
package common;

public final class ClientSettings {
}
