/*
 * Reads and converts X.509 certificates: Base64 to and from certificate objects, subject fields
 * parsed with Bouncy Castle, RSA key size, and prefixed tax or personal ids taken from a subject
 * UID. Chains are built by buildChain from the CA certificates that readCaCertificates loads from
 * the CA folder on each call, and the public chain methods only reshape that result. Most failures
 * are logged and turned into null, 0 or an empty result rather than thrown.
 */
package utils;

import bo.CertificateBO;

import constant.PluginConstant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import usb.CertInfo;

public class X509Utils {

    private static final Logger logger = LoggerFactory.getLogger(X509Utils.class);

    /**
     * CA certificates (PEM or DER) that the chains are built from, relative to the working folder.
     */
    private static final String CA_FOLDER = "config/ca";
    /**
     * Upper bound on the list buildChain returns, leaf included, so the walk adds at most nine
     * issuers.
     */
    private static final int MAX_CHAIN_LENGTH = 10;

    /**
     * Tried in this order against the trimmed, upper-cased UID, and the first match wins.
     */
    private static final String[] PERSONAL_ID_PREFIXES = {"CMND:", "CCCD:", "HC:"};
    private static final String TAX_CODE_PREFIX = "MST:";

    /**
     * Standard Base64 of the DER encoding, without line breaks. Gives null when the certificate
     * can't be encoded.
     */
    public static String getX509CertBase64(Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception ex) {
            logger.error("Exception", ex);
            return null;
        }
    }

    /**
     * Blank input gives null. The MIME decoder skips line breaks and other characters outside the
     * Base64 alphabet, so wrapped text still decodes. Any parse failure is logged and gives null.
     */
    public static X509Certificate convertToX509Certificate(String certBase64) {
        if (certBase64 == null || certBase64.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(certBase64.trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception ex) {
            logger.error("Convert certificate failed", ex);
            return null;
        }
    }

    /**
     * A null list stays null, and an empty list gives an empty array.
     */
    public static Certificate[] convertToCertificateArray(List<Certificate> certList) {
        return certList == null ? null : certList.toArray(new Certificate[0]);
    }

    /**
     * The CN of the certificate subject.
     */
    public static String getSubject(X509Certificate cert) {
        return getCN(cert);
    }

    /**
     * First CN of the subject, or null when there is none or the subject can't be parsed.
     */
    public static String getCN(X509Certificate cert) {
        return getSubjectValue(cert, BCStyle.CN);
    }

    /**
     * The subject UID (0.9.2342.19200300.100.1.1), e.g. "MST:0101234567" or "CCCD:001099000123".
     */
    public static String getUID(X509Certificate cert) {
        return getSubjectValue(cert, BCStyle.UID);
    }

    /**
     * Parses a DN string such as "CN=Name, O=Org" with Bouncy Castle's default style. Blank or
     * unparsable input gives null.
     */
    public static String getCNFromDN(String dn) {
        if (dn == null || dn.trim().isEmpty()) {
            return null;
        }
        try {
            return getValue(new X500Name(dn), BCStyle.CN);
        } catch (Exception ex) {
            logger.error("Read CN of " + dn + " failed", ex);
            return null;
        }
    }

    /**
     * Parses the subject from its DER encoding, so values come straight from the certificate
     * rather than from the JDK's string form.
     */
    private static String getSubjectValue(X509Certificate cert, ASN1ObjectIdentifier oid) {
        if (cert == null) {
            return null;
        }
        try {
            return getValue(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), oid);
        } catch (Exception ex) {
            logger.error("Read subject of certificate failed", ex);
            return null;
        }
    }

    private static String getValue(X500Name name, ASN1ObjectIdentifier oid) {
        // Only the first RDN carrying the OID is read, and only the first attribute of that RDN,
        // so a second CN is ignored.
        RDN[] rdns = name.getRDNs(oid);
        if (rdns.length == 0) {
            return null;
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        // String types give their text; any other encoding falls back to IETFUtils' textual form.
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    /**
     * Bit length of the RSA modulus, e.g. 2048. Gives 0 for a null certificate or for a non-RSA
     * key such as EC.
     */
    public static int getKeyLength(X509Certificate cert) {
        if (cert != null && cert.getPublicKey() instanceof RSAPublicKey) {
            return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
        }
        return 0;
    }

    /**
     * PluginConstant.TYPE_ORG for a tax code ("MST:"), TYPE_PER for a personal id ("CMND:", "CCCD:", "HC:").
     */
    public static Long getType(String uid) {
        // An empty value is not null, so "MST:" alone still counts as TYPE_ORG. A UID with none of
        // the known prefixes gives null.
        if (getTin(uid) != null) {
            return PluginConstant.TYPE_ORG;
        }
        if (getIdNo(uid) != null) {
            return PluginConstant.TYPE_PER;
        }
        return null;
    }

    public static String getTin(String uid) {
        return valueAfterPrefix(uid, TAX_CODE_PREFIX);
    }

    /**
     * Returns the value after the first prefix of PERSONAL_ID_PREFIXES that matches, e.g.
     * "cccd:001" gives "001".
     */
    public static String getIdNo(String uid) {
        for (String prefix : PERSONAL_ID_PREFIXES) {
            String idNo = valueAfterPrefix(uid, prefix);
            if (idNo != null) {
                return idNo;
            }
        }
        return null;
    }

    /**
     * The prefix match ignores case but the returned value keeps it. For example, " mst: 0101AB"
     * is trimmed to "mst: 0101AB" and matches "MST:". The four prefix characters are dropped and
     * the rest is trimmed again, giving "0101AB".
     */
    private static String valueAfterPrefix(String uid, String prefix) {
        if (uid == null || !uid.trim().toUpperCase().startsWith(prefix)) {
            return null;
        }
        return uid.trim().substring(prefix.length()).trim();
    }

    /**
     * The certificate of that serial number (hex, any case) in the list, or null.
     */
    public static CertInfo GetBySerial(String serialNumber, List<CertInfo> certList) {
        if (serialNumber == null || serialNumber.trim().isEmpty() || certList == null) {
            return null;
        }
        try {
            // Parsed as hex, so leading zeros and case don't matter: "00Ab" and "ab" both equal
            // 171. A string that isn't hex, such as one starting with "0x", is logged and gives
            // null.
            BigInteger serial = new BigInteger(serialNumber.trim(), 16);
            for (CertInfo certInfo : certList) {
                // Entries without a certificate are skipped, and the first matching entry is
                // returned.
                if (certInfo != null && certInfo.getCert() != null && serial.equals(certInfo.getCert().getSerialNumber())) {
                    return certInfo;
                }
            }
        } catch (NumberFormatException ex) {
            logger.error("Serial number invalid: " + serialNumber);
        }
        return null;
    }

    /**
     * Leaf first, then each issuer found, each turned into a CertificateBO by CertInfo.getCertBO.
     */
    public static List<CertificateBO> getCertChainOfCert(X509Certificate cert) {
        List<CertificateBO> chain = new ArrayList<>();
        for (X509Certificate chainCert : buildChain(cert)) {
            chain.add(CertInfo.getCertBO(chainCert));
        }
        return chain;
    }

    public static List<Certificate> getX509CertChainOfCert(X509Certificate cert) {
        // Copies into a list of Certificate, since buildChain returns a list of X509Certificate.
        return new ArrayList<>(buildChain(cert));
    }

    /** The chain as buildChain makes it, or an empty array when it does not end in a self-signed CA of the CA folder. */
    public static X509Certificate[] getCertChainOfCertOffset(X509Certificate cert) {
        // A null certificate gives an empty chain and so an empty array.
        List<X509Certificate> chain = buildChain(cert);
        X509Certificate root = chain.isEmpty() ? null : chain.get(chain.size() - 1);
        // The self-signed test compares names only. The contains check uses X509Certificate
        // equality on the encoded form, so the root must match one of the folder's certificates
        // byte for byte, and the folder is read a second time here. A self-signed leaf that is in
        // the folder yields an array of one.
        if (root == null || !root.getSubjectX500Principal().equals(root.getIssuerX500Principal())
                || !readCaCertificates().contains(root)) {
            return new X509Certificate[0];
        }
        return chain.toArray(new X509Certificate[0]);
    }

    /**
     * The certificate first, then its issuers found in the CA folder (same subject as the issuer DN
     * and a verifying signature), up to a self-signed one or the first issuer not found.
     */
    private static List<X509Certificate> buildChain(X509Certificate cert) {
        List<X509Certificate> chain = new ArrayList<>();
        if (cert == null) {
            return chain;
        }
        chain.add(cert);
        // Read once per chain, so changes to the folder apply on the next call.
        List<X509Certificate> caList = readCaCertificates();
        X509Certificate current = cert;
        // Stops at MAX_CHAIN_LENGTH entries or at a certificate whose subject equals its issuer.
        while (chain.size() < MAX_CHAIN_LENGTH && !current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            X509Certificate issuer = findIssuer(current, caList);
            // A missing issuer ends the chain early. An issuer already in the list means the CAs
            // certify each other, and stopping here keeps the walk from looping.
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain;
    }

    private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> caList) {
        for (X509Certificate ca : caList) {
            // Several CAs can share a subject name. Each is tried in folder order, and the first
            // whose key verifies the signature wins.
            if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(ca.getPublicKey());
                    return ca;
                } catch (Exception ex) {
                    // A key that doesn't verify the signature is expected here, so it is logged
                    // only at debug level.
                    logger.debug("Not the issuer: " + ca.getSubjectX500Principal());
                }
            }
        }
        return null;
    }

    public static List<X509Certificate> readCaCertificates() {
        List<X509Certificate> caList = new ArrayList<>();
        // Only plain files are listed. A missing folder, or a path that isn't a directory, gives
        // null and so an empty list.
        File[] files = new File(CA_FOLDER).listFiles(File::isFile);
        if (files == null) {
            return caList;
        }
        // Sorted by path so the order, and with it which same-named CA is tried first, stays the
        // same between runs.
        Arrays.sort(files);
        for (File file : files) {
            try (InputStream is = new FileInputStream(file)) {
                // One file may hold several certificates, PEM or DER, and all of them are added.
                for (Certificate ca : CertificateFactory.getInstance("X.509").generateCertificates(is)) {
                    caList.add((X509Certificate) ca);
                }
            } catch (Exception ex) {
                // An unreadable file is logged and skipped, and the other files are still read.
                logger.error("Read CA certificate " + file + " failed", ex);
            }
        }
        return caList;
    }
}
