/*
 * Mutable holder for card number, expiry month and year, and CVC, read by
 * PaymentFeature.createStripeToken to build a Stripe card; the expiry fields stay 0 until set.
 */
package com.obririo.tinychat.bll;

public class PaymentCardInfo  {
    private String number;
    private int expiryMonth;
    private int expiryYear;
    private String cvc;

    public String getNumber() {
        return number;
    }

    public void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCvc() {
        return cvc;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    /**
     * Accepts and discards its argument; no field changes.
     */
    public void setReserved(String reserved) {
    }
}
