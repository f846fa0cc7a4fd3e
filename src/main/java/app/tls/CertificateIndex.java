/*
 * Indexes certificates by subject name so that the signer of a given certificate can be found.
 * findIssuer looks up the candidates whose subject equals the certificate's issuer. It returns the
 * first candidate whose public key verifies the signature, or null when none does.
 */
package app.tls;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public final class CertificateIndex implements IssuerFinder {
    /**
     * Insertion order is kept, and certificates sharing a subject stay in the order given, which
     * decides which candidate is tried first.
     */
    private final Map<X500Principal, List<X509Certificate>> certsBySubject = new LinkedHashMap();

    public CertificateIndex(X509Certificate... certs) {

        for (X509Certificate cert : certs) {
            X500Principal subjectDn = cert.getSubjectX500Principal();
            List<X509Certificate> dnCerts = this.certsBySubject.get(subjectDn);
            if (dnCerts == null) {
                dnCerts = new ArrayList(1);
                this.certsBySubject.put(subjectDn, dnCerts);
            }

            dnCerts.add(cert);
        }

    }

    @Override
    public X509Certificate findIssuer(X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        List<X509Certificate> subjectCerts = this.certsBySubject.get(issuer);
        if (subjectCerts == null) {
            // No indexed certificate has the issuer's name.
            return null;
        } else {
            for (X509Certificate subjectCert : subjectCerts) {
                PublicKey publicKey = subjectCert.getPublicKey();

                try {
                    // verify throws on a mismatched signature, so any exception just moves on to
                    // the next candidate.
                    cert.verify(publicKey);
                    return subjectCert;
                } catch (Exception ignored) {
                    // Not signed by this candidate; try the next one
                }
            }

            return null;
        }
    }
}
