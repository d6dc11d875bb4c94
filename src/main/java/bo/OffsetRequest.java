/*
 * Mutable request holder for a token name and password, one CertCustInfo or a list of them, a
 * serial number and a staff code. Fields are set one by one through setters, and none of them is
 * checked or required here.
 */
package bo;

import java.util.List;

import usb.CertCustInfo;

public class OffsetRequest {
    /**
     * Plain String field; toString leaves it out, so printing the request does not show it.
     */
    private String password;
    private String tokenName;
    private CertCustInfo certCustInfo;
    private List<CertCustInfo> listCertCustInfo;
    private String serialNumber;
    private String staffCode;

    /**
     * Leaves every field null, so the caller must fill in whatever its handler reads.
     */
    public OffsetRequest() {
    }

    @Override
    public String toString() {
        // Lists every field except password.
        return "OffsetRequest{" +
                "tokenName='" + tokenName + '\'' +
                ", certCustInfo=" + certCustInfo +
                ", listCertCustInfo=" + listCertCustInfo +
                ", serialNumber='" + serialNumber + '\'' +
                ", staffCode='" + staffCode + '\'' +
                '}';
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public CertCustInfo getCertCustInfo() {
        return certCustInfo;
    }

    public void setCertCustInfo(CertCustInfo certCustInfo) {
        this.certCustInfo = certCustInfo;
    }

    public List<CertCustInfo> getListCertCustInfo() {
        return listCertCustInfo;
    }

    public void setListCertCustInfo(List<CertCustInfo> listCertCustInfo) {
        this.listCertCustInfo = listCertCustInfo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }
}
