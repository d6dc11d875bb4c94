/*
 * Serves a local HTTP API through which a browser page drives a desktop token tool. It issues
 * session ids, lists and picks token certificates, signs hashes, data and PDF files, generates
 * CSRs, installs new certificates, and relays renewal and order requests to a remote web service.
 * Every handler first rejects callers that WebUtils.isLocalhostRemote refuses, and most then
 * require a session id created by /getSession and kept in sessionMap. Certificates come from the
 * shared certList cache, which is reloaded from the token manager on a miss. PINs typed in Swing
 * dialogs are cached per session under a hash of certificate and token details, and errors travel
 * as ObjectError codes in ObjectResponse.
 */
package controller;

import app.ExtendToolApplication;

import bo.About;
import bo.CertificateBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.OffsetRequest;
import bo.PDFSignatureConfig;
import bo.Pkcs11Secure;
import bo.TSAConfig;

import com.itextpdf.text.pdf.security.MakeSignature;
import com.viettel.ca.ws.ResultCaDigitalResponse;

import constant.PluginConstant;

import java.io.File;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import pdf.PDFSigner;

import usb.CertInfo;
import usb.CheckPinPanel;
import usb.DIGEST_INFO_PREFIX;
import usb.PKCS11MessageCode;
import usb.SelectCertPanel;
import usb.USBTokenInfo;

import utils.CommonUtils;
import utils.FileUtils;
import utils.WebUtils;
import utils.X509Utils;

import ws.BccsWS;

/**
 * Most handlers are static; only getAbout, shutdownContext and getAllCertInUsb are instance
 * methods. Shared state lives in the static fields certList, sessionMap and lock, so every request
 * thread sees the same certificate cache, the same sessions and the same offset lock, whichever
 * controller instance Spring uses.
 */
@RestController
public class FunctionsController {

    private static final Logger logger = LoggerFactory.getLogger(FunctionsController.class);

    /**
     * Inverts WebUtils.isLocalhostRemote. Every handler calls this before anything else and
     * returns null straight away when it is true, so a refused caller never reaches the session
     * map, the tokens or a dialog.
     */
    private static boolean isNotValidRequest(HttpServletRequest request) {
        return !WebUtils.isLocalhostRemote(request);
    }

    /**
     * Returns null to mean accepted. A missing algorithm is accepted, as are SHA1, SHA256, SHA384
     * and SHA512 in any letter case and with surrounding spaces, so " sha256 " passes while
     * "SHA-256" gives HASH_ALG_INVALID. If an exception is thrown, it is logged and null is
     * returned, and callers read that the same as accepted.
     */
    public static ObjectError validateHashAlg(ObjectRequest objectRequest) {
        try {
            if (objectRequest == null) {
                // Only a null request yields REQUEST_NULL. The handlers that call this have
                // already passed checkSessionIDInvalid, which rejects a null request, so in
                // practice they only see null or HASH_ALG_INVALID.
                return ObjectError.REQUEST_NULL;
            } else if (objectRequest.getHashAlg() == null
                || "SHA1".equalsIgnoreCase(objectRequest.getHashAlg().trim())
                || "SHA256".equalsIgnoreCase(objectRequest.getHashAlg().trim())
                || "SHA384".equalsIgnoreCase(objectRequest.getHashAlg().trim())
                || "SHA512".equalsIgnoreCase(objectRequest.getHashAlg().trim()) ) {
                return null;
            } else {
                return ObjectError.HASH_ALG_INVALID;
            }
        } catch (Exception ex) {
            logger.error(
                "ValidateHashAlg error: " + (ex == null ? "NULL" : ex.getMessage()), ex);
            return null;
        }
    }

