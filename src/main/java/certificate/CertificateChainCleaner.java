package certificate;

import java.security.cert.X509Certificate;

/** Finds, among trusted certificates, the one that issued a certificate. */
public interface CertificateChainCleaner {
    X509Certificate findIssuer(X509Certificate cert);
}
