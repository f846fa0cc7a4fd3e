/*
 * Tests three TLS helpers with certificates built in memory. CertHostnameVerifier matches host
 * names against alternative names and the CN, DistinguishedNameParser finds a CN, and
 * CertificateChainCleaner orders a presented chain up to a trusted root. makeCertificates builds
 * every certificate once, encoding each one's DER by hand with der and signing it, so no key store
 * or file is needed. The chain test also checks that TrustRootFinder.create gives a finder for a
 * trust manager with the platform's anchor look-up, and null for a default JDK one.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

/** Host names against a certificate's names, a name's most specific CN, and a chain cleaned up to its root. */
public class TlsTest {

    /**
     * Built once in makeCertificates and read by every test.
     */
    private static X509Certificate root, intermediate, leaf, cnOnly, otherRoot;
    /**
     * Incremented before each use, so the five certificates get serial numbers 1 to 5.
     */
    private static int serial;

    /** Makes root -> intermediate -> leaf, a certificate with a CN and no alternative names, and an unrelated root. */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair rootKey = generator.generateKeyPair(), interKey = generator.generateKeyPair();
        KeyPair leafKey = generator.generateKeyPair(), otherKey = generator.generateKeyPair();
        root = certificate("CN=Test Root", rootKey, "CN=Test Root", rootKey);
        intermediate = certificate("CN=Test Intermediate", interKey, "CN=Test Root", rootKey);
        leaf = certificate("CN=cn.other.org", leafKey, "CN=Test Intermediate", interKey,
                der(0x82, "*.example.com".getBytes()), der(0x82, "www.test.org".getBytes()),
                der(0x87, InetAddress.getByName("127.0.0.1").getAddress()));
        // Self-signed with the leaf's key and has no alternative names, so host checks can only
        // use its CN. In the chain test it is a stray certificate.
        cnOnly = certificate("CN=fallback.example.com", leafKey, "CN=fallback.example.com", leafKey);
        // Has the same name as root but a different key, so matching issuers by name alone would
        // pick it wrongly.
        otherRoot = certificate("CN=Test Root", otherKey, "CN=Test Root", otherKey);
    }

    /** An X.509 v3 certificate signed with SHA256withECDSA, with these subject alternative names (DER GeneralNames). */
    private static X509Certificate certificate(String subject, KeyPair subjectKey, String issuer, KeyPair issuerKey,
                                               byte[]... altNames) throws Exception {
        byte[] algorithm = der(0x30, der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
        // With no alternative names the whole extensions block is left out, as it is for cnOnly
        // and both roots.
        byte[] extensions = altNames.length == 0 ? new byte[0] : der(0xa3, der(0x30, der(0x30,
                der(0x06, new byte[] {0x55, 0x1d, 0x11}), der(0x04, der(0x30, altNames)))));
        // The to-be-signed part holds version, serial, algorithm, issuer, validity, subject,
        // public key and extensions, in that order; the signature covers exactly these bytes.
        byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] {2})), der(0x02, new byte[] {(byte) ++serial}), algorithm,
                new X500Principal(issuer).getEncoded(),
                der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "491231235959Z".getBytes())),
                new X500Principal(subject).getEncoded(), subjectKey.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(issuerKey.getPrivate());
        signature.update(tbs);
        // The signature goes in a BIT STRING whose first byte, 0, counts the unused bits.
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, new byte[] {0}, signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Encodes one DER element: tag, then length, then the contents joined in order. A length under
     * 128 takes one byte; 128 to 255 takes 0x81 and one byte; 256 and up takes 0x82 and two bytes,
     * high byte first, so a 300-byte body gets 0x82 0x01 0x2C. Bodies must stay under 65536 bytes,
     * since only two length bytes are written.
     */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            body.writeBytes(content);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        if (length >= 256) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length >= 128) {
            out.write(0x81);
        }
        out.write(length);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void hostNameIsCheckedAgainstTheCertificatesNames() {
        CertHostnameVerifier verifier = CertHostnameVerifier.INSTANCE;
        // Host names match whatever their case.
        assertTrue(verifier.verifyHostname("WWW.Test.org", leaf));
        assertTrue(verifier.verifyHostname("api.example.com", leaf));
        assertFalse(verifier.verifyHostname("a.api.example.com", leaf));   // the wildcard spans one label
        assertFalse(verifier.verifyHostname("cn.other.org", leaf));      // no CN while DNS names exist
        assertTrue(verifier.verifyHostname("127.0.0.1", leaf));
        assertFalse(verifier.verifyHostname("127.0.0.2", leaf));
        assertTrue(verifier.verifyHostname("fallback.example.com", cnOnly));
        assertFalse(verifier.verifyHostname("other.example.com", cnOnly));
        // The list puts the address before both host names, though the certificate lists it last.
        assertEquals(Arrays.asList("127.0.0.1", "*.example.com", "www.test.org"),
                CertHostnameVerifier.getAllSubjectNames(leaf));
    }

    @Test
    public void mostSpecificCommonNameIsFound() {
        // The first CN in the written name is the one returned.
        assertEquals("www.example.com", new DistinguishedNameParser(
                new X500Principal("CN=www.example.com, OU=Unit, CN=outer.example.com")).findValue("cn"));
        // Escaped commas and plus signs come back unescaped.
        assertEquals("a,b+c", new DistinguishedNameParser(new X500Principal("CN=a\\,b\\+c, O=x")).findValue("cn"));
        // A value written in hex is skipped over, and parsing goes on to the CN after it.
        assertEquals("after.hex", new DistinguishedNameParser(
                new X500Principal("2.5.4.45=#03020780, CN=after.hex")).findValue("cn"));
        assertNull(new DistinguishedNameParser(new X500Principal("O=No Name")).findValue("cn"));
    }

    @Test
    public void chainIsCleanedUpToATrustedRoot() throws Exception {
        // cnOnly sits between the leaf and its issuer and belongs to neither chain, so the cleaner
        // must drop it and add the root itself.
        List<Certificate> presented = Arrays.asList(leaf, cnOnly, intermediate);
        // otherRoot has the same name as root but did not sign the intermediate, so only root can
        // complete the chain.
        assertEquals(Arrays.asList(leaf, intermediate, root),
                new CertificateChainCleaner(new CertificateIndex(otherRoot, root)).clean(presented));
        try {
            // With only otherRoot trusted, no signature leads to a trusted root, and clean throws.
            new CertificateChainCleaner(new CertificateIndex(otherRoot)).clean(presented);
            fail("a chain that reaches no trusted root was accepted");
        } catch (SSLPeerUnverifiedException expected) {
        }

        // Android's platform trust manager looks an issuer's trust anchor up itself; a JDK one cannot.
        IssuerFinder platform = TrustRootFinder.create(new PlatformTrustManager());
        assertEquals(Arrays.asList(leaf, intermediate, root), new CertificateChainCleaner(platform).clean(presented));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // The default JDK manager offers no such look-up, so create returns null.
        assertNull(TrustRootFinder.create((X509TrustManager) factory.getTrustManagers()[0]));
    }

    /** Trusts the root, answering trust-anchor look-ups as Android's platform trust manager does. */
    static class PlatformTrustManager implements X509TrustManager {
        /**
         * Returns root's anchor only for a certificate that root's key verifies, here the
         * intermediate; for any other certificate, verify throws and the result is null.
         */
        public TrustAnchor findTrustAnchorByIssuerAndSignature(X509Certificate certificate) {
            try {
                certificate.verify(root.getPublicKey());
                return new TrustAnchor(root, null);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
