/*
 * Tells the Moxy presenter machinery how to fill the fragment's one presenter field.
 * getPresenterFields returns a one-element list with a presenterBinder, which makes a new
 * SelfProfilePresenter on request and assigns the presenter it later receives to target.presenter.
 */
package com.obririo.tinychat.ui.fragment.profile;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;
import com.obririo.tinychat.presentation.presenter.profile.SelfProfilePresenter;

import java.util.ArrayList;
import java.util.List;

public class SelfProfileFragment$$PresentersBinder extends PresenterBinder<SelfProfileFragment> {

    @Override
    public List<PresenterField<? super SelfProfileFragment>> getPresenterFields() {
        List<PresenterField<? super SelfProfileFragment>> presenters = new ArrayList<>(1);

        presenters.add(new presenterBinder());

        return presenters;
    }

    public class presenterBinder extends PresenterField<SelfProfileFragment> {
        public presenterBinder() {
            // The tag "presenter" names the field being filled, and the class is the presenter
            // type this field expects.
            super("presenter", null, SelfProfilePresenter.class);
        }

        @Override
        public void bind(SelfProfileFragment target, MvpPresenter presenter) {
            // Any presenter that is not a SelfProfilePresenter makes this cast throw
            // ClassCastException.
            target.presenter = (SelfProfilePresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(SelfProfileFragment delegated) {
            return new SelfProfilePresenter();
        }
    }

}
