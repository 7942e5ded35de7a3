// Stand-in for Play services Wallet's Payments: the payment calls PaymentFeature makes.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Two of the library's many Payments methods.
 */
public interface Payments {
    PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client);

    void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode);
}
