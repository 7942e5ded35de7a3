/*
 * Presents the signed-in user's own profile and its actions. When the first view attaches, it
 * shows values from the stored login result, coins among them, with a placeholder gift list. It
 * then loads the full profile asynchronously, the same way ProfilePresenter does. The other
 * methods are navigation actions: signOut, and the coins, gift store and subscriptions screens.
 * Every action except signOut first checks the network and shows a toast instead when offline.
 */
package com.obririo.tinychat.presentation.presenter.profile;

import air.com.tinychat.mobile.R;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.SubscriptionsManager;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.dal.LoginUserInfoEntity;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.adapter.ProfileGiftAdapter;
import com.obririo.tinychat.presentation.view.profile.SelfProfileView;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelfProfilePresenter extends MvpPresenter<SelfProfileView> implements ProfileGiftAdapter.SendGiftListener {

    /**
     * Package-private so SelfProfilePresenter_MembersInjector can assign router, app and
     * giftStoreInteractor.
     */
    Router router;

    App app;
    Lazy<GiftStoreInteractor> giftStoreInteractor;

    /**
     * Taken from the login name in onFirstViewAttach and used as the gift store recipient.
     */
    private String roomName;

    public SelfProfilePresenter() {
        // Dependencies are injected here, before moxy can call onFirstViewAttach.
        TinychatApplication.graph.injectSelfProfilePresenter(this);
    }

    @Override
    protected void onFirstViewAttach() {
        // moxy calls this once for the presenter, when the first view attaches, so the profile
        // loads once and not on every reattach.
        super.onFirstViewAttach();
        getViewState().startProgress();
        // This needs a login result with userInfo already stored in App; otherwise the dereference
        // throws.
        LoginUserInfoEntity info = app.getLoginResult().userInfo;
        // roomName is set here, which is what gives openGiftStore and onSendGift a recipient.
        roomName = app.GetLoginName();
        getViewState().setRoomName(roomName);
        // The flag is true only for a positive stype, so 0 shows no subscription badge.
        getViewState().setSubscription(
                SubscriptionsManager.getTypeTitle(info.stype),
                SubscriptionsManager.getTypeBackground(info.stype),
                info.stype > 0);
        getViewState().setAvatarImg(info.avatar);
        // Coins are shown as a plain decimal string, so 250 becomes "250".
        getViewState().setCoins(String.valueOf(info.coins));
        // Placeholder entry shown until the profile gifts are loaded
        List<LoginGiftDataEntity> allGifts = new ArrayList<>();
        allGifts.add(new LoginGiftDataEntity());
        getViewState().setGifts(allGifts, false, roomName);
        app.GetProfile(app.GetLoginName(), profile -> {
            // Progress stops on both outcomes; a null profile sends the user back with a
            // connection-failed toast.
            getViewState().stopProgress();
            if (profile == null) {
                router.goBack();
                AppUtils.showToastResource(R.string.toasts_connection_failed);
            } else {
                getViewState().setAchieve(profile.achieveUrl, profile.percentToNextAchieve);
                getViewState().setInfo(AppUtils.profile.describeProfile(profile));
                getViewState().setBio(profile.biography);
                List<LoginGiftDataEntity> userGifts = new ArrayList<>();
                userGifts.addAll(Arrays.asList(profile.gifts));
                // A blank entry is put ahead of the loaded gifts, so two gifts give three entries;
                // the flag is false when the gifts array is empty.
                userGifts.add(0, new LoginGiftDataEntity());
                getViewState().setGifts(
                        userGifts,
                        AppUtils.isNotEmpty(profile.gifts),
                        roomName
                );
            }
        });
    }

    public void signOut() {
        // The account is logged out before navigation is reset to the sign-in menu.
        AccountManager.logout();
        router.resetStack(new SignInMenuFragment());
    }

    public void openCoins() {
        if (!NetworkManager.isConnected()) {
            AppUtils.showToastResource(R.string.toasts_connection_none);
            return;
        }

        // CoinsFromSettings tells the coins screen where it was opened from.
        CoinsFragment fragment = CoinsFragment.newInstance(BuyNavigationType.CoinsFromSettings);
        router.show(fragment);
    }

    public void openGiftStore() {
        if (!NetworkManager.isConnected()) {
            AppUtils.showToastResource(R.string.toasts_connection_none);
            return;
        }

        // The same recipient and origin setup as the profile store path, done here for the user's
        // own name.
        giftStoreInteractor.get().setMessage(roomName);
        giftStoreInteractor.get().setOrigin(1);
        GiftStoreFragment fragment = GiftStoreFragment.newInstance();
        router.show(fragment);
    }

    public void openSubscriptions() {
        if (!NetworkManager.isConnected()) {
            AppUtils.showToastResource(R.string.toasts_connection_none);
            return;
        }
        SubscriptionsFragment fragment = SubscriptionsFragment.newInstance();
        router.show(fragment);
    }

    @Override
    public void onSendGift() {
        // Unlike ProfilePresenter, this opens the store without closing the view or drawer, and
        // keeps the connectivity check.
        openGiftStore();
    }
}
