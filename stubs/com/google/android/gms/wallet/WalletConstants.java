// Stand-in for Play services Wallet's WalletConstants: the constants PaymentFeature passes as literals.
package com.google.android.gms.wallet;

/**
 * Three of the library's many constants.
 */
public final class WalletConstants {
    public static final int ENVIRONMENT_TEST = 3;
    public static final int THEME_DARK = 0;
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";

    private WalletConstants() {
    }
}
