/*
 * Shows another user's profile in a ProfileView and opens the gift store for that user.
 * loadProfile first pushes the values already in the User, plus a one-entry placeholder gift list.
 * It then asks App for the full profile asynchronously and, in the callback, either goes back with
 * a toast when the result is null or fills in achievement, info, bio and the real gift list.
 * onSendGift reads the roomName that loadProfile stored, so loadProfile must run before a gift can
 * be sent.
 */
package com.obririo.tinychat.presentation.presenter.profile;

import air.com.tinychat.mobile.R;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.SubscriptionsManager;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.adapter.ProfileGiftAdapter;
import com.obririo.tinychat.presentation.view.profile.ProfileView;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfilePresenter extends MvpPresenter<ProfileView> implements ProfileGiftAdapter.SendGiftListener {

    /**
     * Package-private so the members injector in this package can assign the fields; all of them
     * are set from the constructor.
     */
    Router router;
    App app;
    /**
     * Lazy defers creating the interactor until the first get(), which happens only in onSendGift.
     */
    Lazy<GiftStoreInteractor> giftStoreInteractor;

    /**
     * The viewed profile's username; set by loadProfile and used by onSendGift as the gift
     * recipient.
     */
    private String roomName;

    public ProfilePresenter() {
        // Injection runs in the constructor, so router, app and giftStoreInteractor are set before
        // any other method can use them.
        TinychatApplication.graph.injectProfilePresenter(this);
    }

    public void loadProfile(User user) {
        getViewState().startProgress();
        roomName = user.username;
        getViewState().setRoomName(user.username);
        // The badge flag is true only for a positive type, so a subscriptionType of 0 gives false.
        getViewState().setSubscription(
                SubscriptionsManager.getTypeTitle(user.subscriptionType),
                SubscriptionsManager.getTypeBackground(user.subscriptionType),
                user.subscriptionType > 0);
        getViewState().setAvatarImg(user.userAvatarUrl);
        // Placeholder entry shown until the profile gifts are loaded
        List<LoginGiftDataEntity> allGifts = new ArrayList<>();
        allGifts.add(new LoginGiftDataEntity());
        getViewState().setGifts(allGifts, false, user.username);
        // Progress stops in the callback on both outcomes, so the spinner started above never
        // stays on.
        app.GetProfile(user.username, profile -> {
            getViewState().stopProgress();
            if (profile == null) {
                router.goBack();
                AppUtils.showToastResource(R.string.toasts_connection_failed);
            } else {
                getViewState().setAchieve(profile.achieveUrl, profile.percentToNextAchieve);
                getViewState().setInfo(AppUtils.profile.describeProfile(profile));
                getViewState().setBio(profile.biography);
                List<LoginGiftDataEntity> userGifts = new ArrayList<>();
                // The array is copied into an ArrayList because Arrays.asList alone is fixed-size
                // and would reject the insert below.
                userGifts.addAll(Arrays.asList(profile.gifts));
                // A blank entry goes in at index 0, so three gifts give four entries; the flag
                // comes from the array, so no gifts gives false with a one-entry list.
                userGifts.add(0, new LoginGiftDataEntity());
                getViewState().setGifts(
                        userGifts,
                        AppUtils.isNotEmpty(profile.gifts),
                        user.username
                );
            }
        });
    }

    @Override
    public void onSendGift() {
        // When offline, the method returns before closing anything, so the profile stays open.
        if (!NetworkManager.isConnected()) {
            AppUtils.showToastResource(R.string.toasts_connection_none);
            return;
        }

        // The profile view and drawer are closed before the store fragment is shown.
        getViewState().close();
        getViewState().closeDrawer();

        // The recipient and an origin of 1 (profile) must be on the interactor before the store fragment is
        // shown.
        giftStoreInteractor.get().setMessage(roomName);
        giftStoreInteractor.get().setOrigin(1);
        GiftStoreFragment fragment = GiftStoreFragment.newInstance();
        router.show(fragment);
    }

}
