/*
 * Lets Moxy attach a SignUpSocialPresenter to SignUpSocialFragment. getPresenterFields gives Moxy
 * a list holding one presenterBinder. Moxy gets a presenter from that field through
 * providePresenter and passes one to bind, which stores it in the fragment's package-private
 * presenter field.
 */
package com.obririo.tinychat.ui.fragment.signin;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.signin.SignUpSocialPresenter;

import java.util.ArrayList;
import java.util.List;

// Generated code from Moxy. Do not modify!
public class SignUpSocialFragment$$PresentersBinder extends PresenterBinder<SignUpSocialFragment> {
  @Override public List<PresenterField<? super SignUpSocialFragment>> getPresenterFields() {
    // The capacity of 1 matches the single presenter field added below.
    List<PresenterField<? super SignUpSocialFragment>> presenters = new ArrayList<>(1);

    presenters.add(new presenterBinder());
    return presenters;
  }

  public class presenterBinder extends PresenterField<SignUpSocialFragment> {
    public presenterBinder() {
      super("presenter", null, SignUpSocialPresenter.class);
    }

    @Override
    public void bind(SignUpSocialFragment target,
        MvpPresenter presenter) {
      target.presenter = (SignUpSocialPresenter)presenter;
    }

    @Override
    public MvpPresenter<?> providePresenter(SignUpSocialFragment target) {
      // Builds a new presenter with no arguments on each call and reads nothing from target.
      return new SignUpSocialPresenter();
    }
  }
}
