/*
 * Walks the renewal flow with app option "1" in one session, in test order. The steps are the
 * contract form, the signed form and pay link, the payment check, a CSR made in the token, and
 * then installing and signing with the new certificate. Each test leaves state the next relies on:
 * transId from the first, the payment marked through BccsServer.markPaid in the second, and the
 * token key pair from the fourth. Requests go through call, which prefixes objectRequest names and
 * adds the session and first serial. pdfText extracts page one of a returned PDF, and publicKeys
 * reads the token directly with pkcs11-tool.
 */
package ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ExtendToolApplication;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;

import stubs.bccs.BccsServer;
import support.App;

/** Renewal ("extend") through the program against the BCCS stand-in, in order, in one session. */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtendFlowTest {

    private static final String EMAIL = "ketoan@congty.vn";
    /**
     * session and serial are fixed in start; transId is filled by the first test and read by later
     * ones.
     */
    private static String session;
    private static String serial;
    private static String transId;

    @BeforeAll
    static void start() throws Exception {
        App.start("1");
        session = App.session();
        serial = (String) certList().get(0).get("serialNumber");
    }

    static List<Map<String, Object>> certList() throws Exception {
        return (List<Map<String, Object>>) App.json("/getAllCert", Map.of("sessionId", session)).get("certList");
    }

    // posts objectRequest fields (name, value ...) with this session and, unless given, the first serial
    static Map<String, Object> call(String path, String... fields) throws Exception {
        // Copied into an ArrayList because Arrays.asList is fixed-size and entries are appended
        // below.
        List<String> all = new ArrayList<>(Arrays.asList(fields));
        // contains checks every element, names and values alike. When "serialNumber" is present
        // only the session is added, e.g. call("/signData", "serialNumber", x, ...) posts x
        // instead of the first serial.
        all.addAll(all.contains("serialNumber") ? List.of("sessionId", session) : List.of("sessionId", session,
                "serialNumber", serial));
        for (int i = 0; i < all.size(); i += 2) {
            // Only even indexes hold names, so only they get the prefix, e.g. ("profileMonth",
            // "24") becomes ("objectRequest.profileMonth", "24").
            all.set(i, "objectRequest." + all.get(i));
        }
        return App.form(path, all.toArray(new String[0]));
    }

    static Map<String, Object> bccs(Map<String, Object> response) {
        return (Map<String, Object>) response.get("resultCaDigitalResponse");
    }

    static String pdfText(Object base64) throws Exception {
        // The MIME decoder tolerates line breaks in the base64. The first four bytes must read
        // %PDF before iText extracts the text of page one.
        byte[] pdf = Base64.getMimeDecoder().decode((String) base64);
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
    }

    @Test
    @Order(1)
    void contractFormIsMadeAndTheRequestIsOpen() throws Exception {
        // The request carries months, reason and staff code plus e-invoice details. The returned
        // PDF must contain the transId, the e-mail and the staff code.
        var form = call("/getContractForm", "profileMonth", "24", "reasonId", "1002", "staffCode", "NV001",
                "emailEinvoice", EMAIL, "taxEinvoice", "0101234567", "nameEinvoice", "Cong Ty Test",
                "addressEinvoice", "1 Tran Hung Dao", "telePhone", "0912345678", "buyerEinvoice", "Nguyen Van A");
        assertEquals("00", bccs(form).get("errorCode"));
        transId = (String) bccs(form).get("transId");
        String text = pdfText(form.get("urlPYC"));
        assertTrue(text.contains(transId) && text.contains(EMAIL) && text.contains("NV001"), text);

        var open = bccs(call("/checkExistRequest"));
        assertEquals(transId, open.get("transId"));
        assertEquals(1, open.get("statusRequest"));

        // Posted with no fields, the job still returns a form, but one carrying the CMND/CCCD
        // label and no transId.
        String blank = pdfText(App.form("/receiveBase64ToViewPYC").get("urlPYC"));
        assertTrue(blank.contains("CMND/CCCD") && !blank.contains(transId), blank);
    }

    @Test
    @Order(2)
    void signedFormGivesAPayLinkAndPaymentIsFollowed() throws Exception {
        var sent = bccs(call("/sendSignedContractForm", "contractFormSigned", "c2lnbmVkIGZvcm0="));
        String urlPay = (String) sent.get("urlPay");
        // The pay link must carry the transId and the amount 2700000, the price
        // /getPriceForReasonId reports for reason 1002.
        assertTrue(urlPay.startsWith("http://127.0.0.1:20110/bccs/pay?orderId=" + transId + "&amount=2700000"), urlPay);

        // Collects the application logger's messages so the test can count how many times a link
        // was handed to the browse call.
        ListAppender<ILoggingEvent> browsed = new ListAppender<>();
        browsed.start();
        ((Logger) LoggerFactory.getLogger(ExtendToolApplication.class)).addAppender(browsed);
        var opened = call("/openLink", "urlPay", urlPay);
        assertNull(opened.get("error"));
        assertEquals(serial, ((Map<String, Object>) opened.get("cert")).get("serialNumber"));
        // Without urlPay the job answers 310, and with an unknown session it answers isValid
        // false. The log check below finds exactly one browse attempt, so neither of these calls
        // browsed.
        assertEquals(310, ((Map<String, Object>) call("/openLink").get("error")).get("errorCode"));
        assertEquals(false, App.form("/openLink", "objectRequest.sessionId", "unknown", "objectRequest.serialNumber", serial,
                "objectRequest.urlPay", urlPay).get("isValid"));
        assertEquals(List.of("Trying to use Desktop.getDesktop().browse() with " + urlPay), browsed.list.stream()
                .map(ILoggingEvent::getFormattedMessage).filter(message -> message.startsWith("Trying to use"))
                .collect(Collectors.toList()), "only the pay page, once");

        // Before payment both the transaction check and installCert give "02" and the token still
        // holds one certificate. markPaid must succeed, after which the check gives "00" with
        // statusRequest 3.
        assertEquals("02", bccs(call("/checkTransactionVtpay")).get("errorCode"));
        assertEquals("02", bccs(call("/installCert")).get("errorCode"), "not paid, nothing issued");
        assertEquals(1, certList().size());
        assertTrue(BccsServer.markPaid(serial));
        var paid = bccs(call("/checkTransactionVtpay"));
        assertEquals("00", paid.get("errorCode"));
        assertEquals(3, paid.get("statusRequest"));

        var support = call("/sendInfoForSupport", "emailEinvoice", EMAIL, "telePhone", "0912345678");
        assertEquals("00", bccs(support).get("errorCode"));
    }

    @Test
    @Order(3)
    void noCertificateBeforeACsr() throws Exception {
        // The order is paid but no CSR exists yet, so installCert gives "05" and the token still
        // holds one certificate.
        assertEquals("05", bccs(call("/installCert")).get("errorCode"));
        assertEquals(1, certList().size());
    }

    @Test
    @Order(4)
    void csrsAreSentAndTheTokenKeyIsHeld() throws Exception {
        // Any RSA key pair from the default provider serves for the CSR posted to /sendCsr, signed
        // SHA256withRSA under the same subject name.
        var keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Cong Ty Test"), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
        assertEquals("00", bccs(call("/sendCsr", "csr", Base64.getEncoder().encodeToString(csr))).get("errorCode"));

        // last, so the key held for issuing is the one made in the token
        var made = App.withDialogs(() -> call("/generateCSR", "staffCode", "NV001"), "pin:" + App.PIN);
        assertEquals("00", bccs(made).get("errorCode"));
        // The token's public key listing must mention the serial, which the job uses as the key
        // pair's label.
        assertTrue(publicKeys().contains(serial), "no key pair labelled with the serial in the token");
        assertEquals(1, bccs(call("/checkCertStatus")).get("statusCert"));
    }

    @Test
    @Order(5)
    void issuedCertificateIsInstalledAndSigns() throws Exception {
        // The reply carries the certificate both as base64 DER and as a cert map whose
        // serialNumber must equal the lower-case hex of the parsed certificate's serial.
        var installed = call("/installCert", "emailEinvoice", EMAIL);
        assertNull(installed.get("error"));
        var issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode((String) bccs(installed).get("cert"))));
        String newSerial = (String) ((Map<String, Object>) installed.get("cert")).get("serialNumber");
        assertEquals(issued.getSerialNumber().toString(16), newSerial);
        assertEquals(2048, ((RSAPublicKey) issued.getPublicKey()).getModulus().bitLength(), "the key pair made in the token");
        // The BBBG PDF must name the new serial.
        assertTrue(pdfText(installed.get("urlBBBG")).contains(newSerial));

        var serials = certList().stream().map(c -> c.get("serialNumber")).collect(Collectors.toList());
        // Old and new certificates sit side by side in the token, and there must be exactly two.
        assertTrue(serials.containsAll(List.of(serial, newSerial)) && serials.size() == 2, serials.toString());

        // Non-ASCII text is signed as UTF-8 bytes so the same bytes can be verified here. Checking
        // against the issued certificate's public key shows the token key matches the installed
        // certificate.
        byte[] data = "hóa đơn gia hạn".getBytes(StandardCharsets.UTF_8);
        var signed = App.withDialogs(() -> call("/signData", "serialNumber", newSerial, "hashAlg", "SHA256",
                "dataBase64", Base64.getEncoder().encodeToString(data)), "pin:" + App.PIN);
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(issued.getPublicKey());
        signature.update(data);
        assertTrue(signature.verify(Base64.getMimeDecoder().decode((String) signed.get("signatureBase64"))));
    }

    // token1's public key objects, read past the program
    static String publicKeys() throws Exception {
        // Uses PKCS11_LIB or the default SoftHSM library path, lists public key objects on token1,
        // and returns standard output as text; readAllBytes blocks until the process closes its
        // output.
        return new String(new ProcessBuilder("pkcs11-tool", "--module", System.getenv().getOrDefault("PKCS11_LIB",
                "/usr/lib/softhsm/libsofthsm2.so"), "--token-label", "token1", "--list-objects", "--type", "pubkey")
                .start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
