/*
 * Exercises token listing, certificate lookup, certificate and chain choice, hash and data
 * signing, PIN handling, CSR creation and certificate install through the running program. Setup
 * makes token2 with a personal subject before App.start. Each test then reads certificates from
 * /getAllCert and picks them by CN. Returned signatures are checked locally against the
 * certificate's public key over the original data. The answers given to App.withDialogs state how
 * many prompts, messages and choices a request must raise. A missing dialog fails in nextDialog,
 * an unanswered one by timeout.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ExtendToolApplication;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.App;

/**
 * The token layer through the program: two SoftHSM tokens (token1 from App.start, token2 made before it,
 * as a token made later is not seen by the loaded library), listing, chains, signing, PIN dialog, CSR and install.
 */
class TokenLayerTest {

    /**
     * CN of token1's certificate, which App.start makes with the default subject.
     */
    private static final String CN1 = "Cong Ty Test";
    /**
     * CN that start puts into token2's subject.
     */
    private static final String CN2 = "Nguyen Van B";

    @BeforeAll
    static void start() throws Exception {
        // The UID part carries the number later asserted as idNo.
        App.makeToken("token2", "/UID=CCCD:001099000123/CN=" + CN2);
        App.start("1");
    }

    @AfterAll
    static void removeToken2() throws Exception {
        // Deletes token2 once the class is done, with the tool's output sent to the test console.
        new ProcessBuilder("softhsm2-util", "--delete-token", "--token", "token2").inheritIO().start().waitFor();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> allCerts() throws Exception {
        // A fresh session is fetched for each listing.
        return (List<Map<String, Object>>) App.json("/getAllCert", Collections.singletonMap("sessionId", App.session())).get("certList");
    }

    private static Map<String, Object> certOf(String cn) throws Exception {
        // The first certificate with exactly that CN; orElseThrow fails the test with
        // NoSuchElementException when none has it.
        return allCerts().stream().filter(c -> cn.equals(c.get("cn"))).findFirst().orElseThrow();
    }

    private static Object errorCode(Map<String, Object> response) {
        // null when no error object is present; otherwise the code is as Jackson parsed it, an
        // Integer here, so assertEquals(300, ...) compares equal boxed values.
        return response.get("error") == null ? null : ((Map<?, ?>) response.get("error")).get("errorCode");
    }

    private static Map<String, Object> signHash(String session, Map<String, Object> cert, String alg, byte[] hash, String... answers) throws Exception {
        // A null hash becomes a null form value, so hashBase64 is left out altogether.
        return App.withDialogs(() -> App.form("/signHash", "objectRequest.sessionId", session, "objectRequest.serialNumber",
                (String) cert.get("serialNumber"), "objectRequest.hashAlg", alg,
                "objectRequest.hashBase64", hash == null ? null : Base64.getEncoder().encodeToString(hash)), answers);
    }

    /**
     * Checks against the original data, not the hash: signing SHA-256(data) with SHA256 must give
     * what SHA256withRSA over data gives.
     */
    private static boolean verifies(Map<String, Object> cert, String alg, byte[] data, Map<String, Object> response) throws Exception {
        // The basic Base64 decoder rejects line breaks, unlike the MIME decoder in the PDF test.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode((String) cert.get("certBase64"))));
        Signature signature = Signature.getInstance(alg);
        signature.initVerify(x509.getPublicKey());
        signature.update(data);
        return signature.verify(Base64.getDecoder().decode((String) response.get("signatureBase64")));
    }

    private static byte[] digest(String alg, byte[] data) throws Exception {
        return MessageDigest.getInstance(alg).digest(data);
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsTokensCertificatesAndFindsBySerial() throws Exception {
        // containsAll, so extra tokens in the list do not matter.
        assertTrue(App.usbList().containsAll(List.of("token1", "token2")));
        Map<String, Object> org = certOf(CN1);
        assertEquals("MST:0101234567", org.get("uid"));
        assertEquals("0101234567", org.get("tin"));
        // type 1 here and 2 for token2's certificate, whose subject carries a CCCD UID.
        assertEquals(1, org.get("type"));
        assertEquals(false, org.get("expired"));
        assertNotNull(org.get("validFrom"));
        Map<String, Object> per = certOf(CN2);
        assertEquals("001099000123", per.get("idNo"));
        assertEquals(2, per.get("type"));
        assertEquals(2048, per.get("keyLength"));

        String session = App.session();
        // Upper-cased before the lookup, so /getCertInfo must find the certificate regardless of
        // hex letter case.
        String serial = ((String) org.get("serialNumber")).toUpperCase();
        Map<String, Object> info = App.form("/getCertInfo", "objectRequest.sessionId", session, "objectRequest.serialNumber", serial);
        assertEquals(CN1, ((Map<String, Object>) info.get("cert")).get("cn"));
        // abc123 matches no certificate; 300 is expected.
        assertEquals(300, errorCode(App.form("/getCertInfo", "objectRequest.sessionId", session, "objectRequest.serialNumber", "abc123")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void certAndChainAreChosenInTheDialog() throws Exception {
        String session = App.session();
        List<Object> serials = allCerts().stream().map(c -> c.get("serialNumber")).collect(Collectors.toList());
        // select:0 takes the first row of the program's certificate dialog, and the chosen serial
        // must be one /getAllCert lists.
        Map<String, Object> chosen = App.withDialogs(() -> App.form("/getCert", "objectRequest.sessionId", session), "select:0");
        assertTrue(serials.contains(((Map<String, Object>) chosen.get("cert")).get("serialNumber")));
        // Cancelling the same dialog gives 300 instead of a certificate.
        assertEquals(300, errorCode(App.withDialogs(() -> App.form("/getCert", "objectRequest.sessionId", session), "cancel")));

        Map<String, Object> response = App.withDialogs(() -> App.form("/getCertChain", "objectRequest.sessionId", session), "select:0");
        List<Map<String, Object>> chain = (List<Map<String, Object>>) response.get("certChain");
        // Two entries: the chosen certificate issued by Test CA, then one whose DN equals its
        // issuer DN, a self-signed root.
        assertEquals(2, chain.size());
        assertEquals("Test CA", chain.get(0).get("issuerCn"));
        assertEquals(chain.get(1).get("dn"), chain.get(1).get("issuerDn"));
        assertEquals(300, errorCode(App.withDialogs(() -> App.form("/getCertChain", "objectRequest.sessionId", session), "cancel")));
    }

    @Test
    void signsHashAndDataAskingThePinOncePerSession() throws Exception {
        Map<String, Object> cert = certOf(CN1);
        byte[] data = "hóa đơn 1".getBytes(StandardCharsets.UTF_8);
        String session = App.session();
        // Only this first call answers a PIN dialog; the next two pass no answers, so any prompt
        // there would end in the 180 s timeout.
        Map<String, Object> sha256 = signHash(session, cert, "SHA256", digest("SHA-256", data), "pin:" + App.PIN);
        assertTrue(verifies(cert, "SHA256withRSA", data, sha256));
        Map<String, Object> sha1 = signHash(session, cert, "SHA1", digest("SHA-1", data));
        assertTrue(verifies(cert, "SHA1withRSA", data, sha1));
        // /signData gets the raw data and hashes it itself; its signature must match SHA256withRSA
        // over the same data.
        Map<String, Object> signed = App.withDialogs(() -> App.form("/signData", "objectRequest.sessionId", session,
                "objectRequest.serialNumber", (String) cert.get("serialNumber"), "objectRequest.hashAlg", "SHA256",
                "objectRequest.dataBase64", Base64.getEncoder().encodeToString(data)));
        assertTrue(verifies(cert, "SHA256withRSA", data, signed));

        // another session asks again
        assertEquals(401, errorCode(signHash(App.session(), cert, "SHA256", digest("SHA-256", data), "cancel")));
    }

    @Test
    void pinMistakesAndBadRequests() throws Exception {
        Map<String, Object> cert = certOf(CN1);
        byte[] hash = digest("SHA-256", new byte[]{1, 2, 3});
        // An empty PIN, then ok for the message that follows, then cancel at the repeated prompt
        // gives 401.
        assertEquals(401, errorCode(signHash(App.session(), cert, "SHA256", hash, "pin:", "ok", "cancel")));
        // Five wrong PINs, each except the last followed by ok; after the fifth the request ends
        // with 402 and no further prompt.
        assertEquals(402, errorCode(signHash(App.session(), cert, "SHA256", hash,
                "pin:0000", "ok", "pin:0000", "ok", "pin:0000", "ok", "pin:0000", "ok", "pin:0000")));
        // A new session still signs once the right PIN follows one wrong try.
        Map<String, Object> retried = signHash(App.session(), cert, "SHA256", hash, "pin:0000", "ok", "pin:" + App.PIN);
        assertNotNull(retried.get("signatureBase64"));

        // MD5 gives no signature and some error object whose code is not checked; no answers are
        // given, so this must happen before any PIN prompt.
        Map<String, Object> badAlg = signHash(App.session(), cert, "MD5", hash);
        assertNull(badAlg.get("signatureBase64"));
        assertNotNull(badAlg.get("error"));
        // No hashBase64 field at all gives 412, also without a prompt.
        assertEquals(412, errorCode(signHash(App.session(), cert, "SHA256", null)));
    }

    @Test
    void eachTokenSignsWithItsOwnKey() throws Exception {
        String session = App.session();
        byte[] data = "two tokens".getBytes(StandardCharsets.UTF_8);
        byte[] hash = digest("SHA-256", data);
        Map<String, Object> cert1 = certOf(CN1);
        Map<String, Object> cert2 = certOf(CN2);
        // One session throughout: token2 still needs its own PIN after token1's was given, and the
        // third call, back on token1, needs none.
        assertTrue(verifies(cert1, "SHA256withRSA", data, signHash(session, cert1, "SHA256", hash, "pin:" + App.PIN)));
        assertTrue(verifies(cert2, "SHA256withRSA", data, signHash(session, cert2, "SHA256", hash, "pin:" + App.PIN)));
        assertTrue(verifies(cert1, "SHA256withRSA", data, signHash(session, cert1, "SHA256", hash)));
    }

    @Test
    void csrMadeInTheTokenAndItsCertificateInstalled() throws Exception {
        TokenManager tokenManager = ExtendToolApplication.getTokenManager();
        // The token list is read first; genCSR is then called on the program's token manager in
        // this JVM, not over HTTP.
        tokenManager.getUsbList();
        String csr = tokenManager.genCSR("token1", App.PIN, 2048, "renewal", null);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
        // The request's signature must verify with the public key it carries, so the matching
        // private key signed it.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));

        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(App.TOKEN_DIR.resolve("ca.crt")));
        // Strips the PEM armour lines and all whitespace; the rest must be PKCS#8, as KeyFactory
        // rejects a PKCS#1 RSA key in this spec.
        String pem = Files.readString(App.TOKEN_DIR.resolve("ca.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // Bit 63 set gives a positive serial from 2^63 to 2^64 - 1, always 16 hex digits, so
        // toString(16) below has no leading zero to lose.
        BigInteger serial = new BigInteger(64, new java.security.SecureRandom()).setBit(63);
        Date now = new Date();
        // Valid from now for 86400000 ms, one day; issuer is the CA's subject, while subject and
        // key come from the CSR.
        byte[] issued = new X509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), serial, now,
                new Date(now.getTime() + 86400000L), request.getSubject(), request.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        assertTrue(tokenManager.installCert("token1", App.PIN, Base64.getEncoder().encodeToString(issued), null));

        // The test expects the installed certificate under CN ABC, with its serial in lower-case
        // hex.
        Map<String, Object> installed = certOf("ABC");
        assertEquals(serial.toString(16), installed.get("serialNumber"));
        byte[] data = "renewed".getBytes(StandardCharsets.UTF_8);
        // A fresh session, so one PIN prompt is answered before the new certificate's key signs.
        assertTrue(verifies(installed, "SHA256withRSA", data,
                signHash(App.session(), installed, "SHA256", digest("SHA-256", data), "pin:" + App.PIN)));
    }
}
