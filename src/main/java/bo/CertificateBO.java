/*
 * Holds the details of one certificate as a mutable bean: its base64 encoding, serial number,
 * subject and issuer names, validity strings, key length, several identifier strings, a Long type
 * and status flags. The single constructor fills the descriptive fields and the expired flag. The
 * OCSP status, belongExtend and the ResultCaDigitalResponse keep their defaults until their
 * setters are called. Every accessor reads or writes its field directly, with no checks or
 * copying. toString gives a log-friendly form that leaves out the certificate body.
 */
package bo;

import com.viettel.ca.ws.ResultCaDigitalResponse;

import constant.PluginConstant;

import utils.CommonUtils;

public class CertificateBO {

    private String certBase64;//chuoi base64
    private String serialNumber;//serial number
    private String cn;//ten chu ky so
    private String dn;//bi dinh danh
    private String uid;//ma dinh danh
    private String tin;//ma so thue
    private String idNo;//CMT/GPKD
    private Long type;//loai chu ky so
    /**
     * Starts as PluginConstant.STATUS_OCSP_NON_CHECK because the constructor takes no OCSP status;
     * it changes only through setStatusOcspValid.
     */
    private Long statusOcspValid = PluginConstant.STATUS_OCSP_NON_CHECK;
    /**
     * The initializer value true is always replaced by the constructor's expired argument, so an
     * object built by that constructor carries the caller's value.
     */
    private boolean expired = true;
    /**
     * Not a constructor parameter, so it stays false unless setBelongExtend(true) is called.
     */
    private boolean belongExtend = false;
    /**
     * Kept as a string and never parsed, so its format is whatever the caller passed in; validTo
     * works the same way.
     */
    private String validFrom;//ngay hieu luc tu
    private String validTo;// hieu luc den
    private String issuerDn;
    private String issuerCn;
    private int keyLength; //kich thuoc private key
    /**
     * Null until setResultCaDigitalResponse is called, and not included in toString.
     */
    private ResultCaDigitalResponse resultCaDigitalResponse;

    /**
     * Prints every field except resultCaDigitalResponse, but replaces certBase64 with the word
     * NULL or NOT NULL so the encoded certificate stays out of the output.
     * CommonUtils.isNullOrEmpty makes that choice, so an empty string prints NULL as well.
     */
    @Override
    public String toString() {
        return "CertificateBO{" +
                "certBase64='" + (CommonUtils.isNullOrEmpty(certBase64) ? "NULL" : "NOT NULL") + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", cn='" + cn + '\'' +
                ", dn='" + dn + '\'' +
                ", uid='" + uid + '\'' +
                ", tin='" + tin + '\'' +
                ", idNo='" + idNo + '\'' +
                ", type=" + type +
                ", statusOcspValid=" + statusOcspValid +
                ", expired=" + expired +
                ", belongExtend=" + belongExtend +
                ", validFrom='" + validFrom + '\'' +
                ", validTo='" + validTo + '\'' +
                ", issuerDn='" + issuerDn + '\'' +
                ", issuerCn='" + issuerCn + '\'' +
                ", keyLength=" + keyLength +
                '}';
    }

    /**
     * Arguments are positional and not in field order: validFrom, validTo, issuerDn, issuerCn and
     * keyLength come before uid, tin, idNo, type and expired. Many of them are adjacent Strings,
     * so a swapped pair still compiles. Nothing is validated, and nulls are stored as given.
     */
    public CertificateBO(String certBase64, String serialNumber, String cn, String dn, String validFrom, String validTo, String issuerDn, String issuerCn, int keyLength, String uid, String tin, String idNo, Long type, boolean expired) {
        this.certBase64 = certBase64;
        this.serialNumber = serialNumber;
        this.cn = cn;
        this.dn = dn;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerDn = issuerDn;
        this.issuerCn = issuerCn;
        this.keyLength = keyLength;
        this.uid = uid;
        this.tin = tin;
        this.idNo = idNo;
        this.type = type;
        this.expired = expired;
    }

    public Long getStatusOcspValid() {
        return statusOcspValid;
    }

    /**
     * Overwrites the default non-checked status; a null passed here is stored, and toString then
     * prints it as null.
     */
    public void setStatusOcspValid(Long statusOcspValid) {
        this.statusOcspValid = statusOcspValid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isBelongExtend() {
        return belongExtend;
    }

    public void setBelongExtend(boolean belongExtend) {
        this.belongExtend = belongExtend;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public ResultCaDigitalResponse getResultCaDigitalResponse() {
        return resultCaDigitalResponse;
    }

    public void setResultCaDigitalResponse(ResultCaDigitalResponse resultCaDigitalResponse) {
        this.resultCaDigitalResponse = resultCaDigitalResponse;
    }

    public String getCertBase64() {
        return certBase64;
    }

    public void setCertBase64(String certBase64) {
        this.certBase64 = certBase64;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public String getIssuerCn() {
        return issuerCn;
    }

    public void setIssuerCn(String issuerCn) {
        this.issuerCn = issuerCn;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }
}
