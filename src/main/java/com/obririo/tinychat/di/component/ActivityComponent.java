/*
 * Defines the activity-level injector, with one method for each object it can fill: the main
 * activity, the screen fragments, a settings fragment wrapper, and the presenters for sign-in,
 * subscriptions, profile, gifts and privacy policy. Each method takes an existing instance and
 * fills its dependencies in place rather than returning a new object. DependencyContainer builds
 * an implementation from the application injector and an ActivityModule for the current
 * MainActivity, and it calls these methods only while that instance exists.
 */
package com.obririo.tinychat.di.component;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.fragments.PaymentSuccessFragment;
import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.fragments.PromoteSuccessFragment;
import com.obririo.tinychat.fragments.RoomListFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.presentation.presenter.PrivacyPolicyPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftStorePresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter;
import com.obririo.tinychat.presentation.presenter.profile.SelfProfilePresenter;
import com.obririo.tinychat.presentation.presenter.signin.AuthPresenter;
import com.obririo.tinychat.presentation.presenter.signin.LoginPresenter;
import com.obririo.tinychat.presentation.presenter.signin.SignInPresenter;
import com.obririo.tinychat.presentation.presenter.signin.SignUpSocialPresenter;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionsPresenter;
import com.obririo.tinychat.ui.fragment.gift.GiftCategoryFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftSendSuccessFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

public interface ActivityComponent {
	
	/**
	 * Targets the host activity; the other targets here are fragments, the settings wrapper and
	 * presenters owned by the screen.
	 */
	void injectMainActivity(MainActivity mainActivity);

	/**
	 * Each fragment method fills the given fragment in place; the parameter must be the exact
	 * declared type, since the method is chosen by that type.
	 */
	void injectChatRoomFragment(final ChatRoomFragment chatRoomFragment);

	void injectChatCategoriesFragment(final ChatCategoriesFragment chatCategoriesFragment);

	void injectGiftFragment(final GiftFragment giftFragment);

	void injectGiftSendSuccessFragment(final GiftSendSuccessFragment giftSendSuccessFragment);

	void injectGiftStoreFragment(final GiftStoreFragment giftStoreFragment);

	void injectGiftCategoryFragment(final GiftCategoryFragment giftCategoryFragment);

	void injectPayCardFragment(final PayCardFragment payCardFragment);

	void injectPaymentSuccessFragment(final PaymentSuccessFragment paymentSuccessFragment);

	void injectPromoteFragment(final PromoteFragment promoteFragment);

	void injectPromoteSuccessFragment(final PromoteSuccessFragment promoteSuccessFragment);

	void injectRoomListFragment(final RoomListFragment roomListFragment);

	/**
	 * Takes SettingsFragment.SettingsFragmentWrapper, the nested type, and not SettingsFragment;
	 * whatever the wrapper holds is filled only through the wrapper object.
	 */
	void injectSettingsFragmentWrapper(final SettingsFragment.SettingsFragmentWrapper settingsFragmentWrapper);

	void injectTosFragment(final TosFragment tosFragment);

	void injectCoinsFragment(final CoinsFragment coinsFragment);

	void injectSelfProfileFragment(final SelfProfileFragment selfProfileFragment);

	void injectSignInFragment(final SignInFragment signInFragment);

	void injectSignInMenuFragment(final SignInMenuFragment signInMenuFragment);

	void injectAuthAndRegFragment(final AuthAndRegFragment authAndRegFragment);

	void injectSignUpSocialFragment(final SignUpSocialFragment signUpSocialFragment);

	void injectSubscriptionFragment(final SubscriptionFragment subscriptionFragment);

	void injectSubscriptionsFragment(final SubscriptionsFragment subscriptionsFragment);

	/**
	 * Presenters are filled through the same interface as fragments, so they share the
	 * activity-level injector and can only be injected while DependencyContainer holds an instance
	 * of it.
	 */
	void injectSignInPresenter(final SignInPresenter signInPresenter);

	void injectLoginPresenter(final LoginPresenter loginPresenter);

	void injectAuthPresenter(final AuthPresenter authPresenter);

	void injectSignUpSocialPresenter(final SignUpSocialPresenter signUpSocialPresenter);

	void injectSubscriptionsPresenter(final SubscriptionsPresenter subscriptionsPresenter);
	
	void injectSubscriptionPresenter(final SubscriptionPresenter subscriptionPresenter);
	
	void injectSelfProfilePresenter(final SelfProfilePresenter selfProfilePresenter);
	
	void injectProfilePresenter(final ProfilePresenter profilePresenter);

	void injectGiftStorePresenter(final GiftStorePresenter giftStorePresenter);

	void injectGiftCategoryPresenter(final GiftCategoryPresenter giftCategoryPresenter);

	void injectGiftPresenter(final GiftPresenter giftPresenter);
	
	void injectGiftSuccessPresenter(final GiftSuccessPresenter giftSuccessPresenter);

	/**
	 * Adding a target means declaring a method here and a guarded forwarding method in
	 * DependencyContainer, otherwise callers have no route to it.
	 */
	void injectPrivacyPolicyPresenter(final PrivacyPolicyPresenter privacyPolicyPresenter);
}
