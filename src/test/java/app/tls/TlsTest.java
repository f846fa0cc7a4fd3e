package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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

    private static X509Certificate root, intermediate, leaf, cnOnly, otherRoot;

    /** Makes root -> intermediate -> leaf, a certificate with a CN and no alternative names, and an unrelated root. */
    @BeforeClass
    public static void makeCertificates() throws Exception {
        Path dir = Files.createTempDirectory("tls-test");
        keytool(dir, "-genkeypair", "-alias", "root", "-dname", "CN=Test Root", "-ext", "bc:c");
        keytool(dir, "-genkeypair", "-alias", "inter", "-dname", "CN=Test Intermediate");
        keytool(dir, "-genkeypair", "-alias", "leaf", "-dname", "CN=cn.example.com");
        keytool(dir, "-genkeypair", "-alias", "cn", "-dname", "CN=fallback.example.com");
        keytool(dir, "-genkeypair", "-alias", "other", "-dname", "CN=Test Root", "-ext", "bc:c");
        keytool(dir, "-certreq", "-alias", "inter", "-file", "inter.csr");
        keytool(dir, "-gencert", "-alias", "root", "-infile", "inter.csr", "-outfile", "inter.cer", "-ext", "bc:c");
        keytool(dir, "-importcert", "-noprompt", "-alias", "inter", "-file", "inter.cer");
        keytool(dir, "-certreq", "-alias", "leaf", "-file", "leaf.csr");
        keytool(dir, "-gencert", "-alias", "inter", "-infile", "leaf.csr", "-outfile", "leaf.cer",
                "-ext", "SAN=dns:*.example.com,dns:www.test.org,ip:127.0.0.1");
        for (String alias : new String[] {"root", "cn", "other"}) {
            keytool(dir, "-exportcert", "-alias", alias, "-file", alias + ".cer");
        }
        root = read(dir, "root.cer");
        intermediate = read(dir, "inter.cer");
        leaf = read(dir, "leaf.cer");
        cnOnly = read(dir, "cn.cer");
        otherRoot = read(dir, "other.cer");
    }

    private static void keytool(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-keystore", "keys.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                "-keyalg", "EC", "-validity", "2"));
        command.addAll(Arrays.asList(args));
        if (!args[0].equals("-genkeypair")) {
            command.removeAll(Arrays.asList("-keyalg", "EC"));
            command.removeAll(Arrays.asList("-validity", "2"));
        }
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    private static X509Certificate read(Path dir, String name) throws Exception {
        try (InputStream in = Files.newInputStream(dir.resolve(name))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void hostNameIsCheckedAgainstTheCertificatesNames() {
        CertHostnameVerifier verifier = CertHostnameVerifier.INSTANCE;
        assertTrue(verifier.verifyHostname("WWW.Test.org", leaf));
        assertTrue(verifier.verifyHostname("api.example.com", leaf));
        assertFalse(verifier.verifyHostname("a.api.example.com", leaf));   // the wildcard spans one label
        assertFalse(verifier.verifyHostname("cn.example.com", leaf));      // no CN while DNS names exist
        assertTrue(verifier.verifyHostname("127.0.0.1", leaf));
        assertFalse(verifier.verifyHostname("127.0.0.2", leaf));
        assertTrue(verifier.verifyHostname("fallback.example.com", cnOnly));
        assertFalse(verifier.verifyHostname("other.example.com", cnOnly));
        assertEquals(Arrays.asList("127.0.0.1", "*.example.com", "www.test.org"),
                CertHostnameVerifier.getAllSubjectNames(leaf));
    }

    @Test
    public void mostSpecificCommonNameIsFound() {
        assertEquals("www.example.com", new DistinguishedNameParser(
                new X500Principal("CN=www.example.com, OU=Unit, CN=outer.example.com")).findValue("cn"));
        assertEquals("a,b+c", new DistinguishedNameParser(new X500Principal("CN=a\\,b\\+c, O=x")).findValue("cn"));
        assertEquals("after.hex", new DistinguishedNameParser(
                new X500Principal("2.5.4.45=#03020780, CN=after.hex")).findValue("cn"));
        assertNull(new DistinguishedNameParser(new X500Principal("O=No Name")).findValue("cn"));
    }

    @Test
    public void chainIsCleanedUpToATrustedRoot() throws Exception {
        List<Certificate> presented = Arrays.asList(leaf, cnOnly, intermediate);
        assertEquals(Arrays.asList(leaf, intermediate, root),
                new CertificateChainCleaner(new CertificateIndex(otherRoot, root)).clean(presented));
        try {
            new CertificateChainCleaner(new CertificateIndex(otherRoot)).clean(presented);
            fail("a chain that reaches no trusted root was accepted");
        } catch (SSLPeerUnverifiedException expected) {
        }

        // A trust manager that can look up an issuer's trust anchor serves as the index itself.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        java.security.KeyStore trusted = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("root", root);
        factory.init(trusted);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        IssuerFinder finder = TrustRootFinder.create(trustManager);
        if (finder != null) {
            assertEquals(Arrays.asList(leaf, intermediate, root), new CertificateChainCleaner(finder).clean(presented));
        }
    }
}
