package com.obririo.tinychat.ui.fragment.signin;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.signin.SignInPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Moxy binder for SignInFragment. getPresenterFields() returns the single presenterBinder, which assigns the
 * package-private presenter field and creates a new SignInPresenter with no arguments.
 */
public class SignInFragment$$PresentersBinder extends PresenterBinder<SignInFragment> {

    @Override
    public List<PresenterField<? super SignInFragment>> getPresenterFields() {
        List<PresenterField<? super SignInFragment>> presenters = new ArrayList<>(1);

        presenters.add(new presenterBinder());
        return presenters;
    }

    public class presenterBinder extends PresenterField<SignInFragment> {
        public presenterBinder() {
            // Names the presenter field assigned in bind below; no tag is given.
            super("presenter", null, SignInPresenter.class);
        }

        @Override
        public void bind(SignInFragment target, MvpPresenter presenter) {
            target.presenter = (SignInPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(SignInFragment delegated) {
            return new SignInPresenter();
        }
    }
}
