/*
 * Finds PKCS#11 tokens and works on one of them through static state shared by every instance.
 * init reads a comma-separated library list from the classpath and initialises each library. It
 * maps the trimmed label of each present, initialised token to a USBTokenInfo. The expected order
 * is initPKCS11 to choose token_, connectUSBToken to open session_, and login before reading
 * private objects or making keys. Certificate reads, key generation, CSR signing or certificate
 * import follow, then disconnectUSBToken. Every job uses session_, so a call made before a session
 * is open fails.
 */
package usb;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.X509Utils;

/**
 * The tokens seen through the PKCS#11 libraries named in pkcs11.properties, and the jobs done in a
 * session on the selected token (certificates, key pair, CSR, certificate import).
 * The libraries are never finalized: the JDK keeps one PKCS#11 instance per library, shared with SunPKCS11.
 */
public class UsbToken {

    private static final Logger logger = LoggerFactory.getLogger(UsbToken.class);

    private static final String CONFIG_FILE = "/pkcs11.properties";
    private static final String LIBRARIES_KEY = "pkcs11.libraries";

    /**
     * Null whenever no session is open. It is written by connectUSBToken and disconnectUSBToken
     * and read by every token operation.
     */
    public static Session session_ = null;
    private static Token token_ = null;
    /**
     * Set only when a login really happened. A CKR_USER_ALREADY_LOGGED_IN result returns true but
     * leaves this false, so disconnect then skips logout.
     */
    private static boolean loggedIn_ = false;

    /**
     * Null, not empty, when no token was found, which getTokenNameList turns into an empty array.
     */
    private Map<String, USBTokenInfo> tokenMap = null;

    /**
     * Loads each configured library and maps the label of each present, initialised token to its info.
     */
    public static UsbToken init() {
        UsbToken usbToken = new UsbToken();
        Map<String, USBTokenInfo> map = new LinkedHashMap<>();
        for (String libPath : getLibraries()) {
            File libFile = new File(libPath);
            // Paths that name no existing file are skipped without logging.
            if (!libFile.isFile()) {
                continue;
            }
            try {
                Module module = Module.getInstance(libPath);
                module.initialize(null);
                // Only slots that currently hold a token are listed. A failure in one slot is
                // logged and the other slots are still read.
                for (Slot slot : module.getSlotList(true)) {
                    try {
                        Token token = slot.getToken();
                        TokenInfo tokenInfo = token.getTokenInfo();
                        if (!tokenInfo.isTokenInitialized()) {
                            logger.info("Skip slot " + slot.getSlotID() + ": token not initialized");
                            continue;
                        }
                        // PKCS#11 labels are blank-padded fixed-width fields, hence the trim. Two
                        // tokens with the same label share one key, and the later one replaces the
                        // earlier.
                        String tokenName = tokenInfo.getLabel().trim();
                        map.put(tokenName, new USBTokenInfo(libFile.getName(), libPath, tokenName, token));
                    } catch (Exception ex) {
                        logger.error("Read token in slot " + slot.getSlotID() + " failed", ex);
                    }
                }
            } catch (Exception ex) {
                logger.error("Load PKCS#11 library failed: " + libPath, ex);
            }
        }
        logger.info("Tokens: " + map.values());
        usbToken.tokenMap = map.isEmpty() ? null : map;
        return usbToken;
    }

    private static List<String> getLibraries() {
        List<String> libraries = new ArrayList<>();
        // A missing resource gives a null stream, and Properties.load then throws. The error is
        // logged and the list stays empty.
        try (InputStream is = UsbToken.class.getResourceAsStream(CONFIG_FILE)) {
            Properties properties = new Properties();
            properties.load(is);
            // For example, "a.dll, ,b.so" yields [a.dll, b.so]: entries are trimmed and blank ones
            // dropped.
            for (String libPath : properties.getProperty(LIBRARIES_KEY, "").split(",")) {
                if (!libPath.trim().isEmpty()) {
                    libraries.add(libPath.trim());
                }
            }
        } catch (Exception ex) {
            logger.error("Read " + CONFIG_FILE + " failed", ex);
        }
        return libraries;
    }

