/*
 * Lets Moxy attach a LoginPresenter to SignInMenuFragment. getPresenterFields gives Moxy a list
 * holding one presenterBinder. Moxy gets a presenter from that field through providePresenter and
 * passes one to bind, which stores it in the fragment's package-private presenter field.
 */
package com.obririo.tinychat.ui.fragment.signin;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.signin.LoginPresenter;

import java.util.ArrayList;
import java.util.List;

// Generated code from Moxy. Do not modify!
public class SignInMenuFragment$$PresentersBinder extends PresenterBinder<SignInMenuFragment> {
  @Override public List<PresenterField<? super SignInMenuFragment>> getPresenterFields() {
    // The capacity of 1 matches the single presenter field added below.
    List<PresenterField<? super SignInMenuFragment>> presenters = new ArrayList<>(1);

    presenters.add(new presenterBinder());
    return presenters;
  }

  public class presenterBinder extends PresenterField<SignInMenuFragment> {
    public presenterBinder() {
      super("presenter", null, LoginPresenter.class);
    }

    @Override
    public void bind(SignInMenuFragment target,
        MvpPresenter presenter) {
      target.presenter = (LoginPresenter)presenter;
    }

    @Override
    public MvpPresenter<?> providePresenter(SignInMenuFragment target) {
      // Builds a new presenter with no arguments on each call and reads nothing from target.
      return new LoginPresenter();
    }
  }
}
