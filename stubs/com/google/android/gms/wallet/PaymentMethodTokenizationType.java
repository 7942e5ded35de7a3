// Stand-in for Play services Wallet's PaymentMethodTokenizationType: how a payment method is tokenized.
package com.google.android.gms.wallet;

public final class PaymentMethodTokenizationType {
    /**
     * Only this type; the library has more.
     */
    public static final int PAYMENT_GATEWAY = 1;

    private PaymentMethodTokenizationType() {
    }
}