    /**
     * Maps the algorithm name to the byte prefix that the hash-signing handlers put in front of
     * the decoded hash before the raw RSA operation. A null name gets the SHA-1 prefix, which
     * matches validateHashAlg accepting null. An unknown name or any exception returns null, and
     * callers turn that into HASH_ALG_INVALID.
     */
    public static byte[] getDigestInfoPrefix(String hashAlg) {
        try {
            if (hashAlg == null) {
                return DIGEST_INFO_PREFIX.SHA1_DIGEST_INFO_PREFIX;
            }

            else if ("SHA1".equalsIgnoreCase(hashAlg.trim())) {
                return DIGEST_INFO_PREFIX.SHA1_DIGEST_INFO_PREFIX;
            }

            else if ("SHA256".equalsIgnoreCase(hashAlg.trim())) {
                return DIGEST_INFO_PREFIX.SHA256_DIGEST_INFO_PREFIX;
            }

            else if ("SHA384".equalsIgnoreCase(hashAlg.trim())) {
                return DIGEST_INFO_PREFIX.SHA384_DIGEST_INFO_PREFIX;
            }

            else if ("SHA512".equalsIgnoreCase(hashAlg.trim())) {
                return DIGEST_INFO_PREFIX.SHA512_DIGEST_INFO_PREFIX;
            } else {
                return null;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Builds a JCA Signature algorithm name from the hash name. The input is trimmed and
     * upper-cased first, so "sha384 " becomes SHA384withRSA. Null and every other name fall back
     * to SHA1withRSA instead of failing, so signData only gets null here if an exception occurs.
     */
    public static String getAlgorithmSignHash(String hashAlg) {
        try {
            final String cryptAlgorithm = "RSA";
            hashAlg = hashAlg == null ? null : hashAlg.trim().toUpperCase();
            if ("SHA1".equals(hashAlg)) {
                return "SHA1with" + cryptAlgorithm;
            } else if ("SHA256".equals(hashAlg)) {
                return "SHA256with" + cryptAlgorithm;
            } else if ("SHA384".equals(hashAlg)) {
                return "SHA384with" + cryptAlgorithm;
            } else if ("SHA512".equals(hashAlg)) {
                return "SHA512with" + cryptAlgorithm;
            }

            return "SHA1withRSA";
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the PIN cache of the request's session. The id is normalised by trimming and
     * lower-casing exactly as checkSessionIDInvalid does, so a session that passed that check is
     * found here. A missing or unknown id gives null; callers then use a fresh empty map, which is
     * dropped when the request ends.
     */
    private static HashMap<String, Pkcs11Secure> GetPkcs11Secure(ObjectRequest objectRequest) {
        try {

            if (objectRequest == null || objectRequest.getSessionId() == null
                || objectRequest.getSessionId().trim().isEmpty() || sessionMap == null
                || sessionMap.isEmpty() || !sessionMap
                .containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                return null;
            }

            return sessionMap.get(objectRequest.getSessionId().trim().toLowerCase());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Derives the PIN-cache key by hashing the certificate's Base64 form concatenated with the
     * token's library name, library path and token name. Returns null if the certificate object or
     * token info is missing, or if hashing throws; getPrivateKeyEntry then skips the cache lookup
     * and goes straight to the PIN dialog.
     */
    private static String hashCertInfo(final CertInfo certInfo) {
        if (certInfo == null || certInfo.getCertBO() == null || certInfo.getUsbInfo() == null) {
            return null;
        }

        try {
            final CertificateBO certBO = certInfo.getCertBO();
            final USBTokenInfo usbInfo = certInfo.getUsbInfo();
            // Because the token details are part of the hashed string, the same certificate
            // reached through two different library paths gives two different keys, so a PIN
            // cached for one is not reused for the other.
            final String data = certBO.getCertBase64() + usbInfo.getLibName() + usbInfo.getLibPath() + usbInfo
                .getTokenName();
            return CommonUtils.hash256(data);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Logs in to the certificate's token and returns its private key entry. It first tries a PIN
     * cached in pkcs11SecureDict, then prompts the user in a loop. On most failures it sets an
     * error on response before returning null, so callers only check for null and return response
     * unchanged. A PIN typed into the dialog that yields a key is stored in pkcs11SecureDict under
     * hashCertInfo, which is where getPwd later reads it for CSR generation and certificate
     * installation.
     */
    private static PrivateKeyEntry getPrivateKeyEntry(ObjectResponse response, final CertInfo certInfo, HashMap<String, Pkcs11Secure> pkcs11SecureDict) {

        try {


            if (certInfo == null || certInfo.getCert() == null) {
                return null;
            }

            // Counts login attempts across both the cached-PIN try and the dialog loop, and the
            // dialog stops at five. With no cached PIN the user gets five prompts; after a failed
            // cached PIN, count is 1 and only four prompts remain.
            int countCheckPin = 0;
            String hashCertInfo = hashCertInfo(certInfo);
            logger.info("hashCertInfo: " + hashCertInfo);

            // A cache hit only tries the stored PIN. If that login yields no key and no terminal
            // condition, for example a PIN that has since changed, control falls through to the
            // dialog below instead of failing the request.
            if (hashCertInfo != null && pkcs11SecureDict.containsKey(hashCertInfo)) {

                logger.info("pkcs11SecureDict contains hashCertInfo: " + hashCertInfo);

                Pkcs11Secure cspParameter = pkcs11SecureDict.get(hashCertInfo);

                // An entry whose password is null counts as absent, so the dialog path is used
                // without a cached attempt and countCheckPin stays at 0.
                if (cspParameter != null && cspParameter.getKeyPassword() != null) {
                    String securePwd = cspParameter.getKeyPassword();

                    try {
                        countCheckPin++;
                        // With no token manager, the cached attempt is skipped silently. The
                        // dialog path below then reports SIGN_ERROR, but only after the user has
                        // entered a PIN.
                        if (ExtendToolApplication.getTokenManager() != null) {

                            boolean isCheck = true;
                            // Allows at most two logins with the cached PIN, because
                            // retryLoginCount is decremented before each one. A first
                            // PKCS11_NOT_FOUND or TOKEN_HAS_BEEN_REMOVED waits two seconds and
                            // retries. On the second pass NOT_FOUND just ends the loop and falls
                            // through to the dialog, while TOKEN_HAS_BEEN_REMOVED shows an error
                            // dialog and fails.
                            int retryLoginCount = 2;

                            while (isCheck && retryLoginCount > 0) {
                                isCheck = false;
                                retryLoginCount--;

                                Map<PrivateKeyEntry, PKCS11MessageCode> result = ExtendToolApplication.getTokenManager()
                                    .login(certInfo, securePwd);


                                // The token manager answers with a single-entry map. A non-null
                                // key means success; otherwise the PKCS11MessageCode value says
                                // why. A null map or any other size counts as no result, and this
                                // attempt ends without a retry.
                                if (result != null && result.size() == 1) {
                                    for (Map.Entry<PrivateKeyEntry, PKCS11MessageCode> entry : result
                                        .entrySet()) {
                                        if (entry != null) {
                                            if (entry.getKey() != null) {
                                                return entry.getKey();
                                            } else if (entry.getValue() != null
                                                && entry.getValue().getResultCode() == PKCS11MessageCode.PKCS11_NOT_FOUND) {
                                                isCheck = true;
                                                Thread.sleep(2000);
                                                continue;
                                            } else if (entry.getValue() != null
                                                && entry.getValue().getResultCode() == PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED) {

                                                // retryLoginCount is zero only on the second pass,
                                                // so the removed-token dialog appears only after two
                                                // reports about two seconds apart.
                                                if (retryLoginCount <= 0) {
                                                    JOptionPane.showMessageDialog(new JFrame(),
                                                        "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!",
                                                        PluginConstant.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                                    response.setError(ObjectError.TOKEN_HAS_BEEN_REMOVED);
                                                    return null;
                                                } else {
                                                    isCheck = true;
                                                    Thread.sleep(2000);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception during the cached-PIN login, including an interrupted
                        // sleep, ends the whole operation with SIGN_HASH_BASE64_ERROR. It does not
                        // fall back to the dialog.
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                        return null;
                    }

                }
            }

            // Reached both on a cache miss and after a cached PIN failed to produce a key,
            // although the log text names only the first case.
            logger.info("pkcs11SecureDict not contains hashCertInfo: " + hashCertInfo);
            // One panel is reused for every attempt, and resetForm is called before each prompt so
            // each attempt starts from the panel's reset state.
            final CheckPinPanel checkPinPanel = new CheckPinPanel();
            boolean hasCheckPin = true;
            // In practice this loop ends only through a return: on success, on cancel, on a
            // terminal token code, or after the fifth counted PIN. A blank PIN re-prompts without
            // raising the count.
            while (hasCheckPin && countCheckPin < 5) {

                checkPinPanel.resetForm();

                final Object[] options = {"Đăng nhập", "Hủy"};
                // showFocus and hideFocus bracket the modal option dialog. showOptionDialog blocks
                // this request thread until the user presses a button or closes the window.
                ExtendToolApplication.getFrame().showFocus();
                final int result = JOptionPane
                    .showOptionDialog(ExtendToolApplication.getFrame(), checkPinPanel, PluginConstant.APP_NAME,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options,
                        options[0]);
                ExtendToolApplication.getFrame().hideFocus();

                // Index 0 is the first option button. Any other value, including -1 when the
                // window is closed, is treated as cancel and returns USER_CANCLE_SIGN.
                if (result == 0) {
                    final String securePwd = checkPinPanel.getPIN();
                    // check securePwd null or empty
                    if (securePwd == null || securePwd.isEmpty()) {
                        // A confirm dialog is used only to show the message, and its answer is
                        // ignored. The loop then prompts again without counting the attempt.
                        JOptionPane.showConfirmDialog(null,
                                "Vui lòng nhập mã PIN của thiết bị!", PluginConstant.APP_NAME,
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                    // The count rises only after a non-blank PIN has been entered, so empty
                    // submissions never count toward the five-attempt limit.
                    countCheckPin++;

                    if (ExtendToolApplication.getTokenManager() == null) {
                        response.setError(ObjectError.SIGN_ERROR);
                        return null;
                    }

                    // key stays null unless the login map holds a non-null key. After the retry
                    // loop, the null check decides between caching the PIN and treating the
                    // attempt as a wrong PIN.
                    PrivateKeyEntry key = null;

                    boolean isCheck = true;
                    int retryLoginCount = 2;
                    // Uses the same two-pass retry as the cached path. Here, though,
                    // CERT_NOT_KEY_PAIR, GET_KEY_TOKEN_ERROR and TOKEN_LOCKED end the whole
                    // operation with the matching ObjectError instead of prompting again.
                    while (isCheck && retryLoginCount > 0) {
                        isCheck = false;
                        retryLoginCount--;

                        Map<PrivateKeyEntry, PKCS11MessageCode> resultLogin = ExtendToolApplication.getTokenManager()
                            .login(certInfo, securePwd);
                        if (resultLogin != null && resultLogin.size() == 1) {
                            for (Map.Entry<PrivateKeyEntry, PKCS11MessageCode> entry : resultLogin
                                .entrySet()) {
                                if (entry != null) {
                                    if (entry.getKey() != null) {
                                        key = entry.getKey();
                                        // continue with key set leaves isCheck false, so the while
                                        // loop stops after this single entry and the key is
                                        // handled below.
                                        continue;
                                    } else if (entry.getValue() != null) {

                                        if (entry.getValue()
                                                .getResultCode() == PKCS11MessageCode.PKCS11_NOT_FOUND) {
                                            isCheck = true;
                                            Thread.sleep(2000);
                                            continue;
                                        } else if (entry.getValue()
                                                .getResultCode() == PKCS11MessageCode.TOKEN_HAS_BEEN_REMOVED) {

                                            // On the first removed report the same PIN is retried
                                            // after two seconds. On the second, the user sees an
                                            // error dialog and the call fails with
                                            // TOKEN_HAS_BEEN_REMOVED.
                                            if (retryLoginCount <= 0) {
                                                JOptionPane.showMessageDialog(new JFrame(),
                                                    "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!",
                                                    PluginConstant.APP_NAME, JOptionPane.ERROR_MESSAGE);
                                                response.setError(ObjectError.TOKEN_HAS_BEEN_REMOVED);
                                                return null;
                                            } else {
                                                isCheck = true;
                                                Thread.sleep(2000);
                                            }

                                        } else if (entry.getValue()
                                            .getResultCode() == PKCS11MessageCode.CERT_NOT_KEY_PAIR) {
                                            response.setError(ObjectError.CERT_NOT_KEY_PAIR);
                                            return null;
                                        } else if (entry.getValue()
                                            .getResultCode() == PKCS11MessageCode.GET_KEY_TOKEN_ERROR) {
                                            response.setError(ObjectError.GET_KEY_TOKEN_ERROR);
                                            return null;
                                        } else if (entry.getValue()
                                            .getResultCode() == PKCS11MessageCode.TOKEN_LOCKED) {
                                            // A locked token is reported with a dialog and
                                            // USB_LOCKED. The prompt loop is left at once, so the
                                            // user is not asked for more PINs.
                                            JOptionPane.showMessageDialog(
                                                new JFrame(),
                                                "Thiết bị đã bị KHÓA do nhập sai mã PIN nhiều lần, liên hệ nhà cung cấp để mở khóa thiết bị",
                                                PluginConstant.APP_NAME, JOptionPane.ERROR_MESSAGE);

                                            response.setError(ObjectError.USB_LOCKED);
                                            return null;
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // Only a PIN that produced a key is cached, under hashCertInfo, so later calls
                    // in the same session, and getPwd, can use it. Any attempt that ends with no
                    // key and no terminal code, including two PKCS11_NOT_FOUND results, is treated
                    // as a wrong PIN.
                    if (key != null) {
                        pkcs11SecureDict.put(hashCertInfo, new Pkcs11Secure(securePwd));
                        return key;
                    } else {
                        // Worked count with no cached PIN: wrong PINs 1 to 4 each show the warning
                        // with the current count and re-prompt. The fifth wrong PIN returns
                        // PIN_INVALID with no warning dialog.
                        if (countCheckPin < 5) {
                            JOptionPane.showMessageDialog(
                                new JFrame(),
                                "Mã PIN sai! Số lần xác nhận mã PIN sai là " + countCheckPin + " lần!\nChú ý: Thiết bị sẽ bị KHÓA khi nhập sai mã PIN quá nhiều lần!",
                                PluginConstant.APP_NAME, JOptionPane.ERROR_MESSAGE);
                            continue;
                        }

                        response.setError(ObjectError.PIN_INVALID);
                        return null;
                    }

                } else {
                    response.setError(ObjectError.USER_CANCLE_SIGN);
                    return null;
                }

            } // end of while

            return null;
        } catch (Exception ex) {
            // Any other exception in the dialog path, such as an interrupted sleep or a failing
            // dialog, is logged and reported as SIGN_ERROR.
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.SIGN_ERROR);
            return null;
        }
    }

    /**
     * Reads back the PIN cached for this certificate without showing any dialog. It depends on
     * getPrivateKeyEntry having run first with the same map, which is why every caller gets the
     * key before asking for the password. Returns null when the certificate, its hash or the cache
     * entry is missing.
     */
    private static String getPwd(ObjectResponse response, final CertInfo certInfo,
        HashMap<String, Pkcs11Secure> pkcs11SecureDict) {
        try {
            if (certInfo == null || certInfo.getCert() == null) {
                return null;
            }

            String hashCertInfo = hashCertInfo(certInfo);
            logger.info("hashCertInfo: " + hashCertInfo);

            if (hashCertInfo == null || !pkcs11SecureDict.containsKey(hashCertInfo)) {
                return null;
            }

            logger.info("pkcs11SecureDict contains hashCertInfo: " + hashCertInfo);

            Pkcs11Secure cspParameter = pkcs11SecureDict.get(hashCertInfo);
            if (cspParameter == null || cspParameter.getKeyPassword() == null) {
                return null;
            }

            return cspParameter.getKeyPassword();


        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.SIGN_ERROR);
            return null;
        }
    }

    /**
     * Shared cache of token certificates. It starts as null, so the first serial lookup always
     * reloads, and selectCert, getCertList and getCertBySerial each replace it wholesale when they
     * reload from the token manager.
     */
    private static List<CertInfo> certList = null;

    private ApplicationContext context;

    /**
     * Reloads every token's certificates into certList, shows them in a Swing chooser, and returns
     * the chosen entry. Returns null when there is no token manager, when the user cancels, or
     * when the selected index is -1 or outside the reloaded list. Reassigning certList first means
     * the index refers to the same list the panel was built from.
     */
    private static CertInfo selectCert() {
        if (ExtendToolApplication.getTokenManager() == null) {
            return null;
        }

        certList = ExtendToolApplication.getTokenManager().getCertInfoListInAllToken();
        final SelectCertPanel selectCertWindow = new SelectCertPanel(certList);
        final Object[] options = {"Select", "Cancel"};
        ExtendToolApplication.getFrame().showFocus();
        final int result = JOptionPane
            .showOptionDialog(ExtendToolApplication.getFrame(), selectCertWindow, PluginConstant.APP_NAME,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        ExtendToolApplication.getFrame().hideFocus();
        if (result == 0) {
            final int index = selectCertWindow.getSelectedCertIndex();
            if (index != -1 && certList.size() > index) {
                return certList.get(index);
            }
        }

        return null;
    }

    /*
     * Reloads the certificates of all tokens and looks one up by serial number.
     */

    private static CertInfo selectCert(String serialNumber) {

        // With no token manager nothing is reloaded and null is returned, even if certList still
        // holds a matching certificate.
        if (ExtendToolApplication.getTokenManager() == null) {
            return null;
        }
        // getCertBySerial searches this fresh list and, on a miss, reloads once more, so a lost
        // lookup costs two full token scans.
        certList = ExtendToolApplication.getTokenManager().getCertInfoListInAllToken();
        return getCertBySerial(serialNumber);
    }

    /**
     * Refreshes certList from all tokens and returns that same list. With no token manager it
     * returns null and leaves the old cache in place.
     */
    private static List<CertInfo> getCertList() {
        if (ExtendToolApplication.getTokenManager() != null) {
            certList = ExtendToolApplication.getTokenManager().getCertInfoListInAllToken();
            return certList;
        }
        return null;
    }

    /**
     * Maps each session id to its PIN cache. It is a ConcurrentHashMap because handlers running on
     * different request threads add and read sessions. Only getSession adds entries, no handler in
     * this class removes them, and the inner maps are plain HashMaps.
     */
    private final static Map<String, HashMap<String, Pkcs11Secure>> sessionMap = new ConcurrentHashMap<>();

    public FunctionsController() {
    }

    /**
     * Creates a session with an empty PIN cache and returns its id. If id generation throws, no
     * session is stored and the response carries GET_SESSION_ID_FAILER.
     */
    @RequestMapping("/getSession")
    public static ObjectResponse getSession(HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();
        try {

            final String sessionId = CommonUtils.randomString();
            // The id is registered before it is returned, so the client can use it right away with
            // any other endpoint.
            sessionMap.put(sessionId, new HashMap<>());
            response.setSessionId(sessionId);

        } catch (Exception ex) {
            logger.error("Get Session error: " + (ex == null ? "NULL" : ex.getMessage()), ex);
            response.setError(ObjectError.GET_SESSION_ID_FAILER);
        }

        return response;
    }

    /**
     * Opens urlPay in the desktop browser for the certificate with the given serial, and returns
     * that certificate. isValid becomes true as soon as the session is found, so a response with
     * isValid true may still carry URL_PAY_NULL or NON_SELECT_CERT.
     */
    @RequestMapping("/openLink")
    public static ObjectResponse openLink(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        response.setIsValid(false);
        try {

            // The session is checked inline here instead of through checkSessionIDInvalid, because
            // an unknown session must return isValid false with no error code.
            if (objectRequest == null || objectRequest.getSessionId() == null
                || objectRequest.getSessionId().trim().isEmpty() || sessionMap == null
                || sessionMap.isEmpty()) {
                return response;
            }

            // Only a known id sets isValid true. From this point on, problems are reported through
            // the error field instead.
            if (sessionMap.containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                response.setIsValid(true);
            } else {
                return response;
            }

            // A blank or missing urlPay gives URL_PAY_NULL before any certificate lookup or token
            // scan takes place.
            if (objectRequest.getUrlPay() == null || objectRequest.getUrlPay().trim().isEmpty()) {
                response.setError(ObjectError.URL_PAY_NULL);
                return response;
            }

            String urlPay = objectRequest.getUrlPay();

            // The certificate is looked up in the cache, with a reload on a miss. The browser is
            // opened only when a certificate with a CertificateBO is found.
            final CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
            if (certInfo == null || certInfo.getCertBO() == null) {
                response.setError(ObjectError.NON_SELECT_CERT);
                return response;
            } else {
                response.setCert(certInfo.getCertBO());
            }

            ExtendToolApplication.browseDesktop(urlPay);

        } catch (Exception ex) {
            logger.error("Check Session ID error: " + (ex == null ? "NULL" : ex.getMessage()), ex);
            response.setError(ObjectError.CHECK_SESSION_ID_FAILER);
        }

        return response;
    }

    /**
     * Reports through isValid, not through an error code, whether the session id is known. An
     * unknown id returns isValid false with no error; only an exception sets
     * CHECK_SESSION_ID_FAILER.
     */
    @RequestMapping("/checkSessionID")
    public static ObjectResponse checkSessionID(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        response.setIsValid(false);

        try {

            if (objectRequest == null || objectRequest.getSessionId() == null
                || objectRequest.getSessionId().trim().isEmpty() || sessionMap == null
                || sessionMap.isEmpty() || !sessionMap
                .containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                return response;
            }

            response.setIsValid(true);

        } catch (Exception ex) {
            logger.error("Check Session ID error: " + (ex == null ? "NULL" : ex.getMessage()), ex);
            response.setError(ObjectError.CHECK_SESSION_ID_FAILER);
        }

        return response;
    }

    /**
     * The shared session gate for most handlers. It returns true for a null request, a missing or
     * blank id, or an id not in sessionMap after trimming and lower-casing, so " AbC " is looked
     * up as "abc". Any exception also counts as invalid, so a failure here rejects the request.
     */
    private static boolean checkSessionIDInvalid(ObjectRequest objectRequest) {
        try {
            if (objectRequest == null || objectRequest.getSessionId() == null
                || objectRequest.getSessionId().trim().isEmpty() || sessionMap == null
                || sessionMap.isEmpty() || !sessionMap
                .containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                return true;
            }

            return false;
        } catch (Exception ex) {
            logger.error("Check Session ID Valid error: " + (ex == null ? "NULL" : ex.getMessage()),
                ex);
            return true;
        }
    }

    /**
     * Lets the user pick a certificate in a dialog, whatever serial the request carries, and
     * returns its CertificateBO. Cancelling or choosing nothing gives NON_SELECT_CERT.
     */
    @RequestMapping("/getCert")
    public static ObjectResponse getCert(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            // A session failure is reported before any other check and returns before any token
            // scan or dialog happens.
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            // The inner catch reports token or dialog failures as GET_CERT_FAILER. The outer catch
            // only sees failures from the session check and reports PROCESS_ERROR.
            try {
                CertInfo cert = selectCert();
                if (cert != null && cert.getCertBO() != null) {
                    logger.info(String.valueOf(cert));
                    response.setCert(cert.getCertBO());
                    return response;
                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Looks the serial up in the cached certList first and reloads from all tokens only on a miss.
     * A certificate inserted after the last scan is therefore still found, but every unknown
     * serial costs a full token scan. Returns null when the cache misses and there is no token
     * manager.
     */
    private static CertInfo getCertBySerial(final String serialNumber) {
        logger.info("FunctionsController START: serialNumber=" + serialNumber);
        CertInfo certInfo = null;

        if (certList != null && !certList.isEmpty()) {
            certInfo = X509Utils.GetBySerial(serialNumber, certList);
        }

        /*
         * Not found in the cached list: reload the certificates from all tokens and look again
         */
        if (certInfo == null && ExtendToolApplication.getTokenManager() != null) {
            certList = ExtendToolApplication.getTokenManager().getCertInfoListInAllToken();
            if (certList != null && !certList.isEmpty()) {
                certInfo = X509Utils.GetBySerial(serialNumber, certList);
            }
        }
        logger.info("FunctionsController END: serialNumber=" + serialNumber + ", certInfo=" + certInfo);
        return certInfo;
    }

    /**
     * The counterpart of getCert that needs no user action: the certificate is found by serial
     * with no dialog. Only a null serial is rejected here; a blank one goes on to the lookup.
     */
    @RequestMapping("/getCertInfo")
    public static ObjectResponse getCertInfo(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getSerialNumber() == null) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            try {
                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());
                    return response;
                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Like getCert, asks the user to choose a certificate. It then returns the chain that
     * X509Utils builds from it, as CertificateBO objects. A failure while building the chain gives
     * GET_CERT_CHAIN_FAILER.
     */
    @RequestMapping("/getCertChain")
    public static ObjectResponse getCertChain(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            try {
                CertInfo cert = selectCert();
                if (cert != null && cert.getCertBO() != null) {
                    logger.info(String.valueOf(cert));
                    // The chain is built from the chosen certificate's X509 form, not from its
                    // CertificateBO.
                    List<CertificateBO> certChain = X509Utils.getCertChainOfCert(cert.getCert());
                    response.setCertChain(certChain);
                    return response;
                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_CHAIN_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Looks up the chain by serial with no dialog. Unlike getCertInfo, it also requires the raw
     * X509 certificate, because the chain is built from it.
     */
    @RequestMapping("/getCertChainInfo")
    public static ObjectResponse getCertChainInfo(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getSerialNumber() == null) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            if (objectRequest == null || objectRequest.getSerialNumber() == null) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());

                if (certInfo != null && certInfo.getCertBO() != null && certInfo.getCert() != null) {
                    logger.info(String.valueOf(certInfo));
                    List<CertificateBO> certChain = X509Utils.getCertChainOfCert(certInfo.getCert());
                    response.setCertChain(certChain);
                    return response;
                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_CHAIN_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Each public endpoint of this kind only passes a fixed client type to a shared worker. The
     * ForCust variant passes CLIENT_TYPE_CUST instead of CLIENT_TYPE_AM, and the worker forwards
     * that value to the remote service.
     */
    @RequestMapping("/getCertList")
    public static ObjectResponse getCertList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getCertList(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/getCertListForCust")
    public static ObjectResponse getCertListForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getCertList(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Rescans all tokens and calls the remote searchCertInfo for each certificate, storing the
     * reply on its CertificateBO. When APP_OPTION is EXTEND_AND_OFFSET, certificates whose reply
     * has statusCts 3 are returned on their own whenever at least one exists. Otherwise all
     * certificates are returned.
     */
    public static ObjectResponse getCertList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            try {

                // Rescans every token and refreshes the shared cache before the remote lookups, so
                // a later serial lookup sees the same certificates.
                List<CertInfo> list = getCertList();
                // This local list has the same name as the static cache field and hides it inside
                // this method. Only getCertList() above updates the static field.
                List<CertificateBO> certList = new ArrayList<>();
                List<CertificateBO> certListExtendAndOffset = new ArrayList<>();

                if (list != null && !list.isEmpty()) {

                    list.forEach(certInfo -> {
                        final CertificateBO certBO = certInfo.getCertBO();
                        final String logInfo = "";

                        String tin =certBO.getTin();
                        String idNo =certBO.getIdNo();
                        String serialCts = certBO.getSerialNumber();
                        String clientCert = certBO.getCertBase64();

                        ResultCaDigitalResponse resultCaDigitalResponse = null;
                        // A failing remote call is logged and sets GET_CERT_FAILER on the whole
                        // response. The loop still continues, and the certificate is listed with a
                        // null reply attached.
                        try {
                            resultCaDigitalResponse = ws.BccsWS
                                    .searchCertInfo(logInfo, tin, idNo, serialCts, clientType, clientCert);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            response.setError(ObjectError.GET_CERT_FAILER);
                        }
                        logger.info("FunctionController.getCertList() response="+CommonUtils.toString(resultCaDigitalResponse));

                        certBO.setResultCaDigitalResponse(resultCaDigitalResponse);
                        // statusCts is a Long that is null-checked before it is compared with the
                        // long literal 3. A null status therefore puts the certificate in the
                        // general list instead of throwing while unboxing.
                        if (resultCaDigitalResponse != null
                                && resultCaDigitalResponse.getStatusCts() !=null
                                && resultCaDigitalResponse.getStatusCts() == 3l
                                && PluginConstant.EXTEND_AND_OFFSET.equals(ExtendToolApplication.APP_OPTION)) {
                            certListExtendAndOffset.add(certBO);
                        } else {
                            certList.add(certBO);
                        }
                    });
                }

                // Example under EXTEND_AND_OFFSET: of three certificates, if one has statusCts 3,
                // only that one is returned; if none has, all three are.
                if (certListExtendAndOffset != null && certListExtendAndOffset.size() > 0) {
                    response.setCertList(certListExtendAndOffset);
                } else {
                    response.setCertList(certList);
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    @RequestMapping("/getProfileMonthList")
    public static ObjectResponse getProfileMonthList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getProfileMonthList(objectRequestSimple, request, PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/getProfileMonthListForCust")
    public static ObjectResponse getProfileMonthListForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getProfileMonthList(objectRequestSimple, request, PluginConstant.CLIENT_TYPE_CUST);
    }


    /**
     * Requires a non-blank serial, finds the certificate locally, and asks the remote service for
     * its month list. The certificate is set on the response before the remote call, so it is
     * still returned when that call fails with GET_CERT_FAILER.
     */
    public static ObjectResponse getProfileMonthList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            // objectRequest cannot be null here, because checkSessionIDInvalid returns true for a
            // null request and the handler has already returned.
            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber().trim()
                .isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin = certBO.getTin();
                    String idNo = certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();

                    // Apart from the serial, the identifiers sent come from the certificate on the
                    // token, not from the request, so the page cannot replace the tax id or id
                    // number.
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .getListMonthCa(logInfo, serialCts, idNo, tin, clientType, clientCert);
                    logger.info("FunctionController.getProfileMonthList() response="+CommonUtils.toString(resultCaDigitalResponse));

                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/getHthmList")
    public static ObjectResponse getHthmList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getHthmList(objectRequestSimple, request, PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/getHthmListForCust")
    public static ObjectResponse getHthmListForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getHthmList(objectRequestSimple, request, PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Returns a remote list that depends on the client type. CLIENT_TYPE_AM calls getlstReason
     * with fixed request, action and service constants plus the request's staff code, promotion
     * code and profile month. CLIENT_TYPE_CUST calls getLstPackageDigital with the certificate's
     * type. Any other client type returns only the certificate.
     */
    public static ObjectResponse getHthmList(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber().trim()
                .isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";
                    // Both branches send the USB token equipment type, so the remote lists are
                    // always filtered for this device kind.
                    Long equipmentType = PluginConstant.EQUIPMENT_TYPE_USB_TOKEN;

                if (PluginConstant.CLIENT_TYPE_AM.equals(clientType)) {
                    Long requestType = PluginConstant.REQUEST_TYPE_EXTEND;
                    String tin = certBO.getTin();
                    String idNo = certBO.getIdNo();
                    String staffCode =  objectRequest.getStaffCode();
                    String promotionCode =objectRequest.getPromotionCode();
                    String clientCert = certBO.getCertBase64();

                    String actionCode= PluginConstant.ACTION_CODE_EXTEND;
                    String profileMonth =objectRequest.getProfileMonth();
                    Long telServiceId = PluginConstant.TEL_SERVICE_ID;

                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                            .getlstReason(logInfo, requestType, equipmentType, serialCts, idNo, tin, profileMonth, telServiceId, actionCode, staffCode, promotionCode, clientType, clientCert);
                        logger.info("FunctionController.getHthmList() response=" + CommonUtils.toString(resultCaDigitalResponse));
                        response.setResultCaDigitalResponse(resultCaDigitalResponse);
                        return response;
                } else if (PluginConstant.CLIENT_TYPE_CUST.equals(clientType)) {

                    String actionCode= PluginConstant.ACTION_CODE_EXTEND_DIGITAL;
                    Long custType =certBO.getType();
                    String serviceCode = PluginConstant.SERVICE_CODE_CA;

                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.getLstPackageDigital(logInfo, actionCode, custType, equipmentType, serviceCode);
                    // Unlike the AM branch, this branch does not log the reply. It returns through
                    // the final return statement instead of returning at once.
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                }

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
        return response;
    }

    /**
     * Passes the request's reason id straight to the remote price lookup. No certificate is
     * involved, and a null reasonId is forwarded as it is.
     */
    @RequestMapping("/getPriceForReasonId")
    public static ObjectResponse getPriceForReasonId(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            Long reasonId = objectRequest.getReasonId();

            try {

                final String logInfo = "";

                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.getPriceForReasonId(logInfo, reasonId);
                logger.info("FunctionController.getPriceForReasonId() response="+CommonUtils.toString(resultCaDigitalResponse));
                response.setResultCaDigitalResponse(resultCaDigitalResponse);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    /**
     * Looks up staff data remotely by staff code and certificate serial, with the certificate's
     * Base64 sent as clientCert. Unlike the other lookups, it sends neither the tax id nor the id
     * number.
     */
    @RequestMapping("/getStaffInfo")
    public static ObjectResponse getStaffInfo(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";
                    String staffCode =objectRequest.getStaffCode();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.searchInfoAM(logInfo, staffCode, serialCts, clientCert);

                    logger.info("FunctionController.getStaffInfo() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/checkExistRequest")
    public static ObjectResponse checkExistRequest(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkExistRequest(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/checkExistRequestForCust")
    public static ObjectResponse checkExistRequestForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkExistRequest(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Asks the remote service whether a request already exists for this certificate, identified by
     * serial, id number and tax id. The reply is returned without checking its error code.
     */
    public static ObjectResponse checkExistRequest(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {

        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts =objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();

                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .checkExistRequest(logInfo, serialCts, idNo, tin, clientType, clientCert);
                    logger.info("FunctionController.checkExistRequest() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/getContractForm")
    public static ObjectResponse getContractForm(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getContractForm(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/getContractFormForCust")
    public static ObjectResponse getContractFormForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getContractForm(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Builds the arguments for the remote contract-form call from the request's invoice, contact
     * and order fields and from the certificate's identifiers. The reply's urlPYC is also copied
     * to the top level of the response, and the full reply is returned with it.
     */
    public static ObjectResponse getContractForm(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String staffCode =objectRequest.getStaffCode();
                    String profileMonth = objectRequest.getProfileMonth();
                    Long reasonId = objectRequest.getReasonId();
                    String emailEinvoice = objectRequest.getEmailEinvoice();
                    String taxEinvoice = objectRequest.getTaxEinvoice();
                    String nameEinvoice = objectRequest.getNameEinvoice();
                    String addressEinvoice = objectRequest.getAddressEinvoice();
                    String telePhone = objectRequest.getTelePhone();
                    String buyerEinvoice = objectRequest.getBuyerEinvoice();
                    // The order status argument is fixed for this call. Every other argument comes
                    // from the request or from the certificate.
                    Long statusProcessOrder = 2L;
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .getContractForm(logInfo, serialCts, idNo, tin, profileMonth, reasonId,
                            staffCode, emailEinvoice, taxEinvoice, nameEinvoice, addressEinvoice,
                            telePhone, buyerEinvoice , clientType , clientCert, statusProcessOrder);
                    logger.info("FunctionController.getContractForm() response="+CommonUtils.toString(resultCaDigitalResponse));

                    if (resultCaDigitalResponse != null) {
                        response.setUrlPYC(resultCaDigitalResponse.getUrlPYC());
                        String destFile = response.getUrlPYC();
                        CommonUtils.decodeBase64("response" + destFile);
                        logger.info("FunctionController.getContractForm() view PYC: " + (CommonUtils.isNullOrEmpty(destFile) ? "NULL" : "NOT NULL"));
                    }
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;
                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/sendSignedContractForm")
    public static ObjectResponse sendSignedContractForm(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendSignedContractForm(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/sendSignedContractFormForCust")
    public static ObjectResponse sendSignedContractFormForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendSignedContractForm(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Forwards the signed contract form received from the page to the remote service, together
     * with the certificate identifiers and fixed return and cancel URLs. The form content is
     * neither checked nor decoded here.
     */
    public static ObjectResponse sendSignedContractForm(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String staffCode =objectRequest.getStaffCode();
                    String contractFormSigned = objectRequest.getContractFormSigned();
                    // The return and cancel URLs are constants, not request values, so the page
                    // cannot change where the remote flow sends the user back to.
                    String returnUrl = "http://127.0.0.1:18860/pay/successed";
                    String cancelUrl = "http://127.0.0.1:18860/pay/failed";
                    String clientCert = certBO.getCertBase64();

                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .sendSignedContractForm(logInfo, serialCts, idNo, tin, contractFormSigned,
                            staffCode, clientType, clientCert, returnUrl, cancelUrl);

                    logger.info("FunctionController.sendSignedContractForm() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/checkCertStatus")
    public static ObjectResponse checkCertStatus(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkCertStatus(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/checkCertStatusForCust")
    public static ObjectResponse checkCertStatusForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkCertStatus(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Queries the remote status of the certificate by serial, id number, tax id and staff code,
     * and returns the reply unchanged.
     */
    public static ObjectResponse checkCertStatus(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {

        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts =objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String staffCode =objectRequest.getStaffCode();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .checkCertStatus(logInfo, serialCts, idNo, tin, staffCode, clientType, clientCert);

                    logger.info("FunctionController.checkCertStatus() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/installCert")
    public static ObjectResponse installCert(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return installCert(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/installCertForCust")
    public static ObjectResponse installCertForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return installCert(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Fetches the newly issued certificate from the remote service with the signed record form,
     * then writes it into the token that holds the current certificate. The token is unlocked
     * through getPrivateKeyEntry, which may prompt for the PIN, and getPwd then supplies that PIN
     * to installCert. On success the response carries the new certificate, urlBBBG and the remote
     * reply.
     */
    public static ObjectResponse installCert(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String recordFormSigned =objectRequest.getRecordFormSigned();
                    String staffCode =objectRequest.getStaffCode();
                    String emailEinvoice =objectRequest.getEmailEinvoice();
                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();

                    // When the reply's error code is "00", the remote reply is expected to carry
                    // the new certificate in Base64 through getCert.
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .getCert(logInfo, serialCts, idNo, tin, recordFormSigned, staffCode,
                            emailEinvoice, clientType, clientCert);

                    logger.info("FunctionController.installCert() response="+CommonUtils.toString(resultCaDigitalResponse));

                     // Three outcomes stop the call before the token is touched. No reply gives
                     // PROCESS_WS_ERROR; an error code other than "00" returns the remote reply
                     // unchanged so the page can show it; a "00" reply with no certificate gives
                     // INSTALL_CERT_FAIL.
                     if (resultCaDigitalResponse == null){
                        response.setError(ObjectError.PROCESS_WS_ERROR);
                        return response;
                     }  else if (!"00".equals(resultCaDigitalResponse.getErrorCode() )) {
                         response.setResultCaDigitalResponse(resultCaDigitalResponse);
                         return response;
                     }
                     else if (resultCaDigitalResponse.getCert() == null || resultCaDigitalResponse.getCert().isEmpty()) {
                         response.setError(ObjectError.INSTALL_CERT_FAIL);
                         return response;
                     }

                    // This is normally the session's own map, since the session was checked above.
                    // The fresh map is only a fallback, and a PIN cached in it is lost once the
                    // request ends.
                    HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
                    if (pkcs11Secure == null) {
                        pkcs11Secure = new HashMap<>();
                    }

                    try {

                        // Must run before getPwd, because it is what puts a working PIN into
                        // pkcs11Secure. When it returns null it has usually already set the error
                        // on response.
                        PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                        if (key == null) {
                            return response;
                        }

                        String pwd = getPwd(response, certInfo, pkcs11Secure);

                        // After a successful login, pwd is null only when the certificate hash
                        // could not be computed, because the PIN was cached under that hash.
                        if (pwd == null) {
                            response.setError(ObjectError.LOGIN_FAIL);
                            return response;
                        }

                        USBTokenInfo usbTokenInfo = certInfo.getUsbInfo();
                        if (usbTokenInfo == null) {
                            response.setError(ObjectError.LOGIN_FAIL);
                            return response;
                        }

                        String tokenName = usbTokenInfo.getTokenName();
                        String certBase64 = resultCaDigitalResponse.getCert();

                        // Installs on the same token as the old certificate, found by its token
                        // name, using the PIN just proven by the login above.
                        boolean installed = ExtendToolApplication.getTokenManager().installCert(tokenName, pwd, certBase64, null);
                        if (!installed) {
                            response.setError(ObjectError.INSTALL_CERT_FAIL);
                            return response;
                        } else {

                            // The response is built from the newly installed certificate, not from
                            // the one found by serial, so the page receives the new certificate's
                            // details.
                            X509Certificate userCert = X509Utils.convertToX509Certificate(certBase64);
                            CertInfo newCertInfo = new CertInfo(userCert, usbTokenInfo);

                            response.setUrlBBBG(resultCaDigitalResponse.getUrlBBBG());
                            String destFile = response.getUrlBBBG();
                            CommonUtils.decodeBase64(destFile);

                            response.setCert(newCertInfo.getCertBO());
                            response.setResultCaDigitalResponse(resultCaDigitalResponse);

                            return response;
                        }

                    } catch (Exception ex) {
                        // Exceptions while logging in, reading the PIN, installing or converting
                        // the new certificate are all reported as INSTALL_CERT_FAIL.
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.INSTALL_CERT_FAIL);
                        return response;
                    }



                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/checkTransactionVtpay")
    public static ObjectResponse checkTransactionVtpay(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkTransactionVtpay(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/checkTransactionVtpayForCust")
    public static ObjectResponse checkTransactionVtpayForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return checkTransactionVtpay(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Asks the remote service for the state of the transaction tied to this certificate and
     * returns its reply without reading it.
     */
    public static ObjectResponse checkTransactionVtpay(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts =objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();

                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .checkTransactionVtpay(logInfo, serialCts, idNo, tin, clientType, clientCert);
                    logger.info("FunctionController.checkTransactionVtpay() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/generateCSR")
    public static ObjectResponse generateCSR(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return generateCSR(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/generateCSRForCust")
    public static ObjectResponse generateCSRForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return generateCSR(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Asks the token manager for a CSR with key length 2048, using the request's serial as both
     * key label and key id. The CSR is generated on the token of the certificate with that serial
     * and then passed to the remote sendCsr. The PIN is entered at most in getPrivateKeyEntry's
     * dialog and is reused from the cache for genCSR.
     */
    public static ObjectResponse generateCSR(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber().trim()
                .isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            // The map is fetched before the lookup so that login and getPwd below use the same
            // cache.
            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {

                if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                    .trim().isEmpty()) {
                    response.setError(ObjectError.NOT_FOUND_CERT);
                    return response;
                }

                try {

                    // getCertBySerial already reloads on a miss. selectCert(String) then reloads
                    // once more before NOT_FOUND_CERT is reported, and no dialog is shown.
                    certInfo = getCertBySerial(objectRequest.getSerialNumber());
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        certInfo = selectCert(objectRequest.getSerialNumber());
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            response.setError(ObjectError.NOT_FOUND_CERT);
                            return response;
                        }
                    }
                } catch (Exception ex) {
                    // A lookup exception only records GET_CERT_FAILER and carries on. certInfo is
                    // then null, so getPrivateKeyEntry returns null without replacing the error,
                    // and the request ends with GET_CERT_FAILER.
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.GET_CERT_FAILER);
                }

                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                // The key itself is not used for the CSR. Getting it proves the PIN is correct and
                // caches the PIN for getPwd.
                logger.info("FunctionController.generateCSR() key="+key);
                if (key == null) {
                    return response;
                }

                String pwd = getPwd(response, certInfo, pkcs11Secure);
                logger.info("FunctionController.generateCSR() pwd="+(pwd == null ? "NULL" : "***"));
                if (pwd == null) {
                    response.setError(ObjectError.LOGIN_FAIL);
                    return response;
                }
                logger.info("FunctionController.generateCSR() certInfo="+certInfo);
                if (certInfo == null) {
                    response.setError(ObjectError.NOT_FOUND_CERT);
                    return response;
                }

                USBTokenInfo usbTokenInfo = certInfo.getUsbInfo();
                if (usbTokenInfo == null) {
                    response.setError(ObjectError.LOGIN_FAIL);
                    return response;
                }

                String label =objectRequest.getSerialNumber();
                // The token is chosen through the existing certificate's token info, so the CSR is
                // made on the device that holds that certificate.
                String tokenName = usbTokenInfo.getTokenName();
                int keyLength = 2048;
                String keyId =objectRequest.getSerialNumber();


                String csr = ExtendToolApplication.getTokenManager().genCSR(tokenName, pwd, keyLength, label, keyId);
                // A null CSR is the only failure that genCSR can signal here. The remote reply
                // that follows is returned without checking its error code.
                if (csr == null) {
                    response.setError(ObjectError.GENERATE_CSR_FAIL);
                    return response;
                }

                    // Send the generated CSR to the web service
                    response.setCert(certInfo.getCertBO());
                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";
                    String staffCode =objectRequest.getStaffCode();
                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .sendCsr(logInfo, objectRequest.getSerialNumber(), idNo, tin, csr, staffCode, clientType, clientCert);

                    logger.info("FunctionController.generateCSR() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

            } catch (Exception ex) {
                // Any failure between login and the remote call in this block is reported as
                // SIGN_HASH_BASE64_ERROR, the same code the hash-signing handlers use.
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/sendCsr")
    public static ObjectResponse sendCsr(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendCsr(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/sendCsrForCust")
    public static ObjectResponse sendCsrForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendCsr(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Forwards a CSR supplied by the page, not one generated here, to the same remote sendCsr that
     * generateCSR uses. No token login is involved.
     */
    public static ObjectResponse sendCsr(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String csr =objectRequest.getCsr();
                    String staffCode =objectRequest.getStaffCode();
                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .sendCsr(logInfo, serialCts, idNo, tin, csr, staffCode, clientType, clientCert);

                    logger.info("FunctionController.sendCsr() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    @RequestMapping("/sendInfoForSupport")
    public static ObjectResponse sendInfoForSupport(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendInfoForSupport(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_AM);
    }

    @RequestMapping("/sendInfoForSupportForCust")
    public static ObjectResponse sendInfoForSupportForCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return sendInfoForSupport(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Sends the request's contact email and phone, together with the certificate identifiers, to
     * the remote support call, and returns the reply unchanged.
     */
    public static ObjectResponse sendInfoForSupport(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts =objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String emailEinvoice =objectRequest.getEmailEinvoice();
                    String telePhone =objectRequest.getTelePhone();
                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .sendInfoForSupport(logInfo, serialCts, idNo, tin, emailEinvoice,
                            telePhone, clientType, clientCert);

                    logger.info("FunctionController.sendInfoForSupport() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Only checks the session; note the negation. A valid session returns an empty response with
     * no error, and an invalid one returns SESSION_ID_INVALID.
     */
    @Deprecated
    @RequestMapping("/checkTransactionVtpayResult")
    public static ObjectResponse checkTransactionVtpayResult(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (!checkSessionIDInvalid(objectRequest)) {
                return response;
            }

            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Closes the application once a valid session is presented. shutdownContext does the same
     * without a session id.
     */
    @RequestMapping("/closeApp")
    public static ObjectResponse closeApp(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            // Close APP
            ExtendToolApplication.closeApp();

            return response;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Signs a hash the caller has already computed. The Base64 hash is decoded, checked against
     * hashAlg, given the matching prefix, and signed with the token's private key; the result is
     * returned Base64-encoded in signatureBase64. With no serial the certificate is chosen in a
     * dialog, and with a serial it is looked up with no dialog.
     */
    @RequestMapping("/signHash")
    public static ObjectResponse signHash(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        // The response starts in the error state. Any early return that does not set its own code,
        // such as a null certificate reaching getPrivateKeyEntry, still reports
        // SIGN_HASH_BASE64_ERROR, and only setError(null) after encoding marks success.
        response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getHashBase64() == null) {
                response.setError(ObjectError.HASH_BASE64_NULL);
                return response;
            }


            byte[] hash = null;
            try {
                // Spaces become "+" again because a Base64 value sent through form or query
                // encoding has its "+" decoded to a space. For example, "ab c" is restored to
                // "ab+c" before decoding.
                final String hashBase64 = objectRequest.getHashBase64().replace(" ", "+");
                hash = CommonUtils.decodeBase64(hashBase64);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.HASH_BASE64_INVALID);
                return response;
            }

            // The algorithm is checked after decoding, so a request with both a bad hash and a bad
            // algorithm reports HASH_BASE64_INVALID.
            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if (resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }


            // A null hashAlg passes validation and gets the SHA-1 prefix here, so a request that
            // does not name an algorithm is signed as SHA-1.
            final byte[] digestInfoPrefix = getDigestInfoPrefix(objectRequest.getHashAlg());
            if (digestInfoPrefix == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }

            // The map is fetched before the certificate is chosen, so a PIN entered during this
            // call is cached in the session for the next call.
            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {

                // Without a serial the user picks in a modal chooser, which blocks the request
                // until answered. With a serial no dialog is shown, and NOT_FOUND_CERT is reported
                // only after the reloads.
                if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                    .trim().isEmpty()) {
                    certInfo = selectCert();

                    if (certInfo == null || certInfo.getCertBO() == null) {
                        response.setError(ObjectError.NON_SELECT_CERT);
                        return response;
                    }
                } else {

                    try {

                        certInfo = getCertBySerial(objectRequest.getSerialNumber());
                        logger.info(String.valueOf(certInfo));
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            certInfo = selectCert(objectRequest.getSerialNumber());
                            if (certInfo == null || certInfo.getCertBO() == null) {
                                response.setError(ObjectError.NOT_FOUND_CERT);
                                return response;
                            }
                        }
                    } catch (Exception ex) {
                        // As in generateCSR, a lookup exception leaves certInfo null.
                        // getPrivateKeyEntry then returns null, so the request ends with
                        // GET_CERT_FAILER.
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.GET_CERT_FAILER);
                    }
                }

                // Null here means cancel, a wrong PIN, a token problem or a missing certificate.
                // Returning at once keeps whichever error is already on the response.
                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                if (key == null) {
                    return response;
                }

                // Raw RSA signature over DigestInfo(prefix + hash)
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Encrypt mode with the private key performs the raw RSA private-key operation on
                // prefix plus hash. The output is as long as the key modulus, for example 256
                // bytes for a 2048-bit key.
                cipher.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());
                final byte[] digestInfoValue = ArrayUtils.addAll(digestInfoPrefix, hash);
                final byte[] sigBytes = cipher.doFinal(digestInfoValue);

                try {

                    final String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                    response.setSignatureBase64(signatureBase64);
                    response.setError(null);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                    return response;
                }
            } catch (Exception ex) {
                // Any failure from login through the RSA operation, such as an input too long for
                // the key, is reported as SIGN_HASH_BASE64_ERROR.
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

        // Reached only on success, after the error has been cleared; every failure path returns
        // earlier.
        return response;
    }

    /**
     * Signs raw data instead of a hash. The decoded bytes go through a JCA Signature named by
     * getAlgorithmSignHash, which hashes and signs in one step with the token's private key.
     * Certificate choice, PIN handling and the initial error state work as in signHash, but the
     * default error here is SIGN_DATA_BASE64_ERROR.
     */
    @RequestMapping("/signData")
    public static ObjectResponse signData(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getDataBase64() == null) {
                response.setError(ObjectError.DATA_BASE64_NULL);
                return response;
            }

            byte[] data;
            try {
                // Applies the same space-to-plus repair as signHash, here to the whole data
                // payload.
                final String dataBase64 = objectRequest.getDataBase64().replace(" ", "+");
                data = CommonUtils.decodeBase64(dataBase64);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.DATA_BASE64_INVALID);
                return response;
            }

            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if (resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }


            // Unlike getDigestInfoPrefix, this never returns null for an unknown name, and
            // validateHashAlg has already rejected such names anyway. Null here can only come from
            // an exception.
            final String hashAlgorithmString = getAlgorithmSignHash(objectRequest.getHashAlg());
            if (hashAlgorithmString == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }

            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {
                if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                    .trim().isEmpty()) {
                    certInfo = selectCert();
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        response.setError(ObjectError.NON_SELECT_CERT);
                        return response;
                    }
                } else {

                    try {

                        certInfo = getCertBySerial(objectRequest.getSerialNumber());
                        logger.info(String.valueOf(certInfo));
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            certInfo = selectCert(objectRequest.getSerialNumber());
                            if (certInfo == null || certInfo.getCertBO() == null) {
                                response.setError(ObjectError.NOT_FOUND_CERT);
                                return response;
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.GET_CERT_FAILER);
                    }
                }

                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                if (key == null) {
                    return response;
                }

                final Signature signature = Signature.getInstance(hashAlgorithmString);
                signature.initSign(key.getPrivateKey());
                signature.update(data);
                // update received the whole decoded payload in one call. sign() returns the
                // signature bytes, which are Base64-encoded below, and clearing the error marks
                // success.
                final byte[] sigBytes = signature.sign();

                try {
                    final String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                    response.setSignatureBase64(signatureBase64);
                    response.setError(null);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                    return response;
                }
            } catch (Exception ex) {
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

        return response;
    }

    /**
     * Signs a whole PDF sent in Base64. The file is decoded to a temporary input file and checked
     * with FileUtils.checkFilePDF. PDFSigner then writes the signed copy, using the token key and
     * chain, to a second temporary file, which is checked again and returned in signedFileBase64.
     * Both temporary files are deleted in finally blocks once the key stage is reached.
     */
    @RequestMapping("/signFilePdf")
    public static ObjectResponse signFilePdf(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        // Starts in the error state, like signData. Success is marked only after the signed file
        // has been checked again and encoded.
        response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getFileBase64() == null) {
                response.setError(ObjectError.FILE_BASE64_NULL);
                return response;
            }

            String inputFileSign = null;
            try {
                // decode Base64 to File
                final String fileBase64 = objectRequest.getFileBase64().replace(" ", "+");
                // decodeBase64BinaryToFile returns the path of the written file. A decode failure
                // is only logged here and shows up below as a null path.
                inputFileSign = CommonUtils.decodeBase64BinaryToFile(fileBase64);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            if (inputFileSign == null) {
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            }

            // Valid File input sign
            int checkFilePdf = FileUtils.checkFilePDF(inputFileSign);
            // Every input problem, whether unreadable, password-protected, otherwise protected,
            // missing or not a PDF, maps to FILE_BASE64_INVALID, and only the log line tells them
            // apart. Any other result counts as a usable PDF.
            if (checkFilePdf == PluginConstant.IS_ERROR_READ_PDF) {
                logger.error("File \"" + inputFileSign + "\" bị lỗi");
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            } else if (checkFilePdf == PluginConstant.IS_FILE_PASSWORDED_PDF) {
                logger.error("File \"" + inputFileSign + "\" đã được chọn không phù hợp do bị bảo mật bằng mật khẩu");
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            } else if (checkFilePdf == PluginConstant.IS_FILE_PROTECTED_PDF) {
                logger.error("File \"" + inputFileSign + "\" đã được chọn không phù hợp do ở trạng thái Protected/Secured");
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            } else if (checkFilePdf == PluginConstant.IS_NOT_EXIST_PDF) {
                logger.error("File \"" + inputFileSign + "\" đã được chọn không tồn tại");
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            } else if (checkFilePdf == PluginConstant.IS_NOT_FILE_PDF) {
                logger.error("File \"" + inputFileSign + "\" đã được chọn không phải định dạng PDF");
                response.setError(ObjectError.FILE_BASE64_INVALID);
                return response;
            }

            // Case import success File
            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            // The file is checked before the algorithm, so a broken file with a bad algorithm
            // reports FILE_BASE64_INVALID.
            if (resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }

            final byte[] digestInfoPrefix = getDigestInfoPrefix(objectRequest.getHashAlg());
            if (digestInfoPrefix == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }

            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {
                if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                    .trim().isEmpty()) {
                    certInfo = selectCert();
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        response.setError(ObjectError.NON_SELECT_CERT);
                        return response;
                    }
                } else {

                    try {
                        certInfo = getCertBySerial(objectRequest.getSerialNumber());
                        logger.info(String.valueOf(certInfo));
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            certInfo = selectCert(objectRequest.getSerialNumber());
                            if (certInfo == null || certInfo.getCertBO() == null) {
                                response.setError(ObjectError.NOT_FOUND_CERT);
                                return response;
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.GET_CERT_FAILER);
                    }
                }

                // Valid if cert Null or Empty
                if (certInfo == null || certInfo.getCertBO() == null) {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                if (key == null) {
                    return response;
                }

                // The output goes to a fresh temporary file in java.io.tmpdir. The inner finally
                // deletes it once its content has been encoded into the response or signing has
                // failed.
                final File temp = File
                    .createTempFile("file-signed", ".temp", new File(System.getProperty("java.io.tmpdir")));
                final String outputFileSign = temp.getPath();

                try {
                    // A new BouncyCastle provider is created on every call. Security.addProvider
                    // returns -1 and leaves the provider list unchanged when a provider with that
                    // name is already installed, so only the first call adds it, and its name is
                    // then passed to PDFSigner.
                    final BouncyCastleProvider provider = new     BouncyCastleProvider();
                    Security.addProvider(provider);
                    final PrivateKey pk = key.getPrivateKey();
                    final PDFSigner pdfSigner = new PDFSigner();
                    // The chain comes from the token certificate, and index 0 is taken as the
                    // signer when the default appearance is built.
                    final List<Certificate> certChain = X509Utils.getX509CertChainOfCert(certInfo.getCert());

                    // A missing appearance config is replaced by one built from the signer's CN
                    // through generateDisplayConfigNoDisplay. It is stored back on the request
                    // object, which is then passed to PDFSigner.
                    if (objectRequest.getPdfSignatureConfig() == null) {
                        X509Certificate certSigner = (X509Certificate) certChain.get(0);
                        String contact = X509Utils.getCN(certSigner);
                        objectRequest.setPdfSignatureConfig(PDFSignatureConfig.generateDisplayConfigNoDisplay(contact,"",""));
                    }

                    // A missing timestamp config becomes a TSAConfig with timestamping switched
                    // off, so PDFSigner always receives a non-null config.
                    if (objectRequest.getTimestampConfig() == null) {
                        objectRequest.setTimestampConfig(new TSAConfig());
                        objectRequest.getTimestampConfig().setUseTimestamp(false);
                    }

                    // The hash defaults to SHA256 when none is given, unlike signHash, where a
                    // missing algorithm means SHA-1. The name is trimmed and upper-cased, and the
                    // signature is built as CMS with RSA through the registered provider.
                    if (pdfSigner.sign(key, inputFileSign, outputFileSign, X509Utils.convertToCertificateArray(certChain), pk,
                        objectRequest.getHashAlg() == null ? "SHA256" : objectRequest.getHashAlg().trim().toUpperCase(), "RSA",
                        provider.getName(), MakeSignature.CryptoStandard.CMS, objectRequest.getPdfSignatureConfig(),objectRequest.getTimestampConfig())) {

                        // Valid File output sign
                        checkFilePdf = FileUtils.checkFilePDF(outputFileSign);
                        // Only a read error, a missing file or a non-PDF result fails the output
                        // check; any other result is accepted.
                        if (checkFilePdf == PluginConstant.IS_ERROR_READ_PDF) {
                            logger.error("File kết quả \"" + outputFileSign + "\" bị lỗi");
                            response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                            return response;
                        } else if (checkFilePdf == PluginConstant.IS_NOT_EXIST_PDF) {
                            logger.error("File kết quả \"" + outputFileSign + "\" đã được chọn không tồn tại");
                            response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                            return response;
                        } else if (checkFilePdf == PluginConstant.IS_NOT_FILE_PDF) {
                            logger.error("File kết quả \"" + outputFileSign + "\" đã được chọn không phải định dạng PDF");
                            response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                            return response;
                        }


                        // The output is read back from disk after the checks and before the
                        // finally block deletes it.
                        final String signedFileBase64 = CommonUtils.encodeFileToBase64Binary(outputFileSign);
                        response.setSignedFileBase64(signedFileBase64);
                        response.setError(null);
                    } else {
                        response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                        return response;
                    }
                } catch (Exception ex) {
                    // An exception here is only logged. The response keeps its initial
                    // SIGN_DATA_BASE64_ERROR because setError(null) runs only on full success.
                    logger.error("Exception", ex);
                } finally {
                    // Runs whether signing succeeded or not. The Base64 copy in the response is
                    // all that remains of the output.
                    temp.delete();
                }
            } catch (Exception ex) {
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                return response;
            } finally {
                // Deletes the decoded input after signing has finished or failed. inputFileSign is
                // non-null here because a null path returned earlier.
                new File(inputFileSign).delete();
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

        return response;
    }

    /**
     * Returns fixed product labels from PluginConstant together with the running APP_OPTION. No
     * session is needed, so a page can call this before getSession.
     */
    @RequestMapping("/getAbout")
    public ObjectResponse getAbout(HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();
        final String version = PluginConstant.VERSION_LABEL;
        final String author = PluginConstant.AUTHOR_LABEL;
        final String company = PluginConstant.COMPANY;
        final String email = PluginConstant.EMAIL;
        final String appCode = ExtendToolApplication.APP_OPTION;

        final About about = new About(version, author, company, email, appCode);
        response.setAbout(about);
        return response;
    }

    @RequestMapping("/receiveBase64ToViewPYC")
    public static ObjectResponse receiveBase64ToViewPYC(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return receiveBase64ToViewPYC(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Needs no session and no certificate. It calls the remote generatePYC and copies the reply's
     * urlPYC into the response; a remote exception gives GET_CERT_FAILER.
     */
    public static ObjectResponse receiveBase64ToViewPYC(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();

        try {
            try {

                final String logInfo = "";
                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.generatePYC(logInfo);

                logger.info("FunctionController.receiveBase64ToViewPYC() response="+CommonUtils.toString(resultCaDigitalResponse));
                if (resultCaDigitalResponse != null) {
                    response.setUrlPYC(resultCaDigitalResponse.getUrlPYC());
                    String destFile = response.getUrlPYC();
                    CommonUtils.decodeBase64(destFile);
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        logger.info(response.getUrlPYC());
        return response;
    }


    @RequestMapping("/getlistProvinceToolGH")
    public static ObjectResponse getlistProvinceToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getlistProvinceToolGH(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }


    /**
     * After the session check, fetches the remote province list and returns it in lstArea. No
     * request field is sent to the remote call.
     */
    public static ObjectResponse getlistProvinceToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        if (checkSessionIDInvalid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        objectRequest.setProvince(objectRequest.getAreaCode());

        try {
            final String logInfo = "";
            ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.getlistProvinceToolGH(logInfo);

            logger.info("FunctionController.getlistProvinceToolGH() response="+CommonUtils.toString(resultCaDigitalResponse));
            if (resultCaDigitalResponse != null) {
                response.setLstArea(resultCaDigitalResponse.getLstArea());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    @RequestMapping("/getlistAreaInsByParentCodeToolGH")
    public static ObjectResponse getlistAreaInsByParentCodeToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getlistAreaInsByParentCodeToolGH(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }


    /**
     * Sends areaCode, the parent code chosen on the page, to the remote service and returns the
     * child areas in lstArea.
     */
    public static ObjectResponse getlistAreaInsByParentCodeToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        if (checkSessionIDInvalid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        final String areaCode = objectRequest.getAreaCode();
        objectRequest.setProvince(areaCode);
        logger.info("getlistAreaInsByParentCodeToolGH district:" + areaCode);
        logger.info("getlistAreaInsByParentCodeToolGH objectRequest.setProvince(areaCode)" + objectRequest.getProvince());
        try {
            final String logInfo = "";
            ResultCaDigitalResponse resultCaDigitalResponse =ws.BccsWS.getlistAreaInsByParentCodeToolGH(logInfo, areaCode);

            logger.info("FunctionController.getlistAreaInsByParentCodeToolGH() response="+CommonUtils.toString(resultCaDigitalResponse));
            if (resultCaDigitalResponse != null) {
                response.setLstArea(resultCaDigitalResponse.getLstArea());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        logger.info(response.getUrlPYC());
        return response;
    }

    @RequestMapping("/getAreaByProvinceDistrictPrecinctToolGH")
    public static ObjectResponse getAreaByProvinceDistrictPrecinctToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return getAreaByProvinceDistrictPrecinctToolGH(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }


    /**
     * Sends the request's province and district to the remote area lookup and returns the matching
     * areas in lstArea.
     */
    public static ObjectResponse getAreaByProvinceDistrictPrecinctToolGH(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }

        ObjectResponse response = new ObjectResponse();

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        if (checkSessionIDInvalid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        final String province = objectRequest.getProvince();
        final String district = objectRequest.getDistrict();

        logger.info("FunctionController.getAreaByProvinceDistrictPrecinctToolGH() precinct:" + province + "getAreaByProvinceDistrictPrecinctToolGH district:" + district);
        try {
            final String logInfo = "";
            ResultCaDigitalResponse  resultCaDigitalResponse = ws.BccsWS.getAreaByProvinceDistrictPrecinctToolGH(logInfo, province, district);

            logger.info("FunctionController.getAreaByProvinceDistrictPrecinctToolGH() response="+CommonUtils.toString(resultCaDigitalResponse));
            if (resultCaDigitalResponse != null) {
                response.setLstArea(resultCaDigitalResponse.getLstArea());
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    @RequestMapping("/savePreOrderExtendTool")
    public static ObjectResponse savePreOrderExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return savePreOrderExtendTool(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }

    /**
     * Saves a pre-order for the certificate with the given serial. It sends the certificate
     * identifiers, the staff code and the chosen areaCode, province, district and precinct to the
     * remote service. The reply is returned in full, and its lstArea is also copied to the top
     * level of the response.
     */
    public static ObjectResponse savePreOrderExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        if (checkSessionIDInvalid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
        if (certInfo == null) {
            response.setError(ObjectError.NOT_FOUND_CERT);
            return response;
        }

        response.setCert(certInfo.getCertBO());
        final CertificateBO certBO = certInfo.getCertBO();
        String staffCode = objectRequest.getStaffCode();
        String tin = certBO.getTin();
        String idNo = certBO.getIdNo();
        String clientCert = certBO.getCertBase64();
        String serialCts=objectRequest.getSerialNumber();
        final String province = objectRequest.getProvince();
        final String district = objectRequest.getDistrict();
        final String precinct = objectRequest.getPrecinct();
        final String areaCode = objectRequest.getAreaCode();
        logger.info("FunctionController.savePreOrderExtendTool() areaCode:" + areaCode);
        logger.info("FunctionController.savePreOrderExtendTool() province:" + province);
        logger.info("FunctionController.savePreOrderExtendTool() district:" + district);
        logger.info("FunctionController.savePreOrderExtendTool() precinct:" + precinct);

        try {
            final String logInfo = "";
            ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.savePreOrderExtendTool(logInfo, serialCts, idNo, tin , staffCode, clientType, clientCert, areaCode, district, province, precinct);

            logger.info("FunctionController.savePreOrderExtendTool() response="+CommonUtils.toString(resultCaDigitalResponse));
            if (resultCaDigitalResponse != null) {
                response.setLstArea(resultCaDigitalResponse.getLstArea());
            }
            response.setResultCaDigitalResponse(resultCaDigitalResponse);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    @RequestMapping("/cancelOrderExtendTool")
    public static ObjectResponse cancelOrderExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return cancelOrderExtendTool(objectRequestSimple, request, PluginConstant.CLIENT_TYPE_CUST);
    }

        /**
         * Cancels the pending order for the certificate with the given serial through the remote
         * service. It uses the same identifiers as the pre-order call but no area codes.
         */
        public static ObjectResponse cancelOrderExtendTool(ObjectRequestSimple objectRequestSimple,
            HttpServletRequest request, String clientType) {
            if (isNotValidRequest(request)) {
                return null;
            }
            final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
            ObjectResponse response = new ObjectResponse();
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
            if (certInfo == null) {
                response.setError(ObjectError.NOT_FOUND_CERT);
                return response;
            }

            response.setCert(certInfo.getCertBO());
            final CertificateBO certBO = certInfo.getCertBO();

            String staffCode = objectRequest.getStaffCode();
            String tin = certBO.getTin();
            String idNo = certBO.getIdNo();
            String clientCert = certBO.getCertBase64();
            String serialCts=objectRequest.getSerialNumber();

            logger.info("cancelOrderExtendTool serialCts:" + serialCts);
            try {
                final String logInfo = "";
                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.cancelOrderExtendTool(logInfo, serialCts, idNo, tin , staffCode, clientType, clientCert);

                logger.info("FunctionController.cancelOrderExtendTool() response="+CommonUtils.toString(resultCaDigitalResponse));
                if (resultCaDigitalResponse != null) {
                    response.setLstArea(resultCaDigitalResponse.getLstArea());
                }
                response.setResultCaDigitalResponse(resultCaDigitalResponse);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.PROCESS_ERROR);
            }

            return response;
        }

    @RequestMapping("/updateOrderExtendTool")
    public static ObjectResponse updateOrderExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        return updateOrderExtendTool(objectRequestSimple,request,PluginConstant.CLIENT_TYPE_CUST);
    }


    /**
     * Sends a new area code for the certificate's order to the remote service. A remote exception
     * here is reported as GET_CERT_FAILER, not PROCESS_ERROR.
     */
    public static ObjectResponse updateOrderExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request, String clientType) {
        if (isNotValidRequest(request)) {
            return null;
        }
        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        if (checkSessionIDInvalid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
        if (certInfo == null) {
            response.setError(ObjectError.NOT_FOUND_CERT);
            return response;
        }

        response.setCert(certInfo.getCertBO());
        final CertificateBO certBO = certInfo.getCertBO();

        String staffCode = objectRequest.getStaffCode();
        String tin = certBO.getTin();
        String idNo = certBO.getIdNo();
        String clientCert = certBO.getCertBase64();
        String serialCts=objectRequest.getSerialNumber();
        String areaCode = objectRequest.getAreaCode();
        logger.info("updateOrderExtendTool areaCode:" + areaCode);

        try {
            try {
                final String logInfo = "";
                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.updateOrderExtendTool(logInfo, serialCts, idNo, tin , staffCode, clientType, clientCert, areaCode);

                logger.info("FunctionController.updateOrderExtendTool() response="+CommonUtils.toString(resultCaDigitalResponse));

                response.setResultCaDigitalResponse(resultCaDigitalResponse);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    /**
     * Checks the user and manager inputs against the remote service for the given serial. A reply
     * with a null, blank or "00" error code is returned in full. Any other code becomes an error
     * that pairs PROCESS_ERROR's code with the remote description.
     */
    @RequestMapping("/checkUserDtv")
    public static ObjectResponse checkUserDtv( ObjectRequestSimple objectRequestSimple,
            HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            String inputUser = objectRequest.getInputUser();
            String inputUserMg = objectRequest.getInputUserMg();
            String serialCts =objectRequest.getSerialNumber();

            try {

                final String logInfo = "";
                // Uses the imported BccsWS class directly. The other handlers write the fully
                // qualified ws.BccsWS, which is the same class.
                ResultCaDigitalResponse resultCaDigitalResponse = BccsWS.checkUserDtv(logInfo, inputUser, inputUserMg , serialCts);
                logger.info("FunctionController.checkUserDtv() response="+CommonUtils.toString(resultCaDigitalResponse));

                // A null reply is reported as PROCESS_ERROR, so the page can tell it apart from a
                // reply that carries the service's own message.
                if (resultCaDigitalResponse == null){
                    response.setError(ObjectError.PROCESS_ERROR);
                    return response;
                }
                else if (resultCaDigitalResponse.getErrorCode() == null
                        || resultCaDigitalResponse.getErrorCode().trim().isEmpty()
                        || "00".equals(resultCaDigitalResponse.getErrorCode())) {
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;
                } else {
                    // For example, a reply with some other error code and description D becomes an
                    // ObjectError with PROCESS_ERROR's code and message D.
                    response.setError(new ObjectError( ObjectError.PROCESS_ERROR.getErrorCode(), resultCaDigitalResponse.getDescription()));
                    return response;
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.PROCESS_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }


    /**
     * Needs no session id. It returns the token manager's device list as a string array, not
     * wrapped in an ObjectResponse.
     */
    @RequestMapping("/getUsbList")
    public static String[] getUsbList(HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        return ExtendToolApplication.getTokenManager().getUsbList();
    }

        /**
         * Passes the offset login request straight to the token manager and returns its response.
         * No session check is applied, and the input is logged through its toString.
         */
        @PostMapping(value = "/login-offset")
        public static ObjectResponse loginOffset(OffsetRequest input, HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        logger.info("INPUT=" + input);
        return ExtendToolApplication.getTokenManager().loginOffset(input);
    }

    /**
     * Serialises offsetCert: requests arrive on separate server threads, and only one offset
     * operation at a time runs against the token manager.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Later callers block until the current offset finishes. The lock is released in finally even
     * when offsetCert throws, and the exception then propagates because the method declares throws
     * Exception.
     */
    @PostMapping(value = "/offset-cert")
    public static ObjectResponse offsetCert(OffsetRequest input, HttpServletRequest request) throws Exception {
        if (isNotValidRequest(request)) {
            return null;
        }
        logger.info("INPUT=" + input);
        try {
            logger.info("Lock");
            lock.lock();
            logger.info("Pass lock - start business");
            final ObjectResponse objectResponse = ExtendToolApplication.getTokenManager().offsetCert(input);
            logger.info("Pass lock - end business");
            return objectResponse;
        } finally {
            logger.info("Unlock");
            lock.unlock();
        }
    }

    /**
     * Closes the application after only the local-caller check, with no session id, unlike
     * /closeApp.
     */
    @PostMapping(value = "/shutdownContext")
    public void shutdownContext(HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return;
        }
        ExtendToolApplication.closeApp();
    }

    /**
     * Requires custType and requestType and passes them to the remote profile-upload list; no
     * certificate is involved. If either field is missing, REQUEST_NULL is returned.
     */
    @RequestMapping("/getListProfileUploadForExtendTool")
    public static ObjectResponse getListProfileUploadForExtendTool(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getCustType() == null ) {
                response.setError(ObjectError.REQUEST_NULL);
                return response;
            }

            if (objectRequest.getRequestType() == null ) {
                response.setError(ObjectError.REQUEST_NULL);
                return response;
            }

            try {

                String logInfo = "";

                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.getListProfileUploadForExtendTool(logInfo, objectRequest.getCustType(), objectRequest.getRequestType());
                logger.info("FunctionController.getListProfileUploadForExtendTool() response="+CommonUtils.toString(resultCaDigitalResponse));
                response.setResultCaDigitalResponse(resultCaDigitalResponse);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }
    @PostMapping(value ="/generatePYCChangeCustInfo")
    public static ObjectResponse generatePYCChangeCustInfo(@RequestBody ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber().trim()
                .isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts = objectRequest.getSerialNumber();
            CertInfo certInfo = null;

            try {

                    // Looks in the cache, reloads on a miss, then reloads once more through
                    // selectCert(String). There is no dialog fallback, so an unknown serial gives
                    // NOT_FOUND_CERT.
                    certInfo = getCertBySerial(objectRequest.getSerialNumber());
                    logger.info(String.valueOf(certInfo));
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        certInfo = selectCert(objectRequest.getSerialNumber());
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            response.setError(ObjectError.NOT_FOUND_CERT);
                            return response;
                        }
                    }

                CertificateBO certBO = certInfo.getCertBO();
                String clientCert = certBO.getCertBase64();

                try {
                    final String logInfo = "";
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .generatePYCChangeCustInfo(logInfo, serialCts, clientCert,objectRequest.getCustomerCa(), objectRequest.getListRecord());

                    logger.info("FunctionController.generatePYCChangeCustInfo() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.PROCESS_ERROR);
                    return response;
                }


            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.PROCESS_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Signs the hash of the change-customer form the same way as signHash. It then sends the
     * Base64 signature, serial, certificate and transId to the remote service and returns the
     * reply. A missing transId is reported as GET_CERT_FAILER.
     */
    @PostMapping(value = "/signPycChangeCustInfo")
    public static ObjectResponse signPycChangeCustInfo(@RequestBody ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            // transId is checked before the hash is decoded, so a request missing it reports
            // GET_CERT_FAILER even if its hash is invalid too.
            if (objectRequest.getTransId() == null || objectRequest.getTransId()
                .trim().isEmpty()) {
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

            String transId = objectRequest.getTransId();
            String serialCts =objectRequest.getSerialNumber();

            if (objectRequest == null || objectRequest.getHashBase64() == null) {
                response.setError(ObjectError.HASH_BASE64_NULL);
                return response;
            }


            byte[] hash = null;
            try {
                final String hashBase64 = objectRequest.getHashBase64().replace(" ", "+");
                hash = CommonUtils.decodeBase64(hashBase64);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.HASH_BASE64_INVALID);
                return response;
            }

            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if (resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }


            final byte[] digestInfoPrefix = getDigestInfoPrefix(objectRequest.getHashAlg());
            if (digestInfoPrefix == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }

            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {

                    certInfo = getCertBySerial(objectRequest.getSerialNumber());
                    logger.info(String.valueOf(certInfo));
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        certInfo = selectCert(objectRequest.getSerialNumber());
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            response.setError(ObjectError.NOT_FOUND_CERT);
                            return response;
                        }
                    }

                CertificateBO certBO = certInfo.getCertBO();
                String clientCert = certBO.getCertBase64();

                // Login runs after the lookup and before signing, so a cancelled PIN dialog
                // returns USER_CANCLE_SIGN before anything is sent to the remote service.
                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                if (key == null) {
                    return response;
                }

                // Performs the same raw RSA operation over prefix plus hash as signHash; only what
                // happens to the signature afterwards is different.
                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());
                final byte[] digestInfoValue = ArrayUtils.addAll(digestInfoPrefix, hash);
                final byte[] sigBytes = cipher.doFinal(digestInfoValue);

                try {

                    final String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                    try {
                        final String logInfo = "";
                        // Only the signature is sent, not the signed document. It goes with the
                        // serial, the certificate's Base64 and transId.
                        ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                            .signPycChangeCustInfo(logInfo, serialCts, signatureBase64, clientCert, transId);

                        logger.info("FunctionController.signPycChangeCustInfo() response="+CommonUtils.toString(resultCaDigitalResponse));
                        response.setResultCaDigitalResponse(resultCaDigitalResponse);
                        return response;

                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.GET_CERT_FAILER);
                        return response;
                    }

                } catch (Exception ex) {
                    // An encoding failure is logged and falls through to the final return, which
                    // sends the response with SIGN_HASH_BASE64_ERROR.
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                }

            } catch (Exception ex) {
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

        return response;
    }

    /**
     * Asks the remote service whether a change-customer request already exists for the serial. No
     * certificate lookup is done, so the serial need not be on a token.
     */
    @PostMapping(value = "/checkExistRequestChangeCustomer")
    public static ObjectResponse checkExistRequestChangeCustomer( @RequestBody ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            String serialCts =objectRequest.getSerialNumber();

            try {

                final String logInfo = "";
                ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS.checkExistRequestChangeCustomer(logInfo, serialCts);
                logger.info("FunctionController.checkExistRequestChangeCustomer() response="+CommonUtils.toString(resultCaDigitalResponse));
                response.setResultCaDigitalResponse(resultCaDigitalResponse);


            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.PROCESS_ERROR);
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
        }

        return response;
    }

    /**
     * Follows the same flow as generateCSR, but transId is required and the CSR goes to the remote
     * change-customer call, which also receives transId.
     */
    @RequestMapping("/generateCSRForChangeCust")
    public static ObjectResponse generateCSRForChangeCust(ObjectRequestSimple objectRequestSimple,
            HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber().trim()
                .isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            // transId is checked before the token is touched, so a missing one never prompts for a
            // PIN; it is reported as GET_CERT_FAILER.
            if (objectRequest.getTransId() == null || objectRequest.getTransId().trim().isEmpty()) {
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }
            String transId=objectRequest.getTransId();


            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {

                if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                    .trim().isEmpty()) {
                    response.setError(ObjectError.NOT_FOUND_CERT);
                    return response;
                }

                try {

                    certInfo = getCertBySerial(objectRequest.getSerialNumber());
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        certInfo = selectCert(objectRequest.getSerialNumber());
                        if (certInfo == null || certInfo.getCertBO() == null) {
                            response.setError(ObjectError.NOT_FOUND_CERT);
                            return response;
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.GET_CERT_FAILER);
                }

                // As in generateCSR, the key is only proof that the PIN works. That PIN is cached
                // for the getPwd call below.
                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                logger.info("FunctionController.generateCSRForChangeCust() key="+key);
                if (key == null) {
                    return response;
                }

                String pwd = getPwd(response, certInfo, pkcs11Secure);
                logger.info("FunctionController.generateCSRForChangeCust() pwd="+(pwd == null ? "NULL" : "***"));
                if (pwd == null) {
                    response.setError(ObjectError.LOGIN_FAIL);
                    return response;
                }
                logger.info("FunctionController.generateCSRForChangeCust() certInfo="+certInfo);
                if (certInfo == null) {
                    response.setError(ObjectError.NOT_FOUND_CERT);
                    return response;
                }

                USBTokenInfo usbTokenInfo = certInfo.getUsbInfo();
                if (usbTokenInfo == null) {
                    response.setError(ObjectError.LOGIN_FAIL);
                    return response;
                }

                String label =objectRequest.getSerialNumber();
                String tokenName = usbTokenInfo.getTokenName();
                int keyLength = 2048;
                String keyId =objectRequest.getSerialNumber();


                String csr = ExtendToolApplication.getTokenManager().genCSR(tokenName, pwd, keyLength, label, keyId);
                if (csr == null) {
                    response.setError(ObjectError.GENERATE_CSR_FAIL);
                    return response;
                }

                    // Send the generated CSR to the web service
                    response.setCert(certInfo.getCertBO());
                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";
                    String staffCode =objectRequest.getStaffCode();
                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .generateCSRForChangeCust(logInfo, objectRequest.getSerialNumber(), idNo, tin, csr, staffCode, clientCert, transId);

                    logger.info("FunctionController.generateCSRForChangeCust() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

            } catch (Exception ex) {
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Runs the status query for the change-customer flow. It differs from checkCertStatus by
     * requiring transId and by not sending a client type.
     */
    @RequestMapping("/checkCertStatusForChangeCust")
    public static ObjectResponse checkCertStatusForChangeCust(ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            if (objectRequest.getTransId() == null || objectRequest.getTransId()
                .trim().isEmpty()) {
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

            String transId = objectRequest.getTransId();
            String serialCts =objectRequest.getSerialNumber();

            try {

                CertInfo certInfo = getCertBySerial(objectRequest.getSerialNumber());
                if (certInfo != null && certInfo.getCertBO() != null) {
                    logger.info(String.valueOf(certInfo));
                    response.setCert(certInfo.getCertBO());

                    final CertificateBO certBO = certInfo.getCertBO();
                    final String logInfo = "";

                    String tin =certBO.getTin();
                    String idNo =certBO.getIdNo();
                    String staffCode =objectRequest.getStaffCode();
                    String clientCert = certBO.getCertBase64();
                    ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                        .checkCertStatusForChangeCust(logInfo, serialCts, idNo, tin, staffCode, clientCert, transId);

                    logger.info("FunctionController.checkCertStatusForChangeCust() response="+CommonUtils.toString(resultCaDigitalResponse));
                    response.setResultCaDigitalResponse(resultCaDigitalResponse);
                    return response;

                } else {
                    response.setError(ObjectError.NON_SELECT_CERT);
                    return response;
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }
    /**
     * Signs the hash of the handover record as signPycChangeCustInfo does and sends the signature
     * to the remote service. When the reply carries a new certificate, it is installed on the same
     * token with the PIN cached during signing. Reply checks, install and response fields match
     * installCert.
     */
    @PostMapping(value = "/signBBBGChangeCustInfo")
    public static ObjectResponse signBBBGChangeCustInfo(@RequestBody ObjectRequestSimple objectRequestSimple,
        HttpServletRequest request) {

        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }

        final ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {

            if (checkSessionIDInvalid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest.getSerialNumber() == null || objectRequest.getSerialNumber()
                .trim().isEmpty()) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            if (objectRequest.getTransId() == null || objectRequest.getTransId()
                .trim().isEmpty()) {
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }


            String transId = objectRequest.getTransId();
            String serialCts =objectRequest.getSerialNumber();
            if (objectRequest == null || objectRequest.getHashBase64() == null) {
                response.setError(ObjectError.HASH_BASE64_NULL);
                return response;
            }


            byte[] hash = null;
            try {
                final String hashBase64 = objectRequest.getHashBase64().replace(" ", "+");
                hash = CommonUtils.decodeBase64(hashBase64);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setError(ObjectError.HASH_BASE64_INVALID);
                return response;
            }

            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if (resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }


            final byte[] digestInfoPrefix = getDigestInfoPrefix(objectRequest.getHashAlg());
            if (digestInfoPrefix == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }

            HashMap<String, Pkcs11Secure> pkcs11Secure = GetPkcs11Secure(objectRequest);
            if (pkcs11Secure == null) {
                pkcs11Secure = new HashMap<>();
            }

            CertInfo certInfo = null;
            try {

                // There is no dialog fallback: if neither lookup finds the serial, the call ends
                // with NOT_FOUND_CERT before any PIN is asked.
                certInfo = getCertBySerial(objectRequest.getSerialNumber());
                logger.info(String.valueOf(certInfo));
                if (certInfo == null || certInfo.getCertBO() == null) {
                    certInfo = selectCert(objectRequest.getSerialNumber());
                    if (certInfo == null || certInfo.getCertBO() == null) {
                        response.setError(ObjectError.NOT_FOUND_CERT);
                        return response;
                    }
                }

                CertificateBO certBO = certInfo.getCertBO();
                String clientCert = certBO.getCertBase64();

                // Logging in here also stores the PIN that the install step below reads with
                // getPwd.
                PrivateKeyEntry key = getPrivateKeyEntry(response, certInfo, pkcs11Secure);
                if (key == null) {
                    return response;
                }

                final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());
                final byte[] digestInfoValue = ArrayUtils.addAll(digestInfoPrefix, hash);
                final byte[] sigBytes = cipher.doFinal(digestInfoValue);

                try {

                    final String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                    try {
                        final String logInfo = "";
                        ResultCaDigitalResponse resultCaDigitalResponse = ws.BccsWS
                            .signBBBGChangeCustInfo(logInfo, serialCts, signatureBase64, clientCert, transId);

                        logger.info("FunctionController.signBBBGChangeCustInfo() response="+CommonUtils.toString(resultCaDigitalResponse));

                        // Checks the reply as installCert does. No reply, an error code other than
                        // "00", or a missing certificate each stop the call before the token is
                        // written.
                        if (resultCaDigitalResponse == null){
                            response.setError(ObjectError.PROCESS_WS_ERROR);
                            return response;
                        }
                        else if (!"00".equals(resultCaDigitalResponse.getErrorCode() )) {
                            response.setResultCaDigitalResponse(resultCaDigitalResponse);
                            return response;
                        }
                        else if (resultCaDigitalResponse.getCert() == null || resultCaDigitalResponse.getCert().isEmpty()) {
                            response.setError(ObjectError.INSTALL_CERT_FAIL);
                            return response;
                        }

                        try {

                            // getPwd finds the PIN because getPrivateKeyEntry above has just
                            // logged in with this map and certificate.
                            String pwd = getPwd(response, certInfo, pkcs11Secure);
                            if (pwd == null) {
                                response.setError(ObjectError.LOGIN_FAIL);
                                return response;
                            }

                            USBTokenInfo usbTokenInfo = certInfo.getUsbInfo();
                            if (usbTokenInfo == null) {
                                response.setError(ObjectError.LOGIN_FAIL);
                                return response;
                            }

                            String tokenName = usbTokenInfo.getTokenName();
                            String certBase64 = resultCaDigitalResponse.getCert();

                            // Installs on the token of the certificate that signed, found by its
                            // token name, using the PIN cached by getPrivateKeyEntry.
                            boolean result = ExtendToolApplication.getTokenManager().installCert(tokenName, pwd, certBase64, null);
                            if (!result) {
                                response.setError(ObjectError.INSTALL_CERT_FAIL);
                                return response;
                            } else {

                                // The response reports the newly installed certificate, not the
                                // one that signed, together with urlBBBG and the remote reply.
                                X509Certificate userCert = X509Utils.convertToX509Certificate(certBase64);
                                CertInfo newCertInfo = new CertInfo(userCert, usbTokenInfo);

                                response.setUrlBBBG(resultCaDigitalResponse.getUrlBBBG());
                                String destFile = response.getUrlBBBG();
                                CommonUtils.decodeBase64(destFile);

                                response.setCert(newCertInfo.getCertBO());
                                response.setResultCaDigitalResponse(resultCaDigitalResponse);

                                return response;
                            }

                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            response.setError(ObjectError.INSTALL_CERT_FAIL);
                            return response;
                        }

                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.GET_CERT_FAILER);
                        return response;
                    }

                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                    return response;
                }

            } catch (Exception ex) {
                logger.error("signHash ERROR: " + ex.getMessage(), ex);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

    }

    /**
     * Lists every token certificate as a CertificateBO without the remote status lookup that
     * getCertList does. Success is marked with ObjectError.SUCCESS instead of a null error. A null
     * list from the token manager returns null instead of a response.
     */
    @PostMapping(value = "/getAllCert")
    public ObjectResponse getAllCertInUsb(@RequestBody  ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (isNotValidRequest(request)) {
            return null;
        }
        if (objectRequestSimple == null) {
            return null;
        }
        ObjectResponse response = new ObjectResponse();

        if (checkSessionIDInvalid(objectRequestSimple.getObjectRequest())) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        // Reads the tokens directly and leaves the shared certList cache untouched, so a later
        // serial lookup may still need its own reload.
        List<CertInfo> certListInUSB = ExtendToolApplication.getTokenManager().getCertInfoListInAllToken();
        if(certListInUSB==null){
            return null;
        }
        // Each CertInfo is reduced to its CertificateBO, in the order the token manager returns
        // them.
        response.setCertList(certListInUSB.stream().map(CertInfo::getCertBO).collect(Collectors.toList()));
        response.setError(ObjectError.SUCCESS);
        return response;

    }

}
