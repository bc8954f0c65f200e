/*
 * Checks value equality of station and update records, the proxy selector, and CA issuer lookup.
 * Equality is tested by pairing a value with an equal copy and with copies that each change one
 * field, and issuer lookup uses PEM certificates loaded from test resources.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import certificate.CaCertificateChainCleaner;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import org.junit.Test;
import proxy.NoProxySelector;
import radio.RadioStation;
import update.UpdateInfo;

/** Value objects compare by their fields; the proxy selector always goes direct; CA lookup checks the key. */
public class ValueRulesTest {

    @Test
    public void radioStationsAndUpdatesCompareByEveryField() {
        // Five variants follow, one per field, each differing from the first in that field alone.
        assertComparesByValue(new RadioStation("FM", "http://a/s", "France", "FR", "Jazz"),
                new RadioStation("FM", "http://a/s", "France", "FR", "Jazz"),
                new RadioStation("AM", "http://a/s", "France", "FR", "Jazz"),
                new RadioStation("FM", "http://b/s", "France", "FR", "Jazz"),
                new RadioStation("FM", "http://a/s", "Spain", "FR", "Jazz"),
                new RadioStation("FM", "http://a/s", "France", "ES", "Jazz"),
                new RadioStation("FM", "http://a/s", "France", "FR", "Pop"));
        // Five variants follow, changing in turn the code, name, url, notes and flag.
        assertComparesByValue(new UpdateInfo(5, "1.5", "http://u/a.apk", List.of("fix"), false),
                new UpdateInfo(5, "1.5", "http://u/a.apk", List.of("fix"), false),
                new UpdateInfo(6, "1.5", "http://u/a.apk", List.of("fix"), false),
                new UpdateInfo(5, "1.6", "http://u/a.apk", List.of("fix"), false),
                new UpdateInfo(5, "1.5", "http://u/b.apk", List.of("fix"), false),
                new UpdateInfo(5, "1.5", "http://u/a.apk", List.of("fix", "more"), false),
                new UpdateInfo(5, "1.5", "http://u/a.apk", List.of("fix"), true));
    }

    /**
     * Equal copies must also hash alike; each variant's toString is the failure message, so the
     * field that failed to count can be seen.
     */
    private static void assertComparesByValue(Object value, Object same, Object... onlyOneFieldDiffers) {
        assertEquals(value, same);
        assertEquals(value.hashCode(), same.hashCode());
        for (Object other : onlyOneFieldDiffers) assertNotEquals(other.toString(), value, other);
    }

    @Test
    public void noProxySelectorAlwaysGoesDirect() {
        // Any uri gets the one-item list holding the direct proxy.
        assertEquals(List.of(Proxy.NO_PROXY), NoProxySelector.instance.select(URI.create("https://example.org/")));
        // A null uri is rejected rather than answered.
        assertThrows(IllegalArgumentException.class, () -> NoProxySelector.instance.select(null));
    }

    @Test
    public void findIssuerMatchesTheIssuerNameAndTheSigningKey() throws Exception {
        // ca-a and ca-b share the subject "CN=CA" with different keys; leaf is signed by ca-a;
        // renamed is self-signed with ca-a's key under the subject "CN=Other CA".
        X509Certificate caA = cert("ca-a.pem");
        X509Certificate caB = cert("ca-b.pem");
        X509Certificate leaf = cert("leaf.pem");
        X509Certificate renamed = cert("renamed.pem");
        // caB comes first and has the right name, yet caA's own instance is returned, so the
        // signing key decides between CAs sharing a subject.
        assertSame(caA, new CaCertificateChainCleaner(caB, caA).findIssuer(leaf));
        // With only caB the name matches but the key does not, so no issuer is found.
        assertNull(new CaCertificateChainCleaner(caB).findIssuer(leaf));
        // The key would verify, but no CA has the issuer's name.
        assertNull(new CaCertificateChainCleaner(caA, caB).findIssuer(renamed));
    }

    /**
     * Reads a PEM certificate from /certs on the test classpath; try-with-resources closes the
     * stream.
     */
    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = ValueRulesTest.class.getResourceAsStream("/certs/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
