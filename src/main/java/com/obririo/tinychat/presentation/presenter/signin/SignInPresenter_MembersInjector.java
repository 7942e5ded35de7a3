/*
 * Assigns SignInPresenter's package-private router, activity and interactor one at a time through
 * static methods. injectMembers does nothing, so an instance passed only to it keeps all three
 * fields null.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import android.app.Activity;

import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.MembersInjector;

public final class SignInPresenter_MembersInjector implements MembersInjector<SignInPresenter>
{
    @Override
    public void injectMembers(SignInPresenter instance) {
      // Injection goes through the static methods below.
    }


    public static void injectRouter(SignInPresenter signInPresenter, Router router)
    {
        signInPresenter.router = router;
    }

    public static void injectActivity(SignInPresenter signInPresenter, Activity activity)
    {
        signInPresenter.activity = activity;
    }

    public static void injectInteractor(SignInPresenter signInPresenter, SignInInteractor signInInteractor)
    {
        signInPresenter.interactor = signInInteractor;
    }
}
