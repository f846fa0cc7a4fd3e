/*
 * Finds the trusted root that issued a certificate by calling the trust manager's
 * findTrustAnchorByIssuerAndSignature method through reflection. create looks the method up once
 * and returns null when the trust manager's class does not declare it. findIssuer then invokes it
 * for each certificate.
 */
package app.tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustRootFinder
        implements IssuerFinder {
    private final Method findMethod;
    private final X509TrustManager trustManager;

    public TrustRootFinder(X509TrustManager trustManager, Method findMethod) {
        this.findMethod = findMethod;
        this.trustManager = trustManager;
    }

    public static IssuerFinder create(X509TrustManager trustManager) {

        try {
            // getDeclaredMethod sees only methods declared on the concrete class, not inherited
            // ones.
            Method method = trustManager.getClass().getDeclaredMethod(
                    "findTrustAnchorByIssuerAndSignature", new Class[]{X509Certificate.class});
            method.setAccessible(true);
            return new TrustRootFinder(trustManager, method);

        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public X509Certificate findIssuer(X509Certificate certificate) {
        try {
            TrustAnchor trustAnchor = (TrustAnchor) this.findMethod.invoke(
                    this.trustManager, new Object[]{certificate});
            X509Certificate trustedCert = null;
            // No matching anchor gives null, and so does an exception thrown inside the invoked
            // method.
            if (null != trustAnchor)
                trustedCert = trustAnchor.getTrustedCert();
            return trustedCert;
        } catch (IllegalAccessException e) {
            // Access was already granted with setAccessible in create, so this branch is treated
            // as impossible.
            throw new AssertionError();

        } catch (InvocationTargetException e) {
            // no trusted issuer could be looked up
        }

        return null;
    }
}
