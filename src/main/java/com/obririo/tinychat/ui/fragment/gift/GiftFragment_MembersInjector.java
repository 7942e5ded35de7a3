/*
 * Sets GiftFragment's lazily created SignInInteractor. injectMembers does nothing, so the field is
 * set only by the static injectSignInInteractor.
 */
package com.obririo.tinychat.ui.fragment.gift;

import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

public final class GiftFragment_MembersInjector implements MembersInjector<GiftFragment> {
    @Override
    public void injectMembers(GiftFragment instance) {
      // Injection goes through the static methods below.
    }


    public static void injectSignInInteractor(GiftFragment instance, Lazy<SignInInteractor> signInInteractor) {
        instance.signInInteractor = signInInteractor;
    }
}
