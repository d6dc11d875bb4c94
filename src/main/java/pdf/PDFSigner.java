/*
 * Adds an invisible, detached CMS signature to a PDF through iText. sign fills in a missing key or
 * chain from the PrivateKeyEntry and builds an optional TSA client. It then opens the source and
 * creates a stamper, in append mode when the file already carries signatures. After copying the
 * non-empty reason, location and contact into the appearance, it hashes with the named provider
 * and signs with the provider that owns the key. Every failure is logged and turned into false.
 * The output stream is closed by try-with-resources, and the reader is closed in finally.
 */
package pdf;

import bo.PDFSignatureConfig;
import bo.TSAConfig;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.ProviderDigest;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @purpose: ky file PDF (chu ky CMS detached, khong hien thi) bang khoa tren token
 */
public class PDFSigner {

    private static final Logger logger = LoggerFactory.getLogger(PDFSigner.class);

    /**
     * Ky file src, ghi ket qua ra dest. Chu ky duoc tinh boi provider cua khoa (SunPKCS11 voi token),
     * provider (vd. BC) dung de bam du lieu.
     *
     * @return true neu dest chua file PDF da ky
     */
    public boolean sign(PrivateKeyEntry key, String src, String dest, Certificate[] chain, PrivateKey pk,
            String digestAlgorithm, String encryptionAlgorithm, String provider,
            MakeSignature.CryptoStandard subfilter, PDFSignatureConfig config, TSAConfig tsaConfig) {
        PdfReader reader = null;
        try (FileOutputStream os = new FileOutputStream(dest)) {
            // With no explicit key, key must be non-null. Otherwise the NullPointerException is
            // caught and the method returns false.
            if (pk == null) {
                pk = key.getPrivateKey();
            }
            if (chain == null || chain.length == 0) {
                chain = key.getCertificateChain();
            }

            TSAClient tsaClient = null;
            if (tsaConfig != null && tsaConfig.isUseTimestamp()) {
                // dest has already been opened, and so created or truncated, when this early
                // return leaves it without a signed document.
                if (StringUtils.isBlank(tsaConfig.getTsaUrl())) {
                    logger.error("Sign PDF error: timestamp requested without TSA URL");
                    return false;
                }
                tsaClient = new TSAClientBouncyCastle(tsaConfig.getTsaUrl().trim());
            }

            reader = new PdfReader(src);
            // giu nguyen cac chu ky da co
            boolean append = !reader.getAcroFields().getSignatureNames().isEmpty();
            // '\0' keeps the source PDF version, and a null temp file keeps the work in memory.
            // append adds an incremental revision, so earlier signatures still cover unchanged
            // bytes.
            PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', null, append);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            if (config != null) {
                if (StringUtils.isNotEmpty(config.getReason())) {
                    appearance.setReason(config.getReason());
                }
                if (StringUtils.isNotEmpty(config.getLocation())) {
                    appearance.setLocation(config.getLocation());
                }
                if (StringUtils.isNotEmpty(config.getContact())) {
                    appearance.setContact(config.getContact());
                }
            }

            // The name is mapped to an OID and back to its canonical form, e.g. "SHA-256" becomes
            // "SHA256", so the RSA case gives "SHA256withRSA" for the provider lookup.
            String hashName = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(digestAlgorithm));
            String keyProvider = getKeyProviderName(pk, hashName + "with" + encryptionAlgorithm);
            logger.info("Sign PDF: key provider " + keyProvider + ", digest provider " + provider + ", " + config + ", " + tsaConfig);

            // Signing runs in the provider that holds the key, so a token key is used on the
            // token; hashing, by contrast, uses the provider argument.
            ExternalSignature signature = new PrivateKeySignature(pk, digestAlgorithm, keyProvider);
            ExternalDigest digest = new ProviderDigest(provider);
            // No CRL or OCSP clients are passed, and an estimated size of 0 lets iText choose the
            // space reserved for the signature.
            MakeSignature.signDetached(appearance, digest, signature, chain, null, null, tsaClient, 0, subfilter);
            return true;
        } catch (Exception e) {
            logger.error("Sign PDF error: " + e.getMessage(), e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.error("Exception", e);
                }
            }
        }
    }

    /**
     * Provider so huu khoa: khoa PKCS#11 (P11Key) bat dau toString() bang ten provider cua token;
     * neu khong, provider dau tien chap nhan khoa.
     */
    private static String getKeyProviderName(PrivateKey pk, String signAlgorithm) throws GeneralSecurityException {
        // The first provider whose name plus a space starts the key's string form wins. Any
        // exception here only falls through to the JCA lookup.
        try {
            String keyText = String.valueOf(pk);
            for (Provider p : Security.getProviders()) {
                if (keyText.startsWith(p.getName() + " ")) {
                    return p.getName();
                }
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        // initSign makes the JCA settle on the first provider that accepts this key, so
        // getProvider afterwards names it. If none accepts the key, the GeneralSecurityException
        // propagates and sign returns false.
        Signature signature = Signature.getInstance(signAlgorithm);
        signature.initSign(pk);
        return signature.getProvider().getName();
    }
}
