/*
 * Checks PinnedTrustManager both as a trust manager and as a host verifier, using one self-signed
 * certificate it is not pinned to. checkServerTrusted must throw CertificateException for a null
 * chain, an empty chain and a chain of just that certificate. verify, given a session whose peer
 * chain is that certificate, must accept the host the certificate names and refuse another host.
 * It must also refuse the named host once the static disabled flag is set. The flag is static, so
 * it is reset after every test.
 */
package cn.jiguang.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedTrustManagerTest {
    // A self-signed certificate for unpinned.test, valid until 2126, that the manager was not pinned to
    private static final String UNPINNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBoDCCAUegAwIBAgIUbWPiQvFiB0lIBYPOjKB1nvNK4vAwCgYIKoZIzj0EAwIw\n"
            + "GDEWMBQGA1UEAwwNdW5waW5uZWQudGVzdDAgFw0yNjEyMTMwMTMxMDRaGA8yMTI2\n"
            + "MTExOTAxMzEwNFowGDEWMBQGA1UEAwwNdW5waW5uZWQudGVzdDBZMBMGByqGSM49\n"
            + "AgEGCCqGSM49AwEHA0IABH7FfHFl7zRm60Xe0twEhptgK9RKH/OuNTcP1/DXsxRv\n"
            + "zjGz0lODwBbURKXo5cP3AYxYOmVx/6oXGEnyUb3IJFGjbTBrMB0GA1UdDgQWBBT1\n"
            + "pjbUX0LASgPVg2Uco9g9q8AR0zAfBgNVHSMEGDAWgBT1pjbUX0LASgPVg2Uco9g9\n"
            + "q8AR0zAPBgNVHRMBAf8EBTADAQH/MBgGA1UdEQQRMA+CDXVucGlubmVkLnRlc3Qw\n"
            + "CgYIKoZIzj0EAwIDRwAwRAIgGJpwWyqxU3paEFu1nZbdPXm8yklLUHM2KN3qbl4B\n"
            + "FbACIHDdvbhUsW6WJel7DEgDajdG4p9UFMtutUukZFJ57F2Z\n"
            + "-----END CERTIFICATE-----\n";

    private final PinnedTrustManager manager = new PinnedTrustManager();

    @After
    public void enableVerification() {
        // disabled is static, so leaving it true would make verify refuse hosts in any test run
        // later in the same JVM.
        PinnedTrustManager.disabled = false;
    }

    private static X509Certificate unpinned() throws Exception {
        // Parses the PEM text with the platform X.509 factory; US-ASCII is enough because PEM text
        // is ASCII.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNPINNED.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void refusesEmptyChainAndUnpinnedChain() throws Exception {
        X509Certificate unpinned = unpinned();

        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(null, "EC"));
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "EC"));
        assertThrows(CertificateException.class,
                () -> manager.checkServerTrusted(new X509Certificate[] {unpinned}, "EC"));
    }

    @Test
    public void verifyChecksTheHostAndFollowsDisabled() throws Exception {
        Certificate[] chain = {unpinned()};
        // A dynamic proxy stands in for SSLSession: getPeerCertificates returns the test chain and
        // every other method gives null.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? chain : null);

        assertTrue(manager.verify("unpinned.test", session));
        assertFalse(manager.verify("other.test", session));
        // The flag is set only after the two host checks, so the same host and chain that passed
        // before show the flag alone causes the refusal.
        PinnedTrustManager.disabled = true;
        assertFalse(manager.verify("unpinned.test", session));
    }
}
