/*
 * Decides whether a TLS peer's leaf certificate is valid for the hostname a connection was opened
 * to. verify takes the first peer certificate from the session and passes it to verifyHostname.
 * That method sends IP-literal hosts to an exact match against iPAddress alternative names and all
 * other hosts to DNS matching. DNS matching tries each dNSName alternative name, allowing one
 * leftmost wildcard label, and falls back to the subject common name only when the certificate has
 * no dNSName entries. Any parsing or session failure yields false, so an error never produces a
 * match.
 */
package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

public final class CertHostnameVerifier implements HostnameVerifier {
    /**
     * Shared stateless instance; the private constructor means callers use this rather than
     * creating their own.
     */
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();
    private static final Pattern ipAddressPattern = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private CertHostnameVerifier() {
    }

    // Subject alternative name types: 2 = dNSName, 7 = iPAddress.
    public static List<String> getAllSubjectNames(X509Certificate cert) {
        // IP entries come before DNS entries in the result, and within each type the certificate's
        // own order is kept.
        List<String> ipAddressSubjectAltNames = getSubjectAltNamesOfType(cert, 7);
        List<String> dnsSubjectAltNames = getSubjectAltNamesOfType(cert, 2);
        List<String> allSubjectAltNames = new ArrayList(ipAddressSubjectAltNames.size() + dnsSubjectAltNames.size());
        allSubjectAltNames.addAll(ipAddressSubjectAltNames);
        allSubjectAltNames.addAll(dnsSubjectAltNames);
        return allSubjectAltNames;
    }

    private static List<String> getSubjectAltNamesOfType(X509Certificate cert, int type) {
        List<String> result = new ArrayList();

        try {
            // Each entry is a list whose first element is the Integer type tag and whose second is
            // the value, which is a String for types 2 and 7.
            Collection<List<?>> altnames = cert.getSubjectAlternativeNames();
            if (altnames == null) {
                // A missing extension and a parse failure both give an empty list, so callers can
                // iterate without null checks.
                return Collections.emptyList();
            }

            for (List<?> altname : altnames) {
                if (altname != null && altname.size() >= 2) {
                    Integer altType = (Integer)altname.get(0);
                    if (altType != null && altType == type) {
                        String name = (String)altname.get(1);
                        if (name != null) {
                            result.add(name);
                        }
                    }
                }
            }

            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    static boolean isIpAddress(String host) {
        return ipAddressPattern.matcher(host).matches();
    }

    private boolean matchesDnsName(String hostname, String altName) {
        // Empty names, names with a leading dot and names ending in two dots are rejected outright
        // on both sides.
        if (hostname != null && hostname.length() != 0 && !hostname.startsWith(".") && !hostname.endsWith("..")) {
            if (altName != null && altName.length() != 0 && !altName.startsWith(".") && !altName.endsWith("..")) {
                // Both names get a trailing dot, so "example.com" and "example.com." compare
                // equal. Only altName is lower-cased here; hostname must arrive already
                // lower-cased.
                if (!hostname.endsWith(".")) {
                    hostname = hostname + '.';
                }

                if (!altName.endsWith(".")) {
                    altName = altName + '.';
                }

                altName = altName.toLowerCase(Locale.US);
                if (!altName.contains("*")) {
                    return hostname.equals(altName);
                } else if (altName.startsWith("*.") && altName.indexOf('*', 1) == -1) {
                    // Only a single leading wildcard label is accepted
                    if (hostname.length() < altName.length()) {
                        // A hostname shorter than the pattern cannot supply both a label for the
                        // wildcard and the whole suffix.
                        return false;
                    } else if ("*.".equals(altName)) {
                        // A bare "*", which normalization turns into "*.", matches nothing.
                        return false;
                    } else {
                        String suffix = altName.substring(1);
                        if (!hostname.endsWith(suffix)) {
                            return false;
                        } else {
                            // The wildcard must not span more than one label
                            int suffixStartIndexInHostname = hostname.length() - suffix.length();
                            return suffixStartIndexInHostname <= 0 || hostname.lastIndexOf('.', suffixStartIndexInHostname - 1) == -1;
                        }
                    }
                } else {
                    // A wildcard anywhere other than a single leading "*." label, such as
                    // "w*.example.com" or "*.*.com", never matches.
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean verifyDnsName(String hostname, X509Certificate cert) {
        // Lower-cased once with a fixed locale because matchesDnsName lowers only the certificate
        // side.
        String hostnameForMatching = hostname.toLowerCase(Locale.US);
        List<String> subjectAltNames = getSubjectAltNamesOfType(cert, 2);
        boolean altNameSeen = false;

        for (String pattern : subjectAltNames) {
            if (this.matchesDnsName(hostnameForMatching, pattern)) {
                return true;
            }

            // Set only after a non-matching name, so it records that at least one dNSName entry
            // existed.
            altNameSeen = true;
        }

        // Fall back to the common name only when no DNS alternative names exist
        if (!altNameSeen) {
            X500Principal principal = cert.getSubjectX500Principal();
            DistinguishedNameParser parser = new DistinguishedNameParser(principal);
            // Only the first "cn" value found is tried; a null result means no fallback match.
            String cn = parser.findValue("cn");
            if (cn != null) {
                return this.matchesDnsName(hostnameForMatching, cn);
            }
        }

        return false;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate cert) {
        List<String> subjectAltNames = getSubjectAltNamesOfType(cert, 7);
        int i = 0;

        for(int size = subjectAltNames.size(); i < size; ++i) {
            String altName = subjectAltNames.get(i);
            // The comparison is on literal text, ignoring case, so two different spellings of the
            // same address do not match.
            if (ipAddress.equalsIgnoreCase(altName)) {
                return true;
            }
        }

        return false;
    }

    public boolean verifyHostname(String hostname, X509Certificate cert) {
        return isIpAddress(hostname) ? this.verifyIpAddress(hostname, cert) : this.verifyDnsName(hostname, cert);
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the leaf certificate at index 0 is checked, and the cast assumes an X.509
            // session. An unverified peer raises an SSLException, which gives false.
            X509Certificate x509 = (X509Certificate)certificates[0];
            return this.verifyHostname(hostname, x509);
        } catch (SSLException e) {
            return false;
        }
    }
}
