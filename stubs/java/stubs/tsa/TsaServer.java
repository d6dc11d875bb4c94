// A stand-in for the provider's time-stamp server: a small RFC 3161 responder for tests.
package stubs.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsaServer {

    private static final Logger logger = LoggerFactory.getLogger(TsaServer.class);
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Starts the responder on 127.0.0.1:port (any path, e.g. /tsa) with a TSA certificate issued by
     * caDir/ca.key + caDir/ca.crt.
     */
    public static HttpServer start(Path caDir, int port) throws Exception {
        X509Certificate caCert;
        try (InputStream in = Files.newInputStream(caDir.resolve("ca.crt"))) {
            caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PrivateKey caKey;
        try (Reader r = Files.newBufferedReader(caDir.resolve("ca.key")); PEMParser parser = new PEMParser(r)) {
            Object o = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            caKey = o instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) o).getPrivate()
                : converter.getPrivateKey((PrivateKeyInfo) o);
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair tsaKeys = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        Date notAfter = new Date(Math.min(now + 365 * DAY, caCert.getNotAfter().getTime()));
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
            BigInteger.valueOf(now), new Date(now - DAY), notAfter,
            new X500Principal("CN=Test TSA, O=Stand-in, C=VN"), tsaKeys.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        builder.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(tsaKeys.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(caCert));
        X509Certificate tsaCert = new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));

        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
            new JcaDigestCalculatorProviderBuilder().build()
                .get(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
            new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokenGen.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, caCert)));
        TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
        AtomicLong serial = new AtomicLong(now);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (!"POST".equals(exchange.getRequestMethod())
                    || type == null || !type.startsWith("application/timestamp-query")) {
                    send(exchange, 400, "text/plain", "expected POST application/timestamp-query".getBytes());
                    return;
                }
                byte[] query = exchange.getRequestBody().readAllBytes();
                TimeStampRequest request = new TimeStampRequest(new ByteArrayInputStream(query));
                TimeStampResponse response;
                synchronized (respGen) {
                    response = respGen.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
                }
                send(exchange, 200, "application/timestamp-reply", response.getEncoded());
            } catch (Exception e) {
                logger.error("TSA error: " + e.getMessage(), e);
                // A body that does not parse as a time-stamp request, or any other thrown error,
                // gets HTTP 500 with a plain-text message. RFC 3161, by contrast, answers a
                // malformed request with a TimeStampResp whose status is rejection and whose
                // failure info is badDataFormat. Requests that parse but fail the generator's own
                // checks still come back as a 200 time-stamp reply.
                send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes());
            } finally {
                exchange.close();
            }
        });
        server.start();
        logger.info("TSA stand-in on http://127.0.0.1:" + port + "/tsa, certificate " + tsaCert.getSubjectX500Principal());
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
