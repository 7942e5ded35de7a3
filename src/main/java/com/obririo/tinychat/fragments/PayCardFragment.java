/*
 * Card payment screen for either a coin package or a subscription period. Each factory sets one
 * entity and a navigationType, and setupTitleAndAction uses that type to choose the title and the
 * buy button text. The person-info view comes first; showCardInfo stores its data in
 * PaymentFeature and slides the card view in. submitPayment stores the card data and requests a
 * card token. With that token it calls either BuyCoins or the subscription upgrade, and on success
 * it replaces this screen with PaymentSuccessFragment. purchaseProgressId is non-zero while a
 * purchase is running; during that time further submits are ignored and back is blocked.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.PaymentCardInfo;
import com.obririo.tinychat.bll.PaymentFeature;
import com.obririo.tinychat.bll.PaymentPersonInfo;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.dal.SubscriptionPeriodEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.PayCardInfoView;
import com.obririo.tinychat.ui.PayUserInfoView;

import icepick.State;

public class PayCardFragment extends BaseFragment {

    private PayUserInfoView userInfoView;
    private PayCardInfoView cardInfoView;

    /**
     * Button label built from the price, for example the pay_action_buy format filled with
     * formatMoney(price).
     */
    private String actionText;
    @State
    CoinsPriceEntity coinsPrice;
    @State
    SubscriptionPeriodEntity subscriptionPeriod;
    @State
    BuyNavigationType navigationType;
    /**
     * Zero when idle and set to the showProgress id while a purchase runs; it is not kept in saved
     * state.
     */
    private long purchaseProgressId;


    private void showPaymentSuccess() {

        PaymentSuccessFragment fragment = PaymentSuccessFragment.newInstance(navigationType);
        router.replaceTop(fragment);
    }

    private void setupTitleAndAction() {

        // The coin cases read coinsPrice and the subscription case reads subscriptionPeriod,
        // matching what each factory set. A type outside these cases leaves the title unchanged
        // and actionText null.
        switch (navigationType) {
            case CoinsFromPromote:
            case CoinsFromSettings:
            case CoinsFromGifts:
            case CoinsFromLiveDirectory:
                setTitle(String.format(getString(R.string.pay_title_coins), coinsPrice.amount));
                actionText = String.format(AppUtils.getString(R.string.pay_action_buy),
                        AppUtils.money.formatMoney(coinsPrice.price));
                break;
            case SubscriptionsFromSettings:
                setTitle(String.format(getString(R.string.pay_title_subscriptions), subscriptionPeriod.name));
                actionText = String.format(AppUtils.getString(R.string.pay_action_buy),
                        AppUtils.money.formatMoney(subscriptionPeriod.cost));
                break;
        }

        // setCardFragment gives the person-info view a reference to this fragment.
        userInfoView.setCardFragment(this);
        userInfoView.setVisibility(View.VISIBLE);

        cardInfoView.bindFragment(this, actionText);
        // INVISIBLE rather than GONE keeps the card view in the layout until showCardInfo reveals
        // it.
        cardInfoView.setVisibility(View.INVISIBLE);
    }

    public static PayCardFragment newInstance(SubscriptionPeriodEntity subscriptionPeriod) {

        PayCardFragment fragment = new PayCardFragment();
        fragment.subscriptionPeriod = subscriptionPeriod;
        // The subscription factory fixes navigationType to SubscriptionsFromSettings, the only
        // subscription case the switches handle.
        fragment.navigationType = BuyNavigationType.SubscriptionsFromSettings;
        return fragment;
    }

    public static PayCardFragment newInstance(CoinsPriceEntity coinsPrice,
                                              BuyNavigationType navigationType) {

        PayCardFragment fragment = new PayCardFragment();
        fragment.coinsPrice = coinsPrice;
        // The switches in this class handle only the four Coins values for a fragment built here.
        fragment.navigationType = navigationType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasToolbar(true);
        View rootView = inflater.inflate(R.layout.fragment_pay_card, container, false);

        FrameLayout infoArea = AppUtils.findView(rootView, R.id.payCardF_info_area);
        userInfoView = AppUtils.findView(rootView, R.id.payCardF_person_info);
        cardInfoView = AppUtils.findView(rootView, R.id.payCardF_card_info);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TinychatApplication
                .graph
                .injectPayCardFragment(this);

        setupTitleAndAction();
    }

    public void showCardInfo(PaymentPersonInfo personInfo) {

        // Person data is stored in PaymentFeature before the card step, so it is held there when
        // the card is submitted.
        App.getInstance().getPaymentFeature().setPersonInfo(personInfo);

        // The card view starts one width to the right. The two animators then move both views by
        // that same width: with a width of 1080 px, the person view goes from 0 to -1080 and the
        // card view from 1080 to 0.
        cardInfoView.setTranslationX(userInfoView.getWidth());
        cardInfoView.setVisibility(View.VISIBLE);

        ObjectAnimator o1 = ObjectAnimator.ofFloat(userInfoView,
                View.TRANSLATION_X, 0, -userInfoView.getWidth());

        ObjectAnimator o2 = ObjectAnimator.ofFloat(cardInfoView,
                View.TRANSLATION_X, userInfoView.getWidth(), 0);

        Animator.AnimatorListener hideUserInfo =
                AppUtils.anim.createListener(null, () -> {
                }, null, null);

        AppUtils.anim.playAnimators(0, 200, null, hideUserInfo, o2, o1);
    }

    public void submitPayment(PaymentCardInfo cardInfo, View floatingView) {

        // A purchase is already running, so a second tap would start a duplicate charge.
        if (purchaseProgressId > 0) {
            return;
        }

        purchaseProgressId = showProgress();
        // Back is blocked until a result arrives, and each outcome path below lifts the block.
        getMainActivity().setBackPressedBlock(true);

        PaymentFeature paymentFeature = App.getInstance().getPaymentFeature();
        // Card data is stored in PaymentFeature before the token request that follows.
        paymentFeature.setCardInfo(cardInfo);

        paymentFeature.createStripeToken(stripeResult -> {

            // An errorCode of "success" means a token was created; any other value goes to the
            // error branch.
            if (TextUtils.equals(stripeResult.errorCode, "success")) {

                switch (navigationType) {
                    case CoinsFromPromote:
                    case CoinsFromSettings:
                    case CoinsFromGifts:
                    case CoinsFromLiveDirectory:

                        // The token id and the package's coin amount are sent to BuyCoins.
                        App.getInstance().BuyCoins(stripeResult.token.getId(), coinsPrice.amount, coinsResult -> {

                            // Progress and the back block are cleared before the null check, so a
                            // failed request also allows a new attempt or leaving.
                            hideProgress(purchaseProgressId);
                            purchaseProgressId = 0;
                            getMainActivity().setBackPressedBlock(false);

                            // A null result means no usable response, and a generic connection
                            // error is shown.
                            if (coinsResult == null) {
                                showErrorById(floatingView, R.string.toasts_connection_failed);
                                return;
                            }

                            // A server status of "success" opens the success screen; otherwise the
                            // server's statusDescription is shown beside floatingView.
                            if (TextUtils.equals(coinsResult.status, "success")) {
                                showPaymentSuccess();
                            } else {
                                showFloatingError(floatingView, coinsResult.statusDescription);
                            }
                        });
                        break;
                    case SubscriptionsFromSettings:
                        App.getInstance().getSubscriptionsFeature()
                                .upgrade(stripeResult.token.getId(), commonResult -> {

                                    hideProgress(purchaseProgressId);
                                    purchaseProgressId = 0;
                                    getMainActivity().setBackPressedBlock(false);

                                    if (commonResult == null) {
                                        showErrorById(floatingView, R.string.toasts_connection_failed);
                                        return;
                                    }

                                    if (TextUtils.equals(commonResult.status, "success")) {
                                        showPaymentSuccess();
                                    } else {
                                        showFloatingError(floatingView, commonResult.statusDescription);
                                    }

                                });
                        break;
                }
            } else {

                // The token was not created, so no purchase request is sent; progress is cleared
                // and the token's errorMessage is shown.
                hideProgress(purchaseProgressId);
                purchaseProgressId = 0;

                showFloatingError(floatingView, stripeResult.errorMessage);
                getMainActivity().setBackPressedBlock(false);
            }

        });
    }
}
