/*
 * Wires objects to their dependencies through two injectors. The application injector is built
 * once in the constructor and serves the application, the component initializer and the captcha
 * navigator. The activity injector exists only between initActivityComponent and
 * clearActivityComponent, and is built from the application injector plus the given MainActivity.
 * The activity, fragment and presenter methods forward to it, or do nothing when it is null.
 * Callers must therefore call initActivityComponent before those targets ask for injection, or
 * their fields stay unset.
 */
package com.obririo.tinychat.di;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.ApplinksCaptchaNavigator;
import com.obririo.tinychat.bll.ComponentInitializer;
import com.obririo.tinychat.di.component.ActivityComponent;
import com.obririo.tinychat.di.component.ApplicationComponent;
import com.obririo.tinychat.di.component.DaggerActivityComponent;
import com.obririo.tinychat.di.component.DaggerApplicationComponent;
import com.obririo.tinychat.di.module.ActivityModule;
import com.obririo.tinychat.di.module.ApplicationModule;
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

public class DependencyContainer {
	/**
	 * Created once in the constructor and never replaced, so every application-level injection
	 * made through this container uses the same injector and the same ApplicationModule around the
	 * application.
	 */
	private final ApplicationComponent applicationComponent;
	
	/**
	 * Null until initActivityComponent runs and again after clearActivityComponent; every
	 * activity-level inject method checks it first, so a call made while it is null fails silently
	 * instead of throwing.
	 */
	private ActivityComponent activityComponent;

	/**
	 * Only builds the injector; the application's own fields are filled later, when
	 * injectApplication is called with it.
	 */
	public DependencyContainer(final TinychatApplication application) {
		applicationComponent = createApplicationComponent(application);
	}
	
	/**
	 * The ApplicationModule is given the application instance, which makes it available to the
	 * bindings this injector builds.
	 */
	private ApplicationComponent createApplicationComponent(TinychatApplication application) {
		DaggerApplicationComponent.Builder builder = DaggerApplicationComponent.builder();
		builder.applicationModule(new ApplicationModule(application));
		return builder.build();
	}

	/**
	 * Each call builds a fresh injector: it takes the existing applicationComponent as a
	 * dependency and wraps the given activity in a new ActivityModule. Calling
	 * initActivityComponent a second time with another MainActivity replaces the earlier injector
	 * together with the activity it held.
	 */
	private ActivityComponent createActivityComponent(MainActivity activity) {
		DaggerActivityComponent.Builder builder = DaggerActivityComponent.builder();

		// The application injector is passed to the builder, so the activity injector is built on
		// top of it rather than standing alone.
		builder.applicationComponent(applicationComponent);
		builder.activityModule(new ActivityModule(activity));

		return builder.build();
	}
	
	/**
	 * Goes straight to the application injector, so it works whether or not an activity injector
	 * exists; the same holds for the next two methods.
	 */
	public void injectApplication(final TinychatApplication application) {
		applicationComponent.injectApplication(application);
	}
	
	public void injectComponentInitializer(final ComponentInitializer componentInitializer) {
		applicationComponent.injectComponentInitializer(componentInitializer);
	}

	public void injectApplinksCaptchaNavigator(final ApplinksCaptchaNavigator navigator) {
		applicationComponent.injectApplinksCaptchaNavigator(navigator);
	}

	/**
	 * Must come before injectMainActivity and before any fragment or presenter injection. A
	 * typical order is initActivityComponent(activity), then injectMainActivity(activity), then
	 * the activity's fragments and presenters.
	 */
	public void initActivityComponent(final MainActivity mainActivity) {
		this.activityComponent = createActivityComponent(mainActivity);
	}

	/**
	 * With no activity injector the call returns without touching the activity, and no error tells
	 * the caller its fields were left unset.
	 */
	public void injectMainActivity(final MainActivity mainActivity) {
		if (activityComponent != null) {
			activityComponent.injectMainActivity(mainActivity);
		}
	}

