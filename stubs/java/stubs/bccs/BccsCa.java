// Part of the BCCS stand-in (not the provider's system): the test CA made by stubs/token/init-token.sh,
// the checks on requests and signatures, and the small PDFs the stand-in hands out.
package stubs.bccs;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

class BccsCa {

    private static final String[] FONTS = {"/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "C:/Windows/Fonts/arial.ttf"};

    private final X509Certificate caCert;
    private final PrivateKey caKey;
    private final SecureRandom random = new SecureRandom();

    BccsCa(Path caDir) throws Exception {
        try (Reader reader = Files.newBufferedReader(caDir.resolve("ca.crt"), StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            caCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) parser.readObject());
        }
        try (Reader reader = Files.newBufferedReader(caDir.resolve("ca.key"), StandardCharsets.US_ASCII);
             PEMParser parser = new PEMParser(reader)) {
            Object key = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            caKey = key instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) key).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) key);
        }
    }

    /** base64 DER or PEM certificate; null when it isn't one. */
    static X509Certificate parseCert(String text) {
        try {
            byte[] der = decodePem(text);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception ex) {
            return null;
        }
    }

    /** base64 DER or PEM PKCS#10 request whose own signature verifies; null when it isn't one. */
    static JcaPKCS10CertificationRequest parseCsr(String text) {
        try {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(decodePem(text));
            boolean valid = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()));
            return valid ? csr : null;
        } catch (Exception ex) {
            return null;
        }
    }

    static byte[] decodePem(String text) {
        String body = text.replaceAll("-----[A-Z0-9 ]+-----", "");
        return Base64.getMimeDecoder().decode(body.trim());
    }

    static String serialHex(BigInteger serial) {
        return serial.toString(16).toLowerCase();
    }

    /** the key a serial is kept under: lower-case hex without leading zeros. */
    static String serialKey(String serial) {
        if (serial == null || serial.trim().isEmpty()) {
            return null;
        }
        try {
            return serialHex(new BigInteger(serial.trim(), 16));
        } catch (NumberFormatException ex) {
            return serial.trim().toLowerCase();
        }
    }

    boolean isIssuedByCa(X509Certificate cert) {
        try {
            cert.verify(caCert.getPublicKey());
            return cert.getIssuerX500Principal().equals(caCert.getSubjectX500Principal());
        } catch (Exception ex) {
            return false;
        }
    }

    X509Certificate issue(X500Name subject, PublicKey publicKey, Date notBefore, Date notAfter) throws Exception {
        BigInteger serial = new BigInteger(1, randomBytes(12)).setBit(94);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert, serial, notBefore, notAfter,
                subject, publicKey);
        builder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(caCert));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    static X500Name subjectOf(X509Certificate cert) {
        return X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    }

    /** the subject with its CN replaced by name (other attributes, the UID among them, kept). */
    static X500Name withCommonName(X500Name subject, String name) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        boolean replaced = false;
        for (RDN rdn : subject.getRDNs()) {
            if (rdn.isMultiValued()) {
                builder.addMultiValuedRDN(rdn.getTypesAndValues());
            } else if (BCStyle.CN.equals(rdn.getFirst().getType())) {
                builder.addRDN(BCStyle.CN, new DERUTF8String(name));
                replaced = true;
            } else {
                builder.addRDN(rdn.getFirst());
            }
        }
        if (!replaced) {
            builder.addRDN(BCStyle.CN, new DERUTF8String(name));
        }
        return builder.build();
    }

    /** value of the first attribute of that type in the subject, or null. */
    static String attribute(X509Certificate cert, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
        for (RDN rdn : subjectOf(cert).getRDNs(type)) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (type.equals(atv.getType())) {
                    return IETFUtils.valueToString(atv.getValue());
                }
            }
        }
        return null;
    }

    /** SHA1withRSA signature over data made with the key of cert. */
    static boolean verifySha1(X509Certificate cert, byte[] data, String signatureBase64) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(cert.getPublicKey());
            signature.update(data);
            return signature.verify(Base64.getMimeDecoder().decode(signatureBase64));
        } catch (Exception ex) {
            return false;
        }
    }

    /** RSA PKCS#1 v1.5 signature over a SHA-256 hash (DigestInfo) made with the key of cert. */
    static boolean verifySha256Hash(X509Certificate cert, byte[] hash, String signatureBase64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
            byte[] digestInfo = cipher.doFinal(Base64.getMimeDecoder().decode(signatureBase64));
            byte[] expected = new DigestInfo(
                    new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hash).getEncoded();
            return Arrays.equals(expected, digestInfo);
        } catch (Exception ex) {
            return false;
        }
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** a one-page PDF: the title, then one "label: value" line per entry. */
    static byte[] pdf(String title, Map<String, String> lines) throws Exception {
        Font font = new Font(Font.FontFamily.HELVETICA, 11);
        Font titleFont = new Font(Font.FontFamily.HELVETICA, 15, Font.BOLD);
        for (String path : FONTS) {
            if (Files.exists(Paths.get(path))) {
                BaseFont baseFont = BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                font = new Font(baseFont, 11);
                titleFont = new Font(baseFont, 15, Font.BOLD);
                break;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.addTitle(title);
        document.add(new Paragraph(title, titleFont));
        document.add(new Paragraph(" ", font));
        for (Map.Entry<String, String> line : lines.entrySet()) {
            String value = line.getValue() == null ? "" : line.getValue();
            document.add(new Paragraph(line.getKey() + ": " + value, font));
        }
        document.close();
        return out.toByteArray();
    }
}
