/*
 * Holds one customer certificate together with request and status fields, and derives a
 * CertificateBO summary from an X509Certificate. The three-argument constructor stores the
 * customer type, uid and certificate and builds the summary at once; a null certificate gives a
 * null summary. custType, uid and cert can be set only through that constructor, while the other
 * fields are plain values set later through setters. setCertBO can replace the derived summary,
 * after which it need not match cert.
 */
package usb;

import bo.CertificateBO;

import constant.PluginConstant;

import java.security.cert.X509Certificate;
import java.util.Date;

import utils.DateTimeUtils;
import utils.X509Utils;

public class CertCustInfo {

    private int CertID;
    private String custType;
    /**
     * Supplied by the caller; it is separate from the uid that getCertBO reads from the
     * certificate itself.
     */
    private String uid;
    private X509Certificate cert;
    private String certNew;
    private String serialCTSOld;
    private String serialCTSNew;
    private String phone;
    private String email;
    private String isBelongTo;
    private String isExtended;
    private String isProvice;
    private String isInstalled;
    private String timeExpected;
    private String dataResponse;
    private String type;
    private String description;
    /**
     * Boxed, so it is null until set, and unboxing it without a check throws.
     */
    private Boolean isSendCSR;
    private CertificateBO certBO;

    public CertCustInfo(String custType, String uid, X509Certificate cert) {
        this.custType = custType;
        this.uid = uid;
        this.cert = cert;
        this.certBO = getCertBO(cert);
    }

    /**
     * Static so it can summarize any certificate; it reads each value straight from cert and hands
     * formatting and uid parsing to X509Utils, passing their results through unchanged.
     */
    public static CertificateBO getCertBO(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        String certBase64 = X509Utils.getX509CertBase64(cert);
        // Lowercase hexadecimal with no leading zeros, so serial 255 becomes ff.
        String serialNumber = cert.getSerialNumber().toString(16).toLowerCase();
        String cn = X509Utils.getSubject(cert);
        String dn = cert.getSubjectDN().toString();
        // Where the DN string contains the OID.0.9.2342.19200300.100.1.1 label, every occurrence
        // is replaced with UID; other DNs pass through unchanged.
        if (dn != null && dn.length() > 0 && dn.contains("OID.0.9.2342.19200300.100.1.1")) {
            dn = dn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }

        // Both validity bounds use the same PluginConstant.FORMAT_DATE_TIME pattern.
        String validFrom = DateTimeUtils.convertDateTimeToString(cert.getNotBefore(), PluginConstant.FORMAT_DATE_TIME);
        String validTo = DateTimeUtils.convertDateTimeToString(cert.getNotAfter(), PluginConstant.FORMAT_DATE_TIME);
        String issuerDn = cert.getIssuerDN().toString();
        // The issuer gets the same relabeling, done before its CN is extracted on the next step.
        if (issuerDn != null && issuerDn.length() > 0 && issuerDn.contains("OID.0.9.2342.19200300.100.1.1") && dn != null) {
            issuerDn = issuerDn.replace("OID.0.9.2342.19200300.100.1.1", "UID");
        }
        String issuerCn = X509Utils.getCNFromDN(issuerDn);
        int keyLength = X509Utils.getKeyLength(cert);

        // type, tin and idNo are all parsed from this certificate uid, not from the uid field of
        // an instance.
        String uid = X509Utils.getUID(cert);
        Long type = X509Utils.getType(uid);
        String tin = X509Utils.getTin(uid);
        String idNo = X509Utils.getIdNo(uid);

        Date now = new Date();
        boolean expired = false;
        // A certificate outside its validity window on either side counts as expired, so one whose
        // notBefore is tomorrow is flagged too; at exactly notAfter compareTo returns 0 and it is
        // not expired.
        if (now.compareTo(cert.getNotAfter()) > 0 || now.compareTo(cert.getNotBefore()) < 0) {
            expired = true;
        }

        // The argument order must match the CertificateBO constructor: keyLength sits between
        // issuerCn and uid, and type comes after idNo.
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

    /**
     * Leaves every object field null and CertID at 0, including certBO, since no summary is
     * derived.
     */
    public CertCustInfo() {

    }

    public String getCustType() {
        return custType;
    }

    public String getUid() {
        return uid;
    }

    public int getCertID() {
        return CertID;
    }

    public void setCertID(int CertID) {
        this.CertID = CertID;
    }

    public String getSerialCTSOld() {
        return serialCTSOld;
    }

    public void setSerialCTSOld(String serialCTSOld) {
        this.serialCTSOld = serialCTSOld;
    }

    public String getSerialCTSNew() {
        return serialCTSNew;
    }

    public void setSerialCTSNew(String serialCTSNew) {
        this.serialCTSNew = serialCTSNew;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public X509Certificate getCert() {
        return cert;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone the phone to set
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the isBelongTo
     */
    public String getIsBelongTo() {
        return isBelongTo;
    }

    /**
     * @param isBelongTo the isBelongTo to set
     */
    public void setIsBelongTo(String isBelongTo) {
        this.isBelongTo = isBelongTo;
    }

    /**
     * @return the isProvice
     */
    public String getIsProvice() {
        return isProvice;
    }

    /**
     * @param isProvice the isProvice to set
     */
    public void setIsProvice(String isProvice) {
        this.isProvice = isProvice;
    }

    /**
     * @return the isExtended
     */
    public String getIsExtended() {
        return isExtended;
    }

    /**
     * @param isExtended the isExtended to set
     */
    public void setIsExtended(String isExtended) {
        this.isExtended = isExtended;
    }

    /**
     * @return the isInstalled
     */
    public String getIsInstalled() {
        return isInstalled;
    }

    /**
     * @param isInstalled the isInstalled to set
     */
    public void setIsInstalled(String isInstalled) {
        this.isInstalled = isInstalled;
    }

    /**
     * @return the timeExpected
     */
    public String getTimeExpected() {
        return timeExpected;
    }

    /**
     * @param timeExpected the timeExpected to set
     */
    public void setTimeExpected(String timeExpected) {
        this.timeExpected = timeExpected;
    }

    /**
     * @return the dataResponse
     */
    public String getDataResponse() {
        return dataResponse;
    }

    /**
     * @param dataResponse the dataResponse to set
     */
    public void setDataResponse(String dataResponse) {
        this.dataResponse = dataResponse;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the certNew
     */
    public String getCertNew() {
        return certNew;
    }

    /**
     * @param certNew the certNew to set
     */
    public void setCertNew(String certNew) {
        this.certNew = certNew;
    }

    /**
     * Returns null until setIsSendCSR has been called.
     */
    public Boolean getIsSendCSR() {
        return isSendCSR;
    }

    public void setIsSendCSR(Boolean isSendCSR) {
        this.isSendCSR = isSendCSR;
    }

}