	/**
	 * Drops the container's reference to the activity injector and, with it, to the ActivityModule
	 * holding the activity. From then on every activity-level inject call is a no-op until
	 * initActivityComponent is called again.
	 */
	public void clearActivityComponent() {
		this.activityComponent = null;
	}

	/**
	 * This and each method below use the same guard and forward unchanged. A fragment attached
	 * after clearActivityComponent, or before initActivityComponent, is left uninjected.
	 */
	public void injectChatRoomFragment(final ChatRoomFragment chatRoomFragment) {
		if (activityComponent != null) {
			activityComponent.injectChatRoomFragment(chatRoomFragment);
		}
	}

	public void injectChatCategoriesFragment(final ChatCategoriesFragment chatCategoriesFragment) {
		if (activityComponent != null) {
			activityComponent.injectChatCategoriesFragment(chatCategoriesFragment);
		}
	}

	public void injectGiftFragment(final GiftFragment giftFragment) {
		if (activityComponent != null) {
			activityComponent.injectGiftFragment(giftFragment);
		}
	}

	public void injectGiftSendSuccessFragment(final GiftSendSuccessFragment giftSendSuccessFragment) {
		if (activityComponent != null) {
			activityComponent.injectGiftSendSuccessFragment(giftSendSuccessFragment);
		}
	}

	public void injectGiftStoreFragment(final GiftStoreFragment giftStoreFragment) {
		if (activityComponent != null) {
			activityComponent.injectGiftStoreFragment(giftStoreFragment);
		}
	}

	public void injectGiftCategoryFragment(final GiftCategoryFragment giftCategoryFragment) {
		if (activityComponent != null) {
			activityComponent.injectGiftCategoryFragment(giftCategoryFragment);
		}
	}


	public void injectPayCardFragment(final PayCardFragment payCardFragment) {
		if (activityComponent != null) {
			activityComponent.injectPayCardFragment(payCardFragment);
		}
	}

	public void injectPaymentSuccessFragment(final PaymentSuccessFragment paymentSuccessFragment) {
		if (activityComponent != null) {
			activityComponent.injectPaymentSuccessFragment(paymentSuccessFragment);
		}
	}

	public void injectPromoteFragment(final PromoteFragment promoteFragment) {
		if (activityComponent != null) {
			activityComponent.injectPromoteFragment(promoteFragment);
		}
	}

	public void injectPromoteSuccessFragment(final PromoteSuccessFragment promoteSuccessFragment) {
		if (activityComponent != null) {
			activityComponent.injectPromoteSuccessFragment(promoteSuccessFragment);
		}
	}

	public void injectRoomListFragment(final RoomListFragment roomListFragment) {
		if (activityComponent != null) {
			activityComponent.injectRoomListFragment(roomListFragment);
		}
	}

	/**
	 * Takes the nested SettingsFragment.SettingsFragmentWrapper type rather than SettingsFragment
	 * itself, matching the signature declared on ActivityComponent.
	 */
	public void injectSettingsFragmentWrapper(final SettingsFragment.SettingsFragmentWrapper settingsFragmentWrapper) {
		if (activityComponent != null) {
			activityComponent.injectSettingsFragmentWrapper(settingsFragmentWrapper);
		}
	}

	public void injectTosFragment(final TosFragment tosFragment) {
		if (activityComponent != null) {
			activityComponent.injectTosFragment(tosFragment);
		}
	}

	public void injectCoinsFragment(final CoinsFragment coinsFragment) {
		if (activityComponent != null) {
			activityComponent.injectCoinsFragment(coinsFragment);
		}
	}

	public void injectSelfProfileFragment(final SelfProfileFragment selfProfileFragment) {
		if (activityComponent != null) {
			activityComponent.injectSelfProfileFragment(selfProfileFragment);
		}
	}

	public void injectSignInFragment(final SignInFragment signInFragment) {
		if (activityComponent != null) {
			activityComponent.injectSignInFragment(signInFragment);
		}
	}

	public void injectSignInMenuFragment(final SignInMenuFragment signInMenuFragment) {
		if (activityComponent != null) {
			activityComponent.injectSignInMenuFragment(signInMenuFragment);
		}
	}