    public Map<String, USBTokenInfo> getTokenMap() {
        return tokenMap;
    }

    /**
     * Keys come out in the map's iteration order, which for the map built by init is the order in
     * which the tokens were found.
     */
    public String[] getTokenNameList(Map<?, ?> tokenMap) {
        if (tokenMap == null) {
            return new String[0];
        }
        List<String> names = new ArrayList<>();
        for (Object name : tokenMap.keySet()) {
            names.add(String.valueOf(name));
        }
        return names.toArray(new String[0]);
    }

    /**
     * Selects the token for the next session.
     *
     * @return "0" when its library is ready, else the error
     */
    public static String initPKCS11(USBTokenInfo token) {
        try {
            if (token == null || token.getToken_() == null) {
                return "Token not found";
            }
            // Reading the token info checks that the token still answers. token_ changes only when
            // that read succeeds, so a failing token leaves the previous choice in place.
            token.getToken_().getTokenInfo();
            token_ = token.getToken_();
            return "0";
        } catch (Exception ex) {
            logger.error("Init PKCS#11 failed: " + token, ex);
            // Callers compare against "0", so a null exception message is replaced by "ERROR".
            return ex.getMessage() == null ? "ERROR" : ex.getMessage();
        }
    }

    /**
     * Opens a read/write session on the selected token, closing the previous one.
     *
     * @return the session handle, -1 on failure
     */
    public static long connectUSBToken() {
        // Closing first means at most one session is held. If token_ was never set, openSession
        // throws, which is caught and reported as -1.
        disconnectUSBToken();
        try {
            // The first flag asks for a serial session and the second for read/write, which key
            // generation and object creation need.
            session_ = token_.openSession(true, true, null, null);
            return session_.getSessionHandle();
        } catch (Exception ex) {
            logger.error("Open session failed", ex);
            session_ = null;
            return -1;
        }
    }

    public static boolean login(char[] pin) {
        try {
            session_.login(PKCS11Constants.CKU_USER, pin);
            loggedIn_ = true;
            return true;
        } catch (PKCS11Exception ex) {
            // A session already logged in as user counts as success.
            if (ex.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
                return true;
            }
            logger.error("Login failed", ex);
        } catch (Exception ex) {
            logger.error("Login failed", ex);
        }
        return false;
    }

    /**
     * Logs out (when this class logged in) and closes the session.
     */
    public static void disconnectUSBToken() {
        if (session_ == null) {
            return;
        }
        try {
            // A logout failure is only logged, so the session is still closed and the state reset.
            if (loggedIn_) {
                session_.logout();
            }
        } catch (Exception ex) {
            logger.error("Logout failed", ex);
        }
        try {
            session_.closeSession();
        } catch (Exception ex) {
            logger.error("Close session failed", ex);
        }
        loggedIn_ = false;
        session_ = null;
    }

    public static List<X509PublicKeyCertificate> getCertificatesInUSBToken() throws TokenException {
        List<X509PublicKeyCertificate> certList = new ArrayList<>();
        // Without a login, PKCS#11 hides private objects, so only public certificate objects are
        // returned.
        for (PKCS11Object object : findObjects(new X509PublicKeyCertificate())) {
            certList.add((X509PublicKeyCertificate) object);
        }
        return certList;
    }

    private static List<PKCS11Object> findObjects(PKCS11Object template) throws TokenException {
        List<PKCS11Object> objects = new ArrayList<>();
        session_.findObjectsInit(template);
        try {
            // Objects are fetched in batches of up to 100 until an empty batch arrives.
            PKCS11Object[] found = session_.findObjects(100);
            while (found != null && found.length > 0) {
                objects.addAll(Arrays.asList(found));
                found = session_.findObjects(100);
            }
        } finally {
            // A session allows one active find operation, so this is always ended; otherwise the
            // next findObjectsInit on this session would fail.
            session_.findObjectsFinal();
        }
        return objects;
    }

