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

    private static final String[] strings;
    public static boolean disabled = false;
    private X509TrustManager delegate;

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[8];
        String encoded = "";
        int step = -1;
        int slot = 0;
        String[] result = table;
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
                    char[] original = chars;
                    while (true) {
                        char ch = chars[index];
                        int key;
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
                        if (length != 0) {
                            break;
                        }
                        index = length;
                        chars = original;
                    }
                    chars = original;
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
                            table = result;
                            continue outer;
                        case 1:
                            table[slot] = value;
                            encoded = "";
                            step = 2;
                            slot = 3;
                            table = result;
                            continue outer;
                        case 2:
                            table[slot] = value;
                            encoded = "";
                            step = 3;
                            slot = 4;
                            table = result;
                            continue outer;
                        case 3:
                            table[slot] = value;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            table = result;
                            continue outer;
                        case 4:
                            table[slot] = value;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            table = result;
                            continue outer;
                        case 5:
                            table[slot] = value;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            table = result;
                            continue outer;
                        case 6:
                            table[slot] = value;
                            strings = result;
                            break outer;
                        default:
                            table[slot] = value;
                            encoded = "";
                            step = 0;
                            slot = 1;
                            table = result;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    public PinnedTrustManager() {
        try {
            CertificateFactory strArrCF = CertificateFactory.getInstance(strings[7]);
            InputStream certStrIS = new ByteArrayInputStream(strings[6].getBytes());
            X509Certificate cert = (X509Certificate) strArrCF.generateCertificate(certStrIS);
            certStrIS.close();
            KeyStore.TrustedCertificateEntry entry = new KeyStore.TrustedCertificateEntry(cert);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load((InputStream) null, (char[]) null);
            keyStore.setEntry(strings[5], entry, (KeyStore.ProtectionParameter) null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] managers = tmf.getTrustManagers();
            int count = managers.length;
            int index = 0;

            while (index < count) {
                TrustManager tm = managers[index];
                if (tm instanceof X509TrustManager) {
                    this.delegate = (X509TrustManager) tm;
                    break;
                }

                ++index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void checkClientTrusted(X509Certificate[] cert, String authType) {
        Logger.debug(strings[1], strings[4]);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
        Logger.debug(strings[1], strings[2]);
        if (cert != null && cert.length != 0) {
            if (cert[0] != null) {
                cert[0].checkValidity();
            }

            // Validate the chain against the pinned certificate.
            if (this.delegate == null) {
                throw new CertificateException();
            }
            this.delegate.checkServerTrusted(cert, authType);
        } else {
            throw new CertificateException(strings[0]);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        Logger.debug(strings[1], strings[3]);
        return this.delegate.getAcceptedIssuers();
    }

    @Override
    public final boolean verify(String s, SSLSession session) {
        return !disabled && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, session);
    }

}
