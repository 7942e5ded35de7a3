package com.obririo.tinychat.ui.fragment.gift;

import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

/**
 * Sets the lazily provided SignInInteractor; no interactor is built until get() is first called.
 */
public final class GiftFragment_MembersInjector implements MembersInjector<GiftFragment> {

    public static void injectSignInInteractor(GiftFragment instance, Lazy<SignInInteractor> signInInteractor) {
        instance.signInInteractor = signInInteractor;
    }
}
