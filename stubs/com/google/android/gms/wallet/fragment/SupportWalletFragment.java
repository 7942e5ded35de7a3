// Stand-in for Play services Wallet's SupportWalletFragment: a fragment that shows no buy button and
// only keeps the init params it is given (it never starts a wallet flow, so nothing is paid).
package com.google.android.gms.wallet.fragment;

import androidx.fragment.app.Fragment;

public final class SupportWalletFragment extends Fragment {
    private WalletFragmentInitParams initParams;

    public void initialize(WalletFragmentInitParams params) {
        if (params == null) throw new IllegalArgumentException("WalletFragmentInitParams must not be null");
        initParams = params;
    }
}
