/*
 * Looks up the certificate that signed the given one; the implementation shown returns null when
 * there is none.
 */
package app.tls;

import java.security.cert.X509Certificate;

public interface IssuerFinder {
    X509Certificate findIssuer(X509Certificate cert);
}
