/*
 * Mutable holder for the cardholder's name and billing address (first line, city, zip, country),
 * copied field by field onto the Stripe card in PaymentFeature.createStripeToken; unset fields
 * stay null.
 */
package com.obririo.tinychat.bll;

public class PaymentPersonInfo {
    private String name;
    private String addressLine1;
    private String city;
    private String zip;
    private String country;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Discards its argument; no field changes.
     */
    public void setReserved(String reserved) {
    }
}
