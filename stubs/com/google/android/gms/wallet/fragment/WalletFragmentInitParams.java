// Stand-in for Play services Wallet's WalletFragmentInitParams: the masked-wallet request and its
// request code, held as set.
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

/**
 * No getters, setAccountName or setMaskedWallet, unlike the library's class; values set here are
 * never read back.
 */
public final class WalletFragmentInitParams {
    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode = -1;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        private Builder() {
        }

        public Builder setMaskedWalletRequest(MaskedWalletRequest request) {
            maskedWalletRequest = request;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int requestCode) {
            maskedWalletRequestCode = requestCode;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}
