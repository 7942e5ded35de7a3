/*
 * Drives two payment paths for an activity. In the Google Wallet path, setupWallet builds the API
 * client and asks whether the user can pay. A yes leads showMaskedWallet to start a masked-wallet
 * request under code 1000, and onActivityResult turns an OK result for that code into a
 * full-wallet load. The Stripe path, createStripeToken, builds and validates a card from cardInfo
 * and personInfo, then requests a token. setupWallet must run before connect, disconnect or
 * onActivityResult, and both info objects must be set before createStripeToken.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.fragment.SupportWalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.dal.StripeResultEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentFeature  {
    static final Logger LOGGER = LoggerFactory.getLogger(PaymentFeature.class);
    /**
     * Set through setPersonInfo and setCardInfo and read only inside createStripeToken's task, so
     * both must be non-null by then.
     */
    PaymentPersonInfo personInfo;
    PaymentCardInfo cardInfo;

    /**
     * Created by setupWallet; connect, disconnect and onActivityResult dereference it.
     */
    private GoogleApiClient apiClient;

    private boolean readyToPay;
    private SupportWalletFragment walletFragment;

    public void disconnect() {
        apiClient.disconnect();
    }

    /**
     * mainActivity is cast to both GoogleApiClient.ConnectionCallbacks and
     * OnConnectionFailedListener, so it must implement each or a ClassCastException is thrown. The
     * readiness callback opens the masked wallet only when the call succeeds and reports true; a
     * failed status is only logged.
     */
    public void setupWallet(MainActivity mainActivity) {
        AppUtils.checkState(mainActivity != null);
        apiClient = new GoogleApiClient.Builder(mainActivity)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)mainActivity)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)mainActivity)
                .addApi(Wallet.API, new Wallet.WalletOptions.Builder().setEnvironment(3).setTheme(0).build())
                .build();
        Wallet.Payments.isReadyToPay(apiClient).setResultCallback(new ResultCallback<BooleanResult>() {
            @Override
            public void onResult(BooleanResult booleanResult) {
                if (booleanResult.getStatus().isSuccess()) {
                    if (booleanResult.getValue()) {
                        showMaskedWallet();
                    }
                    else {
                        readyToPay = false;
                    }
                }
                else {
                    LOGGER.error("isReadyToPay:" + booleanResult.getStatus());
                }
            }
        });
    }
    /**
     * The work is passed to ThreadPool.execute, and every outcome reaches action as a
     * StripeResultEntity through ThreadPool.runOnUiThread. errorCode "error" comes with a message
     * when validation fails or Stripe reports an exception; "success" comes with the token.
     */
    public void createStripeToken(AppUtils.Action1<StripeResultEntity> action) {
        ThreadPool.execute(()-> {
            String stripePublishableKey = AppUtils.getString(R.string.com_stripe_publishable_key);
            Card card= new Card(cardInfo.getNumber(),
                    cardInfo.getExpiryMonth(), cardInfo.getExpiryYear(),
                    cardInfo.getCvc());
            card.setName(personInfo.getName());
            card.setAddressLine1(personInfo.getAddressLine1());
            card.setAddressCity(personInfo.getCity());
            card.setAddressZip(personInfo.getZip());
            card.setAddressCountry(personInfo.getCountry());
            // Failing local validation skips the token request entirely.
            boolean validation = card.validateCard();
            if(!validation) {
                ThreadPool.runOnUiThread(() -> {
                    LOGGER.warn("Stripe", "Card not Valid!");
                    StripeResultEntity result = new StripeResultEntity();
                    result.errorCode = "error";
                    result.errorMessage = "Card not Valid!";
                    ThreadPool.runOnUiThread(() -> action.accept(result));
                });
            } else {
                Stripe stripe = new Stripe();
                stripe.createToken(
                        card,
                        stripePublishableKey,
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                StripeResultEntity result = new StripeResultEntity();
                                result.errorCode = "success";
                                result.token = token;
                                AppUtils.Action1<StripeResultEntity> action1  = action;
                                ThreadPool.runOnUiThread(() -> action1.accept(result));
                            }
                            public void onError(Exception error) {
                                LOGGER.warn("Stripe", error.getLocalizedMessage());
                                StripeResultEntity result = new StripeResultEntity();
                                result.errorCode = "error";
                                result.errorMessage = error.getLocalizedMessage();
                                AppUtils.Action1<StripeResultEntity> action1  = action;
                                ThreadPool.runOnUiThread(() -> action1.accept(result));
                            }
                        }
                );
            }
        });
    }

    //region GoogleWallet
    public void showMaskedWallet() {
        // Asks for payment-method tokenization for Stripe using the publishable key resource,
        // requires a shipping address and estimates 20.00 USD, the same total the cart in
        // onActivityResult uses.
        MaskedWalletRequest request =  MaskedWalletRequest.newBuilder()
                                        .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                                            .setPaymentMethodTokenizationType(1)
                                            .addParameter("gateway", "stripe")
                                            .addParameter("stripe:publishableKey", AppUtils.getString(R.string.com_stripe_publishable_key))
                                            .addParameter("stripe:version", "1.40.0")
                                            .build()
                                        )
                                        .setShippingAddressRequired(true)
                                        .setEstimatedTotalPrice("20.00")
                                        .setCurrencyCode("USD")
                                        .build();
        // Request code 1000 is how onActivityResult recognizes this result; the fragment is
        // initialized only if walletFragment has been assigned.
        WalletFragmentInitParams newinit =  WalletFragmentInitParams.newBuilder().setMaskedWalletRequest(request).setMaskedWalletRequestCode(1000).build();
        if (this.walletFragment != null){
            walletFragment.initialize(newinit);
        }
    }

    public void setPersonInfo(PaymentPersonInfo personInfo) {
        this.personInfo = personInfo;
    }

    public void setCardInfo(PaymentCardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }
    //endregion GoogleWallet

    //region ActivityEvents
    public void connect() {
        apiClient.connect();
    }

    public void  onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for code 1000 proceeds; data must then be non-null and carry the
        // masked wallet extra.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                MaskedWallet wallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                // Reusing the masked wallet's Google transaction id ties this full-wallet request
                // to the same transaction.
                FullWalletRequest request = FullWalletRequest.newBuilder()
                                .setCart(Cart.newBuilder().setCurrencyCode("USD").setTotalPrice("20.00")
                                        .addLineItem(LineItem.newBuilder()
                                                .setCurrencyCode("USD").setQuantity("1").setDescription("Premium Llama Food").setTotalPrice("20.00").setUnitPrice("20.00")
                                                .build())
                                        .build())
                                .setGoogleTransactionId(wallet.getGoogleTransactionId()).build();
                // The full wallet result comes back under request code 1001.
                Wallet.Payments.loadFullWallet(apiClient, request, 1001);
            }

        }
    }
    //endregion ActivityEvents
}
