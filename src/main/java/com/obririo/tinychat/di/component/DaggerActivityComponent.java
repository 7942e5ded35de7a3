/*
 * Builds the object graph for one activity on top of an ApplicationComponent and injects it into
 * the activity, its fragments and its presenters. Builder collects an ActivityModule and an
 * ApplicationComponent, and build() passes both to the constructor. initialize() then wires a
 * chain of providers in dependency order: the activity and FragmentManager feed the Router, the
 * App feeds SignInInteractor, and the Router, App, SiteLinksDetector and gift navigator feed
 * ApplinksManager. Each public inject method forwards to a private one that sets values on the
 * target through its MembersInjector. Providers wrapped in DoubleCheck.provider are memoized per
 * component instance, so every target injected by one component shares the same Router, activity
 * and interactors.
 */
package com.obririo.tinychat.di.component;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.activities.MainActivity_MembersInjector;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ApplinksGiftNavigator;
import com.obririo.tinychat.bll.ApplinksGiftNavigator_Factory;
import com.obririo.tinychat.bll.ApplinksManager;
import com.obririo.tinychat.bll.ApplinksManager_Factory;
import com.obririo.tinychat.bll.CaptchaFeature;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.Router_Factory;
import com.obririo.tinychat.bll.SiteLinksDetector;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor_Factory;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.bll.interactors.SignInInteractor_Factory;
import com.obririo.tinychat.di.module.ActivityModule;
import com.obririo.tinychat.di.module.ActivityModule_ProvideActivityFactory;
import com.obririo.tinychat.di.module.ActivityModule_ProvideFragmentManagerFactory;
import com.obririo.tinychat.fragments.BaseFragment_MembersInjector;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatCategoriesFragment_MembersInjector;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment_MembersInjector;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.fragments.PaymentSuccessFragment;
import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.fragments.PromoteSuccessFragment;
import com.obririo.tinychat.fragments.RoomListFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.presentation.presenter.PrivacyPolicyPresenter;
import com.obririo.tinychat.presentation.presenter.PrivacyPolicyPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.gift.GiftPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.gift.GiftStorePresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftStorePresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter;
import com.obririo.tinychat.presentation.presenter.gift.GiftSuccessPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.profile.SelfProfilePresenter;
import com.obririo.tinychat.presentation.presenter.profile.SelfProfilePresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.signin.AuthPresenter;
import com.obririo.tinychat.presentation.presenter.signin.BaseAuthPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.signin.LoginPresenter;
import com.obririo.tinychat.presentation.presenter.signin.SignInPresenter;
import com.obririo.tinychat.presentation.presenter.signin.SignInPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.signin.SignUpSocialPresenter;
import com.obririo.tinychat.presentation.presenter.signin.SignUpSocialPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter_MembersInjector;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionsPresenter;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionsPresenter_MembersInjector;
import com.obririo.tinychat.ui.fragment.gift.GiftCategoryFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment_MembersInjector;
import com.obririo.tinychat.ui.fragment.gift.GiftSendSuccessFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerActivityComponent implements ActivityComponent {
  /**
   * Memoized provider over ActivityModule, so the module's activity provision runs at most once
   * per component. The Router and the sign-in, auth and privacy presenters all read from it.
   */
  private Provider<Activity> activityProvider;

  /**
   * Memoized FragmentManager from ActivityModule, which only the Router factory consumes.
   */
  private Provider<FragmentManager> fragmentManagerProvider;

  /**
   * Memoized Router. Because it wraps DoubleCheck, MainActivity and every fragment and presenter
   * injected by this component receive the one Router instance.
   */
  private Provider<Router> routerProvider;

  /**
   * Not memoized here: it is an AppProvider that asks the application component on every get(), so
   * caching depends on the application component's own provider.
   */
  private Provider<App> appProvider;

  /**
   * Memoized SignInInteractor built from appProvider. Fragments receive it lazily and presenters
   * eagerly, but both forms resolve to this single cached instance.
   */
  private Provider<SignInInteractor> signInInteractorProvider;

  /**
   * Memoized GiftStoreInteractor whose factory takes no inputs. ChatRoomFragment, the profile
   * presenters and the gift presenters share it.
   */
  private Provider<GiftStoreInteractor> giftStoreInteractorProvider;

  /**
   * Delegates each get() to the application component's getSiteLinksDetector(). It is read only as
   * an input to ApplinksManager.
   */
  private Provider<SiteLinksDetector> siteLinksDetectorProvider;

  /**
   * Unmemoized, so each get() goes back to the factory with the shared Router and
   * GiftStoreInteractor.
   */
  private Provider<ApplinksGiftNavigator> applinksGiftNavigatorProvider;

  /**
   * Unmemoized, so each get() goes back to ApplinksManager_Factory. In this component only
   * MainActivity's lazy wrapper calls it, and that wrapper caches its first result.
   */
  private Provider<ApplinksManager> applinksManagerProvider;

  /**
   * Used for values read straight from the application component at injection time, such as App
   * and CaptchaFeature, rather than through a provider field.
   */
  private final ApplicationComponent applicationComponent;

  /**
   * Returns a fresh Builder, whose applicationComponent and activityModule must both be set before
   * build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * MainActivity gets App from the application component and the Router fetched now. The applinks
   * manager is passed as DoubleCheck.lazy of its provider rather than as an instance fetched here.
   */
  private MainActivity injectMainActivity2(MainActivity instance) {
    MainActivity_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    MainActivity_MembersInjector.injectApplinksManager(instance, DoubleCheck.lazy(applinksManagerProvider));
    MainActivity_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  /**
   * Reachable only through Builder.build(), which has already rejected null arguments. Only
   * factories and wrappers are created here, and no get() is called, so no module method runs
   * during construction.
   */
  private DaggerActivityComponent(ActivityModule activityModuleParam,
      ApplicationComponent applicationComponentParam) {
    this.applicationComponent = applicationComponentParam;
    initialize(activityModuleParam, applicationComponentParam);

  }

  @SuppressWarnings("unchecked")
  private void initialize(final ActivityModule activityModuleParam,
      final ApplicationComponent applicationComponentParam) {
    // The activity and FragmentManager providers must be assigned before routerProvider, since
    // Router_Factory.create captures these fields. Referencing them earlier would pass null.
    this.activityProvider = DoubleCheck.provider(ActivityModule_ProvideActivityFactory.create(activityModuleParam));
    this.fragmentManagerProvider = DoubleCheck.provider(ActivityModule_ProvideFragmentManagerFactory.create(activityModuleParam));
    this.routerProvider = DoubleCheck.provider(Router_Factory.create(activityProvider, fragmentManagerProvider));
    // appProvider must be assigned before signInInteractorProvider on the next line, which takes
    // it as its only input.
    this.appProvider = new AppProvider(applicationComponentParam);
    this.signInInteractorProvider = DoubleCheck.provider(SignInInteractor_Factory.create(appProvider));
    this.giftStoreInteractorProvider = DoubleCheck.provider(GiftStoreInteractor_Factory.create());
    this.siteLinksDetectorProvider = new SiteLinksDetectorProvider(applicationComponentParam);
    // This provider and applinksManagerProvider are not wrapped with DoubleCheck.provider, unlike the
    // providers above. Both must come after routerProvider, appProvider, siteLinksDetectorProvider
    // and giftStoreInteractorProvider, because they take those as inputs.
    this.applinksGiftNavigatorProvider = ApplinksGiftNavigator_Factory.create(routerProvider, giftStoreInteractorProvider);
    this.applinksManagerProvider = ApplinksManager_Factory.create(routerProvider, appProvider, siteLinksDetectorProvider, applinksGiftNavigatorProvider);
  }

  /**
   * The Router is fetched now, and CaptchaFeature comes from the application component with a null
   * check. Both interactors arrive as Lazy wrappers, so this injection alone creates neither
   * interactor; creation waits for the fragment's first get() unless another target already caused
   * it.
   */
  private ChatRoomFragment injectChatRoomFragment2(ChatRoomFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    // Preconditions.checkNotNull throws a NullPointerException carrying this message if the
    // application component returns null, so the injection fails instead of leaving the field
    // null.
    ChatRoomFragment_MembersInjector.injectCaptchaFeature(instance, Preconditions.checkNotNull(applicationComponent.getCaptchaFeature(), "Cannot return null from a non-@Nullable component method"));
    ChatRoomFragment_MembersInjector.injectSignInInteractor(instance, DoubleCheck.lazy(signInInteractorProvider));
    ChatRoomFragment_MembersInjector.injectGiftStoreInteractor(instance, DoubleCheck.lazy(giftStoreInteractorProvider));
    return instance;
  }

  /**
   * Besides the Router, this fragment only gets SignInInteractor, in the same DoubleCheck.lazy form
   * as ChatRoomFragment.
   */
  private ChatCategoriesFragment injectChatCategoriesFragment2(ChatCategoriesFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    ChatCategoriesFragment_MembersInjector.injectSignInInteractor(instance, DoubleCheck.lazy(signInInteractorProvider));
    return instance;
  }

  /**
   * Same shape as ChatCategoriesFragment: the Router is fetched now and SignInInteractor is passed
   * lazily.
   */
  private GiftFragment injectGiftFragment2(GiftFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    GiftFragment_MembersInjector.injectSignInInteractor(instance, DoubleCheck.lazy(signInInteractorProvider));
    return instance;
  }

  /**
   * Each public inject method discards the instance its private counterpart returns, because
   * injection sets fields on the passed object in place.
   */
  @Override
  public void injectMainActivity(MainActivity instance) {
    injectMainActivity2(instance);
  }

  /**
   * This fragment and every fragment injector after it receive only the Router, through
   * BaseFragment's injector.
   */
  private GiftCategoryFragment injectGiftCategoryFragment2(GiftCategoryFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectChatRoomFragment(ChatRoomFragment instance) {
    injectChatRoomFragment2(instance);
  }

  private GiftSendSuccessFragment injectGiftSendSuccessFragment2(GiftSendSuccessFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectChatCategoriesFragment(ChatCategoriesFragment instance) {
    injectChatCategoriesFragment2(instance);
  }

  private GiftStoreFragment injectGiftStoreFragment2(GiftStoreFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftFragment(GiftFragment instance) {
    injectGiftFragment2(instance);
  }

  private PayCardFragment injectPayCardFragment2(PayCardFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftCategoryFragment(GiftCategoryFragment instance) {
    injectGiftCategoryFragment2(instance);
  }

  private PaymentSuccessFragment injectPaymentSuccessFragment2(PaymentSuccessFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftSendSuccessFragment(GiftSendSuccessFragment instance) {
    injectGiftSendSuccessFragment2(instance);
  }

  private PromoteFragment injectPromoteFragment2(PromoteFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftStoreFragment(GiftStoreFragment instance) {
    injectGiftStoreFragment2(instance);
  }

  private PromoteSuccessFragment injectPromoteSuccessFragment2(PromoteSuccessFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectPayCardFragment(PayCardFragment instance) {
    injectPayCardFragment2(instance);
  }

  private RoomListFragment injectRoomListFragment2(RoomListFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectPaymentSuccessFragment(PaymentSuccessFragment instance) {
    injectPaymentSuccessFragment2(instance);
  }

  /**
   * The target is the nested SettingsFragment.SettingsFragmentWrapper type, not SettingsFragment
   * itself, matching injectSettingsFragmentWrapper below.
   */
  private SettingsFragment.SettingsFragmentWrapper injectSettingsFragmentWrapper2(SettingsFragment.SettingsFragmentWrapper instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectPromoteFragment(PromoteFragment instance) {
    injectPromoteFragment2(instance);
  }

  private TosFragment injectTosFragment2(TosFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectPromoteSuccessFragment(PromoteSuccessFragment instance) {
    injectPromoteSuccessFragment2(instance);
  }

  private CoinsFragment injectCoinsFragment2(CoinsFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectRoomListFragment(RoomListFragment instance) {
    injectRoomListFragment2(instance);
  }

  private SelfProfileFragment injectSelfProfileFragment2(SelfProfileFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectSettingsFragmentWrapper(SettingsFragment.SettingsFragmentWrapper instance) {
    injectSettingsFragmentWrapper2(instance);
  }

  private SignInFragment injectSignInFragment2(SignInFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectTosFragment(TosFragment instance) {
    injectTosFragment2(instance);
  }

  private SignInMenuFragment injectSignInMenuFragment2(SignInMenuFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectCoinsFragment(CoinsFragment instance) {
    injectCoinsFragment2(instance);
  }

  private AuthAndRegFragment injectAuthAndRegFragment2(AuthAndRegFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectSelfProfileFragment(SelfProfileFragment instance) {
    injectSelfProfileFragment2(instance);
  }

  private SignUpSocialFragment injectSignUpSocialFragment2(SignUpSocialFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectSignInFragment(SignInFragment instance) {
    injectSignInFragment2(instance);
  }

  private SubscriptionFragment injectSubscriptionFragment2(SubscriptionFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectSignInMenuFragment(SignInMenuFragment instance) {
    injectSignInMenuFragment2(instance);
  }

  private SubscriptionsFragment injectSubscriptionsFragment2(SubscriptionsFragment instance) {
    BaseFragment_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectAuthAndRegFragment(AuthAndRegFragment instance) {
    injectAuthAndRegFragment2(instance);
  }

  /**
   * Presenters take instances fetched now with get(), while fragments receive DoubleCheck.lazy of the
   * same providers. The two forms produce different argument types, so switching one must match
   * the injector's parameter.
   */
  private SignInPresenter injectSignInPresenter2(SignInPresenter instance) {
    SignInPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    SignInPresenter_MembersInjector.injectActivity(instance, activityProvider.get());
    SignInPresenter_MembersInjector.injectInteractor(instance, signInInteractorProvider.get());
    return instance;
  }

  @Override
  public void injectSignUpSocialFragment(SignUpSocialFragment instance) {
    injectSignUpSocialFragment2(instance);
  }

  @Override
  public void injectSubscriptionFragment(SubscriptionFragment instance) {
    injectSubscriptionFragment2(instance);
  }

  @Override
  public void injectSubscriptionsFragment(SubscriptionsFragment instance) {
    injectSubscriptionsFragment2(instance);
  }

  /**
   * LoginPresenter and AuthPresenter go through BaseAuthPresenter's injector with the same three
   * values that SignInPresenter gets through its own injector. All three share the memoized
   * Router, activity and SignInInteractor.
   */
  private LoginPresenter injectLoginPresenter2(LoginPresenter instance) {
    BaseAuthPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    BaseAuthPresenter_MembersInjector.injectActivity(instance, activityProvider.get());
    BaseAuthPresenter_MembersInjector.injectSignInInteractor(instance, signInInteractorProvider.get());
    return instance;
  }

  @Override
  public void injectSignInPresenter(SignInPresenter signInPresenter) {
    injectSignInPresenter2(signInPresenter);
  }

  @Override
  public void injectLoginPresenter(LoginPresenter loginPresenter) {
    injectLoginPresenter2(loginPresenter);
  }

  @Override
  public void injectAuthPresenter(AuthPresenter authPresenter) {
    injectAuthPresenter2(authPresenter);
  }

  /**
   * Identical to injectLoginPresenter2. Both rely on BaseAuthPresenter_MembersInjector, so a field
   * added there has to be set in both methods.
   */
  private AuthPresenter injectAuthPresenter2(AuthPresenter instance) {
    BaseAuthPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    BaseAuthPresenter_MembersInjector.injectActivity(instance, activityProvider.get());
    BaseAuthPresenter_MembersInjector.injectSignInInteractor(instance, signInInteractorProvider.get());
    return instance;
  }

  @Override
  public void injectSignUpSocialPresenter(SignUpSocialPresenter signUpSocialPresenter) {
    injectSignUpSocialPresenter2(signUpSocialPresenter);
  }

  @Override
  public void injectSubscriptionsPresenter(SubscriptionsPresenter subscriptionsPresenter) {
    injectSubscriptionsPresenter2(subscriptionsPresenter);
  }

  @Override
  public void injectSubscriptionPresenter(SubscriptionPresenter presenter) {
    injectSubscriptionPresenter2(presenter);
  }

  /**
   * Unlike the other sign-in presenters, this one receives no Activity, only the interactor and
   * the Router.
   */
  private SignUpSocialPresenter injectSignUpSocialPresenter2(SignUpSocialPresenter instance) {
    SignUpSocialPresenter_MembersInjector.injectSignInInteractor(instance, signInInteractorProvider.get());
    SignUpSocialPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectSelfProfilePresenter(SelfProfilePresenter selfProfilePresenter) {
    injectSelfProfilePresenter2(selfProfilePresenter);
  }

  @Override
  public void injectProfilePresenter(ProfilePresenter presenter) {
    injectProfilePresenter2(presenter);
  }

  /**
   * The subscription presenters read App directly from the application component on every
   * injection instead of through appProvider; both paths end in the same null check.
   */
  private SubscriptionsPresenter injectSubscriptionsPresenter2(SubscriptionsPresenter instance) {
    SubscriptionsPresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    SubscriptionsPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftStorePresenter(GiftStorePresenter presenter) {
    injectGiftStorePresenter2(presenter);
  }

  @Override
  public void injectGiftCategoryPresenter(GiftCategoryPresenter presenter) {
    injectGiftCategoryPresenter2(presenter);
  }

  private SubscriptionPresenter injectSubscriptionPresenter2(SubscriptionPresenter instance) {
    SubscriptionPresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    SubscriptionPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    return instance;
  }

  @Override
  public void injectGiftPresenter(GiftPresenter presenter) {
    injectGiftPresenter2(presenter);
  }

  @Override
  public void injectGiftSuccessPresenter(GiftSuccessPresenter presenter) {
    injectGiftSuccessPresenter2(presenter);
  }

  /**
   * The profile presenters take the gift store interactor as DoubleCheck.lazy of the provider. The
   * GiftStore, GiftCategory, Gift and GiftSuccess presenters below take an instance fetched with
   * get().
   */
  private SelfProfilePresenter injectSelfProfilePresenter2(SelfProfilePresenter instance) {
    SelfProfilePresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    SelfProfilePresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    SelfProfilePresenter_MembersInjector.injectGiftStoreInteractor(instance, DoubleCheck.lazy(giftStoreInteractorProvider));
    return instance;
  }

  @Override
  public void injectPrivacyPolicyPresenter(PrivacyPolicyPresenter presenter) {
    injectPrivacyPolicyPresenter2(presenter);
  }

  private ProfilePresenter injectProfilePresenter2(ProfilePresenter instance) {
    ProfilePresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    ProfilePresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    ProfilePresenter_MembersInjector.injectGiftStoreInteractor(instance, DoubleCheck.lazy(giftStoreInteractorProvider));
    return instance;
  }

  /**
   * The eager get() means that injecting a gift presenter creates the GiftStoreInteractor if no
   * earlier target has, and later targets reuse that instance.
   */
  private GiftStorePresenter injectGiftStorePresenter2(GiftStorePresenter instance) {
    GiftStorePresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    GiftStorePresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    GiftStorePresenter_MembersInjector.injectStoreInteractor(instance, giftStoreInteractorProvider.get());
    return instance;
  }

  /**
   * The GiftCategory and GiftSuccess presenters take no App, only the Router and the store
   * interactor.
   */
  private GiftCategoryPresenter injectGiftCategoryPresenter2(GiftCategoryPresenter instance) {
    GiftCategoryPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    GiftCategoryPresenter_MembersInjector.injectStoreInteractor(instance, giftStoreInteractorProvider.get());
    return instance;
  }

  private GiftPresenter injectGiftPresenter2(GiftPresenter instance) {
    GiftPresenter_MembersInjector.injectApp(instance, Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method"));
    GiftPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    GiftPresenter_MembersInjector.injectStoreInteractor(instance, giftStoreInteractorProvider.get());
    return instance;
  }

  private GiftSuccessPresenter injectGiftSuccessPresenter2(GiftSuccessPresenter instance) {
    GiftSuccessPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    GiftSuccessPresenter_MembersInjector.injectStoreInteractor(instance, giftStoreInteractorProvider.get());
    return instance;
  }

  /**
   * Receives the same three values as the auth presenters, but set through
   * PrivacyPolicyPresenter's own injector.
   */
  private PrivacyPolicyPresenter injectPrivacyPolicyPresenter2(PrivacyPolicyPresenter instance) {
    PrivacyPolicyPresenter_MembersInjector.injectRouter(instance, routerProvider.get());
    PrivacyPolicyPresenter_MembersInjector.injectActivity(instance, activityProvider.get());
    PrivacyPolicyPresenter_MembersInjector.injectSignInInteractor(instance, signInInteractorProvider.get());
    return instance;
  }

  /**
   * Collects the two required inputs. Each setter rejects null immediately with a
   * NullPointerException, and calling a setter twice keeps the last value.
   */
  public static final class Builder {
    private ApplicationComponent applicationComponent;

    private ActivityModule activityModule;

    private Builder() {
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }

    public Builder activityModule(ActivityModule activityModule) {
      this.activityModule = Preconditions.checkNotNull(activityModule);
      return this;
    }

    /**
     * checkBuilderRequirement throws an IllegalStateException when a value was never set.
     * activityModule is checked first, so a builder missing both values reports ActivityModule.
     */
    public ActivityComponent build() {
      Preconditions.checkBuilderRequirement(activityModule, ActivityModule.class);
      Preconditions.checkBuilderRequirement(applicationComponent, ApplicationComponent.class);
      return new DaggerActivityComponent(activityModule, applicationComponent);
    }
  }

  /**
   * Adapts the application component's getter to Provider, so factories such as
   * SignInInteractor_Factory can take it. Each get() calls getApp() again and throws a
   * NullPointerException with the message if the result is null.
   */
  private static class AppProvider implements Provider<App> {
    private final ApplicationComponent applicationComponent;

    AppProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public App get() {
      return Preconditions.checkNotNull(applicationComponent.getApp(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Same adapter for SiteLinksDetector; ApplinksManager_Factory is its only consumer.
   */
  private static class SiteLinksDetectorProvider implements Provider<SiteLinksDetector> {
    private final ApplicationComponent applicationComponent;

    SiteLinksDetectorProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public SiteLinksDetector get() {
      return Preconditions.checkNotNull(applicationComponent.getSiteLinksDetector(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
