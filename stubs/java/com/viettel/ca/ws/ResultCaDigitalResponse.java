// Stand-in for the provider's generated SOAP client type (the real one can't be had).
package com.viettel.ca.ws;

import java.util.List;

public class ResultCaDigitalResponse {

    private String errorCode; // "00" = success
    private String description;
    private Long statusCts; // 1 valid, 2 expired, 3 due for offset
    private Long statusRequest; // renewal / change request: 0 none, 1 form made, 2 form signed, 3 paid
    private Long statusCert; // 0 no CSR held, 1 CSR held, 2 certificate issued
    private List<String> lstMonth;
    private List<Reason> lstReason;
    private List<Reason> lstPackage;
    private Long price;
    private String staffCode;
    private String staffName;
    private String shopName;
    private List<Area> lstArea;
    private List<Record> lstRecord;
    private CustomerCa customerCa;
    private String transId;
    private String urlPay;
    private String urlPYC; // request form, base64 PDF
    private String urlBBBG; // handover record, base64 PDF
    private String hash; // base64 SHA-256 of the form to sign
    private String cert; // base64 DER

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

    public Long getStatusCts() {
        return statusCts;
    }

    public void setStatusCts(Long statusCts) {
        this.statusCts = statusCts;
    }

    public Long getStatusRequest() {
        return statusRequest;
    }

    public void setStatusRequest(Long statusRequest) {
        this.statusRequest = statusRequest;
    }

    public Long getStatusCert() {
        return statusCert;
    }

    public void setStatusCert(Long statusCert) {
        this.statusCert = statusCert;
    }

    public List<String> getLstMonth() {
        return lstMonth;
    }

    public void setLstMonth(List<String> lstMonth) {
        this.lstMonth = lstMonth;
    }

    public List<Reason> getLstReason() {
        return lstReason;
    }

    public void setLstReason(List<Reason> lstReason) {
        this.lstReason = lstReason;
    }

    public List<Reason> getLstPackage() {
        return lstPackage;
    }

    public void setLstPackage(List<Reason> lstPackage) {
        this.lstPackage = lstPackage;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public List<Area> getLstArea() {
        return lstArea;
    }

    public void setLstArea(List<Area> lstArea) {
        this.lstArea = lstArea;
    }

    public List<Record> getLstRecord() {
        return lstRecord;
    }

    public void setLstRecord(List<Record> lstRecord) {
        this.lstRecord = lstRecord;
    }

    public CustomerCa getCustomerCa() {
        return customerCa;
    }

    public void setCustomerCa(CustomerCa customerCa) {
        this.customerCa = customerCa;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getUrlPay() {
        return urlPay;
    }

    public void setUrlPay(String urlPay) {
        this.urlPay = urlPay;
    }

    public String getUrlPYC() {
        return urlPYC;
    }

    public void setUrlPYC(String urlPYC) {
        this.urlPYC = urlPYC;
    }

    public String getUrlBBBG() {
        return urlBBBG;
    }

    public void setUrlBBBG(String urlBBBG) {
        this.urlBBBG = urlBBBG;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    @Override
    public String toString() {
        return "ResultCaDigitalResponse{"
                + "errorCode=" + errorCode
                + ", description=" + description
                + ", statusCts=" + statusCts
                + ", statusRequest=" + statusRequest
                + ", statusCert=" + statusCert
                + ", lstMonth=" + lstMonth
                + ", lstReason=" + lstReason
                + ", lstPackage=" + lstPackage
                + ", price=" + price
                + ", staffCode=" + staffCode
                + ", staffName=" + staffName
                + ", shopName=" + shopName
                + ", lstArea=" + lstArea
                + ", lstRecord=" + lstRecord
                + ", customerCa=" + customerCa
                + ", transId=" + transId
                + ", urlPay=" + urlPay
                + ", urlPYC=" + (urlPYC == null ? "NULL" : "NOT NULL")
                + ", urlBBBG=" + (urlBBBG == null ? "NULL" : "NOT NULL")
                + ", hash=" + hash
                + ", cert=" + (cert == null ? "NULL" : "NOT NULL")
                + '}';
    }
}
