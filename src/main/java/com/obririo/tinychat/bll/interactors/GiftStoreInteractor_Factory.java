/*
 * Dagger factory that shares one stateless instance of itself through create().
 */
package com.obririo.tinychat.bll.interactors;

import dagger.internal.Factory;

public final class GiftStoreInteractor_Factory implements Factory<GiftStoreInteractor> {
  private static final GiftStoreInteractor_Factory INSTANCE = new GiftStoreInteractor_Factory();

  public static GiftStoreInteractor_Factory create() {
    return INSTANCE;
  }

  @Override
  public GiftStoreInteractor get() {
    // Each call returns a new interactor with empty state.
    return new GiftStoreInteractor();
  }
}