    public List<CertInfo> getCertInfoListInUSBToken(List<X509PublicKeyCertificate> certList, USBTokenInfo token) {
        List<CertInfo> list = new ArrayList<>();
        // Certificates that fail to convert are dropped. The result can then be shorter than
        // certList, and its indices differ.
        for (X509Certificate cert : toX509Certificates(certList)) {
            list.add(new CertInfo(cert, token));
        }
        return list;
    }

    public List<CertCustInfo> getCertCustInfoListInUSBToken(List<X509PublicKeyCertificate> certList) {
        List<CertCustInfo> list = new ArrayList<>();
        for (X509Certificate cert : toX509Certificates(certList)) {
            String uid = X509Utils.getUID(cert);
            // The type stored is the string form of X509Utils.getType for the certificate's uid.
            list.add(new CertCustInfo(String.valueOf(X509Utils.getType(uid)), uid, cert));
        }
        return list;
    }

    private static List<X509Certificate> toX509Certificates(List<X509PublicKeyCertificate> certList) {
        List<X509Certificate> list = new ArrayList<>();
        if (certList == null) {
            return list;
        }
        for (X509PublicKeyCertificate certObject : certList) {
            byte[] value = certObject.getValue().getByteArrayValue();
            // The DER bytes are turned into base64 because convertToX509Certificate takes base64
            // text. A missing value or a failed conversion is skipped.
            X509Certificate cert = value == null ? null : X509Utils.convertToX509Certificate(Base64.getEncoder().encodeToString(value));
            if (cert != null) {
                list.add(cert);
            }
        }
        return list;
    }

