/*
 * Runs the change-of-customer-details flow with app option "4". It requests a PYC form for new
 * details, signs its hash in the token, has a CSR made, and then signs the BBBG record so a
 * certificate with the new name is installed. Tests are ordered because the second reuses the
 * static transId left by the first. The JSON jobs go through json, which adds the session and the
 * first serial, while the CSR and status jobs are form posts. sha256 recomputes the hash of a
 * returned base64 PDF so it can be matched to the hash the reply reports.
 */
package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import support.App;

/** Change of customer details (app option 4) through the program against the BCCS stand-in. */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChangeCustomerTest {

    private static final String NEW_NAME = "Cong Ty Moi";
    /**
     * serial is the first certificate at startup; transId is set by the first test and read by the
     * second.
     */
    private static String serial;
    private static String transId;

    @BeforeAll
    static void start() throws Exception {
        App.start("4");
        serial = (String) certList(App.session()).get(0).get("serialNumber");
    }

    static List<Map<String, Object>> certList(String session) throws Exception {
        return (List<Map<String, Object>>) App.json("/getAllCert", Map.of("sessionId", session)).get("certList");
    }

    // posts {"objectRequest": {sessionId, serialNumber, name: value ...}} as the page does for @RequestBody jobs
    static Map<String, Object> json(String session, String path, Object... fields) throws Exception {
        // Copied into a HashMap because Map.of is immutable and the loop adds to it. Fields
        // alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException, and a
        // field named sessionId or serialNumber replaces the default.
        Map<String, Object> request = new HashMap<>(Map.of("sessionId", session, "serialNumber", serial));
        for (int i = 0; i < fields.length; i += 2) {
            request.put((String) fields[i], fields[i + 1]);
        }
        return App.json(path, request);
    }

    static Map<String, Object> bccs(Map<String, Object> response) {
        return (Map<String, Object>) response.get("resultCaDigitalResponse");
    }

    static Object errorCode(Map<String, Object> response) {
        return ((Map<String, Object>) response.get("error")).get("errorCode");
    }

    static String sha256(Object base64) throws Exception {
        // Returns the base64 of the SHA-256 digest of the decoded bytes, the same form as the hash
        // fields the program returns.
        byte[] pdf = Base64.getDecoder().decode((String) base64);
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(pdf));
    }

    @Test
    @Order(1)
    void newDetailsAreSignedForAndTheNewCertificateInstalled() throws Exception {
        String session = App.session();
        var pyc = bccs(json(session, "/generatePYCChangeCustInfo",
                "customerCa", Map.of("name", NEW_NAME, "address", "12 Le Loi, Quan 1", "tin", "0101234567"),
                "listRecord", List.of(Map.of("type", "GPKD", "name", "Giay phep kinh doanh"))));
        assertEquals("00", pyc.get("errorCode"));
        transId = (String) pyc.get("transId");
        // The reported hash must equal the digest of the returned urlPYC bytes, so the hash being
        // signed matches the document returned.
        assertEquals(sha256(pyc.get("urlPYC")), pyc.get("hash"));

        var open = bccs(json(session, "/checkExistRequestChangeCustomer"));
        assertEquals(transId, open.get("transId"));
        assertEquals(NEW_NAME, ((Map<String, Object>) open.get("customerCa")).get("name"));

        // withDialogs answers the PIN prompt with App.PIN while the sign job runs; once signed,
        // the reply reports statusRequest 2.
        var signed = App.withDialogs(() -> json(session, "/signPycChangeCustInfo", "transId", transId,
                "hashBase64", pyc.get("hash"), "hashAlg", "SHA256"), "pin:" + App.PIN);
        assertEquals("00", bccs(signed).get("errorCode"));
        assertEquals(2, bccs(signed).get("statusRequest"));

        // The same three form fields serve both the CSR job and the status check.
        String[] fields = {"objectRequest.sessionId", session, "objectRequest.serialNumber", serial,
                "objectRequest.transId", transId};
        var csr = bccs(App.form("/generateCSRForChangeCust", fields)); // the PIN is kept in the session
        assertEquals("00", csr.get("errorCode"));
        assertEquals(1, csr.get("statusCert"));
        var status = bccs(App.form("/checkCertStatusForChangeCust", fields));
        // urlBBBG holds the record whose hash is signed in the next step.
        assertEquals(sha256(status.get("urlBBBG")), status.get("hash"));

        var installed = json(session, "/signBBBGChangeCustInfo", "transId", transId,
                "hashBase64", status.get("hash"), "hashAlg", "SHA256");
        assertNull(installed.get("error"));
        // The installed certificate comes back as base64 DER in the BCCS reply and is parsed to
        // check that its subject carries the new name and that its key is 2048-bit RSA.
        var issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) bccs(installed).get("cert"))));
        assertTrue(issued.getSubjectX500Principal().getName().contains("CN=" + NEW_NAME));
        assertEquals(2048, ((RSAPublicKey) issued.getPublicKey()).getModulus().bitLength(), "the key pair made in the token");
        // BigInteger.toString(16) gives lower-case hex with no leading zeros, the form the program
        // reports in cert.serialNumber.
        String newSerial = issued.getSerialNumber().toString(16);
        var cert = (Map<String, Object>) installed.get("cert");
        assertEquals(newSerial, cert.get("serialNumber"));
        assertEquals(NEW_NAME, cert.get("cn"));
        // The new certificate must also appear in /getAllCert with the new name, not only in this
        // reply.
        assertTrue(certList(session).stream().anyMatch(c -> newSerial.equals(c.get("serialNumber"))
                && NEW_NAME.equals(c.get("cn"))), "not in the token");
    }

    @Test
    @Order(2)
    void incompleteOrRejectedSignatures() throws Exception {
        String session = App.session();
        // The digest of a short document unrelated to any record, so it matches neither the PYC
        // nor the BBBG hash.
        String wrongHash = sha256("AA==");
        // Without transId the sign job gives 302, and without hashBase64 it gives 412. Neither
        // call answers a PIN dialog.
        assertEquals(302, errorCode(json(session, "/signPycChangeCustInfo", "hashBase64", wrongHash,
                "hashAlg", "SHA256")));
        assertEquals(412, errorCode(json(session, "/signPycChangeCustInfo", "transId", transId, "hashAlg", "SHA256")));
        // a hash that is not the record's: signed in the token, refused by the stand-in, nothing installed
        int certs = certList(session).size();
        var rejected = App.withDialogs(() -> json(session, "/signBBBGChangeCustInfo", "transId", transId,
                "hashBase64", wrongHash, "hashAlg", "SHA256"), "pin:" + App.PIN);
        // The BCCS side refuses the mismatched hash with "04", and the count taken before the call
        // must not grow.
        assertEquals("04", bccs(rejected).get("errorCode"));
        assertEquals(certs, certList(session).size());
    }
}
