/*
 * Sets the injected fields of ChatRoomFragment one at a time through static methods; injectMembers
 * itself assigns nothing.
 */
package com.obririo.tinychat.fragments;

import com.obririo.tinychat.bll.CaptchaFeature;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

public final class ChatRoomFragment_MembersInjector implements MembersInjector<ChatRoomFragment> {
  @Override
  public void injectMembers(ChatRoomFragment instance) {
    // Injection goes through the static methods below.
  }

  /**
   * captchaFeature is stored as a ready object, unlike the two interactors below.
   */
  public static void injectCaptchaFeature(ChatRoomFragment instance,
      CaptchaFeature captchaFeature) {
    instance.captchaFeature = captchaFeature;
  }

  /**
   * Both interactors are held as Lazy, so neither is obtained until the fragment first calls get()
   * on it.
   */
  public static void injectSignInInteractor(ChatRoomFragment instance,
      Lazy<SignInInteractor> signInInteractor) {
    instance.signInInteractor = signInInteractor;
  }

  public static void injectGiftStoreInteractor(ChatRoomFragment instance,
      Lazy<GiftStoreInteractor> giftStoreInteractor) {
    instance.giftStoreInteractor = giftStoreInteractor;
  }
}
