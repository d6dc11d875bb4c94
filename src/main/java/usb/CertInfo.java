/*
 * Pairs an X509Certificate with token information and a CertificateBO summary that is derived from
 * the certificate when constructed. getCertBO performs the same derivation as
 * CertCustInfo.getCertBO: hex serial, relabeled subject and issuer DNs, formatted validity dates,
 * key length, uid-derived fields and an expired flag.
 */
package usb;

import bo.CertificateBO;

import constant.PluginConstant;

import java.security.cert.X509Certificate;
import java.util.Date;

import utils.DateTimeUtils;
import utils.X509Utils;

public class CertInfo {

    private CertificateBO certBO;
    private X509Certificate cert;
    private USBTokenInfo usbInfo;

    @Override
    public String toString() {
        // Prints only whether a certificate is present, never its contents; certBO and usbInfo go
        // through their own toString, or print null.
        return "CertInfo{" + "certBO=" + certBO + ", cert=" + (cert == null ? "NULL" : "NOT NULL") + ", usbInfo=" + usbInfo + '}';
    }

    public CertInfo(X509Certificate cert, USBTokenInfo usbInfo) {
        this.cert = cert;
        this.usbInfo = usbInfo;
        // A null certificate gives a null summary.
        this.certBO = getCertBO(cert);
    }

    public static CertificateBO getCertBO(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        String certBase64 = X509Utils.getX509CertBase64(cert);
        String serialNumber = cert.getSerialNumber().toString(16).toLowerCase();
        String cn = X509Utils.getSubject(cert);
        String dn = cert.getSubjectDN().toString();
        if (dn != null && dn.length() > 0 && dn.contains("OID.0.9.2342.19200300.100.1.1")) {
            dn = dn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }

        String validFrom = DateTimeUtils.convertDateTimeToString(cert.getNotBefore(), PluginConstant.FORMAT_DATE_TIME);
        String validTo = DateTimeUtils.convertDateTimeToString(cert.getNotAfter(), PluginConstant.FORMAT_DATE_TIME);
        String issuerDn = cert.getIssuerDN().toString();
        if (issuerDn != null && issuerDn.length() > 0 && issuerDn.contains("OID.0.9.2342.19200300.100.1.1") && dn != null) {
            issuerDn = issuerDn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }
        String issuerCn = X509Utils.getCNFromDN(issuerDn);
        int keyLength = X509Utils.getKeyLength(cert);

        String uid = X509Utils.getUID(cert);
        Long type = X509Utils.getType(uid);
        String tin = X509Utils.getTin(uid);
        String idNo = X509Utils.getIdNo(uid);

        Date now = new Date();
        boolean expired = false;
        // Outside the window on either side counts as expired, so a certificate whose notBefore is
        // still ahead is flagged as well.
        if (now.compareTo(cert.getNotAfter()) > 0 || now.compareTo(cert.getNotBefore()) < 0) {
            expired = true;
        }
        CertificateBO certBO = new CertificateBO(certBase64, serialNumber, cn, dn, validFrom, validTo, issuerDn, issuerCn, keyLength,
                uid, tin, idNo, type, expired);
        return certBO;
    }

    public CertificateBO getCertBO() {
        return certBO;
    }

    public void setCertBO(CertificateBO certBO) {
        this.certBO = certBO;
    }

    public X509Certificate getCert() {
        return cert;
    }

    /**
     * Does not recompute certBO, so after this call certBO still describes the earlier certificate
     * unless setCertBO is called too.
     */
    public void setCert(X509Certificate cert) {
        this.cert = cert;
    }

    public USBTokenInfo getUsbInfo() {
        return usbInfo;
    }

    public void setUsbInfo(USBTokenInfo usbInfo) {
        this.usbInfo = usbInfo;
    }
}
