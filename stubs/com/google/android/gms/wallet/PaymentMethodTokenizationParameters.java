// Stand-in for Play services Wallet's PaymentMethodTokenizationParameters: tokenization type and
// gateway parameters, held as given (nothing is tokenized here).
package com.google.android.gms.wallet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No getters, unlike Play services' class with getPaymentMethodTokenizationType and getParameters
 * (a Bundle); values set are never read back.
 */
public final class PaymentMethodTokenizationParameters {
    private int paymentMethodTokenizationType;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private PaymentMethodTokenizationParameters() {
    }

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setPaymentMethodTokenizationType(int tokenizationType) {
            paymentMethodTokenizationType = tokenizationType;
            return this;
        }

        public Builder addParameter(String name, String value) {
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("Tokenization parameter name must not be empty");
            if (value == null || value.isEmpty()) throw new IllegalArgumentException("Tokenization parameter value must not be empty");
            parameters.put(name, value);
            return this;
        }

        public PaymentMethodTokenizationParameters build() {
            return PaymentMethodTokenizationParameters.this;
        }
    }
}
