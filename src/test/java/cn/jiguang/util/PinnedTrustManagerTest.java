package cn.jiguang.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedTrustManagerTest {
    // A self-signed certificate, valid until 2126, that the manager was not pinned to
    private static final String UNPINNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBRzCB76ADAgECAggBhAFFsbZicDAKBggqhkjOPQQDAjAYMRYwFAYDVQQDEw11\n"
            + "bnBpbm5lZC50ZXN0MCAXDTI2MTIxMjA4NDMyN1oYDzIxMjYxMTE4MDg0MzI3WjAY\n"
            + "MRYwFAYDVQQDEw11bnBpbm5lZC50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD\n"
            + "QgAEm+kkKDVKzlX+ORPm9Mi87omCJrWhsPoExpMEfTXutA9GXtamB7nJbsu5S3vl\n"
            + "qZVcTf/YJ4xLhTucZ0NX5Ogf2aMhMB8wHQYDVR0OBBYEFDifWO3JoCCtd+Q9DZJU\n"
            + "NicQHhAFMAoGCCqGSM49BAMCA0cAMEQCIBD/RRoisAoMq4RlExtPiiHkYrOE3HOt\n"
            + "pSefGuK/USN6AiBCrNwoJOnl0R84zmfpV5Wr6n3kuEEWsVGfbjOL0gmzlA==\n"
            + "-----END CERTIFICATE-----\n";

    private final PinnedTrustManager manager = new PinnedTrustManager();

    @After
    public void enableVerification() {
        PinnedTrustManager.disabled = false;
    }

    @Test
    public void refusesEmptyChainAndUnpinnedChain() throws Exception {
        X509Certificate unpinned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(UNPINNED.getBytes(StandardCharsets.US_ASCII)));

        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(null, "EC"));
        assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "EC"));
        assertThrows(CertificateException.class,
                () -> manager.checkServerTrusted(new X509Certificate[] {unpinned}, "EC"));
    }

    @Test
    public void verifyFollowsDisabled() {
        assertTrue(manager.verify("host", null));
        PinnedTrustManager.disabled = true;
        assertFalse(manager.verify("host", null));
    }
}
