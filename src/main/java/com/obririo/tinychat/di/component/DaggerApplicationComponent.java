/*
 * Holds the application-wide object graph. Builder takes an ApplicationModule, the constructor
 * wires providers for the Application, Context, App, CaptchaFeature and SiteLinksDetector, and the
 * getters and inject methods read those providers. Every provider except Context is memoized, so
 * each caller of getApp(), getCaptchaFeature() and getSiteLinksDetector() on one instance gets the
 * same object, including activity components that read through the ApplicationComponent interface.
 */
package com.obririo.tinychat.di.component;

import android.app.Application;
import android.content.Context;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.TinychatApplication_MembersInjector;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ApplinksCaptchaNavigator;
import com.obririo.tinychat.bll.ApplinksCaptchaNavigator_MembersInjector;
import com.obririo.tinychat.bll.CaptchaFeature;
import com.obririo.tinychat.bll.CaptchaFeature_Factory;
import com.obririo.tinychat.bll.ComponentInitializer;
import com.obririo.tinychat.bll.ComponentInitializer_MembersInjector;
import com.obririo.tinychat.bll.SiteLinksDetector;
import com.obririo.tinychat.bll.SiteLinksDetector_Factory;
import com.obririo.tinychat.di.module.ApplicationModule;
import com.obririo.tinychat.di.module.ApplicationModule_ProvideAppFactory;
import com.obririo.tinychat.di.module.ApplicationModule_ProvideApplicationFactory;
import com.obririo.tinychat.di.module.ApplicationModule_ProvideContextFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Memoized App, created from the module with the Context provider on the first getApp() call or
   * application injection.
   */
  private Provider<App> app;

  private Provider<Application> application;

  /**
   * Unmemoized, so each get() asks the module again. It is passed only to the App factory.
   */
  private Provider<Context> context;

  private Provider<CaptchaFeature> captchaFeature;

  private Provider<SiteLinksDetector> siteLinksDetector;

  /**
   * context must be assigned before app, because ApplicationModule_ProvideAppFactory takes the
   * context provider; swapping the lines would pass null. The context provider is the only one
   * here not wrapped in DoubleCheck.provider.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final ApplicationModule applicationModuleParam) {
    this.application = DoubleCheck.provider(ApplicationModule_ProvideApplicationFactory.create(applicationModuleParam));
    this.context = ApplicationModule_ProvideContextFactory.create(applicationModuleParam);
    this.app = DoubleCheck.provider(ApplicationModule_ProvideAppFactory.create(applicationModuleParam, context));
    this.captchaFeature = DoubleCheck.provider(CaptchaFeature_Factory.create());
    this.siteLinksDetector = DoubleCheck.provider(SiteLinksDetector_Factory.create());
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public App getApp() {
    return app.get();
  }

  @Override
  public SiteLinksDetector getSiteLinksDetector() {
    return siteLinksDetector.get();
  }

  /**
   * Only wires providers, so no module method runs until a getter or inject method calls get().
   */
  private DaggerApplicationComponent(ApplicationModule applicationModuleParam) {

    initialize(applicationModuleParam);

  }

  /**
   * App is fetched eagerly, so injecting the application creates the App if no getter has done so
   * already.
   */
  private TinychatApplication injectTinychatApplication(TinychatApplication instance) {
    TinychatApplication_MembersInjector.injectApp(instance, app.get());
    return instance;
  }

  private ApplinksCaptchaNavigator injectApplinksCaptchaNavigator2(
      ApplinksCaptchaNavigator instance) {
    ApplinksCaptchaNavigator_MembersInjector.injectCaptchaFeature(instance, captchaFeature.get());
    return instance;
  }

  /**
   * Gives ComponentInitializer the same memoized SiteLinksDetector that getSiteLinksDetector()
   * returns to activity components.
   */
  private ComponentInitializer injectComponentInitializer2(ComponentInitializer instance) {
    ComponentInitializer_MembersInjector.injectSiteLinksDetector(instance, siteLinksDetector.get());
    ComponentInitializer_MembersInjector.injectApplication(instance, application.get());
    return instance;
  }

  @Override
  public CaptchaFeature getCaptchaFeature() {
    return captchaFeature.get();
  }

  @Override
  public void injectApplication(TinychatApplication instance) {
    injectTinychatApplication(instance);
  }

  @Override
  public void injectApplinksCaptchaNavigator(ApplinksCaptchaNavigator instance) {
    injectApplinksCaptchaNavigator2(instance);
  }

  @Override
  public void injectComponentInitializer(ComponentInitializer instance) {
    injectComponentInitializer2(instance);
  }

  /**
   * Its setter rejects null with a NullPointerException.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    /**
     * applicationModule must be called before build. The private constructor is reachable only
     * from here.
     */
    public ApplicationComponent build() {
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      return new DaggerApplicationComponent(applicationModule);
    }
  }
}
