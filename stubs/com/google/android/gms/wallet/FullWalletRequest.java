// Stand-in for Play services Wallet's FullWalletRequest: cart and Google transaction id, held as set.
package com.google.android.gms.wallet;

/**
 * No getters, unlike Play services' FullWalletRequest; nothing set here is read back.
 */
public final class FullWalletRequest {
    private Cart cart;
    private String googleTransactionId;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public Builder setGoogleTransactionId(String id) {
            googleTransactionId = id;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}
