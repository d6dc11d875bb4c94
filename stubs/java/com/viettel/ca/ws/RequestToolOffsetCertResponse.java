// Stand-in for the provider's generated SOAP client type (the real one can't be had).
package com.viettel.ca.ws;

public class RequestToolOffsetCertResponse {

    private String errorCode;
    private String description;
    private String versionToolWindow;
    private String linkDownloadWindow;
    private String timeExtend; // yyyy-MM-dd HH:mm:ss
    private String dataRandom; // base64 challenge to sign with SHA1withRSA
    private String serialCtsNew;
    private String serialCtsOld;
    private String cert; // base64 DER
    private CustomerCa customerCa;
    private Long status;
    private String productCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersionToolWindow() {
        return versionToolWindow;
    }

    public void setVersionToolWindow(String versionToolWindow) {
        this.versionToolWindow = versionToolWindow;
    }

    public String getLinkDownloadWindow() {
        return linkDownloadWindow;
    }

    public void setLinkDownloadWindow(String linkDownloadWindow) {
        this.linkDownloadWindow = linkDownloadWindow;
    }

    public String getTimeExtend() {
        return timeExtend;
    }

    public void setTimeExtend(String timeExtend) {
        this.timeExtend = timeExtend;
    }

    public String getDataRandom() {
        return dataRandom;
    }

    public void setDataRandom(String dataRandom) {
        this.dataRandom = dataRandom;
    }

    public String getSerialCtsNew() {
        return serialCtsNew;
    }

    public void setSerialCtsNew(String serialCtsNew) {
        this.serialCtsNew = serialCtsNew;
    }

    public String getSerialCtsOld() {
        return serialCtsOld;
    }

    public void setSerialCtsOld(String serialCtsOld) {
        this.serialCtsOld = serialCtsOld;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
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
        return "RequestToolOffsetCertResponse{"
                + "errorCode=" + errorCode
                + ", description=" + description
                + ", versionToolWindow=" + versionToolWindow
                + ", linkDownloadWindow=" + linkDownloadWindow
                + ", timeExtend=" + timeExtend
                + ", dataRandom=" + dataRandom
                + ", serialCtsNew=" + serialCtsNew
                + ", serialCtsOld=" + serialCtsOld
                + ", cert=" + (cert == null ? "NULL" : "NOT NULL")
                + ", customerCa=" + customerCa
                + ", status=" + status
                + ", productCode=" + productCode
                + '}';
    }
}
