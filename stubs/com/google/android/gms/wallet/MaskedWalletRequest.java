// Stand-in for Play services Wallet's MaskedWalletRequest: the values of a masked-wallet request,
// held as set (no wallet service answers it here).
package com.google.android.gms.wallet;

/**
 * Only four setters and no getters, unlike Play services' MaskedWalletRequest; nothing set here is
 * ever read.
 */
public final class MaskedWalletRequest {
    private PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;
    private boolean shippingAddressRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            paymentMethodTokenizationParameters = parameters;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            shippingAddressRequired = required;
            return this;
        }

        public Builder setEstimatedTotalPrice(String price) {
            estimatedTotalPrice = price;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}
