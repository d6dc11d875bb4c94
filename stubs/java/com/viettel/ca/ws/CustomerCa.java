// Stand-in for the provider's generated SOAP client type (the real one can't be had).
package com.viettel.ca.ws;

public class CustomerCa {

    private String name;
    private String tin;
    private String idNo;
    private String address;
    private String email;
    private String telNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(String telNumber) {
        this.telNumber = telNumber;
    }

    @Override
    public String toString() {
        return "CustomerCa{name='" + name + "', tin='" + tin + "', idNo='" + idNo + "', address='" + address
                + "', email='" + email + "', telNumber='" + telNumber + "'}";
    }
}
