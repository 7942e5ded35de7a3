/*
 * Dagger factory. create() returns one shared factory instance, and each get() builds a fresh
 * SiteLinksDetector, which takes no dependencies.
 */
package com.obririo.tinychat.bll;

import dagger.internal.Factory;

public final class SiteLinksDetector_Factory implements Factory<SiteLinksDetector> {
  private static final SiteLinksDetector_Factory INSTANCE = new SiteLinksDetector_Factory();

  @Override
  public SiteLinksDetector get() {
    return new SiteLinksDetector();
  }

  public static SiteLinksDetector_Factory create() {
    return INSTANCE;
  }
}