	public void injectAuthAndRegFragment(final AuthAndRegFragment authAndRegFragment) {
		if (activityComponent != null) {
			activityComponent.injectAuthAndRegFragment(authAndRegFragment);
		}
	}

	public void injectSignUpSocialFragment(final SignUpSocialFragment signUpSocialFragment) {
		if (activityComponent != null) {
			activityComponent.injectSignUpSocialFragment(signUpSocialFragment);
		}
	}

	public void injectSubscriptionFragment(final SubscriptionFragment subscriptionFragment) {
		if (activityComponent != null) {
			activityComponent.injectSubscriptionFragment(subscriptionFragment);
		}
	}

	public void injectSubscriptionsFragment(final SubscriptionsFragment subscriptionsFragment) {
		if (activityComponent != null) {
			activityComponent.injectSubscriptionsFragment(subscriptionsFragment);
		}
	}
	
	/**
	 * Presenters go through the activity injector just as fragments do, so a presenter created
	 * while no activity injector exists gets no dependencies from this call.
	 */
	public void injectSignInPresenter(final SignInPresenter signInPresenter) {
		if (activityComponent != null) {
			activityComponent.injectSignInPresenter(signInPresenter);
		}
	}

	public void injectLoginPresenter(final LoginPresenter loginPresenter) {
		if (activityComponent != null) {
			activityComponent.injectLoginPresenter(loginPresenter);
		}
	}
	
	public void injectAuthPresenter(final AuthPresenter authPresenter) {
		if (activityComponent != null) {
			activityComponent.injectAuthPresenter(authPresenter);
		}
	}
	
	public void injectSignUpSocialPresenter(final SignUpSocialPresenter signUpSocialPresenter) {
		if (activityComponent != null) {
			activityComponent.injectSignUpSocialPresenter(signUpSocialPresenter);
		}
	}
	
	public void injectSubscriptionsPresenter(final SubscriptionsPresenter subscriptionsPresenter) {
		if (activityComponent != null) {
			activityComponent.injectSubscriptionsPresenter(subscriptionsPresenter);
		}
	}
	
	public void injectSubscriptionPresenter(final SubscriptionPresenter subscriptionPresenter) {
		if (activityComponent != null) {
			activityComponent.injectSubscriptionPresenter(subscriptionPresenter);
		}
	}
	
	public void injectSelfProfilePresenter(final SelfProfilePresenter selfProfilePresenter) {
		if (activityComponent != null) {
			activityComponent.injectSelfProfilePresenter(selfProfilePresenter);
		}
	}

	public void injectProfilePresenter(final ProfilePresenter profilePresenter) {
		if (activityComponent != null) {
			activityComponent.injectProfilePresenter(profilePresenter);
		}
	}

	public void injectGiftStorePresenter(final GiftStorePresenter giftStorePresenter) {
		if (activityComponent != null) {
			activityComponent.injectGiftStorePresenter(giftStorePresenter);
		}
	}

	public void injectGiftCategoryPresenter(final GiftCategoryPresenter giftCategoryPresenter) {
		if (activityComponent != null) {
			activityComponent.injectGiftCategoryPresenter(giftCategoryPresenter);
		}
	}

	public void injectGiftPresenter(final GiftPresenter giftPresenter) {
		if (activityComponent != null) {
			activityComponent.injectGiftPresenter(giftPresenter);
		}
	}

	public void injectGiftSuccessPresenter(final GiftSuccessPresenter giftSuccessPresenter) {
		if (activityComponent != null) {
			activityComponent.injectGiftSuccessPresenter(giftSuccessPresenter);
		}
	}

	/**
	 * Same guard as the rest; it is the last target forwarded, and any new activity-level target
	 * needs a matching method both here and on ActivityComponent.
	 */
	public void injectPrivacyPolicyPresenter(final PrivacyPolicyPresenter privacyPolicyPresenter) {
		if (activityComponent != null) {
			activityComponent.injectPrivacyPolicyPresenter(privacyPolicyPresenter);
		}
	}
}
