/*
 * Rebuilds a presented certificate chain starting from the leaf. Each round asks the IssuerFinder
 * for a trusted issuer of the last certificate, and otherwise searches the remaining presented
 * certificates for one that signed it. A chain that never reaches a trusted issuer is rejected.
 */
package app.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The Class CertificateChainCleaner.
 */
public final class CertificateChainCleaner {
	
	
	/** The root index. */
	private final IssuerFinder rootIndex;
	
	/**
	 * Instantiates a new certificate chain cleaner.
	 *
	 * @param rootIndex the root index
	 */
	public CertificateChainCleaner(IssuerFinder rootIndex) {
		this.rootIndex = rootIndex;
	}

	/**
	 * Signed by.
	 *
	 * @param toCheck the to check
	 * @param signing the signing
	 * @return true, if successful
	 */
	private boolean signedBy(X509Certificate toCheck, X509Certificate signing) {
		// Comparing names first skips the signature check when the issuer cannot match; a failed
		// verification yields false rather than an exception.
		if (!toCheck.getIssuerDN().equals(signing.getSubjectDN())) {
			return false;
		}
		try {
			toCheck.verify(signing.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			
		}
		return false;
	}

	/**
	 * Clean.
	 *
	 * @param chain the chain
	 * @return the list
	 * @throws SSLPeerUnverifiedException the sSL peer unverified exception
	 */
	public List<Certificate> clean(List<Certificate> chain)
			throws SSLPeerUnverifiedException {
		Deque<Certificate> queue = new ArrayDeque<Certificate>(chain);
		List<Certificate> result = new ArrayList<Certificate>();
		// The first presented certificate is taken as the leaf; an empty chain makes removeFirst
		// throw NoSuchElementException.
		result.add(queue.removeFirst());
		boolean foundTrustedRoot = false;
		// At most nine certificates are added after the leaf. Example: for the chain leaf plus
		// intermediate, with a trusted root, round one finds the intermediate in the queue, and
		// round two appends the self-signed root and returns three certificates.
		for (int j = 0; j < 9; j++) {
			X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
			X509Certificate trustedCert = this.rootIndex.findIssuer(toVerify);
			if (trustedCert != null) {
				// A leaf that is itself the trusted certificate is not added a second time.
				if ((result.size() > 1) || (!toVerify.equals(trustedCert))) {
					result.add(trustedCert);
				}
				if (signedBy(trustedCert, trustedCert)) {
					return result;
				}
				foundTrustedRoot = true;
			} else {
				Iterator<Certificate> i = queue.iterator();
				X509Certificate issuer;
				do {
					if (!i.hasNext()) {
						// Running out of candidates is accepted only after a trusted issuer was
						// reached in an earlier round.
						if (!foundTrustedRoot) {
							throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
						}
						return result;
					}
					issuer = (X509Certificate) i.next();
				} while (!signedBy(toVerify, issuer));
				i.remove();
				result.add(issuer);
			}
		}

		throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
	}
}
