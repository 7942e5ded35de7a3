// Stand-in for Play services Wallet's LineItem: one cart line, held as set.
package com.google.android.gms.wallet;

/**
 * No getters, unlike Play services' LineItem; the five values set here are never read back.
 */
public final class LineItem {
    private String currencyCode;
    private String quantity;
    private String description;
    private String totalPrice;
    private String unitPrice;

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setQuantity(String value) {
            quantity = value;
            return this;
        }

        public Builder setDescription(String value) {
            description = value;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Builder setUnitPrice(String price) {
            unitPrice = price;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}
