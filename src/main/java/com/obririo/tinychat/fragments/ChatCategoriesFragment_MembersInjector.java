/*
 * injectMembers leaves the fragment untouched; only the static injectSignInInteractor sets
 * signInInteractor, storing the Lazy wrapper so the interactor itself is obtained on first get().
 */
package com.obririo.tinychat.fragments;

import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

public final class ChatCategoriesFragment_MembersInjector implements MembersInjector<ChatCategoriesFragment> {
  @Override
  public void injectMembers(ChatCategoriesFragment instance) {
    // Injection goes through the static methods below.
  }

  public static void injectSignInInteractor(ChatCategoriesFragment instance,
      Lazy<SignInInteractor> signInInteractor) {
    instance.signInInteractor = signInInteractor;
  }
}
