/*
 * Moxy presenter binder for PrivacyPolicyFragment. It declares one presenter field: Moxy asks
 * providePresenter for a new PrivacyPolicyPresenter and hands it to bind, which stores it in the
 * fragment's presenter field.
 */
package com.obririo.tinychat.fragments;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.PrivacyPolicyPresenter;

import java.util.ArrayList;
import java.util.List;

public class PrivacyPolicyFragment$$PresentersBinder extends PresenterBinder<PrivacyPolicyFragment> {

    @Override
    public List<PresenterField<? super PrivacyPolicyFragment>> getPresenterFields() {
        // Capacity one, as there is exactly one presenter field.
        List<PresenterField<? super PrivacyPolicyFragment>> presenters = new ArrayList<>(1);

        presenters.add(new presenterBinder());
        return presenters;
    }

    public class presenterBinder extends PresenterField<PrivacyPolicyFragment> {
        public presenterBinder() {
            super("presenter", null, PrivacyPolicyPresenter.class);
        }

        @Override
        public void bind(PrivacyPolicyFragment target, MvpPresenter presenter) {
            // This assignment works because the presenter field is package-private and this class
            // is in the same package.
            target.presenter = (PrivacyPolicyPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(PrivacyPolicyFragment target) {
            return new PrivacyPolicyPresenter();
        }
    }
}
