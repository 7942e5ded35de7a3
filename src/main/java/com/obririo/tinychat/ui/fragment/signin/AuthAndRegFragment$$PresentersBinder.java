package com.obririo.tinychat.ui.fragment.signin;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.signin.AuthPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Moxy binder for AuthAndRegFragment. getPresenterFields() lists one field, presenterBinder, which assigns the
 * package-private presenter field and creates a new AuthPresenter with no arguments.
 */
public class AuthAndRegFragment$$PresentersBinder extends PresenterBinder<AuthAndRegFragment> {

    @Override
    public List<PresenterField<? super AuthAndRegFragment>> getPresenterFields() {
        List<PresenterField<? super AuthAndRegFragment>> presenters = new ArrayList<>(1);

        presenters.add(new presenterBinder());
        return presenters;
    }


    public class presenterBinder extends PresenterField<AuthAndRegFragment> {
        public presenterBinder() {
            // Names the presenter field assigned in bind below; no tag is given.
            super("presenter", null, AuthPresenter.class);
        }

        @Override
        public void bind(AuthAndRegFragment target, MvpPresenter presenter) {
            target.presenter = (AuthPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(AuthAndRegFragment delegated) {
            return new AuthPresenter();
        }
    }
}
