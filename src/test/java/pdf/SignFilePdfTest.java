/*
 * Drives /signFilePdf end to end and checks the signed PDF with iText's own verifier. Setup reads
 * token1's certificate straight off the token with pkcs11-tool and finds that certificate's serial
 * in /getAllCert. Every signing call then names the key by that serial. sign puts the session and
 * serial ahead of the caller's pairs and answers one PIN dialog. verify checks the single
 * signature against the expected reason, location and contact. The two reject tests expect error
 * codes with no dialog at all.
 */
package pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.App;

/** /signFilePdf with the SoftHSM token "token1" made by App.start, with and without the TSA stand-in. */
class SignFilePdfTest {
    private static final String TSA_URL = "http://127.0.0.1:20111/tsa";
    /**
     * DER bytes of token1's certificate; the signing certificate inside each signature must equal
     * them byte for byte.
     */
    private static byte[] tokenCert;
    private static String serial;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        // App.start does nothing after its first call in this JVM, so every test class shares one
        // program and token1.
        App.start("1");
        Security.addProvider(new BouncyCastleProvider());
        // the certificate in token1, read past the program, then its serial number as /getAllCert gives it
        Path der = Files.createTempFile("token1", ".der");
        String lib = System.getenv().getOrDefault("PKCS11_LIB", "/usr/lib/softhsm/libsofthsm2.so");
        Process read = new ProcessBuilder("pkcs11-tool", "--module", lib, "--token-label", "token1",
                "--read-object", "--type", "cert", "--label", "token1", "-o", der.toString()).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so pkcs11-tool cannot stall on a
        // full pipe; it also becomes the failure message.
        String output = new String(read.getInputStream().readAllBytes());
        assertEquals(0, read.waitFor(), output);
        tokenCert = Files.readAllBytes(der);
        Map<String, Object> all = App.json("/getAllCert", Map.of("sessionId", App.session()));
        for (Map<String, Object> cert : (List<Map<String, Object>>) all.get("certList")) {
            // Matching on decoded bytes picks out exactly token1's certificate; the MIME decoder
            // also tolerates line breaks in certBase64.
            if (Arrays.equals(tokenCert, Base64.getMimeDecoder().decode((String) cert.get("certBase64")))) {
                serial = (String) cert.get("serialNumber");
            }
        }
        // Without a serial, sign would send no serialNumber field at all, because App.form drops
        // null values.
        assertNotNull(serial, "token1's certificate is not in /getAllCert: " + all);
    }

    @Test
    void signsWithTokenKey() throws Exception {
        // No hashAlg is sent, so the program's default applies; the non-ASCII reason and location
        // must survive form encoding and the PDF dictionary unchanged.
        Map<String, Object> response = sign("objectRequest.fileBase64", pdf(),
                "objectRequest.pdfSignatureConfig.reason", "Phê duyệt hợp đồng",
                "objectRequest.pdfSignatureConfig.location", "Hà Nội",
                "objectRequest.pdfSignatureConfig.contact", "ketoan@example.vn");
        PdfPKCS7 pkcs7 = verify(response, "Phê duyệt hợp đồng", "Hà Nội", "ketoan@example.vn");
        // No timestampConfig was sent, so the signature must carry no timestamp token.
        assertNull(pkcs7.getTimeStampToken());
        assertEquals("SHA256", pkcs7.getHashAlgorithm(), "no hashAlg asked for");
    }

    @Test
    void addsTimeStamp() throws Exception {
        Map<String, Object> response = sign("objectRequest.fileBase64", pdf(),
                "objectRequest.pdfSignatureConfig.reason", "Ký số",
                "objectRequest.pdfSignatureConfig.location", "Đà Nẵng",
                "objectRequest.pdfSignatureConfig.contact", "0912345678",
                "objectRequest.timestampConfig.useTimestamp", "true",
                "objectRequest.timestampConfig.tsaUrl", TSA_URL, "objectRequest.hashAlg", "sha512");
        PdfPKCS7 pkcs7 = verify(response, "Ký số", "Đà Nẵng", "0912345678");
        // The lower-case sha512 in the request must come back as the SHA512 digest inside the
        // signature.
        assertEquals("SHA512", pkcs7.getHashAlgorithm(), "the hashAlg asked for");
        assertNotNull(pkcs7.getTimeStampToken());
        // The timestamp token's imprint must match the signature it covers.
        assertTrue(pkcs7.verifyTimestampImprint());
    }

    @Test
    void rejectsNonPdf() throws Exception {
        // Valid Base64 of plain text, so the body decodes but is no PDF; called without
        // withDialogs, so 430 must come back before any PIN dialog.
        String text = Base64.getEncoder().encodeToString("not a PDF".getBytes(StandardCharsets.UTF_8));
        assertEquals(430, errorCode(App.form("/signFilePdf", "objectRequest.sessionId", App.session(),
                "objectRequest.serialNumber", serial, "objectRequest.fileBase64", text)));
    }

    @Test
    void rejectsMissingFile() throws Exception {
        // fileBase64 is left out entirely, and 431 is expected for that.
        assertEquals(431, errorCode(App.form("/signFilePdf", "objectRequest.sessionId", App.session(),
                "objectRequest.serialNumber", serial)));
    }

    /**
     * Fields come as name, value pairs; exactly one PIN dialog is answered, and if none opens,
     * withDialogs fails after waiting about a minute.
     */
    private static Map<String, Object> sign(String... fields) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("objectRequest.sessionId", App.session(),
                "objectRequest.serialNumber", serial));
        all.addAll(Arrays.asList(fields));
        return App.withDialogs(() -> App.form("/signFilePdf", all.toArray(new String[0])), "pin:" + App.PIN);
    }

    private static PdfPKCS7 verify(Map<String, Object> response, String reason, String location, String contact)
            throws Exception {
        // Any error object fails the test here, with its text as the message.
        assertNull(response.get("error"), String.valueOf(response.get("error")));
        byte[] signed = Base64.getMimeDecoder().decode((String) response.get("signedFileBase64"));
        AcroFields fields = new PdfReader(signed).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(1, names.size());
        String name = names.get(0);
        // The signature's byte range must reach the end of the file, so nothing was appended after
        // signing.
        assertTrue(fields.signatureCoversWholeDocument(name));
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(pkcs7.verify(), "signature not intact");
        // Together with verify() above, this ties the signature to the key on token1.
        assertArrayEquals(tokenCert, pkcs7.getSigningCertificate().getEncoded());
        assertEquals(reason, pkcs7.getReason());
        assertEquals(location, pkcs7.getLocation());
        // getAsString returns null when ContactInfo is absent, which fails here with a
        // NullPointerException.
        assertEquals(contact, fields.getSignatureDictionary(name).getAsString(PdfName.CONTACTINFO).toUnicodeString());
        return pkcs7;
    }

    @SuppressWarnings("unchecked")
    private static int errorCode(Map<String, Object> response) {
        // Throws if the answer has no error object; the code arrives as a JSON number, so any
        // Number is accepted.
        return ((Number) ((Map<String, Object>) response.get("error")).get("errorCode")).intValue();
    }

    /**
     * A one-paragraph PDF built in memory, returned as Base64 for the fileBase64 field.
     */
    private static String pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Hop dong so 01/2024"));
        document.close();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