    /**
     * Makes an RSA key pair in the token (logged-in session).
     *
     * @return its CKA_ID in hex, null on failure
     */
    public String genKeyPair(int keyLength, String label) {
        try {
            // The same random 16-byte CKA_ID goes on both keys and links them. genCSR and
            // importCertificate later find the pair by it, and it is returned as 32 hex
            // characters.
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);

            RSAPublicKey publicKey = new RSAPublicKey();
            publicKey.getToken().setBooleanValue(Boolean.TRUE);
            publicKey.getPrivate().setBooleanValue(Boolean.FALSE);
            publicKey.getVerify().setBooleanValue(Boolean.TRUE);
            publicKey.getModulusBits().setLongValue((long) keyLength);
            // The public exponent is 65537 as big-endian bytes.
            publicKey.getPublicExponent().setByteArrayValue(new byte[]{0x01, 0x00, 0x01});
            publicKey.getId().setByteArrayValue(id);

            RSAPrivateKey privateKey = new RSAPrivateKey();
            privateKey.getToken().setBooleanValue(Boolean.TRUE);
            privateKey.getPrivate().setBooleanValue(Boolean.TRUE);
            // The private key is a token object, private, sensitive and usable for signing. Token
            // objects persist after the session closes.
            privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
            privateKey.getSign().setBooleanValue(Boolean.TRUE);
            privateKey.getId().setByteArrayValue(id);

            if (label != null && !label.trim().isEmpty()) {
                publicKey.getLabel().setCharArrayValue(label.trim().toCharArray());
                privateKey.getLabel().setCharArrayValue(label.trim().toCharArray());
            }
            // This needs the read/write session and, because the private key is private, a
            // logged-in user.
            session_.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), publicKey, privateKey);
            return Hex.encodeHexString(id);
        } catch (Exception ex) {
            logger.error("Generate key pair failed", ex);
            return null;
        }
    }

    /**
     * A PKCS#10 request for the key pair with that CKA_ID, signed in the token with SHA256withRSA.
     *
     * @return the request, DER in base64
     */
    public String genCSR(String keyID, String dn) throws Exception {
        // keyID must be the even-length hex string that genKeyPair returned. Other input makes
        // decodeHex throw.
        byte[] id = Hex.decodeHex(keyID.toCharArray());
        RSAPublicKey publicKey = (RSAPublicKey) findKey(new RSAPublicKey(), id);
        final RSAPrivateKey privateKey = (RSAPrivateKey) findKey(new RSAPrivateKey(), id);
        if (publicKey == null || privateKey == null) {
            throw new Exception("Key pair not found in token: " + keyID);
        }
        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new org.bouncycastle.asn1.pkcs.RSAPublicKey(new BigInteger(1, publicKey.getModulus().getByteArrayValue()),
                        new BigInteger(1, publicKey.getPublicExponent().getByteArrayValue())));

        // The builder writes the DER request info into this stream through getOutputStream, then
        // calls getSignature. The token hashes with SHA-256 and applies PKCS#1 v1.5 padding over
        // exactly those bytes.
        final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
        ContentSigner tokenSigner = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            }

            @Override
            public OutputStream getOutputStream() {
                return toBeSigned;
            }

            @Override
            public byte[] getSignature() {
                try {
                    session_.signInit(Mechanism.get(PKCS11Constants.CKM_SHA256_RSA_PKCS), privateKey);
                    return session_.sign(toBeSigned.toByteArray());
                } catch (TokenException ex) {
                    // getSignature cannot throw checked exceptions, so the token error is wrapped
                    // unchecked and leaves build.
                    throw new IllegalStateException("Sign CSR in token failed", ex);
                }
            }
        };
        byte[] csr = new PKCS10CertificationRequestBuilder(new X500Name(dn), publicKeyInfo).build(tokenSigner).getEncoded();
        return Base64.getEncoder().encodeToString(csr);
    }

    private static Key findKey(Key template, byte[] id) throws TokenException {
        // The first object with this CKA_ID is used. Finding the private key requires a logged-in
        // session.
        template.getId().setByteArrayValue(id);
        List<PKCS11Object> keys = findObjects(template);
        return keys.isEmpty() ? null : (Key) keys.get(0);
    }

    /**
     * Writes the certificate onto the token with the CKA_ID of the key pair whose modulus it carries.
     */
    public void importCertificate(String certBase64, String label) throws Exception {
        X509Certificate cert = X509Utils.convertToX509Certificate(certBase64);
        if (cert == null || !(cert.getPublicKey() instanceof java.security.interfaces.RSAPublicKey)) {
            throw new Exception("Certificate invalid");
        }
        BigInteger modulus = ((java.security.interfaces.RSAPublicKey) cert.getPublicKey()).getModulus();
        byte[] id = null;
        // The first public key whose unsigned modulus equals the certificate's modulus supplies
        // the CKA_ID, so the certificate is linked to that key pair.
        for (PKCS11Object object : findObjects(new RSAPublicKey())) {
            RSAPublicKey publicKey = (RSAPublicKey) object;
            if (modulus.equals(new BigInteger(1, publicKey.getModulus().getByteArrayValue()))) {
                id = publicKey.getId().getByteArrayValue();
                break;
            }
        }
        if (id == null) {
            throw new Exception("No key pair in token for certificate " + cert.getSerialNumber().toString(16));
        }
        if (label == null || label.trim().isEmpty()) {
            // Without a label, the hex serial is used; for example, serial 255 gives "ff".
            label = cert.getSerialNumber().toString(16);
        }
        X509PublicKeyCertificate certObject = new X509PublicKeyCertificate();
        certObject.getToken().setBooleanValue(Boolean.TRUE);
        certObject.getPrivate().setBooleanValue(Boolean.FALSE);
        certObject.getLabel().setCharArrayValue(label.trim().toCharArray());
        certObject.getId().setByteArrayValue(id);
        certObject.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
        certObject.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
        // CKA_SERIAL_NUMBER holds the DER encoding of the serial INTEGER, not its raw bytes.
        certObject.getSerialNumber().setByteArrayValue(new ASN1Integer(cert.getSerialNumber()).getEncoded());
        certObject.getValue().setByteArrayValue(cert.getEncoded());
        session_.createObject(certObject);
        logger.info("Certificate " + cert.getSerialNumber().toString(16) + " written to token, label " + label);
    }
}
