/*
 * Mutable response bean that carries one call's outcome back to its caller: error and validity
 * flag, session id, certificate data, base64 signing output, location and order fields, and
 * web-service result objects. Each field starts null, or false for isValid, until its setter runs.
 * Getters hand back the stored reference itself, so a caller that edits a returned list changes
 * the list held here. toString renders all twenty-five fields into one string.
 */
package bo;

import com.viettel.ca.ws.Area;
import com.viettel.ca.ws.CustomerCa;
import com.viettel.ca.ws.ResultCaDigitalResponse;

import java.util.List;

public class ObjectResponse {
    private About about;
    private ObjectError error;
    private String sessionId;
    /**
     * Primitive, so it reads false until set, while every other field here reads null until set.
     */
    private boolean isValid;
    private CertificateBO cert;
    /**
     * Kept apart from certChain; the bean keeps the two lists independent, and setting one never
     * touches the other.
     */
    private List<CertificateBO> certList;
    private List<CertificateBO> certChain;
    /**
     * Boxed, so null means no offset was set, which callers must tell apart from a stored 0.
     */
    private Integer certOffsetInUsb;
    private String signatureBase64; // base64 của signature
    private String signedFileBase64; // base64 của file đã ký
    private String urlPYC;
    private String urlBBBG;
    private String province;
    private String district;
    private String precinct;
    private String areaCode;
    private String statusMST;
    private String processOrderId;
    /**
     * Boxed Long: unboxing it into a long while it is still null throws NullPointerException.
     */
    private Long statusOrderId;
    private List<String> listSerialNumberCanOffset;
    private List<Area> lstArea;
    private ResultCaDigitalResponse resultCaDigitalResponse;
    private CustomerCa customerCa;
    /**
     * Protected rather than private, so subclasses and other classes in package bo can read and
     * write it without the setter.
     */
    protected Long status;
    protected String productCode;

    public String getStatusMST() {
        return statusMST;
    }

    public void setStatusMST(String statusMST) {
        this.statusMST = statusMST;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public List<Area> getLstArea() {
        return lstArea;
    }

    public List<String> getListSerialNumberCanOffset() {
        return listSerialNumberCanOffset;
    }

    public void setListSerialNumberCanOffset(List<String> listSerialNumberCanOffset) {
        this.listSerialNumberCanOffset = listSerialNumberCanOffset;
    }

    public void setLstArea(List<Area> lstArea) {
        this.lstArea = lstArea;
    }

    public String getProcessOrderId() {
        return processOrderId;
    }

    public void setProcessOrderId(String processOrderId) {
        this.processOrderId = processOrderId;
    }

    public Long getStatusOrderId() {
        return statusOrderId;
    }

    public void setStatusOrderId(Long statusOrderId) {
        this.statusOrderId = statusOrderId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getPrecinct() {
        return precinct;
    }

    public void setPrecinct(String precinct) {
        this.precinct = precinct;
    }

    public String getUrlBBBG() {
        return urlBBBG;
    }

    public void setUrlBBBG(String urlBBBG) {
        this.urlBBBG = urlBBBG;
    }

    public String getUrlPYC() {
        return urlPYC;
    }

    public void setUrlPYC(String urlPYC) {
        this.urlPYC = urlPYC;
    }

    public ResultCaDigitalResponse getResultCaDigitalResponse() {
        return resultCaDigitalResponse;
    }

    public void setResultCaDigitalResponse(ResultCaDigitalResponse resultCaDigitalResponse) {
        this.resultCaDigitalResponse = resultCaDigitalResponse;
    }

    public About getAbout() {
        return about;
    }

    public void setAbout(About about) {
        this.about = about;
    }

    public ObjectError getError() {
        return error;
    }

    public void setError(ObjectError error) {
        this.error = error;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Because the getter is named isIsValid, JavaBeans introspection sees a boolean property
     * called isValid rather than valid.
     */
    public boolean isIsValid() {
        return isValid;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this qualifier.
     */
    public void setIsValid(boolean valid) {
        isValid = valid;
    }

    public CertificateBO getCert() {
        return cert;
    }

    public void setCert(CertificateBO cert) {
        this.cert = cert;
    }

    /**
     * Returns the held list itself, not a copy, so a caller that adds to it also adds to this
     * bean's chain.
     */
    public List<CertificateBO> getCertChain() {
        return certChain;
    }

    public List<CertificateBO> getCertList() {
        return certList;
    }

    public void setCertList(List<CertificateBO> certList) {
        this.certList = certList;
    }

    public void setCertChain(List<CertificateBO> certChain) {
        this.certChain = certChain;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    public String getSignedFileBase64() {
        return signedFileBase64;
    }

    public void setSignedFileBase64(String signedFileBase64) {
        this.signedFileBase64 = signedFileBase64;
    }

    public Integer getCertOffsetInUsb() {
        return certOffsetInUsb;
    }

    public void setCertOffsetInUsb(Integer certOffsetInUsb) {
        this.certOffsetInUsb = certOffsetInUsb;
    }

    public CustomerCa getCustomerCa() {
        return customerCa;
    }

    public void setCustomerCa(CustomerCa customerCa) {
        this.customerCa = customerCa;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null; lists and nested objects are rendered
        // by their own toString. Both base64 fields are included in full, so one call can yield a
        // very long string.
        return "ObjectResponse{" +
                "about=" + about +
                ", error=" + error +
                ", sessionId='" + sessionId + '\'' +
                ", isValid=" + isValid +
                ", cert=" + cert +
                ", certList=" + certList +
                ", certChain=" + certChain +
                ", certOffsetInUsb=" + certOffsetInUsb +
                ", signatureBase64='" + signatureBase64 + '\'' +
                ", signedFileBase64='" + signedFileBase64 + '\'' +
                ", urlPYC='" + urlPYC + '\'' +
                ", urlBBBG='" + urlBBBG + '\'' +
                ", province='" + province + '\'' +
                ", district='" + district + '\'' +
                ", precinct='" + precinct + '\'' +
                ", areaCode='" + areaCode + '\'' +
                ", statusMST='" + statusMST + '\'' +
                ", processOrderId='" + processOrderId + '\'' +
                ", statusOrderId=" + statusOrderId +
                ", listSerialNumberCanOffset=" + listSerialNumberCanOffset +
                ", lstArea=" + lstArea +
                ", resultCaDigitalResponse=" + resultCaDigitalResponse +
                ", customerCa=" + customerCa +
                ", status=" + status +
                ", productCode='" + productCode + '\'' +
                '}';
    }
}
