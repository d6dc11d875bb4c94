/*
 * Replaces the process-wide default socket factory of HttpsURLConnection with one whose trust
 * store merges the JDK's default CA certificates with those X509Utils reads from the CA folder.
 * Connections created before the call keep the factory they were built with, so it must run before
 * the HTTPS calls that need it.
 */
package utils;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLUtils {

    private static final Logger logger = LoggerFactory.getLogger(SSLUtils.class);

    /**
     * HTTPS servers are trusted when their chain ends in a CA that the JDK trusts or in one of the CA folder (config/ca).
     * Host names stay checked by the JDK's default verifier.
     */
    public static void trustKnownCas() {
        try {
            TrustManagerFactory jdkTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JDK's default trust store.
            jdkTrust.init((KeyStore) null);
            // The first trust manager is taken as the X509 one. Its accepted issuers are copied
            // into a modifiable list so the folder's CAs can be appended.
            List<X509Certificate> caList = new ArrayList<>(Arrays.asList(((X509TrustManager) jdkTrust.getTrustManagers()[0]).getAcceptedIssuers()));
            caList.addAll(X509Utils.readCaCertificates());
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store to fill.
            trusted.load(null, null);
            for (int i = 0; i < caList.size(); i++) {
                // Aliases ca0, ca1 and so on are unique per index, so a CA found both in the JDK
                // and in the folder is simply stored twice.
                trusted.setCertificateEntry("ca" + i, caList.get(i));
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trust.getTrustManagers(), new java.security.SecureRandom());
            // This is set last, so any failure above leaves the previous default factory in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
}
