/*
 * Builds an X.509 trust manager whose only trust anchor is one embedded certificate, and doubles
 * as a hostname verifier that defers to the platform default. The static initializer fills
 * `strings` before any instance exists. The constructor parses strings[6] into a certificate and
 * stores it in a fresh in-memory key store. It then keeps the first X509TrustManager that a
 * TrustManagerFactory builds for that store as `delegate`. checkServerTrusted and
 * getAcceptedIssuers route through `delegate`, while the shared `disabled` flag short-circuits
 * verify.
 */
package cn.jiguang.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import cn.jiguang.log.Logger;

public final class PinnedTrustManager implements HostnameVerifier, X509TrustManager {

    /**
     * Filled once by the static initializer: strings[7] is the certificate type, strings[6] the
     * certificate text, strings[5] the key-store alias, strings[1] the log tag, and the rest are
     * log or exception messages.
     */
    private static final String[] strings;
    /**
     * Static, so one assignment affects every instance; while true, verify returns false for every
     * host without calling the default verifier.
     */
    public static boolean disabled = false;
    /**
     * Stays null if any step of the constructor throws or the factory yields no X509TrustManager.
     */
    private X509TrustManager delegate;

    // Decodes the obfuscated string table.
    static {
        // Eight slots, matching the highest slot index 7 written below.
        String[] table = new String[8];
        String encoded = "";
        // Starting at -1 routes the first value to the default case (slot 0); steps 0 through 6
        // then fill slots 1 through 7 in order.
        int step = -1;
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decoded;
            if (length == 1) {
                pos = 0;
                decoded = 0;
            } else {
                pos = 0;
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    int index = pos;
                    while (true) {
                        char ch = chars[index];
                        int key;
                        // The key cycles with period five, so position 7 uses the key for 7 % 5 =
                        // 2, which is 120; XOR with the same key restores the original character.
                        switch (pos % 5) {
                            case 0:
                                key = 77;
                                break;
                            case 1:
                                key = 99;
                                break;
                            case 2:
                                key = 120;
                                break;
                            case 3:
                                key = 18;
                                break;
                            default:
                                key = 73;
                                break;
                        }
                        chars[index] = (char) (key ^ ch);
                        pos++;
                        // Length is non-zero whenever this loop runs, so one character is
                        // processed per pass before control returns to the length check.
                        if (length != 0) {
                            break;
                        }
                        index = length;
                    }
                    decoded = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            table[slot] = value;
                            encoded = "";
                            step = 1;
                            slot = 2;
                            continue outer;
                        case 1:
                            table[slot] = value;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            continue outer;
                        case 2:
                            table[slot] = value;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            continue outer;
                        case 3:
                            table[slot] = value;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            table[slot] = value;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            table[slot] = value;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            table[slot] = value;
                            // Assigned only after the last slot is written, so the final field
                            // never holds a partly filled table.
                            strings = table;
                            break outer;
                        default:
                            table[slot] = value;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    public PinnedTrustManager() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[7]);
            // getBytes uses the platform default charset to turn the text into the bytes the
            // factory parses.
            InputStream certStream = new ByteArrayInputStream(strings[6].getBytes());
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(certStream);
            certStream.close();
            KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; setEntry would throw on a store that was
            // never loaded.
            keyStore.load(null, null);
            // Trusted-certificate entries take no protection parameter, hence null.
            keyStore.setEntry(strings[5], entry, null);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with this store makes the resulting managers accept only chains
            // anchored at the single stored certificate.
            trustManagerFactory.init(keyStore);
            TrustManager[] managers = trustManagerFactory.getTrustManagers();
            int count = managers.length;
            int index = 0;

            // Stops at the first X509TrustManager; later managers are ignored.
            while (index < count) {
                TrustManager manager = managers[index];
                if (manager instanceof X509TrustManager) {
                    this.delegate = (X509TrustManager) manager;
                    break;
                }

                ++index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs and returns without examining the chain or authType.
     */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        Logger.debug(strings[1], strings[4]);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Logger.debug(strings[1], strings[2]);
        // A null or empty chain throws with the strings[0] message before the delegate is
        // consulted.
        if (chain != null && chain.length != 0) {
            if (chain[0] != null) {
                // The leaf's dates are checked first; an expired or not-yet-valid leaf throws
                // here, since both exceptions extend CertificateException.
                chain[0].checkValidity();
            }

            // Validate the chain against the pinned certificate.
            if (this.delegate == null) {
                throw new CertificateException();
            }
            // Path validation against the pinned anchor happens here; the delegate throws
            // CertificateException on failure.
            this.delegate.checkServerTrusted(chain, authType);
        } else {
            throw new CertificateException(strings[0]);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // The issuers come from the delegate and so reflect the single stored certificate.
        Logger.debug(strings[1], strings[3]);
        return this.delegate.getAcceptedIssuers();
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // When `disabled` is true the default verifier is never invoked.
        return !disabled && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
