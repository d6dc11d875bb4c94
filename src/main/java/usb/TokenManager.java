/*
 * Manages PKCS#11 USB tokens and runs a certificate offset workflow against a remote web service.
 * Tokens are listed through UsbToken, and their certificates are read over a raw session that is
 * opened, read and disconnected in each method. Login loads a SunPKCS11-backed KeyStore into the
 * static store field, which every instance shares. loginOffset must run before offsetCert on the
 * same instance, because it fills certCustInfoMap with the certificates that can be offset.
 * offsetCert then signs server data with the token key, generates a key pair and CSR, polls
 * checkCert until a certificate is issued and installs it. checkCert writes the static
 * checkVersion and isActive flags, and offsetCert reads them.
 */
package usb;

import app.ExtendToolApplication;

import bo.ObjectError;
import bo.ObjectResponse;
import bo.OffsetRequest;

import com.viettel.ca.ws.RequestToolOffsetCertResponse;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

import utils.CommonUtils;
import utils.Constants;
import utils.X509Utils;

import ws.BccsWSOffset;
import ws.ResponseCode;

public class TokenManager {

    private final static Logger logger = LoggerFactory.getLogger(TokenManager.class);
    /**
     * Set by getUsbList. The instance methods of UsbToken (getCertInfoListInUSBToken, genKeyPair,
     * genCSR, importCertificate, getCertCustInfoListInUSBToken) are called on it, so getUsbList
     * must have run on this instance before those paths.
     */
    private UsbToken usbToken = null;

    /**
     * Raw map from token name to USBTokenInfo, as the cast in getNewSession(String) shows. It
     * stays null until getUsbList succeeds.
     */
    private Map usbTokenMap = null;

    /**
     * Written by getNewSession(String). It is later used to log in (initVerifyToken), to label
     * certificates read from the token, and to build the CertInfo of a newly installed certificate
     * in offsetCert.
     */
    private USBTokenInfo selectedToken;
    /**
     * Replaced with a fresh list on every call to getCertInfoListInAllToken, so getCertList
     * returns the result of the latest scan.
     */
    private List<CertInfo> certList;

    /**
     * Serial number to CertCustInfo for the certificates loginOffset found to have type 3 to 7.
     * offsetCert looks up its input serial here, so it only works after loginOffset has filled
     * this map on the same instance.
     */
    private Map<String, CertCustInfo> certCustInfoMap;

    private static final String PKCS11_PROVIDER_NAME = "SecureMetricST3";

    /**
     * SunPKCS11 registers a configured provider as "SunPKCS11-" followed by the configured name.
     * This is therefore the name the provider installed by initKey is registered and removed
     * under.
     */
    private static final String NEW_PROVIDER = "SunPKCS11-" + PKCS11_PROVIDER_NAME;

    /**
     * Static flags shared by every instance. checkCert only ever sets them to false, from server
     * error codes, so offsetCert resets them to true before each check.
     */
    public static boolean checkVersion = true;
    public static boolean isActive = true;
    public static String versionToolWindow = "";
    public static String linkVersionWindow = "";

    /**
     * Static, so one logged-in token KeyStore is shared by all instances. initKey and
     * initKeyOffset set it, and close sets it back to null after logging out.
     */
    private static KeyStore store;

    /**
     * Filled by offsetCert from getAllPrivateKeyEntry after login. sendCSR searches it for the
     * entry whose certificate equals the certificate being offset.
     */
    private List<KeyStore.PrivateKeyEntry> keyEntry;
    /**
     * Replaced by getMapCertificate with a one-entry map, which sendCSR reads back straight away.
     */
    private Map mapCert;

    public Map getMapCert() {
        return mapCert;
    }

    public void setMapCert(Map mapCert) {
        this.mapCert = mapCert;
    }

    public List<KeyStore.PrivateKeyEntry> getKeyEntry() {
        return keyEntry;
    }

    public void setKeyEntry(List<KeyStore.PrivateKeyEntry> keyEntry) {
        this.keyEntry = keyEntry;
    }

    public List<CertInfo> getCertList() {
        return certList;
    }

    public List<CertInfo> getCertInfoListInAllToken() {
        // Assigning the field first means certList is an empty list, not null, even when no token
        // is found.
        certList = new ArrayList<CertInfo>();
        String[] tokenNames = getUsbList();
        if (tokenNames == null || tokenNames.length == 0) {
            return certList;
        }
        List<CertInfo> tokenCertList;
        // Each token gets its own session through getCertInfoListInToken. A token that fails
        // returns null or an empty list and adds nothing, so one bad token does not stop the
        // others.
        for (String tokenName : tokenNames) {
            tokenCertList = getCertInfoListInToken(tokenName);
            if (tokenCertList != null && !tokenCertList.isEmpty()) {
                certList.addAll(tokenCertList);
            }
        }
        return certList;
    }

