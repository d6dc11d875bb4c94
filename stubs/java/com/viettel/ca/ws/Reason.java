// Stand-in for the provider's generated SOAP client type (the real one can't be had).
package com.viettel.ca.ws;

/**
 * A renewal reason or a package: what the customer buys, for how many months, at which price.
 */
public class Reason {

    private Long reasonId;
    private String name;
    private String profileMonth;
    private Long price;

    public Reason() {
    }

    public Reason(Long reasonId, String name, String profileMonth, Long price) {
        this.reasonId = reasonId;
        this.name = name;
        this.profileMonth = profileMonth;
        this.price = price;
    }

    public Long getReasonId() {
        return reasonId;
    }

    public void setReasonId(Long reasonId) {
        this.reasonId = reasonId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileMonth() {
        return profileMonth;
    }

    public void setProfileMonth(String profileMonth) {
        this.profileMonth = profileMonth;
    }

    public Long getPrice() {
        return price;
    }

    public void setPrice(Long price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "Reason{reasonId=" + reasonId + ", name='" + name + "', profileMonth='" + profileMonth
                + "', price=" + price + '}';
    }
}
