/*
 * Carries the input of one request as a mutable bean with one getter and setter per field and no
 * logic of its own. The fields cover a session ID and certificate serial number; customer, staff
 * and e-invoice details; contract and return or cancel URLs with a CSR; and location codes. They
 * also hold hash, data and file content in base64 with a hash algorithm, plus PDF signature and
 * timestamp settings. Every setter stores its argument as is, with no validation, trimming or
 * copying, so callers must check for null or empty values themselves. Object-typed fields start as
 * null, and showContractForm starts as false.
 */
package bo;

import com.viettel.ca.ws.CustomerCa;
import com.viettel.ca.ws.Record;

import java.util.List;

/**
 * @purpose: luu thong tin Object Request
 */

public class ObjectRequest {
    /**
     * sessionId and serialNumber are plain strings; nothing in this class checks that they are
     * present or well formed.
     */
    private String sessionId;
    private String serialNumber;
    private String profileMonth;
    private String staffCode;
    private String promotionCode;

    /**
     * Long rather than long, so null means the value was never set and is distinct from 0.
     * custType, requestType and statusOrderId follow the same rule.
     */
    private Long reasonId;
    private String emailEinvoice;
    private String taxEinvoice;
    private String nameEinvoice;
    private String addressEinvoice;
    private String telePhone;
    private String buyerEinvoice;

    /**
     * The signed-form fields hold whatever strings the caller supplies. returnUrl, cancelUrl and
     * urlPay are stored without any check that they are URLs.
     */
    private String contractFormSigned;
    private String returnUrl;
    private String cancelUrl;
    private String csr;
    private String recordFormSigned;
    private String urlPay;
    /**
     * Primitive, so it reads false both when set to false and when never set; callers cannot tell
     * the two apart.
     */
    private boolean showContractForm;

    private Long custType;
    private Long requestType;
    /**
     * transId is a free-form string with no format enforced here.
     */
    private String transId;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public List<Record> getListRecord() {
        return listRecord;
    }

    /**
     * Keeps a reference to the caller's list, not a copy, so later changes to that list show
     * through getListRecord; a null list is stored as null.
     */
    public void setListRecord(List<Record> listRecord) {
        this.listRecord = listRecord;
    }

    public CustomerCa getCustomerCa() {
        return customerCa;
    }

    /**
     * Stores the CustomerCa reference itself, so changes made through that object afterwards are
     * visible to anyone reading this request.
     */
    public void setCustomerCa(CustomerCa customerCa) {
        this.customerCa = customerCa;
    }

    public Long getCustType() {
        return custType;
    }

    public void setCustType(Long custType) {
        this.custType = custType;
    }

    public Long getRequestType() {
        return requestType;
    }

    public void setRequestType(Long requestType) {
        this.requestType = requestType;
    }

    public String getInputUserMg() {
        return inputUserMg;
    }

    public void setInputUserMg(String inputUserMg) {
        this.inputUserMg = inputUserMg;
    }

    public String getInputUser() {
        return inputUser;
    }

    public void setInputUser(String inputUser) {
        this.inputUser = inputUser;
    }

    /**
     * These fields are declared after their accessors; Java allows this because field order within
     * a class does not affect the methods that use them.
     */
    private String inputUser;
    private String inputUserMg;
    private List<Record> listRecord;
    private CustomerCa customerCa;

    public Long getStatusOrderId() {
        return statusOrderId;
    }

    public void setStatusOrderId(Long statusOrderId) {
        this.statusOrderId = statusOrderId;
    }

    private Long statusOrderId;

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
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

    /**
     * The location fields are independent strings; nothing ties province, district, precinct and
     * areaCode together or checks that they agree.
     */
    private String province;
    private String district;
    private String precinct;
    private String areaCode;


    public String getUrlPay() {
        return urlPay;
    }

    public void setUrlPay(String urlPay) {
        this.urlPay = urlPay;
    }

    public boolean isShowContractForm() {
        return showContractForm;
    }

    public void setShowContractForm(boolean showContractForm) {
        this.showContractForm = showContractForm;
    }



    public String getRecordFormSigned() {
        return recordFormSigned;
    }

    public void setRecordFormSigned(String recordFormSigned) {
        this.recordFormSigned = recordFormSigned;
    }

    public String getContractFormSigned() {
        return contractFormSigned;
    }

    public void setContractFormSigned(String contractFormSigned) {
        this.contractFormSigned = contractFormSigned;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public Long getReasonId() {
        return reasonId;
    }

    public void setReasonId(Long reasonId) {
        this.reasonId = reasonId;
    }

    public String getEmailEinvoice() {
        return emailEinvoice;
    }

    public void setEmailEinvoice(String emailEinvoice) {
        this.emailEinvoice = emailEinvoice;
    }

    public String getTaxEinvoice() {
        return taxEinvoice;
    }

    public void setTaxEinvoice(String taxEinvoice) {
        this.taxEinvoice = taxEinvoice;
    }

    public String getNameEinvoice() {
        return nameEinvoice;
    }

    public void setNameEinvoice(String nameEinvoice) {
        this.nameEinvoice = nameEinvoice;
    }

    public String getAddressEinvoice() {
        return addressEinvoice;
    }

    public void setAddressEinvoice(String addressEinvoice) {
        this.addressEinvoice = addressEinvoice;
    }

    public String getTelePhone() {
        return telePhone;
    }

    public void setTelePhone(String telePhone) {
        this.telePhone = telePhone;
    }

    public String getBuyerEinvoice() {
        return buyerEinvoice;
    }

    public void setBuyerEinvoice(String buyerEinvoice) {
        this.buyerEinvoice = buyerEinvoice;
    }

    public String getProfileMonth() {
        return profileMonth;
    }

    public void setProfileMonth(String profileMonth) {
        this.profileMonth = profileMonth;
    }

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * fileType is stored as free text, with no list of allowed values.
     */
    private String fileType;
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * hashBase64, dataBase64 and hashAlg are kept as text; this class neither decodes the base64
     * nor checks the algorithm name.
     */
    private String hashBase64;
    private String dataBase64;
    private String hashAlg;

    public String getHashBase64() {
        return hashBase64;
    }

    public void setHashBase64(String hashBase64) {
        this.hashBase64 = hashBase64;
    }

    public String getDataBase64() {
        return dataBase64;
    }

    public void setDataBase64(String dataBase64) {
        this.dataBase64 = dataBase64;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }

    /**
     * filePath and fileBase64 are separate fields with no rule between them, so both, one or
     * neither may be set.
     */
    private String filePath;
    private String fileBase64;
    /**
     * PDFSignatureConfig and TSAConfig need no import because they are in this package; both stay
     * null until their setters are called.
     */
    private PDFSignatureConfig pdfSignatureConfig;
    private TSAConfig timestampConfig;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    public PDFSignatureConfig getPdfSignatureConfig() {
        return pdfSignatureConfig;
    }

    /**
     * Replaces the whole PDFSignatureConfig reference; passing null clears the PDF signature
     * settings held by this request.
     */
    public void setPdfSignatureConfig(PDFSignatureConfig pdfSignatureConfig) {
        this.pdfSignatureConfig = pdfSignatureConfig;
    }

    public TSAConfig getTimestampConfig() {
        return timestampConfig;
    }

    /**
     * Replaces the whole TSAConfig reference; passing null clears the timestamp settings held by
     * this request.
     */
    public void setTimestampConfig(TSAConfig timestampConfig) {
        this.timestampConfig = timestampConfig;
    }

}