    /**
     * Get Token list
     * @return
     */
    public String[] getUsbList() {
        // UsbToken.init re-enumerates the tokens on every call, so the name list and usbTokenMap
        // reflect what is plugged in now. Any failure, or a null map, gives null instead of an
        // empty array.
        try {
            usbToken = UsbToken.init();
            usbTokenMap = usbToken.getTokenMap();
            if (usbTokenMap == null) {
                logger.error("Không tìm thấy USB");
                return null;
            } else {
                try {
                    String[] tokenNames = usbToken.getTokenNameList(usbTokenMap);
                    return tokenNames;
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                    return null;
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
            return null;
        }
    }

    /**
     * Loads a separate PKCS#11 wrapper instance for the library and asks for the slots that hold a
     * token. For the matching slot it searches the textual token info for the user-PIN-locked flag
     * name. It returns false when the library cannot load, when the slot is absent or on any
     * exception, so "not locked" is also the answer when the state cannot be read.
     */
    private static boolean hasLocked(String libPath, long slotId) {
        boolean tokenLocked = false;
        logger.info("Check Token locked?");
        try {
            CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
            String functionList = "C_GetFunctionList";
            PKCS11 tmpPKCS11 = null;
            long[] slotList = null;
            try {
                //Get the PKCS#11 interface instance
                tmpPKCS11 = PKCS11.getInstance(libPath, functionList, initArgs, false);
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
            try {
                if (tmpPKCS11 != null) {
                    //Get a list of slot that currently have token inserted
                    slotList = tmpPKCS11.C_GetSlotList(true);

                    for (long slot : slotList) {
                        if (slot == slotId) {
                            CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
                            String info = tokenInfo.toString();
                            logger.info(info);
                            // The lock state is found by matching the flag name in the toString
                            // output, not by testing the flag bits.
                            if (info != null && info.indexOf("CKF_USER_PIN_LOCKED") != -1) {
                                logger.info("Token locked");
                                tokenLocked = true;
                                return tokenLocked;
                            } else {
                                logger.info("Token non locked");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }

        return tokenLocked;
    }

    /**
     * Makes up to two attempts, one second apart, to find slotId among the slots that have a token
     * present. It returns false as soon as the slot is seen. It returns true only when both
     * attempts miss, including when the library cannot be loaded, so an unplugged token costs
     * about two seconds before the answer.
     */
    private static boolean checkTokenRemoved(String libPath, long slotId) {
        logger.info("Check Token removed?");
        int retryLoginCount = 2;
        while (retryLoginCount > 0) {
            retryLoginCount--;
            try {
                CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
                String functionList = "C_GetFunctionList";
                PKCS11 tmpPKCS11 = null;
                long[] slotList = null;
                try {
                    //Get the PKCS#11 interface instance
                    tmpPKCS11 = PKCS11.getInstance(libPath, functionList, initArgs, false);
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
                try {
                    if (tmpPKCS11 != null) {
                        //Get a list of slot that currently have token inserted
                        slotList = tmpPKCS11.C_GetSlotList(true);
                        for (long slot : slotList) {
                            if (slot == slotId) {
                                return false;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("Exception", ex);
                }
                // The sleep also follows the last attempt, so a removed token is reported only
                // after two full waits.
                Thread.sleep(1000);
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
        return true;
    }

    /**
     * Logs in to one token slot. close runs first to log out any previous provider session and
     * drop the shared store. Then a SunPKCS11 provider is configured for the token's library and
     * slot, registered, and a PKCS11 KeyStore is loaded with the PIN. The result code is
     * NOT_INSTALLED_DRIVER when the library file is missing and PKCS11_NOT_FOUND or
     * TOKEN_HAS_BEEN_REMOVED for provider failures. KeyStore failures give NOT_FOUND_USB, and load
     * failures give TOKEN_HAS_BEEN_REMOVED, LOAD_FAILED, WRONG_PIN or TOKEN_LOCKED. Success gives
     * SUCCESS.
     */
    public static PKCS11MessageCode initKey(String pin, USBTokenInfo token) {
        close();

        PKCS11MessageCode code = new PKCS11MessageCode();
        File file = new File(token.getLibPath());
        if (!file.exists()) {
            code.setResultCode(PKCS11MessageCode.NOT_INSTALLED_DRIVER);
            return code;
        }
        // The config has three newline-separated lines: the provider name, the library path and
        // the slot id from the token's slot.
        String config = "name=" + PKCS11_PROVIDER_NAME + "\nlibrary="
                + token.getLibPath() + "\nslot="
                + Long.toString(token.getToken_().getSlot().getSlotID());
        logger.info(config);
        Provider p = null;
        try {
            // In SunPKCS11.configure a leading "--" means the rest of the argument is the
            // configuration text itself, not a file path.
            p = new SunPKCS11().configure("--" + config);
            // Security.addProvider ignores a provider whose name is already installed, so the old
            // provider of the same name is removed first; otherwise the new slot's config would
            // not take effect.
            Security.removeProvider(NEW_PROVIDER);
            Security.addProvider(p);
        } catch (Exception e) {
            logger.error("ERROR", e);
            if ("PKCS11 not found".equals(e.getMessage())) {
                code.setResultCode(PKCS11MessageCode.PKCS11_NOT_FOUND);
                return code;
            }
            //    Kiem tra xem co phai do loi do ru tut hay khong
            if (checkTokenRemoved(token.getLibPath(), token.getToken_().getSlot().getSlotID())) {
                code.setResultCode(PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED);
                return code;
            }
        }
        try {
            logger.debug("========= Khoi tao lai store =========");
            // KeyStore.getInstance without a provider takes the first registered provider that
            // supports the PKCS11 type, normally the one just added.
            store = KeyStore.getInstance("PKCS11");
        } catch (Exception e) {
            logger.error("ERROR", e);
            if ("PKCS11 not found".equals(e.getMessage())) {
                code.setResultCode(PKCS11MessageCode.PKCS11_NOT_FOUND);
                return code;
            }
            code.setResultCode(PKCS11MessageCode.NOT_FOUND_USB);
            return code;
        }
        try {
            // Loading a PKCS11 KeyStore with a null stream logs in to the token with the PIN. Only
            // this step can give SUCCESS.
            store.load(null, pin.toCharArray());
            code.setResultCode(PKCS11MessageCode.SUCCESS);
        } catch (Exception e) {
            logger.error("Exception", e);
            if ("Token has been removed".equals(e.getMessage())) {
                code.setResultCode(PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED);
                return code;
            }
            // A "load failed" message whose cause is not UnrecoverableKeyException becomes
            // LOAD_FAILED, and every other load error becomes WRONG_PIN. The lock check below can
            // then override either, so a wrong PIN on a locked token ends as TOKEN_LOCKED.
            if ("load failed".equals(e.getMessage()) && !(e.getCause() instanceof java.security.UnrecoverableKeyException)) {
                code.setResultCode(PKCS11MessageCode.LOAD_FAILED);
            } else {
                logger.error("Sai mat khau:" + e.getMessage(), e);
                code.setResultCode(PKCS11MessageCode.WRONG_PIN);
            }
            boolean tokenLocked = hasLocked(token.getLibPath(), token.getToken_().getSlot().getSlotID());
            if (tokenLocked) {
                logger.error("Sai mat khau:" + e.getMessage(), e);
                code.setResultCode(PKCS11MessageCode.TOKEN_LOCKED);
            }
        }

        return code;
    }

    public PKCS11MessageCode verifyToken(USBTokenInfo token, String pinCode) throws Exception {
        // Only passes the arguments on to initKey; the result code is returned as it is.
        PKCS11MessageCode msgCode = initKey(pinCode, token);
        return msgCode;

    }

    /**
     * Builds a PrivateKeyEntry with its certificate chain for each key alias in the shared store.
     * It gives an empty list when no login has loaded the store. getKey gets a null password
     * because the store was already authenticated by load. An alias whose key or chain cannot be
     * read is logged and left out.
     */
    public List<KeyStore.PrivateKeyEntry> getAllPrivateKeyEntry() throws Exception {
        List<KeyStore.PrivateKeyEntry> keyEntries = new ArrayList<>();
        if (store != null) {
            Enumeration<String> aliasesEnum = store.aliases();
            while (aliasesEnum.hasMoreElements()) {
                String alias = aliasesEnum.nextElement();
                if (store.isKeyEntry(alias)) {
                    try {
                        PrivateKey priKey = (PrivateKey) store.getKey(alias, null);
                        Certificate[] certChain = store.getCertificateChain(alias);
                        keyEntries.add(new KeyStore.PrivateKeyEntry(priKey, certChain));
                    } catch (Exception e) {
                        logger.error("Exception", e);
                    }
                }
            }
        }
        return keyEntries;
    }

    /**
     * Logs in to the token of certInfo and returns a one-entry map. On success the key is the
     * private key entry whose certificate matches certInfo, with the SUCCESS code; on failure the
     * key is null and the value holds the reason. Null is returned only when initKey threw and so
     * produced no code.
     */
    public Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login(CertInfo certInfo, String securePwd) {
        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = new HashMap<>();
        USBTokenInfo selectedToken = certInfo.getUsbInfo();
        PKCS11MessageCode msgCode = null;
        boolean isCheck = true;
        // Only TOKEN_HAS_BEEN_REMOVED and PKCS11_NOT_FOUND set isCheck and so retry, for at most
        // three initKey calls. For example, removed twice and then SUCCESS uses all three calls;
        // three removed results exit the loop with that code.
        int retryCheckNumber = 3;
        while (isCheck && retryCheckNumber > 0) {
            logger.info("Login to Token");
            isCheck = false;
            retryCheckNumber--;
            try {
                msgCode = initKey(securePwd, selectedToken);
            } catch (Exception ex) {
                logger.error("Login to Token fail", ex);
            }

            if (msgCode == null) {
                logger.error("Login to Token fail");
                return null;
            } else if (msgCode.getResultCode() != PKCS11MessageCode.SUCCESS) {
                // WRONG_PIN, LOAD_FAILED and TOKEN_LOCKED return at once with no retry, which
                // avoids repeating the PIN. NOT_INSTALLED_DRIVER, NOT_FOUND_USB and unknown codes
                // only break and end the loop.
                switch (msgCode.getResultCode()) {
                    case PKCS11MessageCode.NOT_INSTALLED_DRIVER: {
                        logger.error("Login to Token fail: NOT INSTALLED DRIVER - File Driver not exist");
                        break;
                    }
                    case PKCS11MessageCode.NOT_FOUND_USB: {
                        logger.error("Login to Token fail: NOT FOUND Token");
                        break;
                    }
                    case PKCS11MessageCode.WRONG_PIN: {
                        logger.error("Login to Token fail: WRONG PIN");
                        result.put(null, msgCode);
                        return result;
                    }
                    case PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED: {
                        isCheck = true;
                        logger.error("Login to Token fail: TOKEN HAS BEEN REMOVED");
                        break;
                    }
                    case PKCS11MessageCode.PKCS11_NOT_FOUND: {
                        isCheck = true;
                        logger.error("Login to Token fail: PKCS11 NOT FOUND");
                        break;
                    }
                    case PKCS11MessageCode.LOAD_FAILED: {
                        logger.error("Login to Token fail: LOAD_FAILED");
                        result.put(null, msgCode);
                        return result;
                    }
                    case PKCS11MessageCode.TOKEN_LOCKED: {
                        logger.error("Login to Token fail: TOKEN_LOCKED");
                        result.put(null, msgCode);
                        return result;
                    }
                    default: {
                        logger.error("Login to Token fail: " + msgCode.getResultString());
                    }
                }

            }
        }

        // The code is still not SUCCESS here when retries ran out or a non-retried code broke out
        // of the switch. It is returned under a null key.
        if (msgCode.getResultCode() != PKCS11MessageCode.SUCCESS) {
            result.put(null, msgCode);
            return result;
        }
        try {
            List<KeyStore.PrivateKeyEntry> privateKeyEntryList = getAllPrivateKeyEntry();
            if (privateKeyEntryList != null && privateKeyEntryList.size() > 0) {
                for (int i = 0; i < privateKeyEntryList.size(); i++) {
                    KeyStore.PrivateKeyEntry pke = privateKeyEntryList.get(i);
                    X509Certificate xc = (X509Certificate) pke.getCertificate();
                    // Certificates are matched by comparing the Base64 of their DER encodings, so
                    // only a byte-identical certificate selects a key. The first match wins.
                    if (xc != null && CommonUtils.encodeBase64(xc.getEncoded()).equals(CommonUtils.encodeBase64(certInfo.getCert().getEncoded())))
                    {
                        result.put(pke, msgCode);
                        return result;
                    }
                }
            }
            // The login worked but no key on the token belongs to the given certificate.
            logger.error("Certiticate not found key pair");
            result.put(null, new PKCS11MessageCode(PKCS11MessageCode.CERT_NOT_KEY_PAIR));
            return result;
        } catch (Exception ex) {
            logger.error("Get Key from Token ERROR", ex);
            result.put(null, new PKCS11MessageCode(PKCS11MessageCode.GET_KEY_TOKEN_ERROR));
            return result;
        }
    }

    /**
     * Get a new session for the given USB Token
     * @param tokenName
     * @return true if the PKCS#11 library was loaded
     */
    private boolean getNewSession(String tokenName) {

        try {
            // An unknown name gives a null token, which the overload rejects. A null usbTokenMap,
            // before getUsbList has run, throws inside the try and also gives false.
            selectedToken = (USBTokenInfo) usbTokenMap.get(tokenName);
            logger.info("getNewSession selectedToken: " + selectedToken);
            return getNewSession(selectedToken);
        } catch (Exception ex) {
            logger.error("Create new session failed", ex);
            return false;
        }
    }

    /**
     * Get a new session for the given USB Token
     * @param token
     * @return true if the PKCS#11 library was loaded
     */
    public boolean getNewSession(USBTokenInfo token) {
        try {
            if (token != null) {
                /**
                 * Get the PKCS#11 library of the selected USB token
                 */
                String status = UsbToken.initPKCS11(token);

                /**
                 * Status "0" means the PKCS#11 library was initialized
                 */
                if (status != null && status.compareTo("0") == 0) {
                    logger.info("Load PKCS#11 library successfully");
                    return true;
                } else {
                    logger.error("Load PKCS#11 failed: " + status);
                }
            } else {
                logger.error("Create new session failed");

            }
        } catch (Exception ex) {
            logger.error("Create new session failed", ex);
        }
        return false;
    }

    /**
     * Get Certificate list in the given USB Token
     * @param tokenName
     * @return
     */
    private List<CertInfo> getCertInfoListInToken(String tokenName) {
        // Steps in order: session, connectUSBToken (-1 means failure, any other value is the
        // session handle), read certificates, disconnect. Null is returned when the session or
        // connection fails.
        if (!getNewSession(tokenName)) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            return null;
        }
        long status = UsbToken.connectUSBToken();

        if (status != -1) {
            logger.info("Connect Token OK: Session = " + status);
            List<CertInfo> list = null;
            try {
                // If reading or converting throws, list stays null and the disconnect below still
                // runs, because the catch does not return.
                List<X509PublicKeyCertificate> certList = UsbToken.getCertificatesInUSBToken();
                list = usbToken.getCertInfoListInUSBToken(certList, selectedToken);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            UsbToken.disconnectUSBToken();
            return list;
        } else {
            logger.error("Tạo phiên làm việc với USB không thành công");
        }
        return null;
    }

    /**
     * Opens a session and logs in on the raw token session with the PIN. It generates a key pair
     * of keyLength bits under label and builds a CSR for the new key. Every exit after a
     * successful connect disconnects the token. Null is returned on any failure.
     */
    public String genCSR(String tokenName, String pwd, int keyLength, String label, String keyId) {
        if (!getNewSession(tokenName)) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            return null;
        }
        long status = UsbToken.connectUSBToken();

        if (status == -1) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            return null;
        }
        logger.info("Connect Token OK: Session = " + status);
        char[] PIN = pwd.toCharArray();
        boolean loginStatus = UsbToken.login(PIN);
        if (!loginStatus) {
            logger.error("Đăng nhập Token không thành công");
            UsbToken.disconnectUSBToken();
            return null;
        } else {
            //Generate new key pair in USB Token
            String keyID = usbToken.genKeyPair(keyLength, label);
            if (keyID == null) {
                logger.error("Sinh khóa không thành công");
                UsbToken.disconnectUSBToken();
                return null;
            } else {
                // The subject name is a constant and does not depend on the arguments or on the
                // certificate being offset.
                String dn = "UID=MST:123456789,CN=ABC,L=HN,C=VN";
                try {
                    String csr = usbToken.genCSR(keyID, dn);
                    return csr;
                } catch (Exception ex) {
                    logger.error("Tạo CSR không thành công", ex);
                } finally {
                    // The finally clause disconnects after both a built CSR and a CSR exception.
                    UsbToken.disconnectUSBToken();
                }
            }
        }
        return null;
    }

    /**
     * Uses the same session, connect and login steps as genCSR, then imports certData under label.
     * It returns true only when importCertificate does not throw, and the finally clause
     * disconnects in both cases.
     */
    public boolean installCert(String tokenName, String pwd, String certData, String label) {
        if (!getNewSession(tokenName)) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            return false;
        }
        long status = UsbToken.connectUSBToken();

        if (status == -1) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            return false;
        }
        logger.info("Connect Token OK: Session = " + status);
        char[] PIN = pwd.toCharArray();
        boolean loginStatus = UsbToken.login(PIN);
        if (!loginStatus) {
            logger.error("Đăng nhập Token không thành công");
            UsbToken.disconnectUSBToken();
            return false;
        }

        try {
            logger.info("st.importCertificate");
            usbToken.importCertificate(certData, label);
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);

        } finally {
            UsbToken.disconnectUSBToken();
        }
        return false;
    }

    /**
     * Logs out of the provider behind the shared store; SunPKCS11 is an AuthProvider. store
     * becomes null only when logout succeeds. A removed-token error is ignored without logging,
     * and store then keeps its old value until the next initKey replaces it.
     */
    public static void close() {
        if (store != null) {
            try {
                AuthProvider ap = (AuthProvider) store.getProvider();
                if (ap != null) {
                    try {
                        logger.debug("Close, logout USB and set keyStore to null");
                        ap.logout();
                        store = null;
                    } catch (Exception ex) {
                        if (ex.getMessage().contains("Token has been removed")) {
                            // a removed token needs no logout
                        } else {
                            logger.error("Exception", ex);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Loads the token library through getNewSession(tokenName), which also sets selectedToken,
     * then logs in with initKey. Up to five attempts are made, with retries only for
     * TOKEN_HAS_BEEN_REMOVED and PKCS11_NOT_FOUND. The returned response carries
     * ObjectError.SUCCESS only when initKey succeeded. Null is returned when initKey threw and
     * left no code.
     */
    public ObjectResponse initVerifyToken(String tokenName, String pin) {
        ObjectResponse response = new ObjectResponse();
        if (!getNewSession(tokenName)) {
            logger.error("Tạo phiên làm việc với USB không thành công");
            response.setError(new ObjectError(ObjectError.PROCESS_ERROR.getErrorCode(), "Tạo phiên làm việc với USB không thành công"));
            return response;
        }
        PKCS11MessageCode msgCode = null;
        boolean isCheck = true;
        int retryCheckNumber = 5;
        while (isCheck && retryCheckNumber > 0) {
            logger.info("Login to Token");
            // The error is reset to SUCCESS on each pass, so a later successful attempt clears the
            // error an earlier retry left behind.
            response.setError(ObjectError.SUCCESS);
            isCheck = false;
            retryCheckNumber--;
            try {
                // The wait grows by one second per attempt: retryCheckNumber 4 gives 1 s, then 2,
                // 3, 4 and 5 s, so five attempts spend up to 15 s sleeping. The wait also comes
                // before the first attempt.
                Thread.sleep(1000 * (5 - retryCheckNumber)); // wait longer on each attempt
                msgCode = initKey(pin, selectedToken);
            } catch (Exception ex) {
                logger.error("Login to Token fail", ex);
            }

            if (msgCode == null) {
                logger.error("Login to Token fail");
                return null;
            } else if (msgCode.getResultCode() != PKCS11MessageCode.SUCCESS) {
                switch (msgCode.getResultCode()) {
                    case PKCS11MessageCode.NOT_INSTALLED_DRIVER: {
                        logger.error("Login to Token fail: NOT INSTALLED DRIVER - File Driver not exist");
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: NOT INSTALLED DRIVER - File Driver not exist"));
                        break;
                    }
                    case PKCS11MessageCode.NOT_FOUND_USB: {
                        logger.error("Login to Token fail: NOT FOUND Token");
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: NOT FOUND Token"));
                        break;
                    }
                    // A wrong PIN returns at once with the PIN_INVALID error code, so the PIN is
                    // not retried.
                    case PKCS11MessageCode.WRONG_PIN: {
                        logger.error("Login to Token fail: NOT FOUND Token");
                        response.setError(new ObjectError(ObjectError.PIN_INVALID.getErrorCode(), "Login to Token fail: NOT FOUND Token"));
                        return response;
                    }
                    case PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED: {
                        isCheck = true;
                        logger.error("Login to Token fail: TOKEN HAS BEEN REMOVED");
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: TOKEN HAS BEEN REMOVED"));
                        break;
                    }
                    case PKCS11MessageCode.PKCS11_NOT_FOUND: {
                        logger.error("Login to Token fail: PKCS11 NOT FOUND");
                        isCheck = true;
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: PKCS11 NOT FOUND"));
                        break;
                    }
                    case PKCS11MessageCode.LOAD_FAILED: {
                        logger.error("Login to Token fail: LOAD_FAILED");
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: LOAD_FAILED"));
                        return response;
                    }
                    case PKCS11MessageCode.TOKEN_LOCKED: {
                        logger.error("Login to Token fail: TOKEN_LOCKED");
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: TOKEN_LOCKED"));
                        return response;
                    }
                    default: {
                        logger.error("Login to Token fail: " + msgCode.getResultString());
                        response.setError(new ObjectError(ObjectError.GET_KEY_TOKEN_ERROR.getErrorCode(), "Login to Token fail: " + msgCode.getResultString()));
                    }
                }

            }
        }

        return response;
    }

    /*
    Inbound login:
        tokenName
        password
        staffCode
     */
    public ObjectResponse loginOffset(OffsetRequest loginRequest) {

        ObjectResponse response = new ObjectResponse();
        // Cleared before any check, so a failed or staff-less login never keeps the previous staff
        // code.
        ExtendToolApplication.setStaffCodeOffset("");

        if (CommonUtils.isNullOrEmpty(loginRequest.getTokenName()) || CommonUtils.isNullOrEmpty(loginRequest.getPassword())) {
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
        logger.debug("Check staffCode login loginRequest: " + loginRequest);
        try {
            if (loginRequest.getStaffCode() != null && !loginRequest.getStaffCode().isEmpty()) {
                RequestToolOffsetCertResponse result = BccsWSOffset.checkStaff("", loginRequest.getStaffCode());
                logger.debug("Check staffCode login result: " + CommonUtils.toString(result));
                if (result == null) {
                    response.setError(new ObjectError(ObjectError.PROCESS_ERROR.getErrorCode(), "Lỗi khi kết nối với server"));
                    return response;
                } else if (!"00".equals(result.getErrorCode())) {
                    response.setError(new ObjectError(ObjectError.PROCESS_ERROR.getErrorCode(), result.getDescription()));
                    return response;
                }
                ExtendToolApplication.setStaffCodeOffset(loginRequest.getStaffCode());
            }
        } catch (Exception e) {
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

        response = initVerifyToken(loginRequest.getTokenName(), loginRequest.getPassword());
        if (!ObjectError.SUCCESS.equals(response.getError())) {
            return response;
        }
        long status = UsbToken.connectUSBToken();
        if (status != -1) {
            logger.info("Connect Token OK: Session = " + status);
            try {
                List<X509PublicKeyCertificate> certList = UsbToken.getCertificatesInUSBToken();
                List<CertCustInfo> listCertCustInfo = usbToken.getCertCustInfoListInUSBToken(certList);
                // A null or empty certificate list is turned into an empty list so the loops below
                // and the isEmpty checks never see null.
                if (listCertCustInfo == null || listCertCustInfo.isEmpty()) {
                    listCertCustInfo = new ArrayList<>();
                }
                for (CertCustInfo certCustInfo : listCertCustInfo) {
                    checkCert(certCustInfo);
                }
                int certInUsb = 0;
                List<CertCustInfo> listCertCustInfoCanOffset = new ArrayList<>();
                List<String> listSerialNumberCanOffset = new ArrayList<>();
                // The map is rebuilt on every login, so offsetCert only sees the certificates of
                // the latest loginOffset call.
                certCustInfoMap = new HashMap<>();
                for (CertCustInfo certCust : listCertCustInfo) {
                    // Types 3, 4, 5, 6 and 7 are the ones checkCert gives for server codes
                    // ERR_TOOL_012, ERR_TOOL_004 and ERR_TOOL_019, and for a success code with or
                    // without a new certificate. Only these can be handled by offsetCert.
                    if ("4".equals(certCust.getType()) || "7".equals(certCust.getType()) || "3".equals(certCust.getType()) || "5".equals(certCust.getType()) || "6".equals(certCust.getType())) {
                        certInUsb++;
                        listSerialNumberCanOffset.add(certCust.getCertBO().getSerialNumber());
                        certCustInfoMap.put(certCust.getCertBO().getSerialNumber(), certCust);
                        listCertCustInfoCanOffset.add(certCust);
                    }
                }
                response.setCertOffsetInUsb(certInUsb);
                if (!listSerialNumberCanOffset.isEmpty()) {
                    response.setListSerialNumberCanOffset(listSerialNumberCanOffset);
                }
                if (!listCertCustInfo.isEmpty()) {
                    // The certificate list in the response holds every certificate on the token,
                    // not only the offsetable ones; certOffsetInUsb counts the latter.
                    response.setCertList(listCertCustInfo.stream().map(CertCustInfo::getCertBO).collect(Collectors.toList()));
                }

                response.setError(ObjectError.SUCCESS);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            UsbToken.disconnectUSBToken();
        } else {
            response.setError(ObjectError.LOGIN_FAIL);
        }
        return response;
    }

    /**
     * Classifies one certificate in two stages and writes the result into certCustInfo. First,
     * locally, its expiry day is compared with a fixed cutoff day. Then the Base64 certificate is
     * sent to the service, and the error code that comes back picks type "1" to "8" with matching
     * status texts. A null service response leaves the local result in place. Version and
     * activation errors set the static flags instead of changing the type. A date parse error
     * propagates to the caller.
     */
    public void checkCert(CertCustInfo certCustInfo) throws Exception {
        logger.info("=== START CHECK CERT ===");
        if (certCustInfo == null) {
            return;
        }
        String dateEnd = "13/05/2024";
        Date dateEndOfViettelCA = new SimpleDateFormat("dd/MM/yyyy").parse(dateEnd);
        // Both dates are cut to midnight so the comparison is by calendar day only.
        dateEndOfViettelCA = getZeroTimeDate(dateEndOfViettelCA);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateEndOfViettelCA);

        certCustInfo.setCertID(0);
        certCustInfo.setIsBelongTo("");
        Date current = getZeroTimeDate(certCustInfo.getCert().getNotAfter());
        logger.info(String.valueOf(current));
        logger.info(String.valueOf(dateEndOfViettelCA));
        logger.debug("Serial Number: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + " - Date End Cert: " + current);
        // An expiry before the cutoff and an expiry after it both give type "0", with different
        // texts. An expiry on the cutoff day itself sets neither branch, so type keeps its earlier
        // value.
        if (current.before(dateEndOfViettelCA)) {
            certCustInfo.setIsBelongTo("Không");
            certCustInfo.setType("0");
            certCustInfo.setIsExtended("Hết hạn trước ngày 13");
            // Calendar.MONTH is zero-based, so the stored month string is one less than the usual
            // month number of the cutoff.
            certCustInfo.setIsProvice(String.valueOf(calendar.get(Calendar.MONTH)));
            certCustInfo.setIsInstalled(String.valueOf(calendar.get(Calendar.YEAR)));
            certCustInfo.setDescription("Chứng thư số đã cấp đủ thời hạn");
            logger.debug("Chứng thư số đã cấp đủ thời hạn: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + " - Date End Hash Algorithm: " + dateEnd);
        } else if (!current.equals(dateEndOfViettelCA)) {
            certCustInfo.setIsBelongTo("Không");
            certCustInfo.setType("0");
            certCustInfo.setIsExtended("CTS");
            certCustInfo.setIsProvice("mới");
            certCustInfo.setIsInstalled("đã cấp bù thành công");
            certCustInfo.setDescription("Chứng thư số đã cấp bù thành công");
            logger.debug("Chứng thư số đã cấp bù thành công: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + " - Date End Hash Algorithm: " + dateEnd);
        }
        String certBase64 = getX509CertBase64(certCustInfo.getCert());
        RequestToolOffsetCertResponse response = BccsWSOffset.checkCert("", certBase64);
        if (response == null) {
            return;
        }
        // Version and activation errors only set the static flags; the certificate's type and
        // texts stay as the local stage left them.
        if ("ERR_VERSION_TOOL_CAP_BU".equals(response.getErrorCode())) {
            TokenManager.checkVersion = false;
            // The version field may hold several ';'-separated values; only the first is kept.
            String[] version = response.getVersionToolWindow().split(";");
            versionToolWindow = version[0];
            linkVersionWindow = response.getLinkDownloadWindow();
            logger.debug("ERR_VERSION_TOOL_CAP_BU=" + checkVersion + "versionToolWindow=" + versionToolWindow
                    + "linkVersionWindow=" + linkVersionWindow);
        } else if ("ERR_ACTIVE_TOOL".equals(response.getErrorCode())) {
            TokenManager.isActive = false;
            logger.debug("isActive=" + isActive);
        } else {
            if (response.getTimeExtend() != null && !response.getTimeExtend().isEmpty()) {
                // The server timestamp uses the year-month-day hour:minute:second pattern and is
                // stored again as day-month-year text. A timestamp that does not fit the pattern
                // throws ParseException out of checkCert.
                Date endTimeExpected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(response.getTimeExtend());
                certCustInfo.setTimeExpected(new SimpleDateFormat("dd-MM-yyyy").format(endTimeExpected));
            }
            if (response.getDataRandom() != null && !response.getDataRandom().isEmpty()) {
                // The random data stored here is what sendCSR later decodes and signs, so a
                // certificate without it cannot go through sendCSR.
                certCustInfo.setDataResponse(response.getDataRandom());
            }
            // Each code check below is an independent if, not else-if. At most one matches a given
            // error code, except that a success code picks 6 or 7 depending on whether a
            // certificate came back. An unknown code leaves the type from the local stage.
            if ("ERR_TOOL_030".equals(response.getErrorCode())) {
                certCustInfo.setType("1");
                certCustInfo.setIsBelongTo("Không");
                certCustInfo.setIsExtended("Đã gia hạn");
                certCustInfo.setIsProvice("Đã cấp");
                certCustInfo.setIsInstalled("Đã cài đặt");
                certCustInfo.setSerialCTSNew(response.getSerialCtsNew());
                certCustInfo.setSerialCTSOld(response.getSerialCtsOld());
                certCustInfo.setDescription("Chứng thư số đã cài đặt cấp bù thành công");
                logger.info(CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + ": " + certCustInfo.getDescription());
            }
            if ("ERR_TOOL_009".equals(response.getErrorCode())) {
                certCustInfo.setType("2");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Đã gia hạn");
                certCustInfo.setIsProvice("Đang cấp");
                certCustInfo.setIsInstalled("Chưa cài đặt");
                certCustInfo.setDescription("Chứng thư số đang được cấp");
                logger.info(CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + ": " + certCustInfo.getDescription());
            }
            if ("ERR_TOOL_012".equals(response.getErrorCode())) {
                certCustInfo.setType("3");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Đã gia hạn");
                certCustInfo.setIsProvice("Cấp gặp lỗi");
                certCustInfo.setIsInstalled("Chưa cài đặt");
                certCustInfo.setDescription("Chứng thư số cấp gặp lỗi");
                logger.info("Chứng thư số cấp gặp lỗi: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + certCustInfo.getDescription());
            }
            if ("ERR_TOOL_004".equals(response.getErrorCode())) {
                certCustInfo.setType("4");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Chưa gửi yêu cầu");
                certCustInfo.setIsProvice("Chưa cấp");
                certCustInfo.setIsInstalled("Chưa cài đặt");
                certCustInfo.setDescription("Chưa thực hiện gửi yêu cầu cấp bù");
                logger.info(CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + ": " + certCustInfo.getDescription());
            }

            if ("ERR_TOOL_019".equals(response.getErrorCode())) {
                certCustInfo.setType("5");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Đã gia hạn");
                certCustInfo.setIsProvice("Đã cấp");
                certCustInfo.setIsInstalled("Cài đặt lỗi");
                certCustInfo.setDescription("Chứng thư số cài đặt lỗi");
                logger.info("Chứng thư số cài đặt lỗi: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + certCustInfo.getDescription());
            }

            // ERR_TOOL_031 gives type "6" only when the response also carries a certificate. The
            // new certificate is stored for installCTS and offsetCert to install.
            if (("SUCCESS_TOOL_00".equals(response.getErrorCode()) || "00".equals(response.getErrorCode()) || "ERR_TOOL_031".equals(response.getErrorCode())) && response.getCert() != null) {
                certCustInfo.setType("6");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Đã gia hạn");
                certCustInfo.setIsProvice("Đã cấp");
                certCustInfo.setIsInstalled("Chưa cài đặt");
                certCustInfo.setDescription("Chứng thư số đã cấp, chưa cài đặt");
                certCustInfo.setCertNew(response.getCert());
                logger.info(CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + ": " + certCustInfo.getDescription());
            }

            if (("SUCCESS_TOOL_00".equals(response.getErrorCode()) || "00".equals(response.getErrorCode())) && response.getCert() == null) {
                certCustInfo.setType("7");
                certCustInfo.setIsBelongTo("Có");
                certCustInfo.setIsExtended("Chưa gia hạn");
                certCustInfo.setIsProvice("Chưa cấp");
                certCustInfo.setIsInstalled("Chưa cài đặt");
                certCustInfo.setDescription("Chứng thư số chưa gửi yêu cầu cấp bù");
                logger.info("Chứng thư số chưa gửi yêu cầu cấp bù: " + CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + certCustInfo.getDescription());
            }

            // Type "8" sets no description, so any earlier description stays.
            if ("ERR_TOOL_026".equals(response.getErrorCode())) {
                certCustInfo.setType("8");
                certCustInfo.setIsBelongTo("Không");
                certCustInfo.setIsExtended("Không thỏa mãn");
                certCustInfo.setIsProvice("");
                certCustInfo.setIsInstalled("");

                logger.info(CommonUtils.decimalConverter(certCustInfo.getCert().getSerialNumber(), 16) + ": " + certCustInfo.getIsExtended());
            }
        }
    }

    /**
     * Returns the certificate's DER encoding in standard Base64 without line breaks, or null when
     * the certificate cannot be encoded.
     */
    public String getX509CertBase64(Certificate cert) {
        try {
            logger.info("----------------LOGINForm: start getX509CertBase64 ---------------");
            final byte[] encodedCert = cert.getEncoded();
            byte[] encoded = Base64.getEncoder().encode(encodedCert);
            final String signatureBase64 = new String(encoded, StandardCharsets.UTF_8);
            logger.info("----------------LOGINForm: end getX509CertBase64 ---------------");
            return signatureBase64;
        } catch (CertificateEncodingException ex) {
            logger.error("Exception", ex);
            return null;
        }

    }

    /**
     * Drops the time of day in the default time zone. For example, 15:42:10.500 becomes
     * 00:00:00.000 of the same local day.
     */
    public static Date getZeroTimeDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /*
    input:
        tokenName
        password
        serialNumber
    tokenName and password: use to login usb
    serialNumber: method offset-cert will offset cert base on serialNumber
     */
    public ObjectResponse offsetCert(OffsetRequest input) throws Exception {

        ObjectResponse response = new ObjectResponse();
        if (input == null || CommonUtils.isNullOrEmpty(input.getTokenName()) || CommonUtils.isNullOrEmpty(input.getPassword()) || CommonUtils.isNullOrEmpty(input.getSerialNumber())) {
            response.setError(ObjectError.OFFSET_EMPTY_NULL);
            return response;
        }
        response = initVerifyToken(input.getTokenName(), input.getPassword());
        if (!ObjectError.SUCCESS.equals(response.getError())) {
            return response;
        }

        // sendCSR finds the signing key in this cached list, so it is refreshed right after each
        // login.
        List<KeyStore.PrivateKeyEntry> key = getAllPrivateKeyEntry();
        setKeyEntry(key);
        // The flags are static and checkCert only clears them, so they are reset before the check
        // that decides whether this run may go on.
        TokenManager.checkVersion = true;
        TokenManager.isActive = true;
        CertCustInfo certCust = null;
        if (certCustInfoMap.containsKey(input.getSerialNumber())) {
            certCust = certCustInfoMap.get(input.getSerialNumber());
        }
        if (certCust == null) {
            response.setError(ObjectError.GET_CERT_FAILER);
            return response;
        }
        checkCert(certCust);
        if (!TokenManager.checkVersion) {
            logger.info("He thong co phien ban moi");
            response.setError(ObjectError.TOOL_NEW_VERSION);
            return response;
        }
        if (!TokenManager.isActive) {
            logger.info("He thong dang nang cap");
            response.setError(ObjectError.TOOL_IS_UPDATE);
            return response;
        }
        try {
            logger.info("++++++");
            logger.info("++++++");
            logger.info("++++++START++++++");
            logger.info("++++++");
            logger.info("++++++");
            logger.info("Sinh CSR - serial=" + input.getSerialNumber());
            logger.info("1certCust.getType()=" + certCust.getType());
            if (certCust.getType() != null) {
                // Only these three types send a CSR. Types 5 and 6 already have a certificate
                // waiting and go straight to polling, which then ends early.
                if ("4".equals(certCust.getType()) || "7".equals(certCust.getType()) || "3".equals(certCust.getType())) {
                    boolean sendCSRSuccess = sendCSR(certCust, input);
                    if (!sendCSRSuccess) {
                        logger.info("Sinh CSR loi <Cap bu>");
                        response.setError(ObjectError.GENERATE_CSR_FAIL);
                        return response;
                    } else {
                        logger.info("Sinh CSR xong");
                    }
                }
            } else {
                logger.error("thiếu thông tin certCust.getType, SERIAL_NUMBER=" + certCust.getCert().getSerialNumber());
            }
            // Polling waits 60 s before each of the first four checks and 120 s before the fifth,
            // stopping once the type becomes 5 or 6. A certificate that is never issued therefore
            // costs 4 × 60 + 120 = 360 s before the method goes on.
            long delay = 60000;
            logger.info("Gen CSR Waiting PHASE 1 (MILLISECONDS) ..." + delay);
            Thread.sleep(delay);
            checkCert(certCust);

            //PHASE 2:
            if (!"5".equals(certCust.getType()) && !"6".equals(certCust.getType())) {
                logger.info("Gen CSR Waiting PHASE 2 (MILLISECONDS) ..." + delay);
                Thread.sleep(delay);
                checkCert(certCust);
                if (!"5".equals(certCust.getType()) && !"6".equals(certCust.getType())) {

                    //PHASE 3
                    logger.info("Gen CSR Waiting PHASE 3 (MILLISECONDS) ..." + delay);
                    Thread.sleep(delay);
                    checkCert(certCust);
                    if (!"5".equals(certCust.getType()) && !"6".equals(certCust.getType())) {

                        //PHASE 4
                        logger.info("Gen CSR Waiting PHASE 4 (MILLISECONDS) ..." + delay);
                        Thread.sleep(delay);
                        checkCert(certCust);
                        if (!"5".equals(certCust.getType()) && !"6".equals(certCust.getType())) {

                            //PHASE 5
                            logger.info("Gen CSR Waiting PHASE 5 (MILLISECONDS) ..." + delay);
                            Thread.sleep(120000);
                            checkCert(certCust);
                        }
                    }
                }
            }
            logger.info("========== END GENERATE CSR ==========");
            logger.info("========== START GENERATE SERIAL ==========");
            // Types 5 and 6 mean a new certificate is waiting to be installed on the token.
            if ("5".equals(certCust.getType()) || "6".equals(certCust.getType())) {

                logger.info("installCTS");
                if (!installCTS(certCust, input)) {
                    logger.info("error cts install");
                    response.setError(ObjectError.PROCESS_ERROR);
                    return response;
                } else {
                    logger.info("success cts install");
                }

                // After installation the certificate is checked again, and then the stored
                // certificate text is decoded into the X509Certificate returned to the caller.
                checkCert(certCust);
                String certBase64 = certCust.getCertNew();
                X509Certificate certNew = X509Utils.convertToX509Certificate(certBase64);
                // The CertInfo built for the new certificate gives the serial number used to ask
                // the service for the customer, status and product details.
                CertInfo newCertInfo = new CertInfo(certNew, selectedToken);
                logger.debug("newCertInfo" + newCertInfo);
                RequestToolOffsetCertResponse responseInfo;
                responseInfo = BccsWSOffset.getInfoSerial("", newCertInfo.getCertBO().getSerialNumber());
                logger.debug("getInfoSerial" + responseInfo);
                if (responseInfo != null) {
                    response.setCustomerCa(responseInfo.getCustomerCa());
                    response.setStatus(responseInfo.getStatus());
                    response.setProductCode(responseInfo.getProductCode());
                }
                response.setCert(newCertInfo.getCertBO());
                response.setError(ObjectError.SUCCESS);
                logger.info("Cai dat chung thu so xong");
            }
            // Types 2 and 3 after all polling mean the certificate is still being issued or
            // issuing failed. For any other final type the response keeps the error set by
            // initVerifyToken and carries no certificate.
            if ("2".equals(certCust.getType()) || "3".equals(certCust.getType())) {
                logger.info("Qua timeout, van con cts dang cap tren coreCA");
                response.setError(new ObjectError(ObjectError.PROCESS_ERROR.getErrorCode(), "Quá timeout, vẫn còn CTS đang cấp trên core CA"));
                return response;
            }
            logger.info("++++++");
            logger.info("++++++");
            logger.info("++++++END++++++");
            logger.info("++++++");
            logger.info("++++++");
        } catch (Exception e) {
            logger.info("Ex ThreadInstallSerial: ", e);
            response.setError(ObjectError.PROCESS_ERROR);
        }
        return response;
    }

    /**
     * Proves possession of the current certificate's key before a new CSR is sent. It decodes the
     * server's random data stored by checkCert and signs it with SHA1withRSA on the token. The
     * signing key is the cached entry whose certificate equals the current one. The Base64
     * signature then goes to generateKeyAction, which makes the new key and CSR. It returns false
     * when the random data is missing or invalid Base64, when no key matches or when a step
     * throws.
     */
    public boolean sendCSR(CertCustInfo certCustNow, OffsetRequest input) {
        String certificateBase64;
        String signatureBase64ForWS;
        try {
            logger.info("----------------TokenManager: start sendCSR ---------------");

            X509Certificate certNow = null;
            signatureBase64ForWS = null;
            try {
                String dataBase64 = certCustNow.getDataResponse();
                if (dataBase64 == null || dataBase64.trim().isEmpty()) {

                    logger.error("Data Base64 is EMPTY");

                    return false;
                }
                certNow = certCustNow.getCert();

                PublicKey publicKey = certNow.getPublicKey();
                byte[] data = null;
                try {
                    data = Base64.getDecoder().decode(dataBase64);
                } catch (Exception ex) {

                    logger.error("Data Base64 is INVALID: ", ex);
                    return false;
                }

                logger.debug("SELECTED USB: " + selectedToken);
                logger.debug("================= SESSION=" + UsbToken.session_);

                // Taking the provider of the logged-in store makes the signature run on the token,
                // where the private key stays.
                Signature signature = Signature.getInstance("SHA1withRSA", store.getProvider());
                KeyStore.PrivateKeyEntry key = null;

                try {
                    int index = -1;
                    // Matching uses Certificate.equals on the cached entries, which offsetCert
                    // filled from the current login.
                    for (int i = 0; i < this.getKeyEntry().size(); i++) {
                        if (certNow.equals(this.getKeyEntry().get(i).getCertificate())) {
                            index = i;
                            break;
                        }
                    }
                    if (index == -1) {
                        logger.error("ERROR: no private key for the current certificate");
                        return false;
                    }
                    // getMapCertificate builds a one-entry map keyed by a display name, and
                    // getListCertName returns that key. The lookup below therefore gets back the
                    // same entry found by the index.
                    String certName = getListCertName(getMapCertificate(this.getKeyEntry().get(index)));
                    key = (KeyStore.PrivateKeyEntry) this.getMapCert().get(certName);
                    signature.initSign(key.getPrivateKey(), new SecureRandom());
                } catch (InvalidKeyException ex) {
                    logger.error("InvalidKeyException: ", ex);
                }

                try {
                    signature.update(data);
                } catch (SignatureException ex) {
                    logger.error("SignatureException: ", ex);
                }

                byte[] sigBytes = signature.sign();
                if (key == null) {
                    logger.error("ERROR: Sign Data Fail");
                    return false;
                }
                signature.initVerify(key.getCertificate().getPublicKey());
                signature.initVerify(publicKey);
                signature.update(data);

                try {
                    byte[] encoded = Base64.getEncoder().encode(sigBytes);
                    signatureBase64ForWS = new String(encoded, StandardCharsets.UTF_8);
                    logger.info("Sign SUCCESS");
                } catch (Exception ex) {
                    logger.error("ERROR: Sign Data Fail: " + ex.getMessage(), ex);
                    logger.info("ERROR: Sign Data Fail: " + ex.getMessage());

                }
                // The certificate is re-encoded to Base64 and parsed again; the parsed copy only
                // serves to prepare a verifier with its public key.
                certificateBase64 = getX509CertBase64(certNow);
                if (certificateBase64 != null) {

                    Certificate decodedCert = getX509Cert(certificateBase64);
                    if (decodedCert != null) {
                        signature.initVerify(decodedCert.getPublicKey());
                        signature.update(data);
                    }
                }

                // A failed chain check is only logged; generateKeyAction still runs.
                if (!verifyCert(certNow)) {
                    logger.error("Thông tin CTS không hợp lệ");
                }
                return generateKeyAction(certNow, signatureBase64ForWS, input);
            } catch (Exception ex) {
                logger.error("ERROR: Sign Data Fail", ex);
                logger.info("----------------TokenManager: end sendCSR ---------------");
                return false;
            }
        } catch (Exception ex) {
            logger.error("ERROR: ", ex);
            return false;
        }

    }

    /**
     * Replaces mapCert with a single entry keyed by the subject's first CN value, followed by the
     * validity dates in day/month/year form. A subject without a CN throws from firstElement.
     */
    public Map getMapCertificate(KeyStore.PrivateKeyEntry key) throws Exception {
        Map map = new ConcurrentHashMap();
        X509Certificate xc = (X509Certificate) key.getCertificate();
        X509Principal principal = PrincipalUtil.getSubjectX509Principal(xc);
        String notBefore = CommonUtils.convertDateTimeToString(xc.getNotBefore(), "dd/MM/yyyy");
        String notAfter = CommonUtils.convertDateTimeToString(xc.getNotAfter(), "dd/MM/yyyy");
        map.put(principal.getValues(X509Principal.CN).firstElement() + " - Thời hạn từ " + notBefore + " đến " + notAfter, key);
        this.setMapCert(map);
        return map;
    }

    /**
     * Valid here means only that X509Utils found a non-empty chain for the certificate.
     */
    private boolean verifyCert(Certificate cert) {
        logger.info("----------------LoginForm: start verifyCert ---------------");

        X509Certificate[] certChain = X509Utils.getCertChainOfCertOffset((X509Certificate) cert);
        if (certChain.length == 0) {
            logger.error("Thông tin CTS không hợp lệ");
            return false;
        }
        logger.info("----------------LoginForm: end verifyCert: true ---------------");
        return true;
    }

    /**
     * Returns the last key the iterator gives. With one entry that is the only key; an empty map
     * gives "". With more entries the result depends on the map's iteration order, which
     * ConcurrentHashMap does not define.
     */
    public String getListCertName(Map mapCert) throws CertificateEncodingException {
        logger.info("----------------LoginForm: start getListCertName ---------------");

        Iterator k = mapCert.keySet().iterator();
        String certNames = "";
        while (k.hasNext()) {
            String keyName = (String) k.next();
            certNames = keyName;
        }
        logger.info("LoginForm: end getListCertName:certNames=" + certNames);
        return certNames;
    }

    /**
     * Get X.509 Certificate object from string base 64
     *
     * @param CertStr
     * @return
     */
    public static X509Certificate getX509Cert(String CertStr) {
        logger.info("----------------SendCSRForm: start getX509Cert ---------------");
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            logger.error("Exception", e);
        }
        if (CertStr == null || CertStr.isEmpty()) {
            return null;
        } else {
            try {
                logger.info("----------------SendCSRForm: end getX509Cert ---------------");
                return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CertStr.getBytes())));
            } catch (CertificateException e) {
                logger.error("Exception", e);
            }
        }

        return null;
    }

    /**
     * Generates a 2048-bit key pair with an empty label through genCSR, which opens its own token
     * session and logs in again with the request's PIN. The CSR is then sent along with the
     * signature. It gives true only when a non-empty CSR was built and the service accepted it.
     */
    private boolean generateKeyAction(X509Certificate certNow, String signatureBase64ForWS, OffsetRequest input) {
        logger.info("----------------LoginForm: start generateKeyAction ---------------");

        boolean success = false;

        String tokenName = input.getTokenName();
        int keyLength = 2048;

        String keyId = String.valueOf(certNow.getSerialNumber());

        String csr = genCSR(tokenName, input.getPassword(), keyLength, "", keyId);

        if (!CommonUtils.isNullOrEmpty(csr)) {
            if (sendCsrToBCCSWs(certNow, signatureBase64ForWS, csr)) {
                success = true;
                logger.info("----------------LoginForm: Gui CSR thanh cong");
            }
        }
        return success;
    }

    /**
     * Sends the current certificate, the signature over the server's random data and the CSR to
     * the service. Only the SUCCESS_TOOL_00 code gives true. A null response, a missing code,
     * activation and version codes, any other code and exceptions all give false. Unlike
     * checkCert, these codes do not change the static flags.
     */
    public boolean sendCsrToBCCSWs(X509Certificate certNow, String signatureBase64ForWS, String csr) {
        logger.info("----------------LoginForm: start sendCsrToBCCSWs ---------------");
        String logInfo = "";
        String phoneNumber;
        try {
            String cert = getX509CertBase64(certNow);
            phoneNumber = "0900000000";
            RequestToolOffsetCertResponse response = BccsWSOffset.sendCsr(logInfo, cert, signatureBase64ForWS, csr, phoneNumber);

            if (response == null) {
                logger.info("Có lỗi xảy ra trong quá trình gửi CSR tới BCCS: Response = null");
                return false;
            } else if (response.getErrorCode() == null || response.getErrorCode().isEmpty()) {
                logger.info("Có lỗi xảy ra trong quá trình gửi CSR tới BCCS: ErrorCode = null or empty");
                return false;

            } else if ("ERR_ACTIVE_TOOL_CAP_BU".equals(response.getErrorCode())) {
                logger.info("Hệ thống đang nâng cấp. isActive=false");
                return false;

            } else if ("ERR_VERSION_TOOL_CAP_BU".equals(response.getErrorCode())) {
                logger.info("He thong co phien ban moi");
                return false;

            }

            if (ResponseCode.SUCCESS_TOOL_00.getValue().equals(response.getErrorCode())) {
                return true;
            } else {
                logger.info("Có lỗi xảy ra trong quá trình gửi CSR tới BCCS: ErrorCode = " + response.getErrorCode() + "\nDescription:" + response.getDescription());
                return false;
            }
        } catch (Exception e) {
            logger.error("ERROR", e);
            logger.info("----------------LoginForm: end sendCsrToBCCSWs ---------------");
            return false;
        }
    }

    /**
     * Builds the same list as getAllPrivateKeyEntry but does not guard against the shared store
     * being null, so a login must have loaded it first.
     */
    public ArrayList<KeyStore.PrivateKeyEntry> getCertificate() throws Exception {
        ArrayList<KeyStore.PrivateKeyEntry> keyEntries = new ArrayList<KeyStore.PrivateKeyEntry>();
        Enumeration<String> aliasesEnum = store.aliases();
        while (aliasesEnum.hasMoreElements()) {
            String alias = aliasesEnum.nextElement();
            if (store.isKeyEntry(alias)) {
                try {
                    keyEntries.add(new KeyStore.PrivateKeyEntry((PrivateKey) store.getKey(alias, null), store.getCertificateChain(alias)));
                } catch (Exception e) {
                    logger.error("Exception", e);
                }

            }

        }
        return keyEntries;
    }

    /**
     * Rechecks the certificate; a checkCert exception is only logged, and the decision then uses
     * whatever values were set before it. It installs only when neither flag was cleared and the
     * type is 5 or 6; every other case returns false.
     */
    public boolean installCTS(CertCustInfo certCustInfo, OffsetRequest input) throws Exception {
        logger.info("----------------TokenManager: START installCTS");
        try {
            checkCert(certCustInfo);
        } catch (Exception ex) {
            logger.error("ERROR Exception installCTS", ex);
        }
        if (!TokenManager.checkVersion) {
            logger.info("He thong co phien ban moi");
        } else if (!TokenManager.isActive) {
            logger.info("He thong dang nang cap");
        } else if ("5".equals(certCustInfo.getType()) || "6".equals(certCustInfo.getType())) {
            return importCertAction(certCustInfo, input);
        } else if ("Không".equals(certCustInfo.getIsBelongTo())) {
            logger.info("---TokenManager:installCTS: CTS khong thuoc dien cap bu");
        }
        logger.info("----------------TokenManager: END installCTS ---------------");

        return false;
    }

    /**
     * Installs the certificate text stored by checkCert with a null label, on a fresh token
     * session and login made by installCert. The outcome is then reported to the service as the
     * success or failure status constant.
     */
    private boolean importCertAction(CertCustInfo certCustInfo, OffsetRequest input) throws Exception {
        logger.info("----------------TokenManager: START importCertAction ---------------");
        logger.info("----------------TokenManager: importCertAction : importCertificate--");

        String tokenName = input.getTokenName();
        String certBase64 = certCustInfo.getCertNew();
        boolean result = installCert(tokenName, input.getPassword(), certBase64, null);
        if (result) {
            logger.info("Hoàn thành cài đặt chứng thư số...");
            updateStatusImportCertBCCSWs(certBase64, Constants.STATUS_IMPORT_CTS_SUCCESS);

            return true;
        } else {
            logger.info("Cài đặt CTS không thành công...");
            updateStatusImportCertBCCSWs(certBase64, Constants.STATUS_IMPORT_CTS_FAIL);
            return false;
        }
    }

    /**
     * Reports the install status of a certificate to the service. Only the SUCCESS_TOOL_00 code
     * counts as success. Every failure, including exceptions, is only logged and never reaches the
     * caller.
     */
    public void updateStatusImportCertBCCSWs(String cert, Long statusImportCts) {
        logger.info("----------------LoginForm: START updateStatusImportCertBCCSWs ---------------");
        String logInfo = "";
        try {

            try {

                RequestToolOffsetCertResponse responseDeactivateTransId = BccsWSOffset.updateStatus(logInfo, cert, statusImportCts);
                if (responseDeactivateTransId != null
                        && responseDeactivateTransId.getErrorCode() != null
                        && ResponseCode.SUCCESS_TOOL_00.getValue().equals(responseDeactivateTransId.getErrorCode())) {
                    logger.info("Cập nhật trạng thái cài đặt CTS thành công");
                } else {
                    logger.info("Cập nhật trạng thái cài đặt CTS không thành công\n"
                            + "- Mã lỗi: " + CommonUtils.wrap(responseDeactivateTransId.getErrorCode(), 60) + "\n"
                            + "- Mô tả lỗi: " + CommonUtils.wrap(responseDeactivateTransId.getDescription(), 60));
                }
            } catch (Exception e) {
                logger.error("Có lỗi xảy ra trong quá trình cập nhật trạng thái cài đặt CTS với BCCS", e);
            }

        } catch (Exception e) {
            logger.error("Có lỗi xảy ra trong quá trình cập nhật trạng thái cài đặt CTS với BCCS", e);
        }
    }

    /**
     * Logs in like initKey but does not call close first. Providers registered under both the bare
     * name and the SunPKCS11-prefixed name are removed. A provider configuration error is only
     * logged, and each load failure sets store to null and gives WRONG_PIN, with no check for a
     * removed or locked token.
     */
    public PKCS11MessageCode initKeyOffset(String pinCode, USBTokenInfo token) throws Exception {
        PKCS11MessageCode code = new PKCS11MessageCode();
        // Both names are removed before configuring, so whichever name an earlier registration
        // used, the new provider is not ignored by addProvider.
        Security.removeProvider(PKCS11_PROVIDER_NAME);
        Security.removeProvider(NEW_PROVIDER);

        File file = new File(token.getLibPath());
        if (!file.exists()) {
            code.setResultCode(PKCS11MessageCode.NOT_INSTALLED_DRIVER);
            return code;
        }
        String config = "name=" + PKCS11_PROVIDER_NAME + "\nlibrary=" + token.getLibPath() + "\nslot=" + Long.toString(token.getToken_().getSlot().getSlotID());
        logger.debug("config: " + config);
        try {
            Provider p = new sun.security.pkcs11.SunPKCS11().configure("--" + config);
            Security.addProvider(p);
        } catch (Exception e) {
            logger.error("ERROR", e);
        }
        try {
            store = KeyStore.getInstance("PKCS11");
        } catch (Exception e) {
            logger.error("ERROR", e);
            store = null;
            code.setResultCode(PKCS11MessageCode.NOT_FOUND_USB);
            return code;
        }
        try {
            store.load(null, pinCode.toCharArray());
            code.setResultCode(PKCS11MessageCode.SUCCESS);
        } catch (IOException e) {
            logger.error("Sai mat khau", e);
            store = null;
            code.setResultCode(PKCS11MessageCode.WRONG_PIN);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Sai mat khau", e);
            store = null;
            code.setResultCode(PKCS11MessageCode.WRONG_PIN);
        } catch (CertificateException e) {
            logger.error("Sai mat khau", e);
            store = null;
            code.setResultCode(PKCS11MessageCode.WRONG_PIN);
        }
        return code;
    }
}
